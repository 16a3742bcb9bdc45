/*
 * Stand-in for Bukkit's ItemStack: a material, an amount and an ItemMeta. It serializes to a map
 * for YAML and to bytes (Paper's serializeAsBytes), and both load back equal.
 */
package org.bukkit.inventory;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.yaml.snakeyaml.Yaml;

public class ItemStack implements Cloneable {
    private final Material type;
    private final int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    /** A copy of the meta, an empty one when none is set, and null for AIR. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) {
            return null;
        }
        return meta != null ? meta.clone() : new ItemMeta();
    }

    /**
     * This always returns true and checks nothing, where Bukkit returns false when the meta does
     * not apply to the material.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta != null ? itemMeta.clone() : null;
        return true;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack item && item.type == type && item.amount == amount
                && Objects.equals(hasItemMeta() ? meta : null, item.hasItemMeta() ? item.meta : null);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, hasItemMeta() ? meta : null);
    }

    /**
     * Bukkit's map also holds the data version under "v" and keeps the meta as an ItemMeta object,
     * not a nested map.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) {
            map.put("amount", amount);
        }
        if (hasItemMeta()) {
            map.put("meta", meta.serialize());
        }
        return map;
    }

    public static ItemStack deserialize(Map<?, ?> map) {
        int amount = map.get("amount") instanceof Number number ? number.intValue() : 1;
        ItemStack item = new ItemStack(Material.valueOf(String.valueOf(map.get("type"))), amount);
        if (map.get("meta") instanceof Map<?, ?> meta) {
            item.meta = ItemMeta.deserialize(meta);
        }
        return item;
    }

    /**
     * Paper writes compressed NBT here, not YAML text.
     */
    public byte[] serializeAsBytes() {
        return new Yaml().dump(serialize()).getBytes(StandardCharsets.UTF_8);
    }

    /** Throws IllegalArgumentException when the bytes hold no item. */
    public static ItemStack deserializeBytes(byte[] bytes) {
        try {
            return deserialize((Map<?, ?>) new Yaml().load(new String(bytes, StandardCharsets.UTF_8)));
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("Not a serialized item", error);
        }
    }
}
