/* Replaces the GalveDor-Core API: what the core hands an addon, its tables, commands, tasks and settings. */
package de.galvedor.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Listener;

public final class AddonContext {

    private final Core core;
    private final File dataFolder;
    private final File configFile;
    private final YamlConfiguration config;
    private final Logger logger;

    /** Copies the addon's bundled config.yml into its data folder unless one is there. */
    AddonContext(Core core, String name, AwdAddon addon) {
        this.core = core;
        this.dataFolder = new File(core.folder, "addons/" + name);
        this.configFile = new File(dataFolder, "config.yml");
        if (!configFile.exists()) {
            dataFolder.mkdirs();
            try (InputStream bundled = addon.getClass().getResourceAsStream("/config.yml")) {
                Files.copy(bundled, configFile.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        this.config = YamlConfiguration.loadConfiguration(configFile);
        this.logger = Logger.getLogger(name);
    }

    public Table table(String name, String[] indexedColumns) {
        return new Table(new File(core.folder, name + ".yml"));
    }

    public void registerPermission(String node, boolean byDefault) {
        Bukkit.getPluginManager().addPermission(node, byDefault);
    }

    public void registerCommand(String name, String permission, CommandExecutor handler, String[] aliases) {
        core.registerCommand(name, permission, handler, aliases);
    }

    public void registerListener(Listener listener) {
        Bukkit.getPluginManager().registerEvents(listener, core);
    }

    public void runTimer(long delayTicks, long periodTicks, Runnable task) {
        core.main.scheduleAtFixedRate(task, delayTicks * 50, periodTicks * 50, TimeUnit.MILLISECONDS);
    }

    public void runLater(long delayTicks, Runnable task) {
        core.main.schedule(task, delayTicks * 50, TimeUnit.MILLISECONDS);
    }

    public void runSync(Runnable task) {
        core.main.execute(task);
    }

    public void runAsync(Runnable task) {
        Core.ASYNC.execute(task);
    }

    public FileConfiguration config() {
        return config;
    }

    public void saveConfig() {
        try {
            config.save(configFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public File dataFolder() {
        return dataFolder;
    }

    public Logger logger() {
        return logger;
    }
}
