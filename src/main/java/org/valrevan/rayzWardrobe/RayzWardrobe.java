/*
 * Runs an armour wardrobe on a Bukkit server: players save the armour they wear, and optionally up
 * to two hand tools, into numbered sets shown across paged chest GUIs, and one click swaps a
 * stored set for what they wear. Each player's set list and chosen theme key are kept in memory by
 * UUID, loaded from a DataManager the first time they are needed and written back after every
 * change, on quit and on shutdown. Several per-viewer maps record which GUI each player has open
 * and on which page, and the click, close and quit handlers read and clear them. A theme selector
 * with a repeating animation task, chat-based renaming, particle and sound effects, and optional
 * PlaceholderAPI and bStats hooks loaded by reflection complete it.
 */
package org.valrevan.rayzWardrobe;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.valrevan.rayzWardrobe.data.DataManager;
import org.valrevan.rayzWardrobe.data.FileDataManager;
import org.valrevan.rayzWardrobe.data.MySQLDataManager;
import org.valrevan.rayzWardrobe.hooks.HookManager;
import org.valrevan.rayzWardrobe.hooks.ItemProvider;

public class RayzWardrobe extends JavaPlugin implements Listener {
    /**
     * The bStats plugin ID passed to the Metrics constructor in initializeMetrics; it is used only
     * there and in the log line.
     */
    private static final int BSTATS_PLUGIN_ID = 31150;
    /**
     * Used when tools.allowed-materials is empty. Entries with a star are matched by
     * wildcardMatches, so "*_SWORD" accepts any material name ending in _SWORD, while plain
     * entries must equal the material name exactly.
     */
    private static final List<String> DEFAULT_TOOL_MATERIALS = Arrays.asList(
            "*_SWORD", "*_AXE", "*_PICKAXE", "*_SHOVEL", "*_HOE",
            "BOW", "CROSSBOW", "TRIDENT", "MACE", "SHIELD"
    );

    /**
     * Quick lookup for the sound names most likely to be configured; playSound falls back to a
     * reflective Sound.valueOf for any other name.
     */
    private static final Map<String, Sound> SOUND_MAP = Map.of(
            "BLOCK_CHEST_OPEN", Sound.BLOCK_CHEST_OPEN,
            "ENTITY_PLAYER_LEVELUP", Sound.ENTITY_PLAYER_LEVELUP,
            "ITEM_ARMOR_EQUIP_NETHERITE", Sound.ITEM_ARMOR_EQUIP_NETHERITE,
            "ENTITY_EXPERIENCE_ORB_PICKUP", Sound.ENTITY_EXPERIENCE_ORB_PICKUP
    );

    /**
     * Replaced wholesale on every reload; readers null-check it and fall back to hard-coded
     * values.
     */
    private FileConfiguration config;
    private FileConfiguration messages;
    private FileConfiguration guiConfig;
    /**
     * guiFile may point at the legacy GUI.yml instead of gui.yml, depending on which one
     * createFiles found or could create.
     */
    private File configFile, messagesFile, guiFile;

    /**
     * Chosen by initializeDataManager and rebuilt on every reload; every load and save path
     * returns early while it is null.
     */
    private DataManager dataManager;
    /**
     * Kept so the MySQLDataManager built on it uses this connection; replaced on each
     * initializeDataManager call that has MySQL enabled.
     */
    private MySQLManager mySQLManager;
    /**
     * Held as Object so this class never names a PlaceholderAPI type; non-null only after an
     * expansion was created.
     */
    private Object placeholderExpansion;
    private Object metrics;

    /**
     * Millisecond timestamp of each player's last plain /wardrobe open, compared against
     * settings.cooldown-seconds.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * A player's presence in this map marks them as typing a new set name, which makes the chat
     * handler swallow their next message.
     */
    private final Map<UUID, String> renamingPlayers = new ConcurrentHashMap<>();
    /**
     * The zero-based global set index being renamed, paired with renamingPlayers.
     */
    private final Map<UUID, Integer> renamingSlots = new ConcurrentHashMap<>();
    /**
     * In-memory copy of each player's sets indexed by global slot number; entries may be null for
     * empty slots in between, so the list size is not the count of saved sets.
     */
    private final Map<UUID, List<ArmorSet>> playerArmorSets = new ConcurrentHashMap<>();
    /**
     * Page last shown to each viewer, keyed by the viewer rather than the owner, so an admin's
     * page while viewing someone else is stored under the admin.
     */
    private final Map<UUID, Integer> currentPages = new ConcurrentHashMap<>();
    /**
     * The wardrobe inventory each viewer has open; clicks are handled only when the top inventory
     * equals this entry.
     */
    private final Map<UUID, Inventory> openInventories = new ConcurrentHashMap<>();
    /**
     * Viewer UUID to target UUID while an admin is looking at another player's wardrobe; its
     * presence switches onInventoryClick into read-only handling.
     */
    private final Map<UUID, UUID> adminViewTargets = new ConcurrentHashMap<>();

    // Theme selector state
    private final Map<UUID, String> playerThemes = new ConcurrentHashMap<>();
    /**
     * Keyed by lowercase theme file name; insertion order decides the order of icons in the theme
     * selector grid.
     */
    private final Map<String, Theme> themeRegistry = new LinkedHashMap<>();
    /**
     * The theme selector each player has open; the animation task stops itself once this entry is
     * gone or no longer matches the top inventory.
     */
    private final Map<UUID, Inventory> openThemeInventories = new ConcurrentHashMap<>();
    /**
     * At most one repeating animation task per player, cancelled when the selector closes, the
     * player quits or the plugin disables.
     */
    private final Map<UUID, BukkitRunnable> themeAnimationTasks = new ConcurrentHashMap<>();

    // Optional equipped-tool storage
    private boolean toolStorageEnabled;
    /**
     * Clamped to 0..2 by loadToolConfiguration because a set holds exactly two tool slots, index 0
     * for the main hand and 1 for the off hand.
     */
    private int maxStoredTools = 2;
    private Material emptyToolIcon = Material.IRON_PICKAXE;
    /**
     * Filled by loadToolConfiguration only while tool storage is enabled; entries are trimmed and
     * upper-cased at match time, not on load.
     */
    private final List<String> allowedToolMaterials = new ArrayList<>();
    /**
     * Custom-item patterns, matched against both ID and PROVIDER:ID forms.
     */
    private final List<String> allowedCustomTools = new ArrayList<>();
    /**
     * Persistent-data patterns, matched against NAMESPACE:KEY and NAMESPACE:KEY=VALUE forms.
     */
    private final List<String> allowedPersistentDataTools = new ArrayList<>();

    /**
     * Cycled by global set index to colour empty-set armour placeholders when the theme has no
     * empty-slot-icon: index 0 red, 1 lime, 2 blue, 3 purple, 4 red again.
     */
    private static final Material[] SPECTRUM = {
            Material.RED_STAINED_GLASS_PANE,
            Material.LIME_STAINED_GLASS_PANE,
            Material.BLUE_STAINED_GLASS_PANE,
            Material.PURPLE_STAINED_GLASS_PANE
    };

