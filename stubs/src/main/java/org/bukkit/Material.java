// Stand-in for the Paper API: the block types that the plugin and the console use.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Orientable;

public enum Material {
    AIR, STONE, OBSIDIAN, NETHER_PORTAL;

    public BlockData createBlockData() {
        return this == NETHER_PORTAL ? new Orientable(this) : new BlockData(this);
    }
}
