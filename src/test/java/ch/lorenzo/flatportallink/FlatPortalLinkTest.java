/*
 * Runs the plugin end to end through the test server's console: each test types console lines and
 * compares what the plugin and the server print to standard output. A new temporary folder for
 * each test holds the plugin's config.yml and its per-world cache files, which helpers rewrite or
 * locate. Portal travel is also fired directly as PlayerPortalEvent objects, so a test can read
 * back the destination and search radius that the listeners changed.
 */
package ch.lorenzo.flatportallink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.world.PortalCreateEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/** Drives the plugin through the stand-in server's console, as a server would. */
class FlatPortalLinkTest {

    /**
     * Printed once for each command line that gives no subcommand or an unknown one, which is why
     * the usage test expects it twice.
     */
    private static final String USAGE = "/flatportal stats|check|rescan|reload\n";

    /**
     * A new folder for each test, handed to the console; the plugin's config.yml and cache files
     * appear under it, so no test sees another's files.
     */
    @TempDir
    Path dir;

    /**
     * Collects everything written to standard output, where the server's answers and the players'
     * messages go; every assertion reads from here.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private Console console;

    @BeforeEach
    void start() throws Exception {
        // Autoflush is on, so each println reaches the buffer at once.
        System.setOut(new PrintStream(out, true));
        console = new Console(dir.toFile());
    }

    @AfterEach
    void restoreOutput() {
        // Puts the real output back so that JUnit and later tests print normally.
        System.setOut(stdout);
    }

    /**
     * Clears the buffer first, so the returned text holds only what these lines printed, in the
     * order they ran.
     */
    private String run(String... lines) throws Exception {
        out.reset();
        for (String line : lines) {
            console.run(line);
        }
        return out.toString();
    }

    private void assertPrints(String expected, String... lines) throws Exception {
        String printed = run(lines);
        // The printed text doubles as the failure message, so a failing test shows the whole
        // output.
        assertTrue(printed.contains(expected), printed);
    }

    /**
     * Replaces the whole line of a top-level key and then reloads so the plugin reads the new
     * value; for example, config("rescan-seconds", "0") turns any line that starts with
     * rescan-seconds: into rescan-seconds: 0. The (?m) flag lets ^ match at every line start, and
     * an indented or missing key leaves the file unchanged.
     */
    private void config(String key, String value) throws Exception {
        Path file = dir.resolve("FlatPortalLink/config.yml");
        Files.writeString(file, Files.readString(file).replaceAll("(?m)^" + key + ":.*",
                key + ": " + value));
        run("fpl reload");
    }

    /**
     * A world's cache file is named after its UID under the plugin's data folder, and the world
     * must still exist because the UID is read from it.
     */
    private Path cache(String world) {
        return dir.resolve("FlatPortalLink/data/" + Bukkit.getServer().getWorld(world).getUID()
                + ".bin");
    }

    private static Location at(String world, double x, double y, double z) {
        return new Location(Bukkit.getServer().getWorld(world), x, y, z);
    }

    /**
     * Fires the event through the plugin manager with search radius 16 and returns it, so the test
     * can read what the listeners left in it.
     */
    private static PlayerPortalEvent travel(TeleportCause cause, Location from, Location to) {
        PlayerPortalEvent e = new PlayerPortalEvent(new Player("Alex"), from, to, cause, 16);
        Bukkit.getServer().getPluginManager().callEvent(e);
        return e;
    }

    @Test
    void enableWritesTheConfigIndexesLoadedChunksAndAnswersBothLabels() throws Exception {
        try (InputStream bundled = getClass().getResourceAsStream("/config.yml")) {
            assertEquals(new String(bundled.readAllBytes()),
                    Files.readString(dir.resolve("FlatPortalLink/config.yml")));
        }
        // The portal block is set silently in a loaded chunk, so only enabling finds it.
        run("load world 0 0", "setblock world 1 64 1 nether_portal", "portal world 100 64 100 x",
                "reload");
        // The 7 blocks are the created portal's 6 plus the one set silently; the 2 chunks are 0,0
        // and 6,6 (100 >> 4 = 6); only chunk 0,0 was loaded, so enabling indexes just that one.
        String stats = "world: 7 portal blocks in 2 chunks (1 chunks indexed)\n"
                + "world_nether: 0 portal blocks in 0 chunks (0 chunks indexed)\n"
                + "world_the_end: 0 portal blocks in 0 chunks (0 chunks indexed)\n";
        // Both labels must give identical output, hence the doubled text.
        assertEquals(stats + stats, run("flatportal stats", "fpl stats"));
    }