    /**
     * Startup order matters: createFiles loads config.yml before loadToolConfiguration reads it,
     * and the data manager must exist before player data, themes or the placeholder expansion are
     * touched. The listener is registered only after storage is chosen, so no click can reach a
     * missing data manager.
     */
    @Override
    public void onEnable() {
        createFiles();
        loadToolConfiguration();
        createThemeFiles();

        if (messages == null || guiConfig == null) {
            getLogger().severe("Disabling plugin - required configuration files could not be loaded!");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        HookManager.init();
        initializeDataManager();
        getServer().getPluginManager().registerEvents(this, this);
        // loadPlayerData only reports how many players are already in memory; set lists are
        // otherwise loaded per player on first use.
        loadPlayerData();
        loadThemes();
        loadPlayerThemes();
        registerPlaceholderExpansion();
        initializeMetrics();

        String version = getDescription().getVersion();
        String enableMsgRaw = getRawMessage("console.enable", "&a[RayzWardrobe] &fEnabled! &b(v{version})")
                .replace("{version}", version);
        getServer().getConsoleSender().sendMessage(colorize(enableMsgRaw));
    }

    /**
     * Teardown order: animation tasks are cancelled first so nothing writes into inventories, then
     * hooks are removed, then all in-memory sets and themes are saved, and only after those saves
     * is the data manager closed.
     */
    @Override
    public void onDisable() {
        // cancel any theme animation tasks
        for (BukkitRunnable task : themeAnimationTasks.values()) {
            try { task.cancel(); } catch (Exception ignored) {}
        }
        themeAnimationTasks.clear();
        unregisterPlaceholderExpansion();
        shutdownMetrics();
        savePlayerData();
        savePlayerThemes();
        if (dataManager != null) {
            dataManager.close();
        }
        String disableMsgRaw = getRawMessage("console.disable", "&c[RayzWardrobe] &fSaving all data...");
        getServer().getConsoleSender().sendMessage(colorize(disableMsgRaw));
    }

    /**
     * Loads bStats by class name so the plugin still enables when the Metrics class is absent from
     * the jar; a missing class or linkage problem only logs a warning and leaves metrics null.
     */
    private void initializeMetrics() {
        try {
            Class<?> metricsClass = Class.forName("org.bstats.bukkit.Metrics");
            metrics = metricsClass.getConstructor(Plugin.class, int.class).newInstance(this, BSTATS_PLUGIN_ID);
            getLogger().info("bStats metrics enabled with plugin ID " + BSTATS_PLUGIN_ID + ".");
        } catch (ReflectiveOperationException | LinkageError error) {
            getLogger().warning("bStats metrics could not be enabled because Metrics is missing from the plugin jar: " + error.getMessage());
        }
    }

    /**
     * Calls shutdown reflectively for the same reason; metrics is cleared in finally, so a second
     * call does nothing.
     */
    private void shutdownMetrics() {
        if (metrics == null) {
            return;
        }
        try {
            metrics.getClass().getMethod("shutdown").invoke(metrics);
        } catch (ReflectiveOperationException | LinkageError error) {
            getLogger().warning("bStats metrics could not be shut down cleanly: " + error.getMessage());
        } finally {
            metrics = null;
        }
    }

    /**
     * Skips registration when placeholderapi.enabled is false or PlaceholderAPI is not enabled.
     * The expansion class is created by name with this plugin as its only constructor argument, so
     * this class loads without PlaceholderAPI present; register() returning false only logs a
     * warning and leaves the object set.
     */
    private void registerPlaceholderExpansion() {
        if (config != null && !config.getBoolean("placeholderapi.enabled", true)) {
            return;
        }

        if (!getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            getLogger().info("PlaceholderAPI not found; RayzWardrobe placeholders are disabled.");
            return;
        }

        try {
            Class<?> expansionClass = Class.forName("org.valrevan.rayzWardrobe.WardrobePlaceholderExpansion");
            placeholderExpansion = expansionClass.getConstructor(RayzWardrobe.class).newInstance(this);
            boolean registered = (boolean) expansionClass.getMethod("register").invoke(placeholderExpansion);
            if (registered) {
                getLogger().info("Registered PlaceholderAPI placeholders with identifier %rayzwardrobe_*%.");
            } else {
                getLogger().warning("PlaceholderAPI refused to register RayzWardrobe placeholders.");
            }
        } catch (ReflectiveOperationException | LinkageError error) {
            placeholderExpansion = null;
            getLogger().warning("PlaceholderAPI classes were unavailable; placeholders are disabled. "
                    + error.getClass().getSimpleName());
        }
    }

    /**
     * Acts only when an expansion was created; the field is cleared in every case so handleReload
     * can register a fresh one.
     */
    private void unregisterPlaceholderExpansion() {
        if (placeholderExpansion == null) {
            return;
        }
        try {
            placeholderExpansion.getClass().getMethod("unregister").invoke(placeholderExpansion);
        } catch (ReflectiveOperationException ignored) {
        } finally {
            placeholderExpansion = null;
        }
    }

    /**
     * Falls back to file storage whenever MySQL is disabled or connect() returns false, so
     * dataManager is always non-null after this runs. On reload the previous manager has already
     * been closed by handleReload.
     */
    private void initializeDataManager() {
        boolean useMySQL = config != null && config.getBoolean("mysql.enabled", false);

        if (useMySQL) {
            mySQLManager = new MySQLManager(this);
            if (mySQLManager.connect()) {
                dataManager = new MySQLDataManager(mySQLManager);
                getLogger().info("Using MySQL for data storage");
            } else {
                dataManager = new FileDataManager(this);
                getLogger().warning("MySQL connection failed, falling back to file storage");
            }
        } else {
            dataManager = new FileDataManager(this);
            getLogger().info("Using file system for data storage");
        }
    }

    /**
     * Copies the bundled config.yml and messages_en.yml when absent, creates the themes,
     * playerdata and data folders, and then loads all three configs.
     */
    private void createFiles() {
        configFile = new File(getDataFolder(), "config.yml");
        messagesFile = new File(getDataFolder(), "messages_en.yml");

        guiFile = new File(getDataFolder(), "gui.yml");
        // Older installs may use GUI.yml, and the bundled resource is named GUI.yml, so the steps
        // below reconcile both names.
        File legacyGuiFile = new File(getDataFolder(), "GUI.yml");

        if (!configFile.exists()) {
            configFile.getParentFile().mkdirs();
            saveResource("config.yml", false);
        }

        if (!messagesFile.exists()) {
            messagesFile.getParentFile().mkdirs();
            saveResource("messages_en.yml", false);
        }

        // An existing legacy GUI.yml is adopted as is when gui.yml does not exist.
        if (!guiFile.exists() && legacyGuiFile.exists()) {
            guiFile = legacyGuiFile;
        }

        if (!guiFile.exists()) {
            guiFile.getParentFile().mkdirs();
            try {
                // saveResource writes the bundled copy under its resource name, GUI.yml, and
                // throws IllegalArgumentException when the jar has no such resource, which
                // triggers the generated fallback.
                saveResource("GUI.yml", false);
                // After extraction the file sits at GUI.yml, so it is moved to gui.yml; if the
                // move fails guiFile is pointed at the extracted GUI.yml so the load below still
                // finds it.
                if (legacyGuiFile.exists() && !legacyGuiFile.equals(guiFile)) {
                    try {
                        Files.move(
                                legacyGuiFile.toPath(),
                                guiFile.toPath(),
                                StandardCopyOption.REPLACE_EXISTING
                        );
                    } catch (Exception moveError) {
                        guiFile = legacyGuiFile;
                    }
                }
            } catch (IllegalArgumentException e) {
                getLogger().warning("gui.yml was missing from the JAR! Generating a fallback default...");
                generateFallbackGuiFile();
            }
        }

        File themesFolder = new File(getDataFolder(), "themes");
        if (!themesFolder.exists()) themesFolder.mkdirs();

        File playerData = new File(getDataFolder(), "playerdata");
        if (!playerData.exists()) playerData.mkdirs();

        File dataFolder = new File(getDataFolder(), "data");
        if (!dataFolder.exists()) dataFolder.mkdirs();

        // Every load attaches the jar copy as defaults, see loadConfigurationWithDefaults.
        config = loadConfigurationWithDefaults(configFile, "config.yml");
        messages = loadConfigurationWithDefaults(messagesFile, "messages_en.yml");
        guiConfig = loadConfigurationWithDefaults(guiFile, "GUI.yml");
    }

    /**
     * Loads the file from disk and attaches the bundled resource of the same name as its defaults
     * section. If the jar lacks the resource, or it cannot be parsed, the disk copy is returned
     * without defaults and only a warning is logged.
     */
    private YamlConfiguration loadConfigurationWithDefaults(File file, String resourceName) {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(file);
        InputStream resource = getResource(resourceName);
        if (resource == null) {
            return loaded;
        }

        try (InputStreamReader reader = new InputStreamReader(resource, StandardCharsets.UTF_8)) {
            loaded.setDefaults(YamlConfiguration.loadConfiguration(reader));
        } catch (Exception error) {
            getLogger().warning("Could not load default values for " + resourceName + ": " + error.getMessage());
        }
        return loaded;
    }

    /**
     * Writes a minimal layout only when createNewFile reports it created the file, so an existing
     * gui.yml is never overwritten. Set n uses column n down the rows: nameplate n, helmet n+9,
     * chestplate n+18, leggings n+27, boots n+36, action n+45; for n = 1 that is slots 1, 10, 19,
     * 28, 37 and 46.
     */
    private void generateFallbackGuiFile() {
        try {
            if (guiFile.createNewFile()) {
                FileWriter writer = new FileWriter(guiFile);
                writer.write("inventory:\n");
                writer.write("  size: 54\n");
                writer.write("  sets-per-page: 7\n");
                writer.write("  items:\n");
                writer.write("    previous-page:\n      slot: 45\n");
                writer.write("    next-page:\n      slot: 53\n");
                writer.write("    page-info:\n      slot: 0\n");
                // The themes button and the admin back button share slot 8; the player GUI draws
                // only the themes button and the admin GUI only the back button.
                writer.write("    themes-button:\n      slot: 8\n");
                writer.write("    admin-back-button:\n      slot: 8\n");
                writer.write("  set-layout:\n");
                for (int i = 1; i <= 7; i++) {
                    writer.write("    " + i + ":\n");
                    writer.write("      nameplate: " + i + "\n");
                    writer.write("      helmet: " + (i + 9) + "\n");
                    writer.write("      chestplate: " + (i + 18) + "\n");
                    writer.write("      leggings: " + (i + 27) + "\n");
                    writer.write("      boots: " + (i + 36) + "\n");
                    writer.write("      action: " + (i + 45) + "\n");
                }
                writer.close();
            }
        } catch (IOException ex) {
            getLogger().severe("Could not generate fallback gui.yml! " + ex.getMessage());
        }
    }

    /**
     * Copies each bundled theme only when its file is missing, so edited themes survive restarts;
     * a theme absent from the jar is skipped.
     */
    private void createThemeFiles() {
        File themesFolder = new File(getDataFolder(), "themes");
        if (!themesFolder.exists()) themesFolder.mkdirs();

        String[] defaults = new String[]{
                "classic.yml", "cyber.yml", "darkmode.yml", "galaxy.yml",
                "neon.yml", "pastel.yml", "royal.yml", "sunset.yml"
        };
        for (String name : defaults) {
            try {
                File out = new File(getDataFolder(), "themes/" + name);
                if (!out.exists()) saveResource("themes/" + name, false);
            } catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * Rebuilds all state derived from configs: tool settings depend on the new config, themes are
     * rescanned from disk and a new data manager is created. Players' in-memory sets and any open
     * GUIs are left as they were.
     */
    private void reloadFiles() {
        config = loadConfigurationWithDefaults(configFile, "config.yml");
        messages = loadConfigurationWithDefaults(messagesFile, "messages_en.yml");
        guiConfig = loadConfigurationWithDefaults(guiFile, "GUI.yml");
        loadToolConfiguration();
        HookManager.init();
        loadThemes();
        initializeDataManager();
    }

    /**
     * Clears the three allow-lists first so reloads never accumulate entries. Tool storage ends up
     * enabled only when tools.enabled is true and the clamped maximum is at least 1; otherwise it
     * returns before reading the lists, which stay empty.
     */
    private void loadToolConfiguration() {
        allowedToolMaterials.clear();
        allowedCustomTools.clear();
        allowedPersistentDataTools.clear();
        toolStorageEnabled = config != null && config.getBoolean("tools.enabled", false);
        // Example: tools.max-per-armor-set: 5 becomes 2, while -1 becomes 0 and then disables
        // storage below.
        maxStoredTools = config != null ? clamp(config.getInt("tools.max-per-armor-set", 2), 0, 2) : 2;
        emptyToolIcon = matOrDefault(config != null ? config.getString("tools.empty-slot-icon", "IRON_PICKAXE") : "IRON_PICKAXE", Material.IRON_PICKAXE);

        if (!toolStorageEnabled || maxStoredTools <= 0) {
            toolStorageEnabled = false;
            // The hint is logged only when the key is missing entirely, not when it is explicitly
            // false.
            if (config != null && !config.isSet("tools.enabled")) {
                getLogger().info("Tool storage is disabled. Add tools.enabled: true to config.yml to save up to 2 hand tools with each wardrobe set.");
            }
            return;
        }

        allowedToolMaterials.addAll(config.getStringList("tools.allowed-materials"));
        if (allowedToolMaterials.isEmpty()) {
            allowedToolMaterials.addAll(DEFAULT_TOOL_MATERIALS);
        }
        allowedCustomTools.addAll(config.getStringList("tools.allowed-custom-items"));
        allowedPersistentDataTools.addAll(config.getStringList("tools.allowed-persistent-data"));
        getLogger().info("Tool storage enabled for up to " + maxStoredTools + " tool(s) per wardrobe set.");
    }

    /**
     * Reads a message with a hard-coded fallback, which is also used when the messages file is not
     * loaded.
     */
    private String getRawMessage(String path, String def) {
        return messages != null ? messages.getString(path, def) : def;
    }

    /**
     * Reports playerArmorSets.size(); since sets are loaded lazily per player, at startup this is
     * whatever is already in memory.
     */
    private void loadPlayerData() {
        if (dataManager == null) return;
        int count = playerArmorSets.size();
        String loadedMsgRaw = getRawMessage("console.loaded-data", "&7Loaded data for &b{count} &7players")
                .replace("{count}", String.valueOf(count));
        getServer().getConsoleSender().sendMessage(colorize(loadedMsgRaw));
    }

    /**
     * Saves every player held in memory one at a time; a failure for one player is ignored so the
     * rest still save.
     */
    private void savePlayerData() {
        if (dataManager == null) return;
        for (Map.Entry<UUID, List<ArmorSet>> entry : playerArmorSets.entrySet()) {
            try {
                dataManager.savePlayerArmorSets(entry.getKey(), entry.getValue());
            } catch (Exception ignored) {}
        }
    }

    /**
     * Saves one player's sets; does nothing when the player has nothing in memory, so it never
     * writes an empty list over stored data.
     */
    private void savePlayerData(UUID uuid) {
        if (dataManager == null || uuid == null) return;
        List<ArmorSet> sets = playerArmorSets.get(uuid);
        if (sets == null) return;
        try {
            dataManager.savePlayerArmorSets(uuid, sets);
        } catch (Exception ignored) {}
    }

    // ========== THEME SYSTEM ==========

    private void loadThemes() {
        // Clears and refills themeRegistry from every .yml in the themes folder. The theme key is
        // the file name without .yml, stored lowercase, and a file that throws while loading is
        // skipped. When nothing loads a built-in Classic theme is added, so the registry is never
        // empty, which getSelectedTheme relies on.
        themeRegistry.clear();
        File themesFolder = new File(getDataFolder(), "themes");
        if (!themesFolder.exists()) themesFolder.mkdirs();

        File[] files = themesFolder.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (!f.getName().endsWith(".yml")) continue;
            try {
                FileConfiguration yml = YamlConfiguration.loadConfiguration(f);
                String key = f.getName().replace(".yml", "");
                Theme t = new Theme();
                t.key = key;
                t.name = yml.getString("theme-name", key);
                t.slot = yml.getInt("slot", 10);
                t.permission = yml.getString("permission", "");
                t.icon = matOrDefault(yml.getString("icon", "BOOK"), Material.BOOK);
                t.background = matOrDefault(yml.getString("background", "GRAY_STAINED_GLASS_PANE"), Material.GRAY_STAINED_GLASS_PANE);
                t.primary = matOrDefault(yml.getString("primary-color", "WHITE_STAINED_GLASS_PANE"), Material.WHITE_STAINED_GLASS_PANE);
                t.secondary = matOrDefault(yml.getString("secondary-color", "LIGHT_BLUE_STAINED_GLASS_PANE"), Material.LIGHT_BLUE_STAINED_GLASS_PANE);
                // An empty or unknown empty-slot-icon leaves this null, which tells the wardrobe
                // GUIs to use the SPECTRUM colour instead.
                t.emptySlotIcon = matOrDefault(yml.getString("empty-slot-icon", ""), null);
                t.lockedIcon = matOrDefault(yml.getString("locked-icon", "BARRIER"), Material.BARRIER);
                themeRegistry.put(key.toLowerCase(), t);
            } catch (Exception ignored) {}
        }

        if (themeRegistry.isEmpty()) {
            Theme def = new Theme();
            def.key = "classic";
            def.name = "Classic";
            def.slot = 10;
            def.icon = Material.BOOK;
            def.background = Material.GRAY_STAINED_GLASS_PANE;
            def.primary = Material.WHITE_STAINED_GLASS_PANE;
            def.secondary = Material.LIGHT_BLUE_STAINED_GLASS_PANE;
            def.lockedIcon = Material.BARRIER;
            themeRegistry.put(def.key, def);
        }
    }

    /**
     * Themes are read per player by getSelectedTheme and getSelectedThemeKey on first use, so
     * nothing is loaded here.
     */
    private void loadPlayerThemes() {
        // player themes are loaded lazily when first needed
    }

    /**
     * Writes every theme choice held in memory; individual failures are ignored.
     */
    private void savePlayerThemes() {
        if (dataManager == null) return;
        for (Map.Entry<UUID, String> entry : playerThemes.entrySet()) {
            try {
                dataManager.savePlayerTheme(entry.getKey(), entry.getValue());
            } catch (Exception ignored) {}
        }
    }

    /**
     * Stores "classic" when the player has no choice in memory.
     */
    private void savePlayerTheme(UUID uuid) {
        if (dataManager == null || uuid == null) return;
        try {
            dataManager.savePlayerTheme(uuid, playerThemes.getOrDefault(uuid, "classic"));
        } catch (Exception ignored) {}
    }

    /**
     * Loads the stored key the first time a player is seen, then looks it up in lowercase. If the
     * key names no loaded theme, the first theme in registry order is returned.
     */
    private Theme getSelectedTheme(Player player) {
        UUID uuid = player.getUniqueId();
        if (!playerThemes.containsKey(uuid) && dataManager != null) {
            String themeKey = dataManager.loadPlayerTheme(uuid);
            playerThemes.put(uuid, themeKey);
        }
        String key = playerThemes.getOrDefault(uuid, "classic");
        Theme t = themeRegistry.get(key.toLowerCase());
        if (t == null) return themeRegistry.values().iterator().next();
        return t;
    }

    // ========== PERMISSION HELPERS ==========

    /**
     * Checks if player has permission for a specific armor slot.
     * Only enforced when slot-permissions-enabled is true in config.
     */
    private boolean hasSlotPermission(Player player, int zeroBasedSlot) {
        // With slot permissions off every slot is open. Otherwise the zero-based index is shown
        // one-based in the node names: index 0 accepts rayzwardrobe.use.slot1,
        // rayzwardrobe.use.slot.1, rayzwardrobe.slot.1, the slot wildcard or admin.
        if (config == null || !config.getBoolean("settings.slot-permissions-enabled", false)) {
            return true;
        }
        
        int displaySlot = zeroBasedSlot + 1;
        return player.hasPermission("rayzwardrobe.use.slot" + displaySlot) ||
               player.hasPermission("rayzwardrobe.use.slot." + displaySlot) ||
               player.hasPermission("rayzwardrobe.slot." + displaySlot) ||
               player.hasPermission("rayzwardrobe.use.slot.*") ||
               player.hasPermission("rayzwardrobe.admin");
    }

    /**
     * Admins see every slot, even when slot permissions are enabled.
     */
    private boolean canViewSlot(Player player, int slot) {
        if (player.hasPermission("rayzwardrobe.admin")) return true;
        return hasSlotPermission(player, slot);
    }

    private boolean hasPagePermission(Player player, int page) {
        // Page 1 is always free
        if (page <= 1) return true;

        // For page 3 the accepted nodes are rayzwardrobe.use.page3, rayzwardrobe.use.page.3, the
        // page wildcard or admin.
        return player.hasPermission("rayzwardrobe.use.page" + page) ||
               player.hasPermission("rayzwardrobe.use.page." + page) ||
               player.hasPermission("rayzwardrobe.use.page.*") ||
               player.hasPermission("rayzwardrobe.admin");
    }

    /**
     * Pages are the maximum set count over sets per page, rounded up and at least 1: 56 sets at 7
     * per page give 8 pages, 50 sets give ceil(7.14) = 8, and 0 sets still give 1. Sets per page
     * is floored at 1 so the division never uses zero.
     */
    private int getMaxPages() {
        int maxSets = config != null ? config.getInt("settings.max-armor-sets", 56) : 56;
        int setsPerPage = guiConfig != null ? Math.max(1, guiConfig.getInt("inventory.sets-per-page", 7)) : 7;
        return Math.max(1, (int) Math.ceil((double) maxSets / setsPerPage));
    }

    /**
     * Chest inventories need a multiple of 9 between 9 and 54, so the configured size is clamped
     * and rounded up to a full row: 20 becomes 27, 54 stays 54, 3 becomes 9.
     */
    private int getInventorySize() {
        int configuredSize = guiConfig != null ? guiConfig.getInt("inventory.size", 54) : 54;
        if (configuredSize < 9) return 9;
        if (configuredSize > 54) return 54;
        return Math.max(9, ((configuredSize + 8) / 9) * 9);
    }

    // ========== COMMANDS ==========

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Handles /wardrobe with its subcommands and /rwreload. Every handled path returns true,
        // so Bukkit never prints the usage line for them; only an unknown command name returns
        // false.
        if (cmd.getName().equalsIgnoreCase("wardrobe")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(colorize(getRawMessage("errors.only-players", "&c✖ &7Only players can use &bRayzWardrobe&7!")));
                return true;
            }
            Player player = (Player) sender;

            if (args.length == 0) {
                if (!player.hasPermission("rayzwardrobe.use")) {
                    player.sendMessage(colorize(getRawMessage("errors.no-permission", "&c✖ &7You need &b{permission} &7permission!")
                            .replace("{permission}", "rayzwardrobe.use")));
                    return true;
                }

                // The cooldown is counted in whole seconds: last open at 1000 s, cooldown 5 s and
                // now 1003 s gives 2 seconds left. The timestamp is renewed only when the GUI
                // actually opens.
                if (cooldowns.containsKey(player.getUniqueId())) {
                    long secondsLeft = ((cooldowns.get(player.getUniqueId()) / 1000) + config.getInt("settings.cooldown-seconds", 0))
                            - (System.currentTimeMillis() / 1000);
                    if (secondsLeft > 0) {
                        player.sendMessage(colorize(getRawMessage("errors.cooldown", "&c⏳ &7Please wait &b{time}s &7before using again!")
                                .replace("{time}", String.valueOf(secondsLeft))));
                        return true;
                    }
                }
                cooldowns.put(player.getUniqueId(), System.currentTimeMillis());
                openWardrobeGUI(player, 1); // Always open player's OWN wardrobe
                return true;
            }

            String sub = args[0].toLowerCase();
            switch (sub) {
                case "credits":
                    sender.sendMessage(colorize("&6&l⚡ &bRayzWardrobe &7- &fPremium Armor Wardrobe"));
                    sender.sendMessage(colorize("&7Created by: &bNova Hart"));
                    sender.sendMessage(colorize("&7Reports and supports on discord:"));
                    sender.sendMessage(colorize("&9https://support.example/discord"));
                    sender.sendMessage(colorize("&7Version: &b" + getDescription().getVersion()));
                    return true;
                case "themes":
                    if (!player.hasPermission("rayzwardrobe.themes")) {
                        player.sendMessage(colorize(getRawMessage("errors.no-permission", "&c✖ &7You need &b{permission} &7permission!")
                                .replace("{permission}", "rayzwardrobe.themes")));
                        return true;
                    }
                    openThemesGUI(player);
                    return true;
                case "help":
                    sendHelp(player);
                    return true;
                case "reload":
                    return handleReload(sender);
                case "view":
                    if (!sender.hasPermission("rayzwardrobe.admin.view")) {
                        sender.sendMessage(colorize(getRawMessage("errors.no-permission", "&c✖ &7You need &b{permission} &7permission!")
                                .replace("{permission}", "rayzwardrobe.admin.view")));
                        return true;
                    }
                    if (args.length < 2) {
                        sender.sendMessage(colorize("&cUsage: /wardrobe view <player> [page]"));
                        return true;
                    }
                    // Bukkit.getPlayer finds online players only, so offline targets cannot be
                    // viewed.
                    Player target = Bukkit.getPlayer(args[1]);
                    if (target == null) {
                        sender.sendMessage(colorize("&cPlayer not found or offline!"));
                        return true;
                    }
                    int page = 1;
                    if (args.length > 2) {
                        try {
                            // A non-numeric page keeps page 1; openAdminWardrobeGUI clamps
                            // out-of-range numbers.
                            page = Integer.parseInt(args[2]);
                        } catch (NumberFormatException ignored) {}
                    }
                    // The admin view does not go through the slot or page permission checks of the
                    // player GUI.
                    openAdminWardrobeGUI(player, target, page);
                    return true;
                default:
                    sender.sendMessage(colorize("&cUnknown subcommand! Use &b/wardrobe &7or &b/wardrobe credits/themes/view"));
                    return true;
            }
        } else if (cmd.getName().equalsIgnoreCase("rwreload")) {
            if (!sender.hasPermission("rayzwardrobe.reload")) {
                sender.sendMessage(colorize(getRawMessage("errors.no-permission", "&c✖ &7You need &b{permission} &7permission!")
                        .replace("{permission}", "rayzwardrobe.reload")));
                return true;
            }
            return handleReload(sender);
        }
        return false;
    }

