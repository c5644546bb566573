// Stand-in for the Paper API: block data that lies along an axis, X unless set.
package org.bukkit.block.data;

import org.bukkit.Axis;
import org.bukkit.Material;

public class Orientable extends BlockData {

    public Orientable(Material material) {
        super(material);
        axis = Axis.X;
    }

    public void setAxis(Axis axis) {
        this.axis = axis;
    }
}
