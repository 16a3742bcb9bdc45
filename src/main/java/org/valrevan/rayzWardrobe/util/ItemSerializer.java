/*
 * Turns an ItemStack into one Base64 text and back, for the MySQL columns that store items.
 * Empty items and texts both map to null, and a text that cannot be read back gives null.
 */
package org.valrevan.rayzWardrobe.util;

import java.util.Base64;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class ItemSerializer {
    public static String itemStackToBase64(ItemStack item) {
        if (item == null || item.getType() == Material.AIR || item.getAmount() <= 0) {
            return null;
        }
        return Base64.getEncoder().encodeToString(item.serializeAsBytes());
    }

    public static ItemStack itemStackFromBase64(String data) {
        if (data == null || data.isBlank()) {
            return null;
        }
        try {
            return ItemStack.deserializeBytes(Base64.getDecoder().decode(data.trim()));
        } catch (Exception e) {
            return null;
        }
    }
}
