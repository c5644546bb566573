package ch.lorenzo.flatportallink;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Axis;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.data.Orientable;

/**
 * Remembers where nether portals are, per world, so we can send a player to a real
 * portal instead of the spot vanilla suggests.
 *
 * <p>Chunks are scanned block by block when they contain portal blocks. The result
 * is kept as a set of packed positions, grouped by chunk. Newly created portal
 * blocks are added directly, and stale entries are dropped when a lookup finds the
 * block gone.
 *
 * <p>The index is persisted as a small binary file per world in the plugin data
 * folder. Presence of a chunk in that file means "already scanned", so a restart
 * does not need to load it again for a lookup.
 */
public final class PortalIndex {

    private static final int FILE_VERSION = 1;

    private final Logger log;
    private final Path dataDir;
    // block data for the quick contains() check, one per portal axis
    private final Orientable portalX, portalZ;

    /**
     * Per-world data keyed by world UUID. It is loaded from file on first use and dropped by
     * forget.
     */
    private final Map<UUID, WorldData> worlds = new HashMap<>();

    /** Minimum age of a loaded chunk's last scan before a lookup re-reads it. */
    private long rescanNanos = 10_000_000_000L;

    public void setRescanSeconds(int seconds) {
        // Seconds are widened to long before multiplying, so large values do not overflow.
        // Negative values become 0, which rescans loaded chunks on every lookup.
        this.rescanNanos = Math.max(0, seconds) * 1_000_000_000L;
    }

    /**
     * portals never keeps an empty set: scanChunk and remove drop the chunk key instead. lastScan
     * is never saved, so after a restart each loaded chunk is re-read on its first lookup.
     */
    static final class WorldData {
        // chunk key -> portal positions that live in that chunk
        final Map<Long, Set<Long>> portals = new HashMap<>();
        // every chunk we have a verdict for (portals found, or none at all)
        final Set<Long> scanned = new HashSet<>();
        // last scan per chunk, so nearby loaded chunks get re-read periodically
        final Map<Long, Long> lastScan = new HashMap<>();
        boolean dirty;
    }

    public PortalIndex(Logger log, Path dataDir) {
        this.log = log;
        this.dataDir = dataDir;
        // A portal block is oriented along X or Z, so both block states must be checked with
        // contains().
        portalX = (Orientable) Material.NETHER_PORTAL.createBlockData();
        portalX.setAxis(Axis.X);
        portalZ = (Orientable) Material.NETHER_PORTAL.createBlockData();
        portalZ.setAxis(Axis.Z);
    }

    WorldData data(World w) {
        // The first call for a world reads its file; later calls return the cached data.
        return worlds.computeIfAbsent(w.getUID(), id -> load(w));
    }

    // ------------------------------------------------------------- scanning

