// Stand-in for the Bukkit API: flat key-value settings read from a file.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class FileConfiguration {

    /**
     * A dotted path is looked up whole, not split into nested sections as in Bukkit.
     */
    protected final Map<String, Object> values = new LinkedHashMap<>();

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number number ? number.intValue() : def;
    }

    public String getString(String path) {
        Object value = values.get(path);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean bool ? bool : def;
    }
}
