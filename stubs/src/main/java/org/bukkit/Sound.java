/* Stand-in for Bukkit's Sound: the names the plug-in and its config.yml use. */
package org.bukkit;

public enum Sound {
    BLOCK_CHEST_OPEN,
    BLOCK_CHEST_CLOSE,
    BLOCK_NOTE_BLOCK_PLING,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_PLAYER_LEVELUP,
    ENTITY_VILLAGER_NO,
    ITEM_ARMOR_EQUIP_NETHERITE,
    ITEM_ARMOR_EQUIP_DIAMOND,
    UI_BUTTON_CLICK
}
