// Stand-in for the Paper API: the values of a plugin's config.yml, by key.
package org.bukkit.configuration.file;

import java.util.List;
import java.util.Map;

public class FileConfiguration {

    /**
     * Keys are looked up only at the top level, whereas Bukkit's dotted paths reach nested
     * sections.
     */
    private final Map<?, ?> values;

    public FileConfiguration(Map<?, ?> values) {
        this.values = values == null ? Map.of() : values;
    }

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return values.get(path) instanceof Number n ? n.longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean b ? b : def;
    }

    public List<String> getStringList(String path) {
        return values.get(path) instanceof List<?> l
                ? l.stream().map(String::valueOf).toList()
                : List.of();
    }
}