    /**
     * Checks the reload permission itself because /wardrobe reload arrives here without the check
     * done for /rwreload. Data is saved and the data manager closed before reloadFiles creates a
     * new one, so nothing in memory is lost across the switch; the placeholder expansion is
     * registered again afterwards.
     */
    private boolean handleReload(CommandSender sender) {
        if (!sender.hasPermission("rayzwardrobe.reload")) {
            sender.sendMessage(colorize(getRawMessage("errors.no-permission", "&c✖ &7You need &b{permission} &7permission!")
                    .replace("{permission}", "rayzwardrobe.reload")));
            return true;
        }
        savePlayerData();
        savePlayerThemes();
        unregisterPlaceholderExpansion();
        if (dataManager != null) {
            dataManager.close();
        }
        reloadFiles();
        registerPlaceholderExpansion();
        sender.sendMessage(colorize(getRawMessage("messages.reload", "&a[RayzWardrobe] &fConfiguration, GUI, messages & themes reloaded successfully!")));
        return true;
    }

    /**
     * The admin and reload lines are shown only to senders holding those permissions.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(colorize("&6&lRayzWardrobe &8- &7Commands"));
        sender.sendMessage(colorize("&e/wardrobe &8- &7Open your wardrobe"));
        sender.sendMessage(colorize("&e/wardrobe themes &8- &7Open the theme selector"));
        sender.sendMessage(colorize("&e/wardrobe credits &8- &7Show plugin credits"));
        if (sender.hasPermission("rayzwardrobe.admin.view")) {
            sender.sendMessage(colorize("&e/wardrobe view <player> [page] &8- &7View a player's wardrobe"));
        }
        if (sender.hasPermission("rayzwardrobe.reload")) {
            sender.sendMessage(colorize("&e/wardrobe reload &8- &7Reload configuration and storage"));
        }
    }

    // ========== PLAYER WARDROBE GUI (config-driven layout) ==========

    private void openWardrobeGUI(Player player, int requestedPage) {
        // Builds and opens the player's own wardrobe. The page permission is checked against the
        // requested page before it is clamped to 1..maxPages, and the clamped page is stored for
        // the click handler. Drawing order is background, then fixed buttons, then per-set
        // columns, so a set slot sharing a number with a fixed button overwrites it.
        UUID uuid = player.getUniqueId();

        // Ensure player data is loaded
        if (!playerArmorSets.containsKey(uuid) && dataManager != null) {
            // Loaded on the first open; later opens reuse the in-memory list.
            List<ArmorSet> sets = dataManager.loadPlayerArmorSets(uuid);
            playerArmorSets.put(uuid, sets);
        }

        if (!hasPagePermission(player, requestedPage)) {
            player.sendMessage(colorize(getRawMessage("errors.no-page-permission", "&c✖ &7You don't have permission to access page &b{page}&7!")
                    .replace("{page}", String.valueOf(requestedPage))));
            return;
        }

        int maxPages = getMaxPages();
        int page = Math.max(1, Math.min(requestedPage, maxPages));
        currentPages.put(player.getUniqueId(), page);
        List<ArmorSet> armorSets = playerArmorSets.getOrDefault(player.getUniqueId(), new ArrayList<>());

        Theme theme = getSelectedTheme(player);

        String titleRaw = getRawMessage("gui.title", "&6&l⚡ &bRayz&3Wardrobe &8| &7Page {page}/{total}")
                .replace("{page}", String.valueOf(page))
                .replace("{total}", String.valueOf(maxPages));

        Inventory gui = Bukkit.createInventory(player, getInventorySize(), colorize(titleRaw));

        Material themedBackground = theme.background != null ? theme.background : Material.GRAY_STAINED_GLASS_PANE;
        // With use-theme true, the default, the theme background wins; otherwise the configured
        // material is used, still falling back to the theme background when unknown.
        ItemStack background = new ItemStack(guiConfig.getBoolean("inventory.items.background.use-theme", true) ? themedBackground : guiMaterial("inventory.items.background.material", themedBackground));
        ItemMeta bgMeta = background.getItemMeta();
        if (bgMeta != null) {
            // A single space hides the default item name on filler panes.
            bgMeta.displayName(Component.space());
            background.setItemMeta(bgMeta);
        }

        for (int i = 0; i < gui.getSize(); i++) {
            gui.setItem(i, background);
        }

        int prevSlot = guiConfig.getInt("inventory.items.previous-page.slot", -1);
        // A slot of -1 means the button is not configured and is not drawn; the same convention
        // holds for every layout key below.
        if (prevSlot != -1) {
            ItemStack prevPage = buildGuiItem(
                    guiMaterial(page > 1 ? "inventory.items.previous-page.material" : "inventory.items.previous-page.disabled-material", page > 1 ? Material.ARROW : Material.BARRIER),
                    getRawMessage(page > 1 ? "gui.buttons.previous" : "gui.buttons.no-previous", page > 1 ? "&aPrevious Page" : "&cNo Previous Page"),
                    Collections.emptyList()
            );
            gui.setItem(prevSlot, prevPage);
        }

        int nextSlot = guiConfig.getInt("inventory.items.next-page.slot", -1);
        if (nextSlot != -1) {
            ItemStack nextPage = buildGuiItem(
                    guiMaterial(page < maxPages ? "inventory.items.next-page.material" : "inventory.items.next-page.disabled-material", page < maxPages ? Material.ARROW : Material.BARRIER),
                    getRawMessage(page < maxPages ? "gui.buttons.next" : "gui.buttons.no-next", page < maxPages ? "&aNext Page" : "&cNo Next Page"),
                    Collections.emptyList()
            );
            gui.setItem(nextSlot, nextPage);
        }

        int infoSlot = guiConfig.getInt("inventory.items.page-info.slot", -1);
        if (infoSlot != -1) {
            Map<String, String> tokens = placeholders("page", page, "total", maxPages);
            ItemStack pageInfo = buildGuiItem(
                    guiMaterial("inventory.items.page-info.material", Material.BOOK),
                    applyPlaceholders(getRawMessage("gui.buttons.page-info", "&bPage &e{page} &bof &e{total}"), tokens),
                    configuredLore("gui.lore.page-info", tokens)
            );
            gui.setItem(infoSlot, pageInfo);
        }

        int themeSlot = guiConfig.getInt("inventory.items.themes-button.slot", -1);
        if (themeSlot != -1) {
            Map<String, String> tokens = placeholders("theme", theme.name);
            ItemStack themeBtn = buildGuiItem(
                    guiMaterial("inventory.items.themes-button.material", theme.icon != null ? theme.icon : Material.BOOK),
                    applyPlaceholders(getRawMessage("gui.buttons.themes", "&dThemes &7(Selected: &f{theme}&7)"), tokens),
                    configuredLore("gui.lore.themes", tokens)
            );
            gui.setItem(themeSlot, themeBtn);
        }

        // Each visible wardrobe set is placed by inventory.set-layout.<n> in the
        // GUI config: nameplate, four armour slots, an action button and
        // optional tool preview slots.
        int setsPerPage = guiConfig.getInt("inventory.sets-per-page", 7);
        // The global index counts across pages: with 7 sets per page, page 2 at layout position 3
        // is global index 7 + 2 = 9, shown to players as slot 10.
        int startIndex = (page - 1) * setsPerPage;

        for (int slotIndex = 1; slotIndex <= setsPerPage; slotIndex++) {
            int globalIndex = startIndex + (slotIndex - 1);
            // Indexes past the end of the list and null entries both mean no saved set.
            ArmorSet set = globalIndex < armorSets.size() ? armorSets.get(globalIndex) : null;
            boolean canView = canViewSlot(player, globalIndex);

            String prefix = "inventory.set-layout." + slotIndex + ".";
            int nameSlot = guiConfig.getInt(prefix + "nameplate", -1);
            int helmSlot = guiConfig.getInt(prefix + "helmet", -1);
            int chestSlot = guiConfig.getInt(prefix + "chestplate", -1);
            int legsSlot = guiConfig.getInt(prefix + "leggings", -1);
            int bootsSlot = guiConfig.getInt(prefix + "boots", -1);
            int actionSlot = guiConfig.getInt(prefix + "action", -1);

            if (nameSlot != -1) {
                ItemStack nameplate = new ItemStack(canView
                        ? guiMaterial(set != null ? "inventory.items.nameplate.material" : "inventory.items.nameplate.empty-material", Material.NAME_TAG)
                        : guiMaterial("inventory.items.nameplate.locked-material", Material.BARRIER));
                ItemMeta nm = nameplate.getItemMeta();
                if (nm != null) {
                    Map<String, String> tokens = placeholders("name", set != null ? set.getName() : "", "slot", globalIndex + 1);
                    nm.displayName(colorize(canView
                            ? (set != null ? "&f" + set.getName() : getRawMessage("gui.buttons.empty-slot", "&7Empty armour slot"))
                            : getRawMessage("gui.buttons.locked-slot", "&cLocked Slot")));

                    List<Component> lore = canView
                            ? configuredLore(set != null ? "gui.lore.nameplate" : "gui.lore.empty-slot", tokens)
                            : configuredLore("gui.lore.locked-slot", tokens);
                    // Tool lore is appended only for visible slots; configuredLore returns a new
                    // mutable list, so addAll works here.
                    if (canView) lore.addAll(buildToolLore(set));

                    if (!lore.isEmpty()) nm.lore(lore);
                    nameplate.setItemMeta(nm);
                }
                gui.setItem(nameSlot, nameplate);
            }

            // Example without a theme empty-slot-icon: global index 6 gives 6 % 4 = 2, a blue
            // pane.
            Material placeholderColor = theme.emptySlotIcon != null ? theme.emptySlotIcon : SPECTRUM[globalIndex % SPECTRUM.length];

            ItemStack locked = buildGuiItem(guiMaterial("inventory.items.armor.locked-material", Material.BARRIER), getRawMessage("gui.buttons.locked-armor", "&cLocked"), Collections.emptyList());

            // getArmor follows Bukkit's armour contents order, boots at 0 up to helmet at 3, which
            // is why the helmet reads index 3. defaultIfNull marks a missing piece of a saved set,
            // while emptyArmorPlaceholder marks a slot with no set.
            if (helmSlot != -1) gui.setItem(helmSlot, canView ? (set != null ? defaultIfNull(set.getArmor()[3]) : emptyArmorPlaceholder(placeholderColor)) : locked);
            if (chestSlot != -1) gui.setItem(chestSlot, canView ? (set != null ? defaultIfNull(set.getArmor()[2]) : emptyArmorPlaceholder(placeholderColor)) : locked);
            if (legsSlot != -1) gui.setItem(legsSlot, canView ? (set != null ? defaultIfNull(set.getArmor()[1]) : emptyArmorPlaceholder(placeholderColor)) : locked);
            if (bootsSlot != -1) gui.setItem(bootsSlot, canView ? (set != null ? defaultIfNull(set.getArmor()[0]) : emptyArmorPlaceholder(placeholderColor)) : locked);

            // Tool slots come from tool-1 and tool-2 under the same layout prefix and are drawn
            // only while tool storage is on.
            renderToolPreviewSlots(gui, slotIndex, set, canView, locked);

            if (actionSlot != -1) {
                ItemStack actionBtn;
                // Three action states: a saved visible set equips, an empty visible slot saves
                // (with tools when tool storage is on), and a slot without permission shows a
                // locked button.
                if (set != null && canView) {
                    actionBtn = new ItemStack(guiMaterial("inventory.items.actions.equip-material", Material.LIME_DYE));
                    ItemMeta meta = actionBtn.getItemMeta();
                    if (meta != null) {
                        Map<String, String> tokens = placeholders("name", set.getName(), "slot", globalIndex + 1);
                        meta.displayName(colorize(applyPlaceholders(getRawMessage("gui.buttons.equip", "&aEquip &7{name}"), tokens)));
                        List<Component> lore = configuredLore("gui.lore.equip", tokens);
                        lore.addAll(buildToolLore(set));
                        if (!lore.isEmpty()) meta.lore(lore);
                        actionBtn.setItemMeta(meta);
                    }
                } else if (canView) {
                    boolean toolMode = isToolStorageEnabled();
                    actionBtn = new ItemStack(guiMaterial(toolMode ? "inventory.items.actions.save-tools-material" : "inventory.items.actions.save-material", Material.GRAY_DYE));
                    ItemMeta meta = actionBtn.getItemMeta();
                    if (meta != null) {
                        Map<String, String> tokens = placeholders("slot", globalIndex + 1);
                        meta.displayName(colorize(applyPlaceholders(getRawMessage(toolMode ? "gui.buttons.save-tools" : "gui.buttons.save", toolMode ? "&aSave Armor + Tools Here" : "&aSave Armor Here"), tokens)));
                        List<Component> lore = configuredLore(toolMode ? "gui.lore.save-tools" : "gui.lore.save", tokens);
                        if (!lore.isEmpty()) meta.lore(lore);
                        actionBtn.setItemMeta(meta);
                    }
                } else {
                    actionBtn = buildGuiItem(guiMaterial("inventory.items.actions.locked-material", Material.BARRIER), getRawMessage("gui.buttons.locked-action", "&cNo Permission"), configuredLore("gui.lore.locked-action", placeholders("slot", globalIndex + 1)));
                }
                gui.setItem(actionSlot, actionBtn);
            }
        }

        // The map is written after openInventory because opening a new inventory fires a close
        // event for the previous one, and onInventoryClose clears this player's entry.
        player.openInventory(gui);
        openInventories.put(player.getUniqueId(), gui);
        playSound(player, "sounds.open");
    }

    // ========== ADMIN WARDROBE GUI (config-driven layout) ==========

    private void openAdminWardrobeGUI(Player admin, Player target, int requestedPage) {
        // Builds a read-only view of another online player's sets for an admin. The admin's own
        // theme is used, and the page and open inventory are stored under the admin's UUID, while
        // adminViewTargets marks the mode. Unlike the player GUI there are no lock states and no
        // page permission check.
        UUID targetUUID = target.getUniqueId();
        UUID adminUUID = admin.getUniqueId();
        adminViewTargets.put(adminUUID, targetUUID);

        // Load target's data if not already loaded
        if (!playerArmorSets.containsKey(targetUUID) && dataManager != null) {
            // The target's list stays in memory afterwards and is saved along with everyone
            // else's.
            playerArmorSets.put(targetUUID, dataManager.loadPlayerArmorSets(targetUUID));
        }

        int maxPages = getMaxPages();
        int page = Math.max(1, Math.min(requestedPage, maxPages));
        currentPages.put(adminUUID, page);
        List<ArmorSet> armorSets = playerArmorSets.getOrDefault(targetUUID, new ArrayList<>());

        Theme theme = getSelectedTheme(admin);

        String titleRaw = getRawMessage("gui.admin-title", "&6&l⚡ &b{player}'s Wardrobe &8| &7Page {page}/{total}")
                .replace("{player}", target.getName())
                .replace("{page}", String.valueOf(page))
                .replace("{total}", String.valueOf(maxPages));

        Inventory gui = Bukkit.createInventory(admin, getInventorySize(), colorize(titleRaw));

        Material themedBackground = theme.background != null ? theme.background : Material.GRAY_STAINED_GLASS_PANE;
        ItemStack background = new ItemStack(guiConfig.getBoolean("inventory.items.background.use-theme", true) ? themedBackground : guiMaterial("inventory.items.background.material", themedBackground));
        ItemMeta bgMeta = background.getItemMeta();
        if (bgMeta != null) {
            bgMeta.displayName(Component.space());
            background.setItemMeta(bgMeta);
        }

        for (int i = 0; i < gui.getSize(); i++) {
            gui.setItem(i, background);
        }

        int prevSlot = guiConfig.getInt("inventory.items.previous-page.slot", -1);
        if (prevSlot != -1) {
            ItemStack prevPage = buildGuiItem(guiMaterial(page > 1 ? "inventory.items.previous-page.material" : "inventory.items.previous-page.disabled-material", page > 1 ? Material.ARROW : Material.BARRIER), getRawMessage(page > 1 ? "gui.buttons.previous" : "gui.buttons.no-previous", page > 1 ? "&aPrevious Page" : "&cNo Previous Page"), Collections.emptyList());
            gui.setItem(prevSlot, prevPage);
        }

        int nextSlot = guiConfig.getInt("inventory.items.next-page.slot", -1);
        if (nextSlot != -1) {
            ItemStack nextPage = buildGuiItem(guiMaterial(page < maxPages ? "inventory.items.next-page.material" : "inventory.items.next-page.disabled-material", page < maxPages ? Material.ARROW : Material.BARRIER), getRawMessage(page < maxPages ? "gui.buttons.next" : "gui.buttons.no-next", page < maxPages ? "&aNext Page" : "&cNo Next Page"), Collections.emptyList());
            gui.setItem(nextSlot, nextPage);
        }

        int infoSlot = guiConfig.getInt("inventory.items.page-info.slot", -1);
        if (infoSlot != -1) {
            Map<String, String> tokens = placeholders("page", page, "total", maxPages);
            ItemStack pageInfo = buildGuiItem(guiMaterial("inventory.items.page-info.material", Material.BOOK), applyPlaceholders(getRawMessage("gui.buttons.page-info", "&bPage &e{page} &bof &e{total}"), tokens), configuredLore("gui.lore.page-info", tokens));
            gui.setItem(infoSlot, pageInfo);
        }

        // Takes the place of the themes button; onInventoryClick uses this slot to return the
        // admin to their own wardrobe.
        int backSlot = guiConfig.getInt("inventory.items.admin-back-button.slot", -1);
        if (backSlot != -1) {
            ItemStack backBtn = buildGuiItem(guiMaterial("inventory.items.admin-back-button.material", Material.ARROW), getRawMessage("gui.buttons.back-to-wardrobe", "&aBack to Your Wardrobe"), Collections.emptyList());
            gui.setItem(backSlot, backBtn);
        }

        // Admin GUI mirrors the player view: nameplate, armour column, action
        // button and optional tool preview slots, all without locks.
        int setsPerPage = guiConfig.getInt("inventory.sets-per-page", 7);
        int startIndex = (page - 1) * setsPerPage;

        for (int slotIndex = 1; slotIndex <= setsPerPage; slotIndex++) {
            int globalIndex = startIndex + (slotIndex - 1);
            ArmorSet set = globalIndex < armorSets.size() ? armorSets.get(globalIndex) : null;

            String prefix = "inventory.set-layout." + slotIndex + ".";
            int nameSlot = guiConfig.getInt(prefix + "nameplate", -1);
            int helmSlot = guiConfig.getInt(prefix + "helmet", -1);
            int chestSlot = guiConfig.getInt(prefix + "chestplate", -1);
            int legsSlot = guiConfig.getInt(prefix + "leggings", -1);
            int bootsSlot = guiConfig.getInt(prefix + "boots", -1);
            int actionSlot = guiConfig.getInt(prefix + "action", -1);

            if (nameSlot != -1) {
                ItemStack nameplate = new ItemStack(guiMaterial(set != null ? "inventory.items.nameplate.material" : "inventory.items.nameplate.empty-material", Material.NAME_TAG));
                ItemMeta nm = nameplate.getItemMeta();
                if (nm != null) {
                    nm.displayName(colorize(set != null ? "&f" + set.getName() : getRawMessage("gui.buttons.empty-slot", "&7Empty armour slot")));
                    Map<String, String> tokens = placeholders("name", set != null ? set.getName() : "", "slot", globalIndex + 1);
                    List<Component> lore = configuredLore(set != null ? "gui.lore.nameplate" : "gui.lore.empty-slot", tokens);
                    lore.addAll(buildToolLore(set));
                    if (!lore.isEmpty()) nm.lore(lore);
                    nameplate.setItemMeta(nm);
                }
                gui.setItem(nameSlot, nameplate);
            }

            Material placeholderColor = theme.emptySlotIcon != null ? theme.emptySlotIcon : SPECTRUM[globalIndex % SPECTRUM.length];

            if (helmSlot != -1) gui.setItem(helmSlot, set != null ? defaultIfNull(set.getArmor()[3]) : emptyArmorPlaceholder(placeholderColor));
            if (chestSlot != -1) gui.setItem(chestSlot, set != null ? defaultIfNull(set.getArmor()[2]) : emptyArmorPlaceholder(placeholderColor));
            if (legsSlot != -1) gui.setItem(legsSlot, set != null ? defaultIfNull(set.getArmor()[1]) : emptyArmorPlaceholder(placeholderColor));
            if (bootsSlot != -1) gui.setItem(bootsSlot, set != null ? defaultIfNull(set.getArmor()[0]) : emptyArmorPlaceholder(placeholderColor));

            // Passing true shows tool slots unlocked, so the null locked item is never used.
            renderToolPreviewSlots(gui, slotIndex, set, true, null);

            if (actionSlot != -1) {
                ItemStack actionBtn;
                if (set != null) {
                    // The admin click handler reacts only to the back button, so clicking this
                    // inspect button does nothing beyond being cancelled.
                    actionBtn = new ItemStack(guiMaterial("inventory.items.actions.inspect-material", Material.ENDER_EYE));
                    ItemMeta meta = actionBtn.getItemMeta();
                    if (meta != null) {
                        Map<String, String> tokens = placeholders("name", set.getName(), "slot", globalIndex + 1);
                        meta.displayName(colorize(applyPlaceholders(getRawMessage("gui.buttons.view-set", "&bView: &7{name}"), tokens)));
                        List<Component> lore = configuredLore("gui.lore.equip", tokens);
                        lore.addAll(buildToolLore(set));
                        if (!lore.isEmpty()) meta.lore(lore);
                        actionBtn.setItemMeta(meta);
                    }
                } else {
                    actionBtn = buildGuiItem(guiMaterial("inventory.items.actions.empty-material", Material.GRAY_STAINED_GLASS_PANE), getRawMessage("gui.buttons.empty-action", "&7Empty Slot"), configuredLore("gui.lore.empty-slot", placeholders("slot", globalIndex + 1)));
                }
                gui.setItem(actionSlot, actionBtn);
            }
        }

        admin.openInventory(gui);
        openInventories.put(adminUUID, gui);
        playSound(admin, "sounds.open");
    }

    // ========== THEMES GUI ==========

    private void openThemesGUI(Player player) {
        // Build theme selector GUI and start a small animation task to give flow
        String titleRaw = getRawMessage("themes_gui.title", "&b⚡ Select Your Theme");
        // Builds a fixed 54-slot selector: back arrow at slot 0, light filler elsewhere, and up to
        // 21 theme icons in registry order, with any further themes not shown. A theme is unlocked
        // when its permission is empty or held. Any older animation for the player is cancelled
        // before a new one starts.
        Inventory gui = Bukkit.createInventory(player, 54, colorize(titleRaw));
        UUID uuid = player.getUniqueId();

        // Top-left back button
        String backTextRaw = getRawMessage("themes_gui.back-button", "&a← Back to Wardrobe");
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        if (backMeta != null) {
            backMeta.displayName(colorize(backTextRaw));
            back.setItemMeta(backMeta);
        }
        gui.setItem(0, back);

        // Fill non-theme slots with a light background (subtle)
        Material fillerMat = Material.LIGHT_GRAY_STAINED_GLASS_PANE;
        ItemStack filler = new ItemStack(fillerMat);
        ItemMeta fMeta = filler.getItemMeta();
        if (fMeta != null) {
            fMeta.displayName(Component.space());
            filler.setItemMeta(fMeta);
        }
        for (int i = 1; i < gui.getSize(); i++) gui.setItem(i, filler);

        // Theme grid preferred centered layout (row slightly lower)
        int[] themeSlots = new int[] {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34};
        int idx = 0;
        // Read before drawing so the selected theme gets the glint and the Selected lore.
        String selectedKey = getSelectedThemeKey(uuid);
        for (Theme t : themeRegistry.values()) {
            if (idx >= themeSlots.length) break;
            boolean unlocked = t.permission == null || t.permission.isEmpty() || player.hasPermission(t.permission);
            ItemStack icon = new ItemStack(unlocked ? (t.icon != null ? t.icon : Material.BOOK) : (t.lockedIcon != null ? t.lockedIcon : Material.BARRIER));
            ItemMeta meta = icon.getItemMeta();
            if (meta != null) {
                if (unlocked) {
                    // The plain-text name is what findThemeByName later matches, so unlocked icons
                    // must carry exactly the theme name. Locked icons are named with the locked
                    // message instead and so never match a theme.
                    meta.displayName(Component.text(t.name, NamedTextColor.YELLOW).decoration(TextDecoration.ITALIC, TextDecoration.State.FALSE));
                    if (t.key.equalsIgnoreCase(selectedKey)) {
                        setGlint(meta, true);
                        meta.lore(Collections.singletonList(colorize(getRawMessage("themes_gui.theme-selected", "&b✔ Selected"))));
                    } else {
                        meta.lore(Collections.singletonList(colorize(getRawMessage("themes_gui.theme-apply", "&7Click to apply"))));
                    }
                } else {
                    meta.displayName(colorize(getRawMessage("themes_gui.locked-theme", "&cLocked Theme")));
                    List<Component> lore = new ArrayList<>();
                    lore.add(Component.text("Locked - Permission required", NamedTextColor.DARK_GRAY).decoration(TextDecoration.ITALIC, TextDecoration.State.FALSE));
                    if (t.permission != null && !t.permission.isEmpty()) {
                        lore.add(colorize(getRawMessage("themes_gui.locked-permission", "&7Permission: &f{permission}").replace("{permission}", t.permission)));
                    }
                    meta.lore(lore);
                }
                icon.setItemMeta(meta);
            }
            gui.setItem(themeSlots[idx], icon);
            idx++;
        }

        player.openInventory(gui);
        // Stored after openInventory for the same reason as in openWardrobeGUI: opening fires the
        // previous inventory's close event, which clears these maps.
        openThemeInventories.put(uuid, gui);

        // Start animation task
        BukkitRunnable existing = themeAnimationTasks.remove(uuid);
        if (existing != null) {
            try { existing.cancel(); } catch (Exception ignored) {}
        }
        startThemeGUIAnimation(player, gui, selectedKey);
    }

    /**
     * Does nothing when themes-gui.enable-animations is false. Unknown rainbow names are dropped,
     * and an empty result falls back to the seven default colours. The task runs every
     * update-interval ticks, at least 1, and each run alternates the background shade, advances
     * the border colour and toggles the glint of the selected theme icon.
     */
    private void startThemeGUIAnimation(Player player, Inventory gui, String initialSelectedKey) {
        UUID uuid = player.getUniqueId();
        boolean enableAnimations = config != null && config.getBoolean("themes-gui.enable-animations", true);
        if (!enableAnimations) return;

        List<String> rainbowList = config != null ? config.getStringList("themes-gui.border-rainbow-colors") : Collections.emptyList();
        String bg1 = config != null ? config.getString("themes-gui.background-color-1", "LIGHT_GRAY_STAINED_GLASS_PANE") : "LIGHT_GRAY_STAINED_GLASS_PANE";
        String bg2 = config != null ? config.getString("themes-gui.background-color-2", "WHITE_STAINED_GLASS_PANE") : "WHITE_STAINED_GLASS_PANE";
        int updateInterval = config != null ? Math.max(1, config.getInt("themes-gui.update-interval", 6)) : 6;

        // default rainbow order
        Material[] defaultRainbow = new Material[]{
                Material.RED_STAINED_GLASS_PANE,
                Material.ORANGE_STAINED_GLASS_PANE,
                Material.YELLOW_STAINED_GLASS_PANE,
                Material.LIME_STAINED_GLASS_PANE,
                Material.LIGHT_BLUE_STAINED_GLASS_PANE,
                Material.PURPLE_STAINED_GLASS_PANE,
                Material.PINK_STAINED_GLASS_PANE
        };

        Material[] rainbow;
        if (rainbowList != null && !rainbowList.isEmpty()) {
            List<Material> mats = new ArrayList<>();
            for (String s : rainbowList) {
                Material m = Material.matchMaterial(s);
                if (m != null) mats.add(m);
            }
            rainbow = mats.isEmpty() ? defaultRainbow : mats.toArray(new Material[0]);
        } else {
            rainbow = defaultRainbow;
        }

        Material shadeA = matOrDefault(bg1, Material.LIGHT_GRAY_STAINED_GLASS_PANE);
        Material shadeB = matOrDefault(bg2, Material.WHITE_STAINED_GLASS_PANE);

        BukkitRunnable task = new BukkitRunnable() {
            private final int[] borderSlots = new int[] {1,2,3,4,5,6,7,8,9,17,18,26,27,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53};
            private final int[] themeGridSlots = new int[] {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34};

            int rainbowIndex = 0;
            boolean breatheToggle = false;
            boolean glowToggle = false;
            String lastSelectedKey = initialSelectedKey;

            @Override
            public void run() {
                Inventory current = openThemeInventories.get(uuid);
                // Stops itself once the selector entry is gone, which happens on close or quit.
                if (current == null) { cancel(); themeAnimationTasks.remove(uuid); return; }

                // stop if player no longer has theme inventory open
                Inventory top = player.getOpenInventory().getTopInventory();
                // Also stops, dropping the entry, once the player's top inventory is anything
                // other than this selector.
                if (top == null || !top.equals(current)) {
                    cancel(); themeAnimationTasks.remove(uuid); openThemeInventories.remove(uuid); return;
                }

                // background breathing
                Material chosenShade = breatheToggle ? shadeA : shadeB;
                ItemStack filler = new ItemStack(chosenShade);
                ItemMeta fm = filler.getItemMeta();
                if (fm != null) { fm.displayName(Component.space()); filler.setItemMeta(fm); }
                // Fills every non-grid slot from 1 upward, border slots included; the border pass
                // below then repaints those, and slot 0 keeps the back arrow.
                for (int i = 1; i < current.getSize(); i++) if (!isInThemeGrid(i)) current.setItem(i, filler);
                breatheToggle = !breatheToggle;

                // rainbow border
                Material borderMat = rainbow[rainbowIndex % rainbow.length];
                ItemStack borderPane = new ItemStack(borderMat);
                ItemMeta bpm = borderPane.getItemMeta();
                if (bpm != null) { bpm.displayName(Component.space()); borderPane.setItemMeta(bpm); }
                for (int s : borderSlots) if (s != 0 && !isInThemeGrid(s)) current.setItem(s, borderPane);
                // With 7 colours the runs use indexes 0 to 6 and then wrap back to 0.
                rainbowIndex = (rainbowIndex + 1) % rainbow.length;

                // glowing selected theme (based on stored selection)
                String selectedKey = playerThemes.getOrDefault(uuid, lastSelectedKey);
                // Reads playerThemes on every run, so a theme applied while the selector is open
                // starts glowing without rebuilding the GUI. Icons are identified by plain display
                // name, so the gold flash item and locked icons are skipped.
                for (int s : themeGridSlots) {
                    ItemStack it = current.getItem(s);
                    if (it == null || !it.hasItemMeta()) continue;
                    ItemMeta meta = it.getItemMeta();
                    if (meta == null) continue;
                    String display = meta.hasDisplayName() ? PlainTextComponentSerializer.plainText().serialize(meta.displayName()) : "";
                    Theme tFound = findThemeByName(display);
                    if (tFound == null) continue;
                    if (tFound.key.equalsIgnoreCase(selectedKey)) {
                        setGlint(meta, glowToggle);
                        it.setItemMeta(meta);
                    }
                }
                glowToggle = !glowToggle;
                lastSelectedKey = selectedKey;
            }
        };

        task.runTaskTimer(this, 0L, Math.max(1, updateInterval));
        themeAnimationTasks.put(uuid, task);
    }

