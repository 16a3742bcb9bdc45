/* Stand-in for Nexo's NexoItems (not served): the members NexoProvider reflects on. */
package com.nexomc.nexo.api;

import com.nexomc.nexo.items.ItemBuilder;
import org.bukkit.inventory.ItemStack;
import standin.CustomItems;

public final class NexoItems {
    private NexoItems() {
    }

    public static String idFromItem(ItemStack item) {
        return CustomItems.idOf("nexo", item);
    }

    public static ItemBuilder itemFromId(String id) {
        return id == null || id.isBlank() ? null : new ItemBuilder(CustomItems.make("nexo", id));
    }
}