    @Test
    void playersGoToTheNearestPortalInRangeKeepingTheirFacing() throws Exception {
        run("portal world_nether 9 64 9 x", "portal world 100 64 -100 z");
        Location to = at("world_nether", 10, 70, 10);
        to.setYaw(90);
        to.setPitch(10);
        PlayerPortalEvent e = travel(TeleportCause.NETHER_PORTAL, at("world", 80, 70, 80), to);
        // From target 10,70,10 (80 / 8), the nearest portal block is 10,66,9, one block away
        // horizontally. The player lands at its centre, 10.5 and 9.5 at y 66, keeping the original
        // target's yaw and pitch, and the radius drops from 16 to 1.
        assertEquals("world_nether 10.5 66.0 9.5 yaw 90.0 pitch 10.0", e.getTo().toString());
        assertEquals(1, e.getSearchRadius());
        e = travel(TeleportCause.NETHER_PORTAL, at("world_nether", 12, 64, -12),
                at("world", 96, 64, -96));
        // From z -12 in the Nether the target z is -96, and the overworld portal's block at z -99
        // is the nearest, so the arrival is 100.5, 64, -98.5 with no facing set.
        assertEquals("world 100.5 64.0 -98.5 yaw 0.0 pitch 0.0", e.getTo().toString());
        Location far = at("world", 1000, 64, 1000);
        e = travel(TeleportCause.NETHER_PORTAL, at("world_nether", 125, 64, 125), far);
        // At 1000,1000 no portal is in range, so the very same target object and the radius 16 are
        // kept.
        assertSame(far, e.getTo());
        assertEquals(16, e.getSearchRadius());
    }

    @Test
    void mobsAreRedirectedUnlessTurnedOff() throws Exception {
        run("portal world_nether 9 64 9 x");
        assertPrints("mob arrives at world_nether 10.5 66.0 9.5", "mob world 80 70 80");
        config("apply-to-entities", "false");
        // With apply-to-entities off, the mob gets the plain scaled target 10,70,10.
        assertPrints("mob arrives at world_nether 10.0 70.0 10.0", "mob world 80 70 80");
    }

