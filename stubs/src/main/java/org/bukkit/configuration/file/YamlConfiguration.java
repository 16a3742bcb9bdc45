/*
 * Stand-in for Bukkit's YamlConfiguration, reading and writing YAML with SnakeYAML. ItemStacks
 * are written as maps marked "==: org.bukkit.inventory.ItemStack" and read back equal. A missing
 * or unreadable file loads as an empty configuration, with a log line for the unreadable one.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) {
            return new YamlConfiguration();
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException error) {
            Bukkit.getLogger().severe("Cannot load " + file + ": " + error.getMessage());
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            // A document whose top level is not a map loads empty with no log line, while Bukkit
            // logs it as not a map.
            if (new Yaml().load(reader) instanceof Map<?, ?> map) {
                map.forEach((key, value) -> configuration.set(String.valueOf(key), value));
            }
        } catch (YAMLException error) {
            Bukkit.getLogger().severe("Cannot load configuration: " + error.getMessage());
        }
        return configuration;
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    public void save(File file) throws IOException {
        // Defaults are written into this configuration, so they stay set after the save, while
        // Bukkit only adds them to the written output.
        if (options.copyDefaults && defaults != null) {
            for (String key : defaults.getKeys(true)) {
                if (!(defaults.get(key) instanceof ConfigurationSection) && !isSet(key)) {
                    set(key, defaults.get(key));
                }
            }
        }
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String header = options.header == null ? "" : "# " + options.header.replace("\n", "\n# ") + "\n";
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.writeString(file.toPath(), header + new Yaml(dumperOptions).dump(plain(this)), StandardCharsets.UTF_8);
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key, null);
            if (value instanceof ConfigurationSection child) {
                value = plain(child);
            } else if (value instanceof ItemStack item) {
                Map<String, Object> serialized = new LinkedHashMap<>();
                serialized.put("==", ItemStack.class.getName());
                serialized.putAll(item.serialize());
                value = serialized;
            }
            map.put(key, value);
        }
        return map;
    }
}
