/*
 * The contract each custom-item plugin adapter implements, mapping stacks to string ids and back.
 */
package org.valrevan.rayzWardrobe.hooks;

import org.bukkit.inventory.ItemStack;

public interface ItemProvider {
    String getPluginName();
    boolean isCustomItem(ItemStack item);
    String getCustomId(ItemStack item);
    ItemStack getItem(String id);
}
