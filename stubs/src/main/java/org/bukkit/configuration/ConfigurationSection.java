/*
 * Stand-in for Bukkit's configuration sections: values by dotted path, nested sections, and a
 * defaults section that the one-argument getters fall back to, as in Bukkit, while a getter given
 * its own default returns that one.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();
    protected ConfigurationSection defaults;

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                for (String child : section.getKeys(true)) {
                    keys.add(entry.getKey() + "." + child);
                }
            }
        }
        return keys;
    }

    public Object get(String path) {
        Object value = get(path, null);
        return value != null || defaults == null ? value : defaults.get(path);
    }

    public Object get(String path, Object def) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.values.get(parts[i]) instanceof ConfigurationSection child)) {
                return def;
            }
            section = child;
        }
        Object value = section.values.get(parts[parts.length - 1]);
        return value != null ? value : def;
    }

    /**
     * Creates the sections on the way; null removes the value. A map read from YAML becomes a
     * section, or an ItemStack when it carries the == type marker.
     */
    public void set(String path, Object value) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.values.get(parts[i]) instanceof ConfigurationSection)) {
                section.values.put(parts[i], new ConfigurationSection());
            }
            section = (ConfigurationSection) section.values.get(parts[i]);
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.values.remove(key);
        } else if (value instanceof Map<?, ?> map && map.containsKey("==")) {
            section.values.put(key, ItemStack.deserialize(map));
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection child = new ConfigurationSection();
            map.forEach((childKey, childValue) -> child.set(String.valueOf(childKey), childValue));
            section.values.put(key, child);
        } else {
            section.values.put(key, value);
        }
    }

    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new ConfigurationSection();
        }
        defaults.set(path, value);
    }

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        // A section found only among the defaults is returned itself, while Bukkit creates a new
        // section at this path.
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value != null ? value.toString() : null;
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean bool ? bool : def;
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        // Any non-null element is kept through toString, while Bukkit keeps only strings and
        // primitive wrappers.
        if (get(path) instanceof List<?> raw) {
            for (Object item : raw) {
                if (item != null) {
                    list.add(item.toString());
                }
            }
        }
        return list;
    }

    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }
}
