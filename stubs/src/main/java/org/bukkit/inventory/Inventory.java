/*
 * Stand-in for a Bukkit inventory: numbered slots holding items, with a title. setItem stores a
 * copy and getItem hands out the stored item itself, so changing that item changes the slot, as
 * Bukkit's item mirrors do.
 */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;

public class Inventory {
    private final Component title;
    private final ItemStack[] contents;

    public Inventory(int size, Component title) {
        this.title = title;
        this.contents = new ItemStack[size];
    }

    public int getSize() {
        return contents.length;
    }

    public Component getTitle() {
        return title;
    }

    public ItemStack getItem(int slot) {
        return contents[slot];
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }
}
