/* Stand-in for Bukkit's Particle: the names the plug-in and its config.yml use. */
package org.bukkit;

public enum Particle {
    CLOUD,
    CRIT,
    ENCHANT,
    END_ROD,
    FLAME,
    HAPPY_VILLAGER,
    HEART,
    NOTE,
    PORTAL,
    TOTEM_OF_UNDYING,
    WITCH
}
