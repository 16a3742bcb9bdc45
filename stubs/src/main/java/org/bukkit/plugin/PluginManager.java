/*
 * Stand-in for Bukkit's PluginManager: loads a plug-in jar (or class folder) through its
 * plugin.yml, enables and disables plug-ins, and calls the @EventHandler methods of registered
 * listeners whose parameter type the event is.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Registration(Plugin plugin, Listener listener, Method method) {
    }

    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registration> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Reads plugin.yml from the file, creates its main class and gives it plugins/<name>/. */
    public JavaPlugin loadPlugin(File file, File pluginsFolder) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        URL pluginYml = loader.findResource("plugin.yml");
        if (pluginYml == null) {
            throw new IOException(file + " holds no plugin.yml");
        }
        PluginDescriptionFile description;
        try (InputStream in = pluginYml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(pluginsFolder, description.getName()), loader);
        addPlugin(plugin);
        return plugin;
    }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }

    public List<Plugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        // An exception from onEnable reaches the caller here, where Bukkit catches it and logs it
        // as an error while enabling.
        if (!plugin.isEnabled()) {
            server.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            ((JavaPlugin) plugin).setEnabled(true);
        }
    }

    /** Disabling also drops the plug-in's listeners and cancels its tasks. */
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            server.getLogger().info("Disabling " + plugin.getName());
            ((JavaPlugin) plugin).setEnabled(false);
            handlers.removeIf(registration -> registration.plugin() == plugin);
            server.getScheduler().cancelTasks(plugin);
        }
    }

    /**
     * A disabled plug-in is accepted here, where Bukkit throws IllegalPluginAccessException.
     * Priority and ignoreCancelled are not kept either, so handlers run in registration order and
     * also get cancelled events.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods count here, where Bukkit also finds the listener class's own
        // non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Registration(plugin, listener, method));
            }
        }
    }

    /** A handler that throws is logged and the others still run, as in Bukkit. */
    public void callEvent(Event event) {
        for (Registration registration : new ArrayList<>(handlers)) {
            if (!registration.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException error) {
                Throwable cause = error instanceof InvocationTargetException ? error.getCause() : error;
                server.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                        + " to " + registration.plugin().getName(), cause);
            }
        }
    }
}
