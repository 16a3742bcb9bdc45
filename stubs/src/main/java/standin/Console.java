/*
 * The stand-in Paper server's start and console, since no registry serves a Paper server. It
 * starts in a folder, lists PlaceholderAPI, ItemsAdder, Oraxen and Nexo (the stand-ins beside it)
 * as enabled plug-ins, loads and enables every plugins/*.jar, and then takes console lines from
 * standard input until "stop" or the end of input, when it disables the plug-ins.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.nexomc.nexo.api.NexoItems;
import dev.lone.itemsadder.api.CustomStack;
import io.th0rgal.oraxen.api.OraxenItems;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class Console {
    private static final List<String> HOST_PLUGINS = List.of("PlaceholderAPI", "ItemsAdder", "Oraxen", "Nexo");
    private static final List<String> EQUIP_SLOTS = List.of("boots", "leggings", "chestplate", "helmet", "offhand", "mainhand");
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final Server server;

    public static void main(String[] args) throws IOException {
        File folder = new File(".").getAbsoluteFile();
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(jars != null ? jars : new File[0]);
        Console console = new Console(folder, System.out, jars != null ? List.of(jars) : List.of());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && console.run(line)) {
            System.out.flush();
        }
        console.stop();
    }

    /** Starts the server in the folder and enables the given plug-in jars or class folders. */
    public Console(File folder, PrintStream out, List<File> pluginFiles) throws IOException {
        server = new Server(out);
        File pluginsFolder = new File(folder, "plugins");
        File bStatsConfig = new File(pluginsFolder, "bStats/config.yml");
        if (!bStatsConfig.exists()) {
            // No network here: bStats reads this and sends nothing.
            bStatsConfig.getParentFile().mkdirs();
            Files.writeString(bStatsConfig.toPath(), "enabled: false\n");
        }
        // These enabled plug-ins carry only a name, and their anonymous class runs none of the
        // real plug-ins' code.
        for (String name : HOST_PLUGINS) {
            JavaPlugin host = new JavaPlugin() { };
            host.init(server, new PluginDescriptionFile(name, "stand-in", Console.class.getName()), new File(pluginsFolder, name), null);
            server.getPluginManager().addPlugin(host);
            host.setEnabled(true);
        }
        for (File file : pluginFiles) {
            try {
                // Each jar is enabled right after it loads, in file-name order, where Paper loads
                // every plug-in first and orders enabling by declared dependencies.
                server.getPluginManager().enablePlugin(server.getPluginManager().loadPlugin(file, pluginsFolder));
            } catch (IOException | ReflectiveOperationException | RuntimeException error) {
                server.getLogger().severe("Could not load " + file + ": " + error);
            }
        }
    }

    public Server getServer() {
        return server;
    }

    public void stop() {
        List<Plugin> plugins = server.getPluginManager().getPlugins();
        for (int i = plugins.size() - 1; i >= 0; i--) {
            server.getPluginManager().disablePlugin(plugins.get(i));
        }
    }

    /** Runs one console line; false for stop. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return true;
        }
        if (words[0].equals("stop")) {
            return false;
        }
        if (words[0].equals("join") && words.length >= 2) {
            join(words);
            return true;
        }
        if (words[0].equals("wait") && words.length == 2) {
            // Ticks run back to back here with no time between them, where a server spaces them
            // fifty milliseconds apart.
            for (int tick = Integer.parseInt(words[1]); tick > 0; tick--) {
                server.getScheduler().tick();
            }
            return true;
        }
        if (words[0].equals("cmd") && words.length >= 3) {
            CommandSender sender = words[1].equals("console") ? server.getConsoleSender() : server.getPlayer(words[1]);
            if (sender != null) {
                command(sender, Arrays.copyOfRange(words, 2, words.length));
                return true;
            }
        }
        Player player = words.length >= 2 ? server.getPlayer(words[1]) : null;
        if (player == null) {
            server.print("console", "Unknown line or player: " + line);
            return true;
        }
        String rest = words.length > 2 ? line.trim().split("\\s+", 3)[2] : "";
        switch (words[0]) {
            case "quit" -> {
                player.closeInventory();
                server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                server.removePlayer(player);
                player.setOnline(false);
                server.getLogger().info(player.getName() + " left the game");
            }
            case "equip" -> equip(player, words);
            case "click" -> click(player, Integer.parseInt(words[2]), words.length > 3 && words[3].equals("right"));
            case "collect" -> collect(player);
            case "close" -> player.closeInventory();
            case "chat" -> {
                // The event is fired on the console's own thread here, where a server fires it
                // asynchronously, off the main thread.
                AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(player, rest);
                server.getPluginManager().callEvent(chat);
                if (!chat.isCancelled()) {
                    server.print("chat", "<" + player.getName() + "> " + rest);
                }
            }
            case "look" -> look(player);
            case "papi" -> server.print("papi", PlaceholderAPI.setPlaceholders(player, rest));
            default -> server.print("console", "Unknown line: " + line);
        }
        return true;
    }

    /** The UUID comes from the name, as an offline-mode server makes it. */
    private void join(String[] words) {
        boolean op = words.length > 2 && words[2].equals("op");
        List<String> permissions = Arrays.asList(words).subList(op ? 3 : 2, words.length);
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
        // No PlayerJoinEvent is fired here, unlike on a server, so listeners hear nothing of the
        // join.
        server.addPlayer(new Player(server, words[1], uuid, op, new HashSet<>(permissions)));
        server.getLogger().info(words[1] + " joined the game");
    }

    /** Routes a command to the enabled plug-in whose plugin.yml declares it. */
    private void command(CommandSender sender, String[] words) {
        String label = words[0].toLowerCase();
        for (Plugin plugin : server.getPluginManager().getPlugins()) {
            if (plugin.isEnabled() && plugin.getDescription().getCommands().get(label) instanceof Map<?, ?> declared) {
                String[] args = Arrays.copyOfRange(words, 1, words.length);
                // The declared permission is not tested here, where Bukkit checks it before
                // onCommand and refuses the command when the check fails.
                if (!((JavaPlugin) plugin).onCommand(sender, new Command(label), label, args) && declared.get("usage") != null) {
                    sender.sendMessage(Component.text(String.valueOf(declared.get("usage")).replace("<command>", label)));
                }
                return;
            }
        }
        sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
    }

    private void equip(Player player, String[] words) {
        int slot = words.length >= 4 ? EQUIP_SLOTS.indexOf(words[2]) : -1;
        ItemStack item = words.length >= 4 ? item(words[3]) : null;
        if (slot < 0 || (item == null && !words[3].equals("none"))) {
            server.print("console", "Usage: equip <name> <helmet|chestplate|leggings|boots|mainhand|offhand> <item> [pdc=<ns>:<key>=<value>]");
            return;
        }
        for (int i = 4; i < words.length && item != null; i++) {
            String[] data = words[i].replaceFirst("^pdc=", "").split("[:=]", 3);
            ItemMeta meta = item.getItemMeta();
            NamespacedKey key = new NamespacedKey(data[0], data[1]);
            if (data[2].matches("-?\\d+")) {
                meta.getPersistentDataContainer().set(key, PersistentDataType.INTEGER, Integer.parseInt(data[2]));
            } else {
                meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, data[2]);
            }
            item.setItemMeta(meta);
        }
        PlayerInventory inventory = player.getInventory();
        if (slot < 4) {
            ItemStack[] armor = inventory.getArmorContents();
            armor[slot] = item;
            inventory.setArmorContents(armor);
        } else if (slot == 4) {
            inventory.setItemInOffHand(item);
        } else {
            inventory.setItemInMainHand(item);
        }
    }

    /** A material name, or <plugin>:<id> made by that custom-item stand-in; null for none. */
    private static ItemStack item(String spec) {
        String[] parts = spec.split(":", 2);
        if (parts.length == 2) {
            return switch (parts[0].toLowerCase()) {
                case "itemsadder" -> CustomStack.getInstance(parts[1]).getItemStack();
                case "oraxen" -> OraxenItems.getItemById(parts[1]).build();
                case "nexo" -> NexoItems.itemFromId(parts[1]).build();
                default -> null;
            };
        }
        Material material = Material.matchMaterial(spec);
        return material != null && material != Material.AIR ? new ItemStack(material) : null;
    }

    /** An uncancelled click picks the item up into the player's inventory. */
    private void click(Player player, int slot, boolean right) {
        Inventory top = player.getOpenInventory().getTopInventory();
        if (top == null || slot < 0 || slot >= top.getSize()) {
            server.print("console", player.getName() + " has no inventory open with slot " + slot);
            return;
        }
        InventoryClickEvent click = new InventoryClickEvent(player.getOpenInventory(), top, slot, right);
        server.getPluginManager().callEvent(click);
        ItemStack item = top.getItem(slot);
        // An uncancelled click moves the whole item into the player's storage here, where a server
        // puts it on the cursor and a right click takes half the stack.
        if (!click.isCancelled() && item != null && player.getInventory().addItem(item)) {
            top.setItem(slot, null);
        }
    }

    /**
     * A double click on the main-hand stack in the player's own inventory: uncancelled, it gathers
     * every item of the inventory open on top that matches that stack, amount aside, onto it.
     */
    private void collect(Player player) {
        Inventory top = player.getOpenInventory().getTopInventory();
        ItemStack held = player.getInventory().getItem(0);
        if (top == null || held == null) {
            server.print("console", player.getName() + " has no inventory open or nothing in the main hand");
            return;
        }
        InventoryClickEvent click = new InventoryClickEvent(player.getOpenInventory(), player.getInventory(), 0, false);
        server.getPluginManager().callEvent(click);
        if (click.isCancelled()) {
            return;
        }
        int amount = held.getAmount();
        // There is no stack limit here, so the gathered amount can pass the material's maximum
        // stack size, where a server stops gathering at it.
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null && item.getType() == held.getType() && item.getItemMeta().equals(held.getItemMeta())) {
                amount += item.getAmount();
                top.setItem(slot, null);
            }
        }
        ItemStack gathered = new ItemStack(held.getType(), amount);
        gathered.setItemMeta(held.getItemMeta());
        player.getInventory().setItem(0, gathered);
    }

    private void look(Player player) {
        Inventory top = player.getOpenInventory().getTopInventory();
        if (top == null) {
            server.print(player.getName(), "look: nothing open");
        } else {
            server.print(player.getName(), "look: " + PLAIN.serialize(top.getTitle()));
            for (int slot = 0; slot < top.getSize(); slot++) {
                if (top.getItem(slot) != null) {
                    server.print(player.getName(), "  " + slot + ": " + describe(top.getItem(slot)));
                }
            }
        }
        PlayerInventory inventory = player.getInventory();
        ItemStack[] armor = inventory.getArmorContents();
        for (int i = 3; i >= 0; i--) {
            server.print(player.getName(), EQUIP_SLOTS.get(i) + ": " + describe(armor[i]));
        }
        server.print(player.getName(), "mainhand: " + describe(inventory.getItemInMainHand()));
        server.print(player.getName(), "offhand: " + describe(inventory.getItemInOffHand()));
    }

    /** Material, amount above one, plain name, lore lines and glint. */
    private static String describe(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return "none";
        }
        StringBuilder text = new StringBuilder(item.getType().name());
        if (item.getAmount() != 1) {
            text.append(" x").append(item.getAmount());
        }
        ItemMeta meta = item.getItemMeta();
        if (meta.hasDisplayName()) {
            text.append(" \"").append(PLAIN.serialize(meta.displayName())).append('"');
        }
        if (meta.lore() != null) {
            text.append(" lore: ").append(String.join(" | ", meta.lore().stream().map(PLAIN::serialize).toList()));
        }
        if (Boolean.TRUE.equals(meta.getEnchantmentGlintOverride())) {
            text.append(" (glint)");
        }
        return text.toString();
    }
}
