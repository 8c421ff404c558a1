// Stand-in for the Spigot/Paper 1.21 API (see README): only what ReductStructure and the stand-in server call.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();

    // Nested maps, as YAML reads them, become sections.
    protected void setValues(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            Object value = entry.getValue();

            if (value instanceof Map<?, ?> child) {
                MemorySection section = new MemorySection();
                section.setValues(child);
                value = section;
            }

            map.put(String.valueOf(entry.getKey()), value);
        }
    }

    // Plain nested maps, as YAML writes them.
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(key, value instanceof MemorySection section ? section.toMap() : value));
        return result;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            values.put(entry.getKey(), entry.getValue());

            if (deep && entry.getValue() instanceof MemorySection section) {
                section.getValues(true).forEach((key, value) -> values.put(entry.getKey() + "." + key, value));
            }
        }

        return values;
    }

    /**
     * An empty path looks up the key "" here, unlike Bukkit, which returns the section itself.
     */
    public Object get(String path) {
        int dot = path.indexOf('.');

        if (dot < 0) {
            return map.get(path);
        }

        return map.get(path.substring(0, dot)) instanceof MemorySection section ? section.get(path.substring(dot + 1)) : null;
    }

    // A null value removes the path.
    public void set(String path, Object value) {
        int dot = path.indexOf('.');

        if (dot < 0) {
            if (value == null) {
                map.remove(path);
            } else {
                map.put(path, value);
            }

            return;
        }

        String head = path.substring(0, dot);

        if (!(map.get(head) instanceof MemorySection)) {
            if (value == null) {
                return;
            }

            map.put(head, new MemorySection());
        }

        ((MemorySection) map.get(head)).set(path.substring(dot + 1), value);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }
}
