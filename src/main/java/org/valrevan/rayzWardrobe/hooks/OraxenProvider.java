/*
 * Reaches Oraxen's OraxenItems API through reflection, looking up the class again on each call.
 * Failures map to false for the membership check and to null for the id and the item.
 */
package org.valrevan.rayzWardrobe.hooks;

import org.bukkit.inventory.ItemStack;

public class OraxenProvider implements ItemProvider {

    @Override
    public String getPluginName() {
        return "Oraxen";
    }

    @Override
    public boolean isCustomItem(ItemStack item) {
        try {
            Class<?> oraxenItems = Class.forName("io.th0rgal.oraxen.api.OraxenItems");
            // The static exists method answers for the stack directly, without going through an id
            // lookup.
            return (Boolean) oraxenItems.getMethod("exists", ItemStack.class).invoke(null, item);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {
            return false;
        }
    }

    @Override
    public String getCustomId(ItemStack item) {
        try {
            Class<?> oraxenItems = Class.forName("io.th0rgal.oraxen.api.OraxenItems");
            return (String) oraxenItems.getMethod("getIdByItem", ItemStack.class).invoke(null, item);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {
            return null;
        }
    }

    @Override
    public ItemStack getItem(String id) {
        try {
            Class<?> oraxenItems = Class.forName("io.th0rgal.oraxen.api.OraxenItems");
            // getItemById returns a builder, not a stack. build turns it into the ItemStack, and
            // an unknown id leaves the result null.
            Object builder = oraxenItems.getMethod("getItemById", String.class).invoke(null, id);

            return builder != null
                    ? (ItemStack) builder.getClass().getMethod("build").invoke(builder)
                    : null;
        } catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {
            return null;
        }
    }
}