    /**
     * Record every portal block in the chunk. Chunks without portal blocks skip
     * the block-by-block read after the cheap contains() check.
     */
    public void scanChunk(Chunk chunk) {
        WorldData d = data(chunk.getWorld());
        long key = Pos.chunkKey(chunk.getX(), chunk.getZ());
        Set<Long> found = null;
        if (chunk.contains(portalX) || chunk.contains(portalZ)) {
            found = new HashSet<>();
            ChunkSnapshot snap = chunk.getChunkSnapshot(false, false, false, false);
            World w = chunk.getWorld();
            int minY = w.getMinHeight();
            int maxY = w.getMaxHeight();
            int baseX = chunk.getX() << 4;
            int baseZ = chunk.getZ() << 4;
            // With minY -64 and maxY 320, sections run from -4 to 19, and isSectionEmpty takes the
            // zero-based index 0 to 23. y0 and y1 clip sections that cross the build limits.
            for (int sy = minY >> 4; sy < (maxY + 15) >> 4; sy++) {
                if (snap.isSectionEmpty(sy - (minY >> 4))) {
                    continue;
                }
                int y0 = Math.max(sy << 4, minY);
                int y1 = Math.min((sy << 4) + 16, maxY);
                for (int y = y0; y < y1; y++) {
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            if (snap.getBlockType(x, y, z) == Material.NETHER_PORTAL) {
                                found.add(Pos.pack(baseX + x, y, baseZ + z));
                            }
                        }
                    }
                }
            }
            // null means "no portals", so the chunk key is removed instead of being mapped to an
            // empty set.
            if (found.isEmpty()) {
                found = null;
            }
        }
        Set<Long> old = found == null
                ? d.portals.remove(key)
                : d.portals.put(key, found);
        // The world is marked dirty only on a chunk's first scan or when its portal set changed.
        // Two nulls compare equal, so a rescan that finds the same result leaves the file alone.
        boolean newlyScanned = d.scanned.add(key);
        d.lastScan.put(key, System.nanoTime());
        if (newlyScanned || !Objects.equals(old, found)) {
            d.dirty = true;
        }
    }

    /** Forget the last scan time of a chunk that was unloaded. */
    public void unloaded(Chunk chunk) {
        // With no scan time left, the next lookup that finds this chunk loaded rescans it right
        // away.
        data(chunk.getWorld()).lastScan.remove(Pos.chunkKey(chunk.getX(), chunk.getZ()));
    }

    /** A plugin or a player created a portal block. */
    public void add(World w, int x, int y, int z) {
        WorldData d = data(w);
        // Adding does not mark the chunk as scanned, and a position already present leaves dirty
        // unchanged. x >> 4 floors, so x = -1 falls in chunk -1.
        if (d.portals.computeIfAbsent(Pos.chunkKey(x >> 4, z >> 4), k -> new HashSet<>())
                .add(Pos.pack(x, y, z))) {
            d.dirty = true;
        }
    }

    private void remove(WorldData d, long p) {
        long key = Pos.chunkKey(Pos.x(p) >> 4, Pos.z(p) >> 4);
        Set<Long> s = d.portals.get(key);
        if (s != null && s.remove(p)) {
            if (s.isEmpty()) {
                d.portals.remove(key);
            }
            d.dirty = true;
        }
    }

    // -------------------------------------------------------------- lookup

    /**
     * Best existing portal for the target position, or {@code null} when nothing
     * is in range. Closer horizontal distance wins, then vertical distance; portals
     * in unloaded chunks are included from the index. Stale index entries get
     * removed as they are discovered.
     */
    public Location pick(World w, int tx, int ty, int tz, int radius) {
        WorldData d = data(w);
        // Converts the block box to a chunk range. Shifting floors negatives, so tx = -5 with
        // radius 16 spans x -21..11, which is chunks -2..0.
        int minCX = (tx - radius) >> 4;
        int maxCX = (tx + radius) >> 4;
        int minCZ = (tz - radius) >> 4;
        int maxCZ = (tz + radius) >> 4;
        // 1) refresh: rescan loaded chunks with an old scan, load and scan generated chunks never scanned
        long now = System.nanoTime();
        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                long key = Pos.chunkKey(cx, cz);
                if (w.isChunkLoaded(cx, cz)) {
                    Long last = d.lastScan.get(key);
                    // A loaded chunk is rescanned when it was never scanned, has no scan time
                    // (known only from file, or reloaded), or its last scan is at least
                    // rescanNanos old. Unloaded chunks that were already scanned are taken from
                    // the index as they are.
                    if (!d.scanned.contains(key) || last == null || now - last >= rescanNanos) {
                        scanChunk(w.getChunkAt(cx, cz));
                    }
                } else if (!d.scanned.contains(key) && w.isChunkGenerated(cx, cz)) {
                    Chunk c = w.getChunkAt(cx, cz); // sync load, only for chunks never scanned
                    // Loading the chunk may already have scanned it through the chunk-load
                    // listener, hence the second check.
                    if (!d.scanned.contains(key)) {
                        scanChunk(c);
                    }
                }
            }
        }
        // 2) collect indexed portal blocks inside the search box
        List<Long> candidates = new ArrayList<>();
        WorldBorder border = w.getWorldBorder();
        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                Set<Long> s = d.portals.get(Pos.chunkKey(cx, cz));
                if (s == null) {
                    continue;
                }
                for (long p : s) {
                    // The box is square, limiting each axis to radius, while the ordering below
                    // uses true horizontal distance.
                    if (Math.abs(Pos.x(p) - tx) <= radius && Math.abs(Pos.z(p) - tz) <= radius) {
                        candidates.add(p);
                    }
                }
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        candidates.sort((a, b) -> Pos.compare(a, b, tx, ty, tz));
        for (long p : candidates) {
            int x = Pos.x(p);
            int y = Pos.y(p);
            int z = Pos.z(p);
            // Centred on the block horizontally, with Y at the bottom of the portal block.
            Location loc = new Location(w, x + 0.5, y, z + 0.5);
            // Portals outside the world border are skipped but stay in the index.
            if (!border.isInside(loc)) {
                continue;
            }
            // Reading a block in an unloaded chunk loads that chunk. This is where indexed portals
            // in unloaded chunks get verified.
            if (w.getBlockAt(x, y, z).getType() == Material.NETHER_PORTAL) {
                return loc;
            }
            // remove only changes d.portals; candidates is a separate list, so the loop is
            // unaffected.
            remove(d, p); // block is gone: drop the stale entry
        }
        return null;
    }

    /** {@code {scannedChunks, chunksWithPortals, portalBlocks}} for the stats command. */
    public int[] stats(World w) {
        WorldData d = data(w);
        int blocks = 0;
        for (Set<Long> s : d.portals.values()) {
            blocks += s.size();
        }
        return new int[]{d.scanned.size(), d.portals.size(), blocks};
    }

    // ----------------------------------------------------------- persistence

    private Path file(World w) {
        return dataDir.resolve("data").resolve(w.getUID() + ".bin");
    }

    /**
     * File layout: an int version; an int count followed by that many scanned chunk keys; an int
     * chunk count and, for each chunk, its key, an int block count and that many packed positions.
     * A wrong version, or any read error such as a truncated file, gives an empty index that is
     * rebuilt by scanning.
     */
    private WorldData load(World w) {
        WorldData d = new WorldData();
        Path f = file(w);
        if (!Files.exists(f)) {
            return d;
        }
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(Files.newInputStream(f)))) {
            if (in.readInt() != FILE_VERSION) {
                return d; // rebuild from scratch
            }
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                d.scanned.add(in.readLong());
            }
            int chunks = in.readInt();
            for (int i = 0; i < chunks; i++) {
                long key = in.readLong();
                int m = in.readInt();
                // A capacity of twice the count keeps the set under the default 0.75 load factor,
                // so it never rehashes while loading.
                Set<Long> s = new HashSet<>(m * 2);
                for (int j = 0; j < m; j++) {
                    s.add(in.readLong());
                }
                d.portals.put(key, s);
            }
        } catch (IOException e) {
            log.warning("Could not read portal cache for " + w.getName()
                    + ", rebuilding it: " + e);
            // A fresh object, so nothing partly read survives.
            return new WorldData();
        }
        return d;
    }

    /**
     * Hands the current snapshot of every dirty world over as work the caller can
     * run with file I/O (the periodic saves run it async, onDisable runs it right
     * away - both only ever read the snapshot).
     */
    public List<Runnable> snapshotDirty(boolean all) {
        // Serializing on the caller's thread freezes the state into bytes, so the returned jobs
        // never touch the maps. dirty is cleared at snapshot time, and later changes set it again
        // for the next save. Only worlds still loaded and already in memory are included; all =
        // true also includes clean ones.
        List<Runnable> jobs = new ArrayList<>();
        for (World w : Bukkit.getWorlds()) {
            WorldData d = worlds.get(w.getUID());
            if (d == null || !(d.dirty || all)) {
                continue;
            }
            d.dirty = false;
            byte[] bytes = serialize(d);
            Path f = file(w);
            String name = w.getName();
            jobs.add(() -> writeFile(f, bytes, name));
        }
        return jobs;
    }

    private static byte[] serialize(WorldData d) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bos)) {
            out.writeInt(FILE_VERSION);
            out.writeInt(d.scanned.size());
            for (long k : d.scanned) {
                out.writeLong(k);
            }
            out.writeInt(d.portals.size());
            for (Map.Entry<Long, Set<Long>> e : d.portals.entrySet()) {
                out.writeLong(e.getKey());
                out.writeInt(e.getValue().size());
                for (long p : e.getValue()) {
                    out.writeLong(p);
                }
            }
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return bos.toByteArray();
    }

    void writeFile(Path f, byte[] bytes, String worldName) {
        try {
            Files.createDirectories(f.getParent());
            // Writing to a sibling .tmp file and moving it over the target means the file is
            // either the old or the new version, never a half-written one.
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.write(tmp, bytes);
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            log.warning("Could not save portal cache for " + worldName + ": " + e);
        }
    }

    public void forget(World w) {
        // The next access reloads from file, so unsaved changes must be written before this.
        worlds.remove(w.getUID());
    }
}
