// Stand-in for the Paper API: a block's material and, for an orientable one, its axis.
package org.bukkit.block.data;

import java.util.Objects;

import org.bukkit.Axis;
import org.bukkit.Material;

public class BlockData {

    private final Material material;
    Axis axis;

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockData d && d.material == material && d.axis == axis;
    }

    @Override
    public int hashCode() {
        return Objects.hash(material, axis);
    }
}
