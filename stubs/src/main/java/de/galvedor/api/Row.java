/* Replaces the GalveDor-Core API: one row of a table, found by its key. */
package de.galvedor.api;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Row {

    final String key;
    final Map<String, Object> values = new LinkedHashMap<>();

    private Row(String key) {
        this.key = key;
    }

    public static Row of(String key) {
        return new Row(key);
    }

    public Row with(String column, Object value) {
        values.put(column, value);
        return this;
    }

    public Object get(String column) {
        return values.get(column);
    }

    public String getString(String column, String def) {
        Object v = values.get(column);
        return v == null ? def : String.valueOf(v);
    }
}
