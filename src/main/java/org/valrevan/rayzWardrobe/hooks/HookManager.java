/*
 * Keeps a registry of item providers for the custom-item plugins that are enabled on the server,
 * and finds a provider either by plugin name or by asking each provider whether it recognizes a
 * given stack. init must run before any lookup and after those plugins are enabled, because
 * registration checks their enabled state only once. Calling init again clears the map and
 * rebuilds it.
 */
package org.valrevan.rayzWardrobe.hooks;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class HookManager {
    /**
     * Keys are lower-cased plugin names. Insertion order sets the probe order in
     * getProviderForItem: ItemsAdder, then Oraxen, then Nexo.
     */
    private static final Map<String, ItemProvider> providers = new LinkedHashMap<>();

    public static void init() {
        providers.clear();

        registerHook("ItemsAdder", new ItemsAdderProvider());
        registerHook("Oraxen", new OraxenProvider());
        registerHook("Nexo", new NexoProvider());
    }

    private static void registerHook(String pluginName, ItemProvider provider) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);

        if (plugin != null && plugin.isEnabled()) {
            // Lower-casing the key lets getProvider match names such as "oraxen" or "ORAXEN".
            providers.put(pluginName.toLowerCase(Locale.ROOT), provider);
            Bukkit.getLogger().info("[RayzWardrobe] Successfully hooked into " + pluginName + " for custom item support!");
        }
    }

    public static ItemProvider getProvider(String pluginName) {
        return pluginName == null ? null : providers.get(pluginName.toLowerCase(Locale.ROOT));
    }

    public static ItemProvider getProviderForItem(ItemStack item) {
        // Null, air and empty stacks are never custom, so no provider is asked.
        if (item == null || item.getType() == Material.AIR || item.getAmount() <= 0) return null;

        for (ItemProvider provider : providers.values()) {
            try {
                // A provider that throws, including one whose plugin classes cannot be linked, is
                // skipped and the next one is tried. The first provider that claims the item wins.
                if (provider.isCustomItem(item)) {
                    return provider;
                }
            } catch (Exception | LinkageError ignored) {}
        }

        return null;
    }
}
