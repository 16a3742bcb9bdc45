/*
 * Bridges Nexo's NexoItems API through reflection. An item counts as custom exactly when an id can
 * be read from it, so isCustomItem costs one id lookup. getItem resolves an id to a builder and
 * then builds the stack from it.
 */
package org.valrevan.rayzWardrobe.hooks;

import org.bukkit.inventory.ItemStack;

public class NexoProvider implements ItemProvider {

    @Override
    public String getPluginName() {
        return "Nexo";
    }

    @Override
    public boolean isCustomItem(ItemStack item) {
        return getCustomId(item) != null;
    }

    @Override
    public String getCustomId(ItemStack item) {
        try {
            Class<?> nexoItems = Class.forName("com.nexomc.nexo.api.NexoItems");
            // Any exception thrown by idFromItem arrives wrapped in InvocationTargetException,
            // which the catch turns into null.
            return (String) nexoItems.getMethod("idFromItem", ItemStack.class).invoke(null, item);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {
            return null;
        }
    }

    @Override
    public ItemStack getItem(String id) {
        try {
            Class<?> nexoItems = Class.forName("com.nexomc.nexo.api.NexoItems");
            Object builder = nexoItems.getMethod("itemFromId", String.class).invoke(null, id);

            // A null builder means the id is unknown to Nexo.
            return builder != null
                    ? (ItemStack) builder.getClass().getMethod("build").invoke(builder)
                    : null;
        } catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {
            return null;
        }
    }
}
