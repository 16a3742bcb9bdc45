/*
 * Stand-in for Bukkit's PlayerInventory: slots 0 to 35 for storage with the held item in slot 0,
 * 36 to 39 for boots, leggings, chestplate and helmet (Bukkit's armour order), 40 for the off hand.
 */
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private static final int ARMOR = 36;
    private static final int OFF_HAND = 40;

    public PlayerInventory() {
        super(41, null);
    }

    public ItemStack[] getArmorContents() {
        ItemStack[] armor = new ItemStack[4];
        for (int i = 0; i < armor.length; i++) {
            armor[i] = getItem(ARMOR + i);
        }
        return armor;
    }

    public void setArmorContents(ItemStack[] armor) {
        for (int i = 0; i < 4; i++) {
            setItem(ARMOR + i, armor != null && i < armor.length ? armor[i] : null);
        }
    }

    /** An empty hand holds AIR, as in Bukkit. */
    public ItemStack getItemInMainHand() {
        return orAir(getItem(0));
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }

    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND));
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    /** Puts the item into the first empty storage slot; false when there is none. */
    public boolean addItem(ItemStack item) {
        for (int slot = 1; slot < ARMOR; slot++) {
            if (getItem(slot) == null) {
                setItem(slot, item);
                return true;
            }
        }
        return false;
    }

    private static ItemStack orAir(ItemStack item) {
        return item != null ? item : new ItemStack(Material.AIR);
    }
}
