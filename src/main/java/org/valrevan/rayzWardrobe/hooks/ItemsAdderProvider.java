/*
 * Adapts ItemsAdder's CustomStack API through reflection, so this class can load without that
 * plugin on the classpath. A missing class, a missing method or a failed cast becomes null, or
 * false for isCustomItem. Both stack-based methods go through customStackByItem, which wraps the
 * stack in the plugin's own object.
 */
package org.valrevan.rayzWardrobe.hooks;

import java.lang.reflect.Method;

import org.bukkit.inventory.ItemStack;

public class ItemsAdderProvider implements ItemProvider {

    @Override
    public String getPluginName() {
        return "ItemsAdder";
    }

    @Override
    public boolean isCustomItem(ItemStack item) {
        return customStackByItem(item) != null;
    }

    @Override
    public String getCustomId(ItemStack item) {
        Object stack = customStackByItem(item);

        // A stack that ItemsAdder does not recognize gives no wrapper, so it has no id.
        if (stack == null) {
            return null;
        }

        try {
            return (String) stack.getClass().getMethod("getNamespacedID").invoke(stack);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {
            return null;
        }
    }

    @Override
    public ItemStack getItem(String id) {
        try {
            Class<?> customStack = Class.forName("dev.lone.itemsadder.api.CustomStack");
            // getInstance is static, hence the null receiver. An unknown id gives null, and this
            // method then returns null too.
            Object stack = customStack.getMethod("getInstance", String.class).invoke(null, id);

            return stack != null
                    ? (ItemStack) stack.getClass().getMethod("getItemStack").invoke(stack)
                    : null;
        } catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {
            return null;
        }
    }

    private Object customStackByItem(ItemStack item) {
        // A null item is rejected before reflection, so byItemStack never receives null.
        if (item == null) {
            return null;
        }

        try {
            Class<?> customStack = Class.forName("dev.lone.itemsadder.api.CustomStack");
            Method byItemStack = customStack.getMethod("byItemStack", ItemStack.class);
            // byItemStack is static as well. Its null result for an ordinary stack is what makes
            // isCustomItem false.
            return byItemStack.invoke(null, item);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException ignored) {
            return null;
        }
    }
}
