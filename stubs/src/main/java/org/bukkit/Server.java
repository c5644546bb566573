// Stand-in for the Paper server: its worlds, plugins, events, commands and scheduler.
package org.bukkit;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {

    private final File pluginsDir;
    private final List<World> worlds = new ArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, BasicCommand> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();

    public Server(File pluginsDir) {
        this.pluginsDir = pluginsDir;
        worlds.add(new World("world", World.Environment.NORMAL, -64, 320, 1));
        worlds.add(new World("world_nether", World.Environment.NETHER, 0, 256, 8));
        worlds.add(new World("world_the_end", World.Environment.THE_END, 0, 256, 1));
        Bukkit.server = this;
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public World getWorld(String name) {
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Enables each jar in the plugins folder; with none, the plugin on the class path (tests). */
    public void loadPlugins() throws Exception {
        File[] jars = pluginsDir.listFiles((dir, name) -> name.endsWith(".jar"));
        ClassLoader own = Server.class.getClassLoader();
        List<ClassLoader> loaders = new ArrayList<>();
        for (File jar : jars == null ? new File[0] : jars) {
            loaders.add(new URLClassLoader(new URL[] {jar.toURI().toURL()}, own));
        }
        if (loaders.isEmpty()) {
            loaders.add(own);
        }
        for (ClassLoader loader : loaders) {
            JavaPlugin plugin = JavaPlugin.load(loader, pluginsDir);
            plugins.add(plugin);
            plugin.onEnable();
        }
    }

    public void disablePlugins() throws InterruptedException {
        // Ticking no time waits for the async saves, so onDisable's writes come last.
        scheduler.tick(0);
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear();
        commands.clear();
        pluginManager.clear();
        scheduler.clear();
    }

    public void registerCommand(String label, Collection<String> aliases, BasicCommand command) {
        commands.put(label, command);
        aliases.forEach(alias -> commands.put(alias, command));
    }

    /** Runs a typed command line, or with suggest prints its tab completions. */
    public void dispatch(CommandSender sender, String line, boolean suggest) {
        String[] words = line.split(" ", -1);
        BasicCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            System.out.println("Unknown command");
            return;
        }
        // Only a player without op is refused here; Paper instead asks each sender's
        // hasPermission, the console included.
        if (command.permission() != null && sender instanceof Player p && !p.isOp()) {
            p.sendRichMessage("<red>You lack the permission " + command.permission());
            return;
        }
        CommandSourceStack source =
                new CommandSourceStack(sender, sender instanceof Player p ? p : null);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (suggest) {
            System.out.println(command.suggest(source, args));
        } else {
            command.execute(source, args);
        }
    }
}
