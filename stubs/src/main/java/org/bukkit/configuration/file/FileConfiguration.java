/* Stand-in for the Paper/Bukkit API: settings kept in a file. */
package org.bukkit.configuration.file;

import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    protected FileConfiguration(Map<String, Object> values) {
        super(values);
    }
}
