/*
 * Stand-in for the Paper server, which no registry serves: holds the plug-in manager, the
 * scheduler, the console sender and the online players, and prints what a server shows its
 * owner: messages after [<name>] or [console], log lines after [<logger name>].
 */
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PrintStream out;
    private final Logger logger;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender consoleSender = new ConsoleCommandSender(this);
    private final Map<String, Player> players = new LinkedHashMap<>();

    public Server(PrintStream out) {
        this.out = out;
        this.logger = createLogger("Server");
        Bukkit.setServer(this);
    }

    /** Prints one line as the stand-in console shows it. */
    public void print(String who, String line) {
        out.println("[" + who + "] " + line);
    }

    /** A logger whose records are printed as [name] lines, with level and exception when present. */
    public Logger createLogger(String name) {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        created.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel().getName() + ": ";
                print(name, level + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
        return created;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return consoleSender;
    }

    public Player getPlayer(String name) {
        return name == null ? null : players.get(name.toLowerCase());
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public void addPlayer(Player player) {
        players.put(player.getName().toLowerCase(), player);
    }

    public void removePlayer(Player player) {
        players.remove(player.getName().toLowerCase());
    }

    /**
     * The default a plugin.yml gives a permission node: true, false, op or not op; null when no
     * loaded plug-in declares it.
     */
    public String permissionDefault(String node) {
        for (Plugin plugin : pluginManager.getPlugins()) {
            Object declared = plugin.getDescription().getPermissions().get(node);
            if (declared instanceof Map<?, ?> permission && permission.get("default") != null) {
                return String.valueOf(permission.get("default"));
            }
        }
        return null;
    }

    public boolean getOnlineMode() {
        return false;
    }

    public String getVersion() {
        return "stand-in";
    }

    public String getName() {
        return "Stand-in Paper";
    }
}
