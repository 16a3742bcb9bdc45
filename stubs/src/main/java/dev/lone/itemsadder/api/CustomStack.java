/* Stand-in for ItemsAdder's CustomStack (not served): the members ItemsAdderProvider reflects on. */
package dev.lone.itemsadder.api;

import org.bukkit.inventory.ItemStack;
import standin.CustomItems;

public class CustomStack {
    private final String id;

    private CustomStack(String id) {
        this.id = id;
    }

    /**
     * Unlike ItemsAdder, unknown non-blank ids still give a stack here.
     */
    public static CustomStack getInstance(String id) {
        return id == null || id.isBlank() ? null : new CustomStack(id);
    }

    public static CustomStack byItemStack(ItemStack item) {
        String id = CustomItems.idOf("itemsadder", item);
        return id != null ? new CustomStack(id) : null;
    }

    public String getNamespacedID() {
        return id;
    }

    public ItemStack getItemStack() {
        return CustomItems.make("itemsadder", id);
    }
}
