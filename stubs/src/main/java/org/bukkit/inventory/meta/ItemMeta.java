/*
 * Stand-in for Bukkit's ItemMeta: display name, lore, persistent data and the enchantment glint
 * override. Names and lore are kept as Adventure components and stored as JSON.
 */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Holds only display name, lore, persistent data and the glint override, unlike Bukkit's ItemMeta,
 * an interface whose server meta also keeps enchantments, item flags and more.
 */
public class ItemMeta implements Cloneable {
    private static final GsonComponentSerializer JSON = GsonComponentSerializer.gson();

    private Component displayName;
    private List<Component> lore;
    private PersistentDataContainer persistentData = new PersistentDataContainer();
    private Boolean glintOverride;

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        displayName = name;
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public List<Component> lore() {
        return lore != null ? new ArrayList<>(lore) : null;
    }

    public void lore(List<Component> lines) {
        lore = lines != null ? new ArrayList<>(lines) : null;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    public Boolean getEnchantmentGlintOverride() {
        return glintOverride;
    }

    public void setEnchantmentGlintOverride(Boolean override) {
        glintOverride = override;
    }

    public boolean isEmpty() {
        return displayName == null && lore == null && persistentData.getKeys().isEmpty() && glintOverride == null;
    }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.lore(lore);
        copy.persistentData = persistentData.copy();
        copy.glintOverride = glintOverride;
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && Objects.equals(displayName, meta.displayName)
                && Objects.equals(lore, meta.lore) && persistentData.equals(meta.persistentData)
                && Objects.equals(glintOverride, meta.glintOverride);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, persistentData, glintOverride);
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) {
            map.put("display-name", JSON.serialize(displayName));
        }
        if (lore != null) {
            map.put("lore", lore.stream().map(JSON::serialize).toList());
        }
        if (!persistentData.getKeys().isEmpty()) {
            map.put("persistent-data", persistentData.serialize());
        }
        if (glintOverride != null) {
            map.put("glint", glintOverride);
        }
        return map;
    }

    /**
     * Keys for other meta, such as enchantments, are ignored here, while Bukkit's item meta
     * restores them.
     */
    public static ItemMeta deserialize(Map<?, ?> map) {
        ItemMeta meta = new ItemMeta();
        if (map.get("display-name") instanceof String name) {
            meta.displayName = JSON.deserialize(name);
        }
        if (map.get("lore") instanceof List<?> lines) {
            meta.lore = new ArrayList<>(lines.stream().map(line -> JSON.deserialize(String.valueOf(line))).toList());
        }
        if (map.get("persistent-data") instanceof Map<?, ?> data) {
            meta.persistentData = PersistentDataContainer.deserialize(data);
        }
        if (map.get("glint") instanceof Boolean glint) {
            meta.glintOverride = glint;
        }
        return meta;
    }
}
