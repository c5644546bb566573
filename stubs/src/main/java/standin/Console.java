// Stand-in for the Paper server's console: starts the server and turns typed lines into jobs.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Axis;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.PortalType;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Orientable;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.event.world.WorldUnloadEvent;

public final class Console {

    private static final CommandSender CONSOLE =
            message -> System.out.println(message.replaceAll("<[^>]+>", ""));

    private final Server server;
    private final Map<String, Player> players = new HashMap<>();

    public Console(File pluginsDir) throws Exception {
        server = new Server(pluginsDir);
        server.loadPlugins();
    }

    public static void main(String[] args) throws Exception {
        // The plugin's logger writes to standard error, which joins the console's output here.
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        System.setErr(System.out);
        Console console = new Console(new File("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop");
                line = in.readLine()) {
            try {
                console.run(line.trim());
            } catch (Exception e) {
                System.out.println("Error: " + e);
            }
        }
        console.server.disablePlugins();
    }

    /** Runs one line: a command of the console's own, else a command typed at the console. */
    public void run(String line) throws Exception {
        String[] a = line.split(" +");
        switch (a[0]) {
            case "" -> { }
            case "tp" -> {
                Location to = location(a, 2);
                if (a.length > 6) {
                    to.setYaw(Float.parseFloat(a[6]));
                    to.setPitch(Float.parseFloat(a[7]));
                }
                // An unknown name gets a new player on first use; on the server a player exists
                // only after joining.
                players.computeIfAbsent(a[1], Player::new).teleport(to);
            }
            case "op" -> players.get(a[1]).setOp(true);
            case "as" -> server.dispatch(players.get(a[1]), line.split(" +", 3)[2], false);
            case "tab" -> server.dispatch(CONSOLE, line.split(" +", 2)[1], true);
            case "enter" -> {
                Player p = players.get(a[1]);
                Location to = target(p.getLocation());
                // The event fires whatever block the player stands in; the server fires it only
                // for a player inside a nether portal.
                PlayerPortalEvent e = new PlayerPortalEvent(p, p.getLocation(), to,
                        TeleportCause.NETHER_PORTAL, radius(to));
                if (call(e)) {
                    p.teleport(e.getTo());
                    System.out.println(p.getName() + " arrives at " + e.getTo());
                }
            }
            case "mob" -> {
                Location from = location(a, 1);
                Location to = target(from);
                EntityPortalEvent e =
                        new EntityPortalEvent(from, to, radius(to), PortalType.NETHER);
                if (call(e)) {
                    System.out.println("The mob arrives at " + e.getTo());
                }
            }
            case "setblock" -> {
                BlockData data = Material.valueOf(a[5].toUpperCase()).createBlockData();
                if (data instanceof Orientable o && a.length > 6) {
                    o.setAxis(Axis.valueOf(a[6].toUpperCase()));
                }
                world(a[1]).setBlockData(number(a[2]), number(a[3]), number(a[4]), data);
            }
            case "portal" -> portal(world(a[1]), number(a[2]), number(a[3]), number(a[4]),
                    Axis.valueOf(a[5].toUpperCase()));
            case "load" -> world(a[1]).getChunkAt(number(a[2]), number(a[3]));
            case "unload" -> world(a[1]).unloadChunk(number(a[2]), number(a[3]));
            case "unloadworld" -> {
                // The world is removed even with players in it or when it is the main world;
                // Bukkit's unloadWorld refuses both cases.
                if (call(new WorldUnloadEvent(world(a[1])))) {
                    server.getWorlds().remove(world(a[1]));
                }
            }
            case "border" -> world(a[1]).getWorldBorder().setSize(Double.parseDouble(a[2]));
            case "tick" -> server.getScheduler().tick(Long.parseLong(a[1]));
            case "reload" -> {
                server.disablePlugins();
                server.loadPlugins();
            }
            default -> server.dispatch(CONSOLE, line, false);
        }
    }

    private World world(String name) {
        World w = server.getWorld(name);
        if (w == null) {
            throw new IllegalArgumentException("No world " + name);
        }
        return w;
    }

    private static int number(String s) {
        return Integer.parseInt(s);
    }

    private Location location(String[] a, int i) {
        return new Location(world(a[i]), Double.parseDouble(a[i + 1]),
                Double.parseDouble(a[i + 2]), Double.parseDouble(a[i + 3]));
    }

    /** Where a nether portal leads: the other world's scaled x and z, y kept in its range. */
    private Location target(Location from) {
        World.Environment env = from.getWorld().getEnvironment();
        if (env == World.Environment.THE_END) {
            throw new IllegalArgumentException("Nether portals link the Overworld and the Nether");
        }
        World.Environment other = env == World.Environment.NORMAL
                ? World.Environment.NETHER
                : World.Environment.NORMAL;
        World t = server.getWorlds().stream()
                .filter(w -> w.getEnvironment() == other).findFirst().orElseThrow();
        double scale = from.getWorld().getCoordinateScale() / t.getCoordinateScale();
        double y = Math.max(t.getMinHeight(), Math.min(from.getY(), t.getMaxHeight() - 1));
        // The scaled x and z are not clamped to the target world's border, unlike the server,
        // which keeps the destination inside it.
        Location to = new Location(t, from.getX() * scale, y, from.getZ() * scale);
        to.setYaw(from.getYaw());
        to.setPitch(from.getPitch());
        return to;
    }

    private static int radius(Location to) {
        return to.getWorld().getEnvironment() == World.Environment.NETHER ? 16 : 128;
    }

    /** Fires the event and tells whether it went through. */
    private boolean call(Event e) {
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) {
            System.out.println("Cancelled by a plugin");
        }
        return !e.isCancelled();
    }

    /** Lights an obsidian frame, 4 wide and 5 high, around 2 x 3 portal blocks. */
    private void portal(World w, int x, int y, int z, Axis axis) {
        List<BlockState> blocks = new ArrayList<>();
        for (int i = -1; i <= 2; i++) {
            for (int j = -1; j <= 3; j++) {
                boolean inner = i >= 0 && i <= 1 && j >= 0 && j <= 2;
                BlockData data = (inner ? Material.NETHER_PORTAL : Material.OBSIDIAN)
                        .createBlockData();
                if (data instanceof Orientable o) {
                    o.setAxis(axis);
                }
                blocks.add(new BlockState(axis == Axis.X ? x + i : x, y + j,
                        axis == Axis.Z ? z + i : z, data));
            }
        }
        if (call(new PortalCreateEvent(w, blocks))) {
            blocks.forEach(b -> w.setBlockData(b.getX(), b.getY(), b.getZ(), b.getBlockData()));
            System.out.println("Portal lit in " + w.getName());
        }
    }
}
