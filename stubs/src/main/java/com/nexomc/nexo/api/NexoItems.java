/* Stand-in for Nexo's NexoItems (not served): the members NexoProvider reflects on. */
package com.nexomc.nexo.api;

import org.bukkit.inventory.ItemStack;
import standin.CustomItems;

public final class NexoItems {
    private NexoItems() {
    }

    public static String idFromItem(ItemStack item) {
        return CustomItems.idOf("nexo", item);
    }

    public static CustomItems.Builder itemFromId(String id) {
        return id == null || id.isBlank() ? null : new CustomItems.Builder(CustomItems.make("nexo", id));
    }
}
