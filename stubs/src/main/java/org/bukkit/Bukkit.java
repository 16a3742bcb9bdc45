/*
 * Stand-in for the Bukkit API, which no registry serves: static access to the one running
 * stand-in server. Only the members that the plug-in, bStats and the stand-in console call.
 */
package org.bukkit;

import java.util.Collection;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Each stand-in server start replaces the previous one, so tests can start several in turn. */
    public static void setServer(Server newServer) {
        server = newServer;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Logger getLogger() {
        return server.getLogger();
    }

    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new Inventory(size, title);
    }

    public static boolean getOnlineMode() {
        return server.getOnlineMode();
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static String getName() {
        return server.getName();
    }
}
