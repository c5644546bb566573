/*
 * Redirects nether portal travel between an Overworld and a Nether world to an existing portal
 * block chosen by a PortalIndex, instead of the position the event proposes. The index is fed by a
 * scan of already loaded chunks at start-up, then by chunk load and unload events and by portal
 * creation. Dirty index data is serialized on the main thread and written to disk by an autosave
 * timer, on world unload and on disable. An admin command reads the same index and config fields
 * that the portal handlers use.
 */
package ch.lorenzo.flatportallink;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.PortalType;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class FlatPortalLink extends JavaPlugin implements Listener {

    private PortalIndex index;
    private int radiusOverride;
    private boolean applyToEntities;
    private boolean debug;
    private Set<String> disabledWorlds = new HashSet<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        readConfig();

        // The index must exist before the loaded-chunk scan below and before any listener is
        // registered, because every handler calls into it.
        index = new PortalIndex(getLogger(), getDataFolder().toPath());
        index.setRescanSeconds(getConfig().getInt("rescan-seconds", 10));

        // chunks loaded before we enabled (plugin reloads) are never reported
        for (World w : Bukkit.getWorlds()) {
            for (Chunk c : w.getLoadedChunks()) {
                index.scanChunk(c);
            }
        }

        // Registered only after the initial scan, so chunk events never reach a half-filled index.
        getServer().getPluginManager().registerEvents(this, this);
        registerCommand("flatportal", "FlatPortalLink admin command", List.of("fpl"),
                new Cmd());

        // Minutes are converted to ticks at 20 per second. The default of 5 gives 6000 ticks, and
        // any value below 1 is raised to 1, which gives 1200 ticks.
        long ticks = Math.max(1, getConfig().getLong("autosave-minutes", 5)) * 60L * 20L;
        Bukkit.getScheduler().runTaskTimer(this, this::saveAsync, ticks, ticks);
    }

    @Override
    public void onDisable() {
        // index stays null when onEnable stopped before creating it, for example when reading the
        // config failed.
        if (index != null) {
            // shutdown is synchronous anyway, writes block the stop a little
            index.snapshotDirty(false).forEach(Runnable::run);
        }
    }

    private void readConfig() {
        // Re-reads the file first, so the reload subcommand picks up edits. A
        // search-radius-override of 0 or less means the event's own radius is used.
        reloadConfig();
        radiusOverride = getConfig().getInt("search-radius-override", 0);
        applyToEntities = getConfig().getBoolean("apply-to-entities", true);
        debug = getConfig().getBoolean("debug", false);
        disabledWorlds = new HashSet<>(getConfig().getStringList("disabled-worlds"));
    }

    private void saveAsync() {
        // snapshotDirty serializes here on the main thread and clears the dirty flags, so only the
        // file writes run on the async task.
        List<Runnable> jobs = index.snapshotDirty(false);
        if (jobs.isEmpty()) {
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> jobs.forEach(Runnable::run));
    }

    /**
     * Only Overworld-to-Nether or Nether-to-Overworld trips count, and only when neither world's
     * name is in disabled-worlds. A missing destination or destination world yields false.
     */
    private boolean applies(World from, Location to) {
        if (to == null || to.getWorld() == null) {
            return false;
        }
        World.Environment a = from.getEnvironment();
        World.Environment b = to.getWorld().getEnvironment();
        boolean pair = (a == World.Environment.NORMAL && b == World.Environment.NETHER)
                || (a == World.Environment.NETHER && b == World.Environment.NORMAL);
        return pair
                && !disabledWorlds.contains(from.getName())
                && !disabledWorlds.contains(to.getWorld().getName());
    }

    /**
     * With no override and an event radius of 128, the search uses 128. With the override set to
     * 32, it uses 32 whatever the event says. A null result leaves the event untouched.
     */
    private Location redirect(Location to, int eventRadius) {
        int radius = radiusOverride > 0 ? radiusOverride : eventRadius;
        Location found = index.pick(to.getWorld(),
                to.getBlockX(), to.getBlockY(), to.getBlockZ(), radius);
        if (found == null) {
            return null; // nothing in range - vanilla creates a new portal
        }
        // The picked location carries no rotation, so the traveller's facing is copied over from
        // the proposed target.
        found.setYaw(to.getYaw());
        found.setPitch(to.getPitch());
        return found;
    }

    /** Player taking a nether portal. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerPortal(PlayerPortalEvent e) {
        // The cause check runs before applies(), so non-portal teleports never reach the index
        // lookup.
        if (e.getCause() != PlayerTeleportEvent.TeleportCause.NETHER_PORTAL) {
            return; // end portals and commands keep vanilla behaviour
        }
        if (!applies(e.getFrom().getWorld(), e.getTo())) {
            return;
        }
        Location target = e.getTo();
        Location dest = redirect(target, e.getSearchRadius());
        if (dest == null) {
            return;
        }
        e.setTo(dest);
        // after we found the exact block, skip the vanilla box search
        e.setSearchRadius(1);
        if (debug) {
            getLogger().info(e.getPlayer().getName() + ": target " + fmt(target)
                    + " -> portal " + fmt(dest));
        }
    }

    /** Mobs, boats, minecarts. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPortal(EntityPortalEvent e) {
        // The apply-to-entities setting turns this whole handler off, and only nether portals are
        // handled.
        if (!applyToEntities || e.getPortalType() != PortalType.NETHER) {
            return;
        }
        if (!applies(e.getFrom().getWorld(), e.getTo())) {
            return;
        }
        Location dest = redirect(e.getTo(), e.getSearchRadius());
        if (dest == null) {
            return;
        }
        e.setTo(dest);
        e.setSearchRadius(1);
    }

    /** Flint&steel, bucket, etc: remember the new blocks. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPortalCreate(PortalCreateEvent e) {
        // The event's states can include frame blocks as well as portal blocks. Only NETHER_PORTAL
        // states are stored. MONITOR priority with ignoreCancelled means cancelled creations are
        // never recorded.
        for (BlockState s : e.getBlocks()) {
            if (s.getType() == Material.NETHER_PORTAL) {
                index.add(e.getWorld(), s.getX(), s.getY(), s.getZ());
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent e) {
        // Scanning also marks the chunk as scanned, even when it holds no portals.
        index.scanChunk(e.getChunk());
    }

    /** Rescan on unload to catch changes made while loaded, then drop its scan time. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent e) {
        // The scan must come before unloaded(). Dropping the scan time makes a later lookup treat
        // the chunk as stale if it is loaded again.
        index.scanChunk(e.getChunk());
        index.unloaded(e.getChunk());
    }

    /** Save pending data before the world's index is forgotten. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWorldUnload(WorldUnloadEvent e) {
        // Pending data is written before forget() discards the world's in-memory index, otherwise
        // unsaved changes for it would be lost.
        index.snapshotDirty(false).forEach(Runnable::run);
        index.forget(e.getWorld());
    }

    private static String fmt(Location l) {
        return l.getWorld().getName() + " " + l.getBlockX() + " " + l.getBlockY()
                + " " + l.getBlockZ();
    }

    // ---------------------------------------------------------------- commands

    private final class Cmd implements BasicCommand {

        @Override
        public void execute(CommandSourceStack src, String[] args) {
            CommandSender s = src.getSender();
            // No argument falls through to the default usage line, as does any unknown subcommand.
            String sub = args.length == 0 ? "help" : args[0].toLowerCase();
            switch (sub) {
                case "stats" -> {
                    for (World w : Bukkit.getWorlds()) {
                        // The array holds, in order: indexed chunks, chunks that hold portals, and
                        // portal blocks.
                        int[] st = index.stats(w);
                        s.sendRichMessage("<gray>" + w.getName()
                                + ": <white>" + st[2] + "</white> portal blocks"
                                + " in <white>" + st[1] + "</white> chunks"
                                + " (" + st[0] + " chunks indexed)");
                    }
                }
                case "check" -> {
                    // The executor decides whose position is used, while replies go to the sender.
                    // The two differ when the command is run through /execute as.
                    if (!(src.getExecutor() instanceof Player p)) {
                        s.sendRichMessage("<red>Players only.");
                        return;
                    }
                    check(p, s);
                }
                case "rescan" -> {
                    if (!(src.getExecutor() instanceof Player p)) {
                        s.sendRichMessage("<red>Players only.");
                        return;
                    }
                    // Covers a 17 by 17 chunk square centred on the player's chunk, 289 chunks at
                    // most. Unloaded chunks are skipped and are never loaded here.
                    int n = 0;
                    Chunk c = p.getChunk();
                    for (int dx = -8; dx <= 8; dx++) {
                        for (int dz = -8; dz <= 8; dz++) {
                            if (p.getWorld().isChunkLoaded(c.getX() + dx, c.getZ() + dz)) {
                                index.scanChunk(p.getWorld().getChunkAt(
                                        c.getX() + dx, c.getZ() + dz));
                                n++;
                            }
                        }
                    }
                    s.sendRichMessage("<green>Rescanned " + n + " loaded chunks around you.");
                }
                case "reload" -> {
                    readConfig();
                    // Must follow readConfig so that getConfig returns the freshly reloaded
                    // values.
                    index.setRescanSeconds(getConfig().getInt("rescan-seconds", 10));
                    s.sendRichMessage("<green>FlatPortalLink config reloaded.");
                }
                default -> s.sendRichMessage("<gold>/flatportal stats|check|rescan|reload");
            }
        }

        @Override
        public Collection<String> suggest(CommandSourceStack src, String[] args) {
            // Only the first argument gets suggestions.
            return args.length <= 1 ? List.of("stats", "check", "rescan", "reload") : List.of();
        }

        @Override
        public String permission() {
            return "flatportallink.admin";
        }
    }

    /**
     * Predicts where a portal trip from the player's spot would lead, without teleporting. Note
     * that pick() may load never-scanned chunks and drop stale entries, so this preview can change
     * the index.
     */
    private void check(Player p, CommandSender s) {
        World from = p.getWorld();
        // For an End world this would give NETHER, but the environment test just below returns
        // before that value is used.
        World.Environment targetEnv = from.getEnvironment() == World.Environment.NETHER
                ? World.Environment.NORMAL
                : World.Environment.NETHER;
        if (from.getEnvironment() != World.Environment.NORMAL
                && from.getEnvironment() != World.Environment.NETHER) {
            s.sendRichMessage("<red>Only works in the Overworld or the Nether.");
            return;
        }
        // The first world in server order with the opposite environment is taken as the link
        // target.
        World target = Bukkit.getWorlds().stream()
                .filter(w -> w.getEnvironment() == targetEnv)
                .findFirst().orElse(null);
        if (target == null) {
            s.sendRichMessage("<red>No linked world found.");
            return;
        }
        // With the usual coordinate scales of 1 and 8, Overworld x=800 maps to Nether x=100, and
        // Nether x=100 maps back to 800. floor sends Overworld x=-4 to Nether -1 rather than 0.
        double scale = from.getCoordinateScale() / target.getCoordinateScale();
        Location l = p.getLocation();
        int tx = (int) Math.floor(l.getX() * scale);
        int tz = (int) Math.floor(l.getZ() * scale);
        // Clamps the height into the target's build range. For example, y=300 in a world whose max
        // height is 256 becomes 255.
        int ty = Math.max(target.getMinHeight(),
                Math.min(l.getBlockY(), target.getMaxHeight() - 1));
        // With no override, the fixed fallback is 16 when the target is the Nether and 128
        // otherwise.
        int radius = radiusOverride > 0 ? radiusOverride
                : (targetEnv == World.Environment.NETHER ? 16 : 128);
        Location dest = index.pick(target, tx, ty, tz, radius);
        s.sendRichMessage("<gray>Target in " + target.getName() + ": <white>"
                + tx + " " + ty + " " + tz + "</white> (radius " + radius + ")");
        if (dest == null) {
            s.sendRichMessage("<yellow>No portal in range: a new one would be created.");
        } else {
            s.sendRichMessage("<green>Links to portal at <white>"
                    + dest.getBlockX() + " " + dest.getBlockY() + " " + dest.getBlockZ()
                    + "</white> (horizontal distance "
                    + String.format("%.1f", Math.hypot(dest.getBlockX() - tx, dest.getBlockZ() - tz))
                    + ")");
        }
    }
}
