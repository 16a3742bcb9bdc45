/* Stand-in for Bukkit's AsyncPlayerChatEvent: a chat line, broadcast unless cancelled. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class AsyncPlayerChatEvent extends Event {
    private final Player player;
    private final String message;
    private boolean cancelled;

    /**
     * Bukkit's constructor also takes an async flag and the set of recipients.
     */
    public AsyncPlayerChatEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
