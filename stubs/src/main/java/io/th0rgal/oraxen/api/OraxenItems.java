/* Stand-in for Oraxen's OraxenItems (not served): the members OraxenProvider reflects on. */
package io.th0rgal.oraxen.api;

import org.bukkit.inventory.ItemStack;
import standin.CustomItems;

public final class OraxenItems {
    private OraxenItems() {
    }

    public static boolean exists(ItemStack item) {
        return getIdByItem(item) != null;
    }

    public static String getIdByItem(ItemStack item) {
        return CustomItems.idOf("oraxen", item);
    }

    /**
     * Unlike Oraxen, unknown non-blank ids still give a builder.
     */
    public static CustomItems.Builder getItemById(String id) {
        return id == null || id.isBlank() ? null : new CustomItems.Builder(CustomItems.make("oraxen", id));
    }
}
