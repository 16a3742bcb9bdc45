/*
 * Stand-in for Bukkit's PluginDescriptionFile: what a plugin.yml declares (name, version, main
 * class, authors, commands, permissions with their defaults).
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<?, ?> values;

    public PluginDescriptionFile(InputStream pluginYml) {
        // Nothing is checked here, where Bukkit throws InvalidDescriptionException when name,
        // version or main is missing; here the getters give the text "null" instead.
        this.values = new Yaml().load(pluginYml);
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.values = Map.of("name", name, "version", version, "main", main);
    }

    public String getName() {
        return String.valueOf(values.get("name"));
    }

    public String getVersion() {
        return String.valueOf(values.get("version"));
    }

    public String getMain() {
        return String.valueOf(values.get("main"));
    }

    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (values.get("author") != null) {
            authors.add(String.valueOf(values.get("author")));
        }
        if (values.get("authors") instanceof List<?> list) {
            list.forEach(author -> authors.add(String.valueOf(author)));
        }
        return authors;
    }

    public Map<?, ?> getCommands() {
        return values.get("commands") instanceof Map<?, ?> commands ? commands : Map.of();
    }

    public Map<?, ?> getPermissions() {
        return values.get("permissions") instanceof Map<?, ?> permissions ? permissions : Map.of();
    }
}
