/* Stand-in for Bukkit's CommandSender: a player or the console. */
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    String getName();

    void sendMessage(Component message);

    boolean hasPermission(String node);
}
