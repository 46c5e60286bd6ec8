/* Replaces the GalveDor-Core API: a table of rows, kept in a YAML file and worked off the main thread. */
package de.galvedor.api;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class Table {

    private final File file;
    private final YamlConfiguration rows;

    Table(File file) {
        this.file = file;
        this.rows = YamlConfiguration.loadConfiguration(file);
    }

    /** The rows whose column holds the value. */
    public CompletableFuture<List<Row>> find(String column, String value) {
        return CompletableFuture.supplyAsync(() -> {
            List<Row> found = new ArrayList<>();
            synchronized (this) {
                for (String key : rows.getKeys(false)) {
                    ConfigurationSection columns = rows.getConfigurationSection(key);
                    if (columns == null || !value.equals(columns.getString(column, null))) continue;
                    Row row = Row.of(key);
                    for (String c : columns.getKeys(false)) row.with(c, columns.get(c));
                    found.add(row);
                }
            }
            return found;
        }, Core.ASYNC);
    }

    /** Inserts the row, or replaces the one with its key. */
    public CompletableFuture<Void> put(Row row) {
        return write(row.key, row.values);
    }

    public CompletableFuture<Void> delete(String key) {
        return write(key, null);
    }

    private CompletableFuture<Void> write(String key, Object columns) {
        return CompletableFuture.runAsync(() -> {
            synchronized (this) {
                rows.set(key, columns);
                try {
                    rows.save(file);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }, Core.ASYNC);
    }
}