    /**
     * Must list the same slots as the themeSlots array in openThemesGUI and themeGridSlots in the
     * animation task.
     */
    private boolean isInThemeGrid(int slot) {
        int[] themeGridSlots = new int[] {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34};
        for (int s : themeGridSlots) if (s == slot) return true;
        return false;
    }

    /**
     * Matches the plain display name case-insensitively against each theme's name; when two themes
     * share a name the first in registry order wins.
     */
    private Theme findThemeByName(String displayName) {
        if (displayName == null) return null;
        for (Theme t : themeRegistry.values()) {
            if (t.name.equalsIgnoreCase(displayName)) return t;
        }
        return null;
    }

    /**
     * Draws up to maxStoredTools tool slots for one layout position. Slots outside the inventory
     * are skipped; locked slots get the caller's locked item or a barrier, and empty saved tools
     * get the empty-tool placeholder.
     */
    private void renderToolPreviewSlots(Inventory gui, int layoutIndex, ArmorSet set, boolean canView, ItemStack locked) {
        if (!isToolStorageEnabled() || guiConfig == null) {
            return;
        }
        String prefix = "inventory.set-layout." + layoutIndex + ".";
        for (int i = 0; i < maxStoredTools; i++) {
            int guiSlot = guiConfig.getInt(prefix + "tool-" + (i + 1), -1);
            if (guiSlot < 0 || guiSlot >= gui.getSize()) {
                continue;
            }
            if (!canView) {
                gui.setItem(guiSlot, locked != null ? locked : new ItemStack(Material.BARRIER));
                continue;
            }
            // getTool returns a clone, so the item placed in the GUI is never the stored ItemStack
            // itself.
            ItemStack saved = set != null ? set.getTool(i) : null;
            gui.setItem(guiSlot, defaultToolPlaceholder(saved, i));
        }
    }

