/* Stand-in for the Paper/Bukkit API: a map of settings read by dotted paths. */
package org.bukkit.configuration;

import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    protected final Map<String, Object> values;

    public ConfigurationSection(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        ConfigurationSection parent = getConfigurationSection(path.substring(0, dot));
        return parent == null ? null : parent.get(path.substring(dot + 1));
    }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null ? def : String.valueOf(v);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public double getDouble(String path) {
        return get(path) instanceof Number n ? n.doubleValue() : 0.0;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> m ? new ConfigurationSection((Map<String, Object>) m) : null;
    }

    public Set<String> getKeys(boolean deep) {
        // Ignores deep, unlike Bukkit, which then also lists nested paths.
        return values.keySet();
    }

    /** Sets a top-level value; null removes it. */
    public void set(String path, Object value) {
        if (value == null) {
            values.remove(path);
        } else {
            // Unlike Bukkit, a dotted path stays one key here rather than nested sections.
            values.put(path, value);
        }
    }
}
