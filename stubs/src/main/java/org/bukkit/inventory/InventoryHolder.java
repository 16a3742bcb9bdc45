/* Stand-in for Bukkit's InventoryHolder: who an inventory belongs to. */
package org.bukkit.inventory;

public interface InventoryHolder {
}
