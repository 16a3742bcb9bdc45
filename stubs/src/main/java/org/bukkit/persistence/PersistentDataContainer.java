/*
 * Stand-in for Bukkit's PersistentDataContainer: values by NamespacedKey, read back only as the
 * type they were stored with; reading one as another type throws, as in Bukkit.
 */
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public Set<NamespacedKey> getKeys() {
        return Set.copyOf(values.keySet());
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value != null && !has(key, type)) {
            throw new IllegalArgumentException(key + " holds a " + value.getClass().getSimpleName() + ", not a " + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(value);
    }

    /**
     * A null value is stored here, where Bukkit rejects a null key, type or value with
     * IllegalArgumentException.
     */
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, value);
    }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key.toString(), value));
        return map;
    }

    public static PersistentDataContainer deserialize(Map<?, ?> map) {
        PersistentDataContainer container = new PersistentDataContainer();
        map.forEach((key, value) -> {
            String[] parts = String.valueOf(key).split(":", 2);
            container.values.put(new NamespacedKey(parts[0], parts[1]), value);
        });
        return container;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PersistentDataContainer container && values.equals(container.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