    /**
     * Returns an immutable empty list when there is nothing to show; callers only pass it to
     * addAll. Lists stored tools by position, e.g. "Tool 2: Diamond Sword" when only the off-hand
     * slot holds a diamond sword.
     */
    private List<Component> buildToolLore(ArmorSet set) {
        if (!isToolStorageEnabled() || set == null || config == null) {
            return Collections.emptyList();
        }
        if (!config.getBoolean("tools.show-tools-in-lore", true)) {
            return Collections.emptyList();
        }
        List<Component> lore = new ArrayList<>();
        ItemStack[] tools = set.getTools();
        for (int i = 0; i < Math.min(maxStoredTools, tools.length); i++) {
            ItemStack item = tools[i];
            if (!isEmpty(item)) {
                lore.add(colorize("&8Tool " + (i + 1) + ": &f" + getPlainItemName(item)));
            }
        }
        return lore;
    }

    /**
     * A null material becomes STONE so the GUI still builds; empty lore leaves the item's lore
     * untouched.
     */
    private ItemStack buildGuiItem(Material material, String displayName, List<Component> lore) {
        ItemStack item = new ItemStack(material != null ? material : Material.STONE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(colorize(displayName));
            if (lore != null && !lore.isEmpty()) {
                meta.lore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Reads a material name from the GUI config; a missing, empty or unknown name returns the
     * fallback.
     */
    private Material guiMaterial(String path, Material fallback) {
        if (guiConfig == null || path == null) return fallback;
        return matOrDefault(guiConfig.getString(path), fallback);
    }

    /**
     * Arguments alternate key and value; a trailing unpaired key is dropped, so ("page", 2,
     * "total") gives {page=2}. Values go through String.valueOf, so numbers become text.
     */
    private Map<String, String> placeholders(Object... pairs) {
        Map<String, String> tokens = new HashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            tokens.put(String.valueOf(pairs[i]), String.valueOf(pairs[i + 1]));
        }
        return tokens;
    }

    /**
     * Replaces each {key} with its value; text with no tokens or a null token map is returned
     * unchanged.
     */
    private String applyPlaceholders(String text, Map<String, String> tokens) {
        if (text == null || tokens == null || tokens.isEmpty()) return text;
        String result = text;
        for (Map.Entry<String, String> entry : tokens.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }

    /**
     * Builds lore from a string list in messages; a missing path gives an empty list. The list is
     * always a new ArrayList because callers append tool lore to it.
     */
    private List<Component> configuredLore(String path, Map<String, String> tokens) {
        List<Component> lore = new ArrayList<>();
        if (messages == null || path == null) return lore;
        for (String line : messages.getStringList(path)) {
            lore.add(colorize(applyPlaceholders(line, tokens)));
        }
        return lore;
    }

    /**
     * Used for the armour positions of a slot with no saved set;
     * inventory.items.armor.empty-material overrides the theme colour when configured.
     */
    private ItemStack emptyArmorPlaceholder(Material color) {
        ItemStack placeholder = new ItemStack(guiMaterial("inventory.items.armor.empty-material", color != null ? color : Material.LIGHT_GRAY_STAINED_GLASS_PANE));
        ItemMeta meta = placeholder.getItemMeta();
        if (meta != null) {
            meta.displayName(colorize(getRawMessage("gui.buttons.empty-armor-slot", "&cEmpty Slot")));
            placeholder.setItemMeta(meta);
        }
        return placeholder;
    }

    /**
     * Used for a missing piece inside a saved set, so an empty helmet in a set looks different
     * from an empty slot.
     */
    private ItemStack defaultIfNull(ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR) {
            ItemStack placeholder = new ItemStack(guiMaterial("inventory.items.armor.empty-preview-material", Material.LIGHT_GRAY_STAINED_GLASS_PANE));
            ItemMeta meta = placeholder.getItemMeta();
            if (meta != null) {
                meta.displayName(colorize(getRawMessage("gui.buttons.empty-placeholder", "&7(Empty)")));
                placeholder.setItemMeta(meta);
            }
            return placeholder;
        }
        return stack;
    }

    /**
     * The placeholder's name carries the one-based tool number, so index 1 shows "(Empty Tool 2)".
     */
    private ItemStack defaultToolPlaceholder(ItemStack stack, int toolIndex) {
        if (!isEmpty(stack)) {
            return stack;
        }
        ItemStack placeholder = new ItemStack(guiMaterial("inventory.items.tool.empty-material", emptyToolIcon != null ? emptyToolIcon : Material.IRON_PICKAXE));
        ItemMeta meta = placeholder.getItemMeta();
        if (meta != null) {
            meta.displayName(colorize(getRawMessage("gui.buttons.empty-tool-slot", "&8&o(Empty Tool {number})")
                    .replace("{number}", String.valueOf(toolIndex + 1))));
            placeholder.setItemMeta(meta);
        }
        return placeholder;
    }

    /**
     * The configured name is looked up in SOUND_MAP first, then through Sound.valueOf by
     * reflection; any failure there falls back to the chest-open sound. Volume and pitch come from
     * sounds.volume and sounds.pitch.
     */
    private void playSound(Player player, String configPath) {
        if (config == null || !config.getBoolean("sounds.enabled", true)) {
            return;
        }
        Sound sound = SOUND_MAP.get(config.getString(configPath, "BLOCK_CHEST_OPEN"));
        if (sound == null) {
            try {
                sound = (Sound) Sound.class.getMethod("valueOf", String.class)
                        .invoke(null, config.getString(configPath, "BLOCK_CHEST_OPEN"));
            } catch (Exception ignored) {
                sound = Sound.BLOCK_CHEST_OPEN;
            }
        }
        player.playSound(
                player.getLocation(),
                sound,
                SoundCategory.PLAYERS,
                (float) config.getDouble("sounds.volume", 0.8),
                (float) config.getDouble("sounds.pitch", 1.0)
        );
    }

    /**
     * Tries the configured name, then the fallback name, and finally CLOUD, so a particle is
     * always returned.
     */
    private Particle particleFromConfig(String path, String fallback) {
        String configured = config != null ? config.getString(path, fallback) : fallback;
        Particle particle = particleByName(configured);
        if (particle != null) return particle;

        particle = particleByName(fallback);
        return particle != null ? particle : Particle.CLOUD;
    }

    /**
     * Upper-cases the name and treats SPELL_WITCH and WITCH as one effect, trying WITCH first and
     * then SPELL_WITCH, so either spelling works whichever one the server's Particle enum has.
     * Blank or unknown names return null.
     */
    private Particle particleByName(String name) {
        if (name == null || name.isBlank()) return null;
        String normalized = name.toUpperCase(Locale.ROOT);
        if (normalized.equals("SPELL_WITCH")) normalized = "WITCH";

        try {
            return Particle.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            if (normalized.equals("WITCH")) {
                try {
                    return Particle.valueOf("SPELL_WITCH");
                } catch (IllegalArgumentException ignoredAgain) {
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * A single burst at about chest height; the count is clamped to 1..40.
     */
    private void playSelectParticleEffect(Player player) {
        if (!animationsEnabled()) return;
        Particle particle = particleFromConfig("particles.select-effect", "END_ROD");
        spawnParticleSafely(
                player,
                particle,
                player.getLocation().add(0, 1.1, 0),
                clamp(config.getInt("particles.select-count", 10), 1, 40),
                0.25,
                0.35,
                0.25,
                0.02
        );
    }

    /**
     * Draws a flat ring at waist height. With the defaults of 14 points and radius 0.75, point i
     * sits at angle 2πi/14, about 25.7 degrees apart. Points are clamped to 6..28 and the radius
     * to 0.2..2.0.
     */
    private void playApplyParticleEffect(Player player) {
        if (!animationsEnabled()) return;
        Particle particle = particleFromConfig("particles.apply-effect", "SPELL_WITCH");
        Location center = player.getLocation().add(0, 0.9, 0);
        int points = clamp(config.getInt("particles.apply-ring-points", 14), 6, 28);
        double radius = clamp(config.getDouble("particles.apply-radius", 0.75), 0.2, 2.0);
        for (int i = 0; i < points; i++) {
            double angle = (Math.PI * 2 * i) / points;
            Location point = center.clone().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            spawnParticleSafely(player, particle, point, 1, 0.02, 0.05, 0.02, 0);
        }
    }

    /**
     * Plays a rising double helix over several ticks. Step s is raised 0.25 + s/(steps-1) × 1.35
     * blocks, so 12 steps climb from 0.25 to 1.6; two points sit opposite each other on the
     * circle, turning 0.85 radians per step, and the secondary particle bursts at the centre every
     * third step.
     */
    private void playEquipParticleEffect(Player player) {
        if (!animationsEnabled()) return;
        Particle primary = particleFromConfig("particles.equip-effect", "END_ROD");
        Particle secondary = particleFromConfig("particles.equip-secondary-effect", "CRIT");
        // equip-steps falls back to particles.count when it is not set.
        int steps = clamp(config.getInt("particles.equip-steps", config.getInt("particles.count", 12)), 4, 32);
        int perStep = clamp(config.getInt("particles.equip-particles-per-step", 2), 1, 8);
        double radius = clamp(config.getDouble("particles.equip-radius", 0.65), 0.2, 1.5);
        long interval = clamp(config.getInt("particles.equip-interval-ticks", 2), 1, 10);

        new BukkitRunnable() {
            int step = 0;

            @Override
            public void run() {
                // Ends early if the player goes offline, so the task does not keep running for
                // them.
                if (!player.isOnline() || step >= steps) {
                    cancel();
                    return;
                }
                Location base = player.getLocation().add(0, 0.25 + ((double) step / Math.max(1, steps - 1)) * 1.35, 0);
                double angle = step * 0.85;
                Location first = base.clone().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
                Location second = base.clone().add(Math.cos(angle + Math.PI) * radius, 0, Math.sin(angle + Math.PI) * radius);
                spawnParticleSafely(player, primary, first, perStep, 0.03, 0.03, 0.03, 0);
                spawnParticleSafely(player, primary, second, perStep, 0.03, 0.03, 0.03, 0);
                if (step % 3 == 0) {
                    spawnParticleSafely(player, secondary, base, 2, 0.2, 0.25, 0.2, 0.02);
                }
                step++;
            }
        }.runTaskTimer(this, 0L, interval);
    }

    private boolean animationsEnabled() {
        return config != null && config.getBoolean("settings.enable-animations", true);
    }

    /**
     * Spawns particles visible only to this player, with force set. If Bukkit rejects the particle
     * with IllegalArgumentException, such as one that needs extra data, a small CLOUD burst of at
     * most 4 is spawned instead.
     */
    private void spawnParticleSafely(Player player, Particle particle, Location location, int count,
                                     double offsetX, double offsetY, double offsetZ, double speed) {
        try {
            player.spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, speed, null, true);
        } catch (IllegalArgumentException ignored) {
            player.spawnParticle(Particle.CLOUD, location, Math.max(1, Math.min(count, 4)), 0.15, 0.2, 0.15, 0.02, null, true);
        }
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Sets the glint override by reflection because the method exists only on newer Bukkit APIs;
     * where it is missing the call is skipped.
     */
    private void setGlint(ItemMeta meta, boolean enabled) {
        try {
            ItemMeta.class.getMethod("setEnchantmentGlintOverride", Boolean.class).invoke(meta, enabled);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    // ========== EVENTS ==========

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Routes clicks by which tracked GUI is on top: theme selector first, then admin view,
        // then the player's wardrobe. Clicks matching none of them are left untouched.
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        UUID uuid = player.getUniqueId();

        InventoryView view = event.getView();
        Inventory top = view.getTopInventory();
        Inventory ourTop = openInventories.get(uuid);
        Inventory themeTop = openThemeInventories.get(uuid);

        // THEME GUI click handling
        if (themeTop != null && top.equals(themeTop)) {
            // Every click while the selector is on top is cancelled, clicks in the player's own
            // inventory included.
            event.setCancelled(true);
            handleThemeClick(event, player, themeTop);
            return;
        }

        // In admin view every click with the view on top is cancelled; only the back button does
        // anything.
        if (adminViewTargets.containsKey(uuid)) {
            if (!top.equals(ourTop)) return;
            event.setCancelled(true);
            if (event.getClickedInventory() == null || !event.getClickedInventory().equals(top)) return;
            int slot = event.getSlot();
            if (slot == guiConfig.getInt("inventory.items.admin-back-button.slot", -1)) {
                player.closeInventory();
                adminViewTargets.remove(uuid);
                // Reopens one tick later so the close triggered just above has completed before a
                // new inventory opens.
                Bukkit.getScheduler().runTaskLater(this, () -> openWardrobeGUI(player, currentPages.getOrDefault(uuid, 1)), 1L);
            }
            return;
        }

        // Every click with the wardrobe on top is cancelled, clicks in the player's own inventory
        // included, so shift and double clicks cannot move items in or out; only clicks inside the
        // wardrobe's own slots reach the handling below.
        if (ourTop == null || !top.equals(ourTop)) return;
        event.setCancelled(true);
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(top)) return;

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;

        int slot = event.getSlot();
        int currentPage = currentPages.getOrDefault(uuid, 1);
        int maxPages = getMaxPages();
        int setsPerPage = guiConfig.getInt("inventory.sets-per-page", 7);
        // computeIfAbsent guarantees a mutable list that saveArmorSet can pad and fill.
        List<ArmorSet> armorSets = playerArmorSets.computeIfAbsent(uuid, k -> new ArrayList<>());

        // Fixed buttons are checked before set layout slots, so a layout slot sharing a button's
        // number acts as that button.
        if (slot == guiConfig.getInt("inventory.items.themes-button.slot", -1)) {
            openThemesGUI(player);
            return;
        }

        if (slot == guiConfig.getInt("inventory.items.previous-page.slot", -1)) {
            if (currentPage > 1) openWardrobeGUI(player, currentPage - 1);
            return;
        }

        if (slot == guiConfig.getInt("inventory.items.next-page.slot", -1)) {
            if (currentPage < maxPages) openWardrobeGUI(player, currentPage + 1);
            return;
        }

        int clickedSetLocalIndex = -1;
        boolean isNameplate = false;
        boolean isAction = false;

        // Finds the layout position whose nameplate or action slot was clicked; armour and tool
        // preview slots match nothing and do nothing.
        for (int i = 1; i <= setsPerPage; i++) {
            if (slot == guiConfig.getInt("inventory.set-layout." + i + ".nameplate", -1)) {
                clickedSetLocalIndex = i - 1;
                isNameplate = true;
                break;
            } else if (slot == guiConfig.getInt("inventory.set-layout." + i + ".action", -1)) {
                clickedSetLocalIndex = i - 1;
                isAction = true;
                break;
            }
        }

        if (clickedSetLocalIndex != -1) {
            // Same global index as in openWardrobeGUI, e.g. page 3 position 0 with 7 per page is
            // 14. Slot permission is checked again here, so a click cannot act on a locked slot.
            int globalSetIndex = (currentPage - 1) * setsPerPage + clickedSetLocalIndex;
            
            if (!hasSlotPermission(player, globalSetIndex)) {
                player.sendMessage(colorize(getRawMessage("errors.no-slot-permission", "&c✖ &7You don't have permission to access this slot!")));
                return;
            }
            
            // Only a right click on a nameplate starts renaming; left clicks on nameplates do
            // nothing.
            if (isNameplate && event.isRightClick()) {
                if (globalSetIndex < armorSets.size() && armorSets.get(globalSetIndex) != null) {
                    startRenamingProcess(player, globalSetIndex);
                } else {
                    player.sendMessage(colorize("&c✖ &7No set in that slot to rename."));
                }
            } else if (isAction) {
                // The action button on a filled slot swaps sets; on an empty slot it saves what
                // the player wears.
                if (globalSetIndex < armorSets.size() && armorSets.get(globalSetIndex) != null) {
                    equipArmorSet(player, globalSetIndex);
                } else {
                    saveArmorSet(player, globalSetIndex);
                }
            }
        }
    }

    /**
     * Handles clicks inside the selector only. Slot 0 returns to the wardrobe; grid clicks resolve
     * the theme by the icon's plain name, refuse locked themes, flash a gold block for 6 ticks,
     * then restore the icon and apply the theme.
     */
    private void handleThemeClick(InventoryClickEvent event, Player player, Inventory themeInventory) {
        // only react to clicks inside the theme selector itself
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(themeInventory)) return;
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;
        int slot = event.getSlot();
        UUID uuid = player.getUniqueId();

        // Back button top-left
        if (slot == 0) {
            player.closeInventory();
            Bukkit.getScheduler().runTaskLater(this, () -> openWardrobeGUI(player, currentPages.getOrDefault(uuid, 1)), 1L);
            return;
        }

        // only accept clicks within theme grid
        if (!isInThemeGrid(slot)) return;

        ItemMeta meta = clicked.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return;
        String display = PlainTextComponentSerializer.plainText().serialize(meta.displayName());
        Theme clickedTheme = findThemeByName(display);
        if (clickedTheme == null) return;

        boolean unlocked = clickedTheme.permission == null || clickedTheme.permission.isEmpty() || player.hasPermission(clickedTheme.permission);
        if (!unlocked) {
            player.sendMessage(colorize("&c✖ &7You don't have permission to use that theme."));
            playSound(player, "sounds.save"); // denied sound proxy
            return;
        }

        // copy original item to restore after short flash
        ItemStack original = clicked.clone();

        // flash effect: show gold block briefly with a particle effect
        ItemStack flash = new ItemStack(Material.GOLD_BLOCK);
        // Named "Applying..." so the animation task finds no theme for this slot while it is
        // shown.
        ItemMeta fm = flash.getItemMeta();
        if (fm != null) {
            fm.displayName(Component.text("Applying...", NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, TextDecoration.State.FALSE));
            flash.setItemMeta(fm);
        }
        themeInventory.setItem(slot, flash);
        playSelectParticleEffect(player);

        // after short delay restore and apply the theme permanently
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // Runs even if the selector was closed during the 6 ticks; the restore then lands in
            // the closed inventory and the theme is still applied.
            themeInventory.setItem(slot, original);
            applyThemeToPlayer(player, clickedTheme);
        }, 6L);
    }

    /**
     * Stores the choice in memory and persists it at once, so later GUI builds and placeholders
     * read the new theme.
     */
    private void applyThemeToPlayer(Player player, Theme theme) {
        UUID uuid = player.getUniqueId();
        playerThemes.put(uuid, theme.key);
        savePlayerTheme(uuid);

        player.sendMessage(colorize("&a✔ &7Theme set to &f" + theme.name));
        playSound(player, "sounds.equip");
        playApplyParticleEffect(player);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Fires for any inventory the player closes, so all per-viewer GUI state is dropped and
        // the animation is cancelled; the current page is kept so the next open can return to it.
        UUID uuid = event.getPlayer().getUniqueId();
        // drop this player's GUI tracking and stop any theme animation
        openInventories.remove(uuid);
        adminViewTargets.remove(uuid);
        openThemeInventories.remove(uuid);
        BukkitRunnable t = themeAnimationTasks.remove(uuid);
        if (t != null) {
            try { t.cancel(); } catch (Exception ignored) {}
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Saves the player's sets only if they were loaded, then drops all per-session state, so a
        // rename started before logout does not carry over.
        UUID uuid = event.getPlayer().getUniqueId();
        // Only save if player has data loaded
        if (playerArmorSets.containsKey(uuid)) {
            savePlayerData(uuid);
        }
        renamingPlayers.remove(uuid);
        renamingSlots.remove(uuid);
        cooldowns.remove(uuid);
        currentPages.remove(uuid);
        openInventories.remove(uuid);
        adminViewTargets.remove(uuid);
        openThemeInventories.remove(uuid);
        BukkitRunnable t = themeAnimationTasks.remove(uuid);
        if (t != null) {
            try { t.cancel(); } catch (Exception ignored) {}
        }
    }

    // ========== RENAMING ==========

    private void startRenamingProcess(Player player, int setIndex) {
        // Records which set is being renamed and closes the GUI so the next chat message is taken
        // as the name. Only sets that exist can be renamed.
        List<ArmorSet> armorSets = playerArmorSets.get(player.getUniqueId());
        if (armorSets == null || setIndex < 0 || setIndex >= armorSets.size()) return;
        ArmorSet set = armorSets.get(setIndex);
        if (set == null) return;
        renamingPlayers.put(player.getUniqueId(), set.getName());
        renamingSlots.put(player.getUniqueId(), setIndex);
        player.closeInventory();
        player.sendMessage(colorize(getRawMessage("messages.rename-prompt", "&e✎ &7Type the new name in chat:")));
        player.sendMessage(colorize(getRawMessage("messages.rename-cancel", "&7Type &c'cancel' &7to cancel renaming.")));
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // Runs on an asynchronous chat thread; the message is cancelled so it is not broadcast,
        // and handling moves to the main thread with runTask because it changes inventories and
        // plays sounds through the Bukkit API.
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        if (!renamingPlayers.containsKey(id)) return;
        event.setCancelled(true);
        String message = event.getMessage();
        Bukkit.getScheduler().runTask(this, () -> handleRenameChat(player, message));
    }

    /**
     * Re-checks the renaming state on the main thread, since it may have changed between the chat
     * event and this task. "cancel" in any letter case ends renaming and reopens the wardrobe. A
     * name outside the length limits keeps the player in renaming mode so the next message is
     * another attempt; with the defaults 3..16, "ab" is too short and both limits are at least 1.
     */
    private void handleRenameChat(Player player, String message) {
        UUID id = player.getUniqueId();
        if (!renamingPlayers.containsKey(id)) return;
        if (message.equalsIgnoreCase("cancel")) {
            player.sendMessage(colorize(getRawMessage("messages.rename-cancelled", "&c✖ &7Renaming cancelled")));
            renamingPlayers.remove(id);
            renamingSlots.remove(id);
            openWardrobeGUI(player, currentPages.getOrDefault(id, 1));
            return;
        }
        int maxLength = Math.max(1, config != null ? config.getInt("settings.max-name-length", 16) : 16);
        int minLength = Math.max(1, config != null ? config.getInt("settings.min-name-length", 3) : 3);
        if (message.length() > maxLength || message.length() < minLength) {
            String path = message.length() > maxLength ? "errors.name-too-long" : "errors.name-too-short";
            String fallback = message.length() > maxLength ? "&c✖ &7Name too long!" : "&c✖ &7Name too short!";
            player.sendMessage(colorize(getRawMessage(path, fallback)
                    .replace("{max}", String.valueOf(maxLength))
                    .replace("{min}", String.valueOf(minLength))));
            return;
        }
        Integer slot = renamingSlots.get(id);
        List<ArmorSet> armorSets = playerArmorSets.get(id);
        // The slot is validated again because the set list may have changed since renaming began.
        if (slot != null && armorSets != null && slot >= 0 && slot < armorSets.size() && armorSets.get(slot) != null) {
            ArmorSet set = armorSets.get(slot);
            set.setName(message);
            savePlayerData(id);
            player.sendMessage(colorize(getRawMessage("messages.renamed", "&a✎ &7Renamed to &b{new}&7!").replace("{new}", message)));
            playSound(player, "sounds.save");
        }
        renamingPlayers.remove(id);
        renamingSlots.remove(id);
        openWardrobeGUI(player, currentPages.getOrDefault(id, 1));
    }

    // ========== DATA OPERATIONS ==========

    private record ToolCapture(ItemStack[] tools, boolean capturedMainHand, boolean capturedOffHand) {
        /**
         * A null array is replaced by a two-element one, so tools() is never null and always has
         * the main-hand, off-hand layout.
         */
        ToolCapture {
            tools = tools != null ? tools : new ItemStack[2];
        }

        static ToolCapture empty() {
            return new ToolCapture(new ItemStack[2], false, false);
        }
    }

    /**
     * Copies the main-hand item into index 0 when at least one tool is allowed and it passes
     * canStoreTool, and the off-hand item into index 1 when two are allowed. The flags record
     * which hands were copied so only those hands are cleared later.
     */
    private ToolCapture captureToolsFromHands(Player player) {
        if (!isToolStorageEnabled()) {
            return ToolCapture.empty();
        }
        ItemStack[] tools = new ItemStack[2];
        boolean capturedMainHand = false;
        boolean capturedOffHand = false;

        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (maxStoredTools >= 1 && canStoreTool(mainHand)) {
            tools[0] = mainHand.clone();
            capturedMainHand = true;
        }

        ItemStack offHand = player.getInventory().getItemInOffHand();
        if (maxStoredTools >= 2 && canStoreTool(offHand)) {
            tools[1] = offHand.clone();
            capturedOffHand = true;
        }

        return new ToolCapture(tools, capturedMainHand, capturedOffHand);
    }

    /**
     * Empties only the hands that captureToolsFromHands copied, so items that were not stored stay
     * in the player's hands.
     */
    private void clearCapturedToolHands(Player player, ToolCapture capture) {
        if (capture == null) return;
        if (capture.capturedMainHand()) {
            player.getInventory().setItemInMainHand(null);
        }
        if (capture.capturedOffHand()) {
            player.getInventory().setItemInOffHand(null);
        }
    }

    /**
     * Lists hands that a stored tool would overwrite while they hold an item that cannot be
     * stored. Such an item could neither go into the swapped-out set nor stay in the hand, so
     * equipArmorSet refuses to continue.
     */
    private List<String> getBlockedToolHands(Player player, ArmorSet set) {
        if (!isToolStorageEnabled() || set == null) {
            return Collections.emptyList();
        }
        List<String> blocked = new ArrayList<>();

        if (!isEmpty(set.getTool(0))) {
            ItemStack mainHand = player.getInventory().getItemInMainHand();
            if (!isEmpty(mainHand) && !canStoreTool(mainHand)) {
                blocked.add("main hand");
            }
        }

        if (maxStoredTools >= 2 && !isEmpty(set.getTool(1))) {
            ItemStack offHand = player.getInventory().getItemInOffHand();
            if (!isEmpty(offHand) && !canStoreTool(offHand)) {
                blocked.add("off hand");
            }
        }

        return blocked;
    }

    /**
     * Writes a stored tool into a hand when the set has one, or when that hand was just captured
     * and cleared; in the latter case an empty stored tool writes null into an already empty hand.
     * Hands meeting neither condition are left alone.
     */
    private void applyStoredTools(Player player, ArmorSet set, ToolCapture replacedHands) {
        if (!isToolStorageEnabled() || set == null) {
            return;
        }

        if (maxStoredTools >= 1 && (!isEmpty(set.getTool(0)) || (replacedHands != null && replacedHands.capturedMainHand()))) {
            player.getInventory().setItemInMainHand(set.getTool(0));
        }
        if (maxStoredTools >= 2 && (!isEmpty(set.getTool(1)) || (replacedHands != null && replacedHands.capturedOffHand()))) {
            player.getInventory().setItemInOffHand(set.getTool(1));
        }
    }

    /**
     * Example: both hands blocked fills the {slots} token with "main hand, off hand".
     */
    private void sendBlockedToolMessage(Player player, List<String> blockedSlots) {
        String joined = String.join(", ", blockedSlots);
        player.sendMessage(colorize(getRawMessage("errors.blocked-tool-slot", "&c! &7Move unsupported items out of your &b{slots}&7 first.")
                .replace("{slots}", joined)));
    }

    /**
     * Saves what the player wears into the chosen empty slot. The count of non-null sets is
     * checked against settings.max-armor-sets first, and wearing no armour is refused even when
     * eligible tools are held. Armour and captured tools are removed from the player only after
     * copies are taken, and the set is persisted before the GUI reopens.
     */
    private void saveArmorSet(Player player, int globalIndex) {
        List<ArmorSet> armorSets = playerArmorSets.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>());
        int maxSets = config != null ? config.getInt("settings.max-armor-sets", 56) : 56;
        int existingCount = 0;
        for (ArmorSet s : armorSets) if (s != null) existingCount++;
        if (existingCount >= maxSets) {
            player.sendMessage(colorize(getRawMessage("errors.max-sets", "&c! &7Maximum armor sets reached (&b{max}&7)!")
                    .replace("{max}", String.valueOf(maxSets))));
            return;
        }

        // Snapshot the currently equipped armour and any eligible hand tools.
        // Blank armour slots are saved as empty previews.
        ItemStack[] currentArmor = copyArmor(player.getInventory().getArmorContents());
        ToolCapture currentTools = captureToolsFromHands(player);
        boolean toolMode = isToolStorageEnabled();
        // heldHandItems is true when anything is held and savedTools only when something eligible
        // was captured; together they decide whether the no-tools-captured hint is sent.
        boolean heldHandItems = toolMode && hasAnyItem(new ItemStack[] {
                player.getInventory().getItemInMainHand(),
                player.getInventory().getItemInOffHand()
        });
        boolean savedTools = toolMode && hasAnyItem(currentTools.tools());
        boolean hasArmor = hasAnyItem(currentArmor);
        
        if (!hasArmor) {
            player.sendMessage(colorize(getRawMessage("errors.no-armor", "&c! &7You're not wearing any armor!")));
            return;
        }

        player.getInventory().setArmorContents(new ItemStack[4]);
        clearCapturedToolHands(player, currentTools);
        while (armorSets.size() <= globalIndex) armorSets.add(null);
        // The list is padded with nulls first, so saving to index 9 of a 3-entry list leaves
        // indexes 3 to 8 empty. The default name uses the one-based slot, "Set #10".
        ArmorSet newSet = new ArmorSet("Set #" + (globalIndex + 1), currentArmor, currentTools.tools());
        armorSets.set(globalIndex, newSet);
        savePlayerData(player.getUniqueId());
        player.sendMessage(colorize(getRawMessage(savedTools ? "messages.saved-tools" : "messages.saved",
                savedTools ? "&a+ &7Armor and tools saved as &f{name}&7!" : "&a+ &7Armor saved as &f{name}&7!")
                .replace("{name}", newSet.getName())));
        if (toolMode && heldHandItems && !savedTools) {
            player.sendMessage(colorize(getRawMessage("messages.no-tools-captured", "&e! &7No eligible tools were saved. Hold configured tools in your main hand/off hand.")));
        }
        playSound(player, "sounds.save");
        openWardrobeGUI(player, currentPages.getOrDefault(player.getUniqueId(), 1));
    }

    /**
     * Swaps the worn armour and captured tools with the stored set: the current gear replaces the
     * set in the same slot under the set's name, or empties the slot when nothing is worn, captured
     * or kept. The blocked-hand check runs before any change, and newSet still refers to the old
     * stored set after its slot is overwritten, so its items go onto the player.
     */
    private void equipArmorSet(Player player, int globalIndex) {
        List<ArmorSet> armorSets = playerArmorSets.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>());
        if (globalIndex >= armorSets.size() || armorSets.get(globalIndex) == null) return;
        ArmorSet newSet = armorSets.get(globalIndex);

        List<String> blockedToolHands = getBlockedToolHands(player, newSet);
        if (!blockedToolHands.isEmpty()) {
            sendBlockedToolMessage(player, blockedToolHands);
            return;
        }

        ItemStack[] currentArmor = copyArmor(player.getInventory().getArmorContents());
        ToolCapture currentTools = captureToolsFromHands(player);
        // Stored tools past the current tool maximum are not handed out, so they stay in the set.
        for (int i = getConfiguredMaxStoredTools(); i < 2; i++) currentTools.tools()[i] = newSet.getTool(i);
        boolean hasCurrentWardrobeItems = hasAnyItem(currentArmor) || hasAnyItem(currentTools.tools());
        if (hasCurrentWardrobeItems) {
            armorSets.set(globalIndex, new ArmorSet(newSet.getName(), currentArmor, currentTools.tools()));
        } else {
            armorSets.set(globalIndex, null);
        }

        // copyArmor clones again so the worn items are never the objects held in the set.
        player.getInventory().setArmorContents(copyArmor(newSet.getArmor()));
        // Captured hands are emptied before stored tools are applied, which is what lets
        // applyStoredTools write into them.
        clearCapturedToolHands(player, currentTools);
        applyStoredTools(player, newSet, currentTools);
        savePlayerData(player.getUniqueId());
        player.sendMessage(colorize(getRawMessage("messages.loaded", "&a* &7Equipped &b{name}&7!")
                .replace("{name}", newSet.getName())));
        playSound(player, "sounds.equip");
        playEquipParticleEffect(player);
        openWardrobeGUI(player, currentPages.getOrDefault(player.getUniqueId(), 1));
    }

    // ========== PLACEHOLDER DATA ACCESS ==========

    public List<ArmorSet> getArmorSetsFor(UUID uuid) {
        // Public accessors used by the placeholder expansion; they load per-player data lazily in
        // the same way as the GUIs. Returns an immutable empty list when nothing is loaded and no
        // data manager exists.
        if (!playerArmorSets.containsKey(uuid) && dataManager != null) {
            playerArmorSets.put(uuid, dataManager.loadPlayerArmorSets(uuid));
        }
        return playerArmorSets.getOrDefault(uuid, Collections.emptyList());
    }

    public int countUsedArmorSets(List<ArmorSet> sets) {
        int count = 0;
        if (sets == null) return count;
        for (ArmorSet set : sets) {
            if (set != null) count++;
        }
        return count;
    }

    public int getConfiguredMaxArmorSets() {
        return config != null ? config.getInt("settings.max-armor-sets", 56) : 56;
    }

    public int getConfiguredMaxPages() {
        return getMaxPages();
    }

    /**
     * Needs both the flag and a positive maximum; loadToolConfiguration already forces the flag
     * off when the maximum is 0.
     */
    public boolean isToolStorageEnabled() {
        return toolStorageEnabled && maxStoredTools > 0;
    }

    public int getConfiguredMaxStoredTools() {
        return isToolStorageEnabled() ? maxStoredTools : 0;
    }

    public int getCurrentPage(UUID uuid) {
        return currentPages.getOrDefault(uuid, 1);
    }

    public int getThemeCount() {
        return themeRegistry.size();
    }

    public String getSelectedThemeKey(Player player) {
        return getSelectedTheme(player).key;
    }

    /**
     * Unlike getSelectedTheme, an unknown stored key is reported as "classic" rather than as the
     * first loaded theme.
     */
    public String getSelectedThemeKey(UUID uuid) {
        if (!playerThemes.containsKey(uuid) && dataManager != null) {
            playerThemes.put(uuid, dataManager.loadPlayerTheme(uuid));
        }
        String key = playerThemes.getOrDefault(uuid, "classic");
        return themeRegistry.containsKey(key.toLowerCase(Locale.ROOT)) ? key : "classic";
    }

    public String getSelectedThemeName(Player player) {
        return getSelectedTheme(player).name;
    }

    /**
     * Falls back to the classic theme's name, then to the literal "Classic".
     */
    public String getThemeName(String key) {
        Theme theme = key != null ? themeRegistry.get(key.toLowerCase(Locale.ROOT)) : null;
        if (theme != null) {
            return theme.name;
        }
        Theme fallback = themeRegistry.get("classic");
        return fallback != null ? fallback.name : "Classic";
    }

    public boolean isRenaming(UUID uuid) {
        return renamingPlayers.containsKey(uuid);
    }

    /**
     * Uses the millisecond difference: last open 2500 ms ago with a 5 s cooldown gives 5 − 2 = 3;
     * the result is never negative.
     */
    public int getCooldownRemainingSeconds(UUID uuid) {
        if (config == null || !cooldowns.containsKey(uuid)) {
            return 0;
        }
        long cooldownSeconds = config.getInt("settings.cooldown-seconds", 0);
        long elapsedSeconds = (System.currentTimeMillis() - cooldowns.get(uuid)) / 1000L;
        return (int) Math.max(0L, cooldownSeconds - elapsedSeconds);
    }

    /**
     * Turns the one-based slot number used by placeholders into the zero-based index
     * hasSlotPermission expects.
     */
    public boolean hasWardrobeSlotAccess(Player player, int oneBasedSlot) {
        return hasSlotPermission(player, oneBasedSlot - 1);
    }

    /**
     * Reports "mysql" only when the active manager is the MySQL one, so a failed MySQL connection
     * reports "file".
     */
    public String getStorageType() {
        return dataManager instanceof MySQLDataManager ? "mysql" : "file";
    }

    // ========== UTILITY ==========

    private Component colorize(String message) {
        // Parses & colour codes into a component and turns italics off, since item names and lore
        // otherwise render italic in the client. A null message becomes an empty component.
        if (message == null) {
            return Component.empty();
        }
        return LegacyComponentSerializer.legacyAmpersand()
                .deserialize(message)
                .decoration(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    /**
     * Material.matchMaterial resolves the name; null, empty or unknown names return the default,
     * which may itself be null.
     */
    private Material matOrDefault(String name, Material def) {
        if (name == null || name.isEmpty()) return def;
        Material m = Material.matchMaterial(name);
        return m != null ? m : def;
    }

    /**
     * Always returns four slots; empty entries become null and the rest are cloned, so changing
     * the copy never touches the source items.
     */
    private ItemStack[] copyArmor(ItemStack[] source) {
        ItemStack[] copy = new ItemStack[4];
        if (source == null) {
            return copy;
        }

        for (int i = 0; i < copy.length && i < source.length; i++) {
            copy[i] = isEmpty(source[i]) ? null : source[i].clone();
        }
        return copy;
    }

    private boolean hasAnyItem(ItemStack[] items) {
        if (items == null) {
            return false;
        }
        for (ItemStack item : items) {
            if (!isEmpty(item)) return true;
        }
        return false;
    }

    /**
     * Zero or negative amounts count as empty, alongside null and air.
     */
    private boolean isEmpty(ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }

    /**
     * Custom and persistent-data allow-lists are checked before material patterns. A pattern of *
     * or ANY accepts every item, wildcard patterns use wildcardMatches, and other patterns must
     * equal the material name, e.g. "bow" in config matches BOW after upper-casing.
     */
    private boolean canStoreTool(ItemStack item) {
        if (isEmpty(item) || !isToolStorageEnabled()) return false;

        // Allow custom items when explicitly listed. This supports PDC-based
        // plugins where config checks recognizable item data, not only Material.
        if (allowsCustomTool(item)) return true;

        String material = item.getType().name().toUpperCase(Locale.ROOT);
        for (String rawPattern : allowedToolMaterials) {
            if (rawPattern == null || rawPattern.isBlank()) continue;
            String pattern = rawPattern.trim().toUpperCase(Locale.ROOT);
            if (pattern.equals("*") || pattern.equals("ANY")) return true;
            if (pattern.indexOf('*') >= 0 && wildcardMatches(pattern, material)) return true;
            if (material.equals(pattern)) return true;
        }
        return false;
    }

    /**
     * Matches the item's custom id from its provider as both ID and PROVIDER:ID, e.g. a provider
     * named shop with id ruby_sword gives RUBY_SWORD and SHOP:RUBY_SWORD. When no custom pattern
     * matches the persistent-data list is tried; any exception or linkage error from the hooks
     * counts as not allowed.
     */
    private boolean allowsCustomTool(ItemStack item) {
        try {
            if (!allowedCustomTools.isEmpty()) {
                ItemProvider provider = HookManager.getProviderForItem(item);
                if (provider != null) {
                    String customId = provider.getCustomId(item);
                    if (customId != null && !customId.isBlank()) {
                        String idOnly = customId.toUpperCase(Locale.ROOT);
                        String withProvider = (provider.getPluginName() + ":" + customId).toUpperCase(Locale.ROOT);
                        for (String rawPattern : allowedCustomTools) {
                            if (matchesConfiguredPattern(rawPattern, idOnly, withProvider)) return true;
                        }
                    }
                }
            }
            return allowsPersistentDataTool(item);
        } catch (Exception | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Each persistent data key is offered as NAMESPACE:KEY and, when a value was read, as
     * NAMESPACE:KEY=VALUE; a key myplugin:tier holding 3 gives MYPLUGIN:TIER and MYPLUGIN:TIER=3,
     * so a pattern can require just a key or a specific value.
     */
    private boolean allowsPersistentDataTool(ItemStack item) {
        if (allowedPersistentDataTools.isEmpty()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (pdc.getKeys().isEmpty()) return false;

        for (NamespacedKey key : pdc.getKeys()) {
            String keyId = (key.getNamespace() + ":" + key.getKey()).toUpperCase(Locale.ROOT);
            String value = persistentDataValue(pdc, key);
            String withValue = value.isEmpty() ? keyId : keyId + "=" + value.toUpperCase(Locale.ROOT);
            for (String rawPattern : allowedPersistentDataTools) {
                if (matchesConfiguredPattern(rawPattern, keyId, withValue)) return true;
            }
        }
        return false;
    }

    /**
     * Tries string, integer, long, double and byte in that order, reading only the type the key
     * holds, and returns the first non-null as text; when none gives a value the result is empty
     * and only the key form is matched.
     */
    private String persistentDataValue(PersistentDataContainer pdc, NamespacedKey key) {
        String value = pdc.has(key, PersistentDataType.STRING) ? pdc.get(key, PersistentDataType.STRING) : null;
        if (value != null) return value;
        Integer integerValue = pdc.has(key, PersistentDataType.INTEGER) ? pdc.get(key, PersistentDataType.INTEGER) : null;
        if (integerValue != null) return String.valueOf(integerValue);
        Long longValue = pdc.has(key, PersistentDataType.LONG) ? pdc.get(key, PersistentDataType.LONG) : null;
        if (longValue != null) return String.valueOf(longValue);
        Double doubleValue = pdc.has(key, PersistentDataType.DOUBLE) ? pdc.get(key, PersistentDataType.DOUBLE) : null;
        if (doubleValue != null) return String.valueOf(doubleValue);
        Byte byteValue = pdc.has(key, PersistentDataType.BYTE) ? pdc.get(key, PersistentDataType.BYTE) : null;
        return byteValue != null ? String.valueOf(byteValue) : "";
    }

    /**
     * * or ANY matches everything; a pattern containing * is tried as a wildcard against each
     * non-blank value, otherwise exact equality is required. Patterns are trimmed and upper-cased
     * here, while callers pass values already upper-cased.
     */
    private boolean matchesConfiguredPattern(String rawPattern, String... values) {
        if (rawPattern == null || rawPattern.isBlank()) return false;
        String pattern = rawPattern.trim().toUpperCase(Locale.ROOT);
        if (pattern.equals("*") || pattern.equals("ANY")) return true;
        for (String value : values) {
            if (value == null || value.isBlank()) continue;
            if (pattern.indexOf('*') >= 0) {
                if (wildcardMatches(pattern, value)) return true;
            } else if (pattern.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits on * keeping empty parts and finds each literal part in order. The first part must
     * sit at the start unless the pattern begins with *, and the last must reach the end unless it
     * ends with *. Example: *_SWORD against DIAMOND_SWORD finds _SWORD at 7 and ends at 13, the
     * full length, so it matches; DIAMOND_* against DIAMOND_AXE anchors at 0 and the trailing star
     * accepts the rest.
     */
    private boolean wildcardMatches(String pattern, String value) {
        String[] parts = pattern.split("\\*", -1);
        int index = 0;
        boolean first = true;
        for (String part : parts) {
            if (part.isEmpty()) {
                first = false;
                continue;
            }
            int found = value.indexOf(part, index);
            if (found < 0 || (first && !pattern.startsWith("*") && found != 0)) return false;
            index = found + part.length();
            first = false;
        }
        return pattern.endsWith("*") || index == value.length();
    }

    /**
     * Prefers a non-blank display name in plain text; otherwise humanises the material, e.g.
     * DIAMOND_SWORD becomes "Diamond Sword".
     */
    private String getPlainItemName(ItemStack item) {
        if (isEmpty(item)) return "";
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            String displayName = PlainTextComponentSerializer.plainText().serialize(meta.displayName());
            if (!displayName.isBlank()) return displayName;
        }
        return humanizeKey(item.getType().name().toLowerCase(Locale.ROOT));
    }

    /**
     * Splits on underscores and dashes, skips empty pieces and capitalises each word:
     * "netherite_chestplate" gives "Netherite Chestplate".
     */
    private String humanizeKey(String key) {
        if (key == null || key.isBlank()) return "";
        String[] parts = key.replace('-', '_').split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) continue;
            if (builder.length() > 0) builder.append(' ');
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return builder.toString();
    }

    private String stripColorCodes(String text) {
        if (text == null) return "";
        return text.replaceAll("(?i)&[0-9A-FK-ORX]", "");
    }

    // ========== DATA CLASSES ==========

    public static class ArmorSet {
        /**
         * A saved set: a name plus fixed arrays of four armour pieces in Bukkit armour order and
         * two tools, main hand then off hand. The constructor clones every non-air item and
         * ignores extra entries, so the set never shares ItemStacks with the caller.
         */
        private String name;
        private final ItemStack[] armor;
        private final ItemStack[] tools;

        public ArmorSet(String name, ItemStack[] armor) {
            this(name, armor, null);
        }

        public ArmorSet(String name, ItemStack[] armor, ItemStack[] tools) {
            // A null name becomes "Unnamed"; setName ignores null and keeps the current name.
            this.name = name != null ? name : "Unnamed";
            this.armor = new ItemStack[4];
            if (armor != null) {
                for (int i = 0; i < Math.min(armor.length, this.armor.length); i++) {
                    this.armor[i] = armor[i] != null && armor[i].getType() != Material.AIR ? armor[i].clone() : null;
                }
            }

            this.tools = new ItemStack[2];
            if (tools != null) {
                for (int i = 0; i < Math.min(tools.length, this.tools.length); i++) {
                    this.tools[i] = tools[i] != null && tools[i].getType() != Material.AIR ? tools[i].clone() : null;
                }
            }
        }

        public String getName() { return name; }
        public void setName(String name) { this.name = name != null ? name : this.name; }
        /**
         * Returns the backing array, not a copy; callers that put pieces on a player go through
         * copyArmor first.
         */
        public ItemStack[] getArmor() { return armor; }
        public ItemStack[] getTools() { return tools; }
        /**
         * Out-of-range indexes return null, and stored tools are handed out as clones.
         */
        public ItemStack getTool(int index) {
            if (index < 0 || index >= tools.length) return null;
            ItemStack item = tools[index];
            return item == null ? null : item.clone();
        }
    }

    /**
     * Holds one theme file's settings, filled by loadThemes; key is the file name, and name is
     * what players see and what theme icons are matched by.
     */
    private static class Theme {
        String key;
        String name;
        String permission;
        int slot;
        Material icon;
        Material background;
        Material primary;
        Material secondary;
        Material emptySlotIcon;
        Material lockedIcon;
    }
}