    @Test
    void createdPortalsAreIndexedWithoutTheirFrameUnlessCancelled() throws Exception {
        // A created portal counts only its 6 portal blocks, not its frame, and creating it does
        // not mark its chunk as indexed.
        String indexed = "world: 6 portal blocks in 1 chunks (0 chunks indexed)";
        assertPrints(indexed, "portal world 0 64 0 x", "fpl stats");
        Bukkit.getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.HIGHEST)
            public void cancel(PortalCreateEvent e) {
                e.setCancelled(true);
            }
        }, null);
        // After another listener cancels creation at HIGHEST priority, a second portal leaves the
        // count at 6.
        assertPrints(indexed, "portal world 100 64 100 x", "fpl stats");
    }

    @Test
    void loadedChunksAreScannedAndRescannedWhenUnloaded() throws Exception {
        // setblock fires no event: the first block exists before chunk 0,0 loads, so the load scan
        // finds it, while the second block comes after that scan.
        run("setblock world 5 64 5 nether_portal z", "load world 0 0",
                "setblock world 6 64 5 nether_portal z");
        assertPrints("world: 1 portal blocks in 1 chunks (1 chunks indexed)", "fpl stats");
        // Unloading the chunk rescans it, and the rescan now finds both blocks.
        assertPrints("world: 2 portal blocks", "unload world 0 0", "fpl stats");
    }

    @Test
    void lookupsScanNewChunksDropGonePortalsAndSkipThoseOutsideTheBorder() throws Exception {
        // The chunk is generated but was never loaded, so the lookup loads and scans it.
        run("setblock world_nether 9 64 9 nether_portal",
                "setblock world_nether 9 60 9 nether_portal", "tp Alex world 80 70 80");
        // Both blocks lie in Nether chunk 0,0, which is generated but was never loaded; against
        // target 10,70,10 the block at y 64 is 6 away vertically and the one at y 60 is 10 away,
        // so 64 wins.
        assertPrints("Alex arrives at world_nether 9.5 64.0 9.5", "enter Alex");
        run("setblock world_nether 9 64 9 air", "tp Alex world 80 70 80");
        // With y 64 turned to air, the lookup skips it, lands on y 60 and drops the gone block,
        // leaving 1 in the index.
        assertPrints("Alex arrives at world_nether 9.5 60.0 9.5", "enter Alex");
        assertPrints("world_nether: 1 portal blocks", "fpl stats");
        // A border of size 10 spans -5 to 5, so the portal at 9.5 lies outside it and the plain
        // target is kept.
        run("border world_nether 10", "tp Alex world 80 70 80");
        assertPrints("Alex arrives at world_nether 10.0 70.0 10.0", "enter Alex");
    }

    @Test
    void theCacheIsWrittenByTheAutosaveAndAWorldUnload() throws Exception {
        // The autosave fires after 6000 ticks in total: 5999 is one short, and one more tick
        // writes the Nether cache.
        run("portal world_nether 9 64 9 x", "tick 5999");
        assertFalse(Files.exists(cache("world_nether")));
        run("tick 1");
        assertTrue(Files.exists(cache("world_nether")));
        // Taken before the unload, because cache() looks the world up by name.
        Path world = cache("world");
        run("portal world 9 64 9 x", "unloadworld world");
        assertTrue(Files.exists(world));
    }

    @Test
    void aCacheOfAnotherVersionOrCutShortGivesAnEmptyIndex() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // The leading int is 2, which this test treats as a cache of another version, so the
        // plugin loads nothing from the file.
        data.writeInt(2);
        data.writeInt(1);
        data.writeLong(Pos.chunkKey(0, 0));
        data.writeInt(1);
        data.writeLong(Pos.chunkKey(0, 0));
        data.writeInt(1);
        data.writeLong(Pos.pack(1, 64, 1));
        byte[] file = bytes.toByteArray();
        Files.createDirectories(cache("world").getParent());
        Files.write(cache("world"), file);
        String empty = "world: 0 portal blocks in 0 chunks (0 chunks indexed)";
        assertPrints(empty, "fpl stats");
        // DataOutputStream is big-endian, so byte 3 is the low byte of the leading int, which now
        // reads 1. The copy also drops the last 8 bytes, the final packed position, so the file
        // ends early.
        file[3] = 1;
        Files.write(cache("world"), Arrays.copyOf(file, file.length - 8));
        assertPrints(empty, "reload", "fpl stats");
    }

    @Test
    void checkTellsPlayersTheirTargetAndPortal() throws Exception {
        // Each player needs op to pass the admin permission.
        run("portal world_nether 9 64 9 x", "tp Alex world 80 70 80", "op Alex",
                "tp Bob world -100 70 -100", "op Bob", "tp Eve world_the_end 0 64 0", "op Eve");
        assertEquals("[Alex] Target in world_nether: 10 70 10 (radius 16)\n"
                + "[Alex] Links to portal at 10 66 9 (horizontal distance 1.0)\n",
                run("as Alex fpl check"));
        // Bob's -100 scales to -12.5, which floors to block -13, and no portal lies in range of
        // it.
        assertEquals("[Bob] Target in world_nether: -13 70 -13 (radius 16)\n"
                + "[Bob] No portal in range: a new one would be created.\n",
                run("as Bob fpl check"));
        // The console has no player to check for.
        assertEquals("Players only.\n", run("fpl check"));
        assertEquals("[Eve] Only works in the Overworld or the Nether.\n", run("as Eve fpl check"));
    }

    @Test
    void rescanReadsTheLoadedChunksAroundThePlayer() throws Exception {
        run("tp Alex world 0 70 0", "op Alex", "setblock world 1 64 1 nether_portal");
        // Teleporting loads the 5 x 5 chunks around the player, and rescanning those 25 finds the
        // block set silently in chunk 0,0.
        assertPrints("[Alex] Rescanned 25 loaded chunks around you.", "as Alex fpl rescan");
        assertPrints("world: 1 portal blocks", "fpl stats");
    }

    @Test
    void reloadAppliesRescanSecondsAndDisabledWorldsOnEitherSide() throws Exception {
        run("tp Alex world 80 70 80", "load world_nether 0 0",
                "setblock world_nether 9 64 9 nether_portal", "portal world 80 64 80 x");
        // Nether chunk 0,0 was scanned when it loaded, before the block was set, so this lookup
        // does not see the block and Alex keeps the scaled target.
        assertPrints("Alex arrives at world_nether 10.0 70.0 10.0", "enter Alex");
        config("rescan-seconds", "0");
        // The previous trip put Alex in the Nether, so this moves Alex back to the overworld.
        run("tp Alex world 80 70 80");
        assertPrints("Alex arrives at world_nether 9.5 64.0 9.5", "enter Alex");
        config("disabled-worlds", "[world]");
        // On the way back, the target 76,64,76 (9.5 × 8) is left alone, although an overworld
        // portal stands at 80,64,80, because the target world is disabled. The next trip, which
        // leaves the disabled overworld, is left alone too.
        assertPrints("Alex arrives at world 76.0 64.0 76.0", "enter Alex");
        run("tp Alex world 80 70 80");
        assertPrints("Alex arrives at world_nether 10.0 70.0 10.0", "enter Alex");
    }

    @Test
    void usageTabCompletionAndPermission() throws Exception {
        assertEquals(USAGE + USAGE, run("flatportal", "fpl nonsense"));
        // Completing the first argument lists all four subcommands, even those that do not start
        // with st, and a second argument gets none.
        assertEquals("[stats, check, rescan, reload]\n[]\n", run("tab fpl st", "tab fpl stats x"));
        run("tp Alex world 0 70 0");
        // A player without op is refused before the plugin runs, and the colour tag is stripped
        // from the message.
        assertEquals("[Alex] You lack the permission flatportallink.admin\n",
                run("as Alex fpl stats"));
    }

    @Test
    void endPortalsTheEndAndMissingTargetsAreLeftAlone() throws Exception {
        run("portal world_the_end 0 64 0 x", "portal world_nether 0 64 0 x");
        Location nether = at("world_nether", 0, 64, 0);
        Location end = at("world_the_end", 0, 64, 0);
        // An End portal trip, a target in the End and a missing target all come back unchanged.
        assertSame(nether, travel(TeleportCause.END_PORTAL, at("world", 0, 64, 0), nether).getTo());
        assertSame(end, travel(TeleportCause.NETHER_PORTAL, at("world", 0, 64, 0), end).getTo());
        assertNull(travel(TeleportCause.NETHER_PORTAL, at("world", 0, 64, 0), null).getTo());
    }
}
