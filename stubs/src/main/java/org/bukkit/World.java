// Stand-in for the Paper API: a world of generated chunks, which fire events as they load.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public class World {

    public enum Environment {
        NORMAL, NETHER, THE_END
    }

    private final String name;
    private final Environment environment;
    private final int minHeight, maxHeight;
    private final double scale;
    private final WorldBorder border = new WorldBorder();
    private final Map<Long, Chunk> chunks = new HashMap<>();

    public World(String name, Environment environment, int minHeight, int maxHeight, double scale) {
        this.name = name;
        this.environment = environment;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        this.scale = scale;
    }

    public String getName() {
        return name;
    }

    /** The same for a name on every start, so that files named after it are found again. */
    public UUID getUID() {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public Environment getEnvironment() {
        return environment;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public double getCoordinateScale() {
        return scale;
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(c -> c.loaded).toArray(Chunk[]::new);
    }

    public boolean isChunkLoaded(int cx, int cz) {
        Chunk c = chunks.get(key(cx, cz));
        return c != null && c.loaded;
    }

    public boolean isChunkGenerated(int cx, int cz) {
        return chunks.containsKey(key(cx, cz));
    }

    public Chunk getChunkAt(int cx, int cz) {
        Chunk c = generate(cx, cz);
        if (!c.loaded) {
            c.loaded = true;
            Bukkit.getServer().getPluginManager().callEvent(new ChunkLoadEvent(c));
        }
        return c;
    }

    /**
     * Returns nothing, unlike Bukkit, whose unloadChunk saves the chunk and reports whether it was
     * unloaded.
     */
    public void unloadChunk(int cx, int cz) {
        if (isChunkLoaded(cx, cz)) {
            Chunk c = chunks.get(key(cx, cz));
            Bukkit.getServer().getPluginManager().callEvent(new ChunkUnloadEvent(c));
            c.loaded = false;
        }
    }

    public Block getBlockAt(int x, int y, int z) {
        Chunk c = getChunkAt(x >> 4, z >> 4);
        return () -> new ChunkSnapshot(c.blocks, minHeight).getBlockType(x, y, z);
    }

    /** Sets a block as an edit or world generation would: no event, nothing loaded. */
    public void setBlockData(int x, int y, int z, BlockData data) {
        Map<Integer, BlockData> blocks = generate(x >> 4, z >> 4).blocks;
        int i = ChunkSnapshot.index(x, y, z, minHeight);
        if (data.getMaterial() == Material.AIR) {
            blocks.remove(i);
        } else {
            blocks.put(i, data);
        }
    }

    private Chunk generate(int cx, int cz) {
        return chunks.computeIfAbsent(key(cx, cz), k -> new Chunk(this, cx, cz));
    }

    private static long key(int cx, int cz) {
        return (long) cx << 32 | (cz & 0xFFFFFFFFL);
    }
}
