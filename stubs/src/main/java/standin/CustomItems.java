/*
 * Part of the stand-in server: the items that the ItemsAdder, Oraxen and Nexo stand-ins make. Each
 * is a paper named by its id and marked with the persistent-data key <plugin>:id, by which the
 * stand-in that made it recognises it again. Oraxen and Nexo hand their items out through a Builder.
 */
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class CustomItems {
    private CustomItems() {
    }

    public record Builder(ItemStack item) {
        public ItemStack build() {
            return item.clone();
        }
    }

    public static ItemStack make(String plugin, String id) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(id));
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "id"), PersistentDataType.STRING, id);
        item.setItemMeta(meta);
        return item;
    }

    /** The id the named stand-in marked the item with, or null. */
    public static String idOf(String plugin, ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "id"), PersistentDataType.STRING);
    }
}
