// Stand-in for the Paper API: a 16 x 16 column of a world, generated and maybe loaded.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.data.BlockData;

public final class Chunk {

    private final World world;
    private final int x, z;
    final Map<Integer, BlockData> blocks = new HashMap<>();
    boolean loaded;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public World getWorld() {
        return world;
    }

    public boolean contains(BlockData data) {
        return blocks.containsValue(data);
    }

    /**
     * Ignores all four flags, which in Paper choose what extra data the snapshot holds.
     */
    public ChunkSnapshot getChunkSnapshot(boolean heights, boolean biomes, boolean climate,
            boolean light) {
        return new ChunkSnapshot(new HashMap<>(blocks), world.getMinHeight());
    }
}
