// Stand-in for the Paper API: a copy of a chunk's blocks, unset ones being air.
package org.bukkit;

import java.util.Map;

import org.bukkit.block.data.BlockData;

public final class ChunkSnapshot {

    private final Map<Integer, BlockData> blocks;
    private final int minHeight;

    ChunkSnapshot(Map<Integer, BlockData> blocks, int minHeight) {
        this.blocks = blocks;
        this.minHeight = minHeight;
    }

    /** Key of a block: 16-block section from the world's bottom, then y, x and z in it. */
    static int index(int x, int y, int z, int minHeight) {
        return (y - minHeight) << 8 | (x & 15) << 4 | (z & 15);
    }

    public boolean isSectionEmpty(int section) {
        return blocks.keySet().stream().noneMatch(i -> i >> 12 == section);
    }

    public Material getBlockType(int x, int y, int z) {
        BlockData d = blocks.get(index(x, y, z, minHeight));
        return d == null ? Material.AIR : d.getMaterial();
    }
}
