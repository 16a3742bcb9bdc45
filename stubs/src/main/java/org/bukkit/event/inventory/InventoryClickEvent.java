/* Stand-in for Bukkit's InventoryClickEvent: a click on one slot of an open inventory. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final Inventory clickedInventory;
    private final int slot;
    private final boolean rightClick;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, Inventory clickedInventory, int slot, boolean rightClick) {
        this.view = view;
        this.clickedInventory = clickedInventory;
        this.slot = slot;
        this.rightClick = rightClick;
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }

    public InventoryView getView() {
        return view;
    }

    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public int getSlot() {
        return slot;
    }

    public ItemStack getCurrentItem() {
        // A null clicked inventory throws here, while Bukkit gives null for a click outside the
        // window.
        return clickedInventory.getItem(slot);
    }

    public boolean isRightClick() {
        return rightClick;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
