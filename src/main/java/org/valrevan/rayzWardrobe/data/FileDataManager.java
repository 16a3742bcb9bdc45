/*
 * Stores each player's wardrobe as YAML files in the plugin data folder: armor sets in
 * data/<uuid>.yml and the selected theme in playerdata/<uuid>.yml. Each set sits under its list
 * index as a top-level key, holding a name, four armor slots and two tool slots. Loading rebuilds
 * a list that may contain null gaps, and saving rewrites the whole file from the list, so set
 * positions survive a save and reload. Failures are logged as warnings and never thrown; a missing
 * folder or file reads as no sets or the classic theme.
 */
package org.valrevan.rayzWardrobe.data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.valrevan.rayzWardrobe.RayzWardrobe;

public class FileDataManager implements DataManager {
    private final RayzWardrobe plugin;

    public FileDataManager(RayzWardrobe plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<RayzWardrobe.ArmorSet> loadPlayerArmorSets(UUID playerUUID) {
        List<RayzWardrobe.ArmorSet> armorSets = new ArrayList<>();
        File dataFolder = new File(plugin.getDataFolder(), "data");
        
        // A missing folder is created and treated as no saved data, so a first load returns an
        // empty list.
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
            return armorSets;
        }

        File playerFile = new File(dataFolder, playerUUID.toString() + ".yml");
        if (!playerFile.exists()) {
            return armorSets;
        }

        try {
            YamlConfiguration playerConfig = YamlConfiguration.loadConfiguration(playerFile);
            Set<String> keys = playerConfig.getKeys(false);

            for (String key : keys) {
                try {
                    int idx = Integer.parseInt(key);
                    // A missing name falls back to a one-based label, so key 0 becomes Set #1.
                    String name = playerConfig.getString(key + ".name");
                    
                    ItemStack[] armor = new ItemStack[4];
                    for (int i = 0; i < 4; i++) {
                        armor[i] = playerConfig.getItemStack(key + ".armor." + i);
                    }

                    ItemStack[] tools = new ItemStack[2];
                    for (int i = 0; i < tools.length; i++) {
                        tools[i] = playerConfig.getItemStack(key + ".tools." + i);
                    }

                    // An older loadout section is read in key order, and its non-null items fill
                    // tool slots from 0 upward, overwriting what was read from tools; items beyond
                    // the second are dropped.
                    ConfigurationSection legacyExtraSection = playerConfig.getConfigurationSection(key + ".loadout");
                    if (legacyExtraSection != null) {
                        int toolIndex = 0;
                        for (String legacyKey : legacyExtraSection.getKeys(false)) {
                            if (toolIndex >= tools.length) {
                                break;
                            }
                            ItemStack item = legacyExtraSection.getItemStack(legacyKey);
                            if (item != null) {
                                tools[toolIndex++] = item;
                            }
                        }
                    }

                    RayzWardrobe.ArmorSet set = new RayzWardrobe.ArmorSet(
                        name != null ? name : "Set #" + (idx + 1), armor, tools);
                    
                    // Pads with nulls so each set lands at its own index; keys 0 and 2 give [set,
                    // null, set].
                    while (armorSets.size() <= idx) {
                        armorSets.add(null);
                    }
                    armorSets.set(idx, set);
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (Exception e) {
            // Any other failure logs a warning and returns whatever sets were read before it.
            plugin.getLogger().warning("Failed to load player data from " + playerFile.getName() + ": " + e.getMessage());
        }

        return armorSets;
    }

    @Override
    public void savePlayerArmorSets(UUID playerUUID, List<RayzWardrobe.ArmorSet> armorSets) {
        File dataFolder = new File(plugin.getDataFolder(), "data");
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }

        try {
            File playerFile = new File(dataFolder, playerUUID.toString() + ".yml");
            // A fresh configuration is saved over the file, so keys not written here, including a
            // loadout section read on load, are gone after the save.
            YamlConfiguration playerConfig = new YamlConfiguration();

            // Finds the last non-null set so that trailing nulls are not written; an empty or
            // all-null list leaves lastIndex at -1 and saves an empty file.
            int lastIndex = -1;
            for (int i = armorSets.size() - 1; i >= 0; i--) {
                if (armorSets.get(i) != null) {
                    lastIndex = i;
                    break;
                }
            }

            for (int i = 0; i <= lastIndex; i++) {
                RayzWardrobe.ArmorSet set = armorSets.get(i);
                // Null entries inside the range are skipped, and the gap reappears on load through
                // index padding; for [A, null, B, null] only keys 0 and 2 are written.
                if (set != null) {
                    playerConfig.set(i + ".name", set.getName());
                    
                    // Save armor
                    ItemStack[] armor = set.getArmor();
                    for (int j = 0; j < 4; j++) {
                        // Four armor keys are always written, with null for slots past the end of
                        // a shorter array.
                        playerConfig.set(i + ".armor." + j, j < armor.length ? armor[j] : null);
                    }
                    
                    ItemStack[] tools = set.getTools();
                    // At most two tools are written, matching the two tool slots read back on
                    // load.
                    for (int j = 0; j < Math.min(2, tools.length); j++) {
                        playerConfig.set(i + ".tools." + j, tools[j]);
                    }
                }
            }

            playerConfig.save(playerFile);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to save data for player " + playerUUID + ": " + e.getMessage());
        }
    }

    @Override
    public String loadPlayerTheme(UUID playerUUID) {
        File dataFolder = new File(plugin.getDataFolder(), "playerdata");
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
            // A missing folder or file, a missing key or a read failure all fall back to the
            // classic theme.
            return "classic";
        }
        
        File themeFile = new File(dataFolder, playerUUID.toString() + ".yml");
        if (!themeFile.exists()) {
            return "classic";
        }
        
        try {
            YamlConfiguration themeConfig = YamlConfiguration.loadConfiguration(themeFile);
            return themeConfig.getString("selected-theme", "classic");
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load theme for player " + playerUUID);
            return "classic";
        }
    }

    @Override
    public void savePlayerTheme(UUID playerUUID, String themeKey) {
        File dataFolder = new File(plugin.getDataFolder(), "playerdata");
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }

        try {
            File themeFile = new File(dataFolder, playerUUID.toString() + ".yml");
            YamlConfiguration themeConfig = new YamlConfiguration();
            // A null or blank key is stored as classic, the same default that loading uses.
            themeConfig.set("selected-theme", themeKey != null && !themeKey.isBlank() ? themeKey : "classic");
            themeConfig.save(themeFile);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to save theme for player " + playerUUID);
        }
    }

    @Override
    public boolean isReady() {
        // File storage needs no connection or setup, so it always reports ready.
        return true;
    }

    @Override
    public void close() {
        // No-op for file storage
    }
}
