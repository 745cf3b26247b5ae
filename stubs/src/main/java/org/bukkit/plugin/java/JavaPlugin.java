// Stand-in for the Bukkit API, not the real one: loads the plug-in that plugin.yml names.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {

    private final Map<String, Command> commands = new HashMap<>();
    private String name;
    private File dataFolder;
    private FileConfiguration config;

    public static JavaPlugin load() throws ReflectiveOperationException {
        Map<String, Map<String, ?>> yml = new Yaml().load(JavaPlugin.class.getResourceAsStream("/plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main"))).getDeclaredConstructor().newInstance();
        plugin.name = String.valueOf(yml.get("name"));
        plugin.dataFolder = new File("plugins", plugin.name);
        yml.getOrDefault("commands", Map.of()).keySet().forEach(command -> plugin.commands.put(command, new Command()));
        return plugin;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        dataFolder.mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        // Reads only the file, without the bundled config.yml as defaults and throwing when it is
        // missing; Bukkit merges those defaults and gives an empty configuration instead.
        if (config == null) config = new FileConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public Command getCommand(String name) {
        return commands.get(name);
    }

    public Logger getLogger() {
        // A plain named logger, without the plugin-name prefix that Bukkit's PluginLogger adds.
        return Logger.getLogger(name);
    }
}
