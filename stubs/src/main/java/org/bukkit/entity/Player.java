/*
 * Stand-in for Bukkit's Player: an online player of the stand-in server with a name, a UUID, op
 * status and granted permission nodes, an inventory with armour and both hands, and the
 * inventory open on top. Messages, sounds and particles sent to the player are printed.
 */
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class Player implements HumanEntity, CommandSender, OfflinePlayer, InventoryHolder {
    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final boolean op;
    private final Set<String> permissions;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Location location = new Location(0, 64, 0);
    private Inventory openTop;
    private boolean online = true;

    public Player(Server server, String name, UUID uniqueId, boolean op, Set<String> permissions) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
        this.op = op;
        this.permissions = permissions;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /** A granted node, else the plugin.yml default of the node, else ops only, as in Bukkit. */
    @Override
    public boolean hasPermission(String node) {
        if (permissions.contains(node)) {
            return true;
        }
        String declared = server.permissionDefault(node);
        if (declared == null) {
            return op;
        }
        return switch (declared.toLowerCase()) {
            case "true" -> true;
            case "op" -> op;
            case "not op" -> !op;
            default -> false;
        };
    }

    @Override
    public void sendMessage(Component message) {
        server.print(name, PlainTextComponentSerializer.plainText().serialize(message));
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Opening an inventory over another one fires the close event of the one it replaces. */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        openTop = top;
        return getOpenInventory();
    }

    public void closeInventory() {
        if (openTop != null) {
            InventoryView closed = getOpenInventory();
            openTop = null;
            server.getPluginManager().callEvent(new InventoryCloseEvent(closed));
        }
    }

    /** The top inventory is null while the player has nothing open. */
    public InventoryView getOpenInventory() {
        return new InventoryView(openTop, this);
    }

    public Location getLocation() {
        return location.clone();
    }

    public void playSound(Location at, Sound sound, SoundCategory category, float volume, float pitch) {
        server.print(name, "sound " + sound.name());
    }

    public <T> void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY,
                                  double offsetZ, double speed, T data, boolean force) {
        server.print(name, "particle " + particle.name() + " x" + count);
    }
}
