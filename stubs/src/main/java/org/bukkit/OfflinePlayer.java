/* Stand-in for Bukkit's OfflinePlayer: what PlaceholderAPI hands an expansion. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    Player getPlayer();
}
