// Stand-in for the Paper API: a plugin's main class, with its data folder, config and logger.
package org.bukkit.plugin.java;

import io.papermc.paper.command.brigadier.BasicCommand;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {

    private String name;
    private File dataFolder;
    private FileConfiguration config;

    /** Creates the main class that the loader's plugin.yml names, its data folder named too. */
    public static JavaPlugin load(ClassLoader loader, File pluginsDir)
            throws ReflectiveOperationException {
        Map<String, Object> yml = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main"))
                .getConstructor().newInstance();
        plugin.name = (String) yml.get("name");
        plugin.dataFolder = new File(pluginsDir, plugin.name);
        return plugin;
    }

    public void onEnable() {}

    public void onDisable() {}

    public Server getServer() {
        return Bukkit.getServer();
    }

    /**
     * A plain logger looked up by name; Bukkit's plugin logger prefixes the plugin's name to each
     * message.
     */
    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(getClass().getResourceAsStream("/config.yml"), file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void reloadConfig() {
        try (Reader in = Files.newBufferedReader(new File(dataFolder, "config.yml").toPath())) {
            // No defaults from the jar's config.yml are set here, which Bukkit's reloadConfig
            // does.
            config = new FileConfiguration(new Yaml().load(in));
        } catch (IOException e) {
            config = new FileConfiguration(null);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void registerCommand(String label, String description, Collection<String> aliases,
            BasicCommand command) {
        // The description is dropped; Paper uses it as the command's help text.
        getServer().registerCommand(label, aliases, command);
    }
}
