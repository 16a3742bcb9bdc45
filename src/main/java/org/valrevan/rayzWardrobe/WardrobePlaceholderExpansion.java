/*
 * Exposes wardrobe settings and per-player state to PlaceholderAPI under the rayzwardrobe
 * identifier, so a text such as %rayzwardrobe_used_slots% reaches onRequest with params
 * "used_slots". Each request is lowercased and tried against plugin-wide keys first, then against
 * keys that read the player's stored sets, theme, page and cooldown, and last against the
 * slot_<n>_<field> pattern. Every value is read from the plugin instance given to the constructor,
 * and the expansion keeps no state of its own.
 */
package org.valrevan.rayzWardrobe;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class WardrobePlaceholderExpansion extends PlaceholderExpansion {

    private final RayzWardrobe plugin;

    public WardrobePlaceholderExpansion(final RayzWardrobe plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "rayzwardrobe";
    }

    @Override
    public @NotNull String getAuthor() {
        // Joins the authors from the plugin description with commas; an empty author list gives a
        // blank string, so the fixed fallback name is returned instead.
        final String authors = String.join(", ", this.plugin.getDescription().getAuthors());
        return authors.isBlank() ? "Wardrobe Team" : authors;
    }

    @Override
    public @NotNull String getVersion() {
        return this.plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public String onRequest(final OfflinePlayer offlinePlayer, @NotNull final String params) {
        // Lowercasing with the root locale makes keys case-insensitive without locale-specific
        // letter rules, so SLOT_1_NAME and slot_1_name resolve alike.
        final String key = params.toLowerCase(Locale.ROOT);
        final Player player = offlinePlayer != null ? offlinePlayer.getPlayer() : null;
        final UUID uuid = offlinePlayer != null ? offlinePlayer.getUniqueId() : null;

        // Plugin-wide keys come first and need no player, so they resolve even when offlinePlayer
        // is null.
        if (key.equals("version")) {
            return this.plugin.getDescription().getVersion();
        }
        if (key.equals("storage_type")) {
            return this.plugin.getStorageType();
        }
        if (key.equals("max_sets")) {
            return String.valueOf(this.plugin.getConfiguredMaxArmorSets());
        }
        if (key.equals("max_pages")) {
            return String.valueOf(this.plugin.getConfiguredMaxPages());
        }
        if (key.equals("tools_enabled")) {
            return String.valueOf(this.plugin.isToolStorageEnabled());
        }
        if (key.equals("max_tools_per_set")) {
            return String.valueOf(this.plugin.getConfiguredMaxStoredTools());
        }
        if (key.equals("theme_count")) {
            return String.valueOf(this.plugin.getThemeCount());
        }
        if (key.equals("placeholder_count")) {
            return String.valueOf(this.getRegisteredPlaceholderCount());
        }

        // Every key past this point needs a player; without one, any remaining key, known or not,
        // yields an empty string rather than null.
        if (uuid == null) {
            return "";
        }

        // Sets and the theme key are fetched once here, even for keys that use neither.
        final List<RayzWardrobe.ArmorSet> sets = this.plugin.getArmorSetsFor(uuid);
        final String selectedThemeKey = this.plugin.getSelectedThemeKey(uuid);

        return switch (key) {
            case "total_sets", "used_slots" ->
                    String.valueOf(this.plugin.countUsedArmorSets(sets));
            // Clamped at zero: with 5 allowed sets and 7 counted as used, 5 - 7 = -2 is reported
            // as 0.
            case "empty_slots" ->
                    String.valueOf(Math.max(0, this.plugin.getConfiguredMaxArmorSets() - this.plugin.countUsedArmorSets(sets)));
            case "current_page" ->
                    String.valueOf(this.plugin.getCurrentPage(uuid));
            case "selected_theme" ->
                    this.plugin.getThemeName(selectedThemeKey);
            case "selected_theme_key" ->
                    selectedThemeKey;
            case "renaming" ->
                    String.valueOf(this.plugin.isRenaming(uuid));
            case "cooldown", "cooldown_remaining" ->
                    String.valueOf(this.plugin.getCooldownRemainingSeconds(uuid));
            // Permission keys need an online Player, so an offline player always reads as false.
            case "can_use" ->
                    String.valueOf(player != null && player.hasPermission("rayzwardrobe.use"));
            case "can_themes" ->
                    String.valueOf(player != null && player.hasPermission("rayzwardrobe.themes"));
            // Any unmatched key falls through to the slot pattern, which returns null for keys it
            // does not recognise.
            default -> this.parseSlotPlaceholder(player, sets, key);
        };
    }

    /**
     * Resolves keys of the form slot_<n>_<field> with n counted from 1. Tracing slot_3_name: the
     * parts are slot, 3 and name, so index 2 of sets is read; if the list holds only two entries,
     * or entry 2 is null, the name is an empty string and exists is false.
     */
    private String parseSlotPlaceholder(final Player player, final List<RayzWardrobe.ArmorSet> sets, final String key) {
        if (!key.startsWith("slot_")) {
            return null;
        }

        // Exactly three parts are required, so slot_1_name_extra, or a field that itself contains
        // an underscore, returns null.
        final String[] parts = key.split("_");
        if (parts.length != 3) {
            return null;
        }

        final int oneBasedSlot;
        try {
            oneBasedSlot = Integer.parseInt(parts[1]);
        } catch (final NumberFormatException ignored) {
            return null;
        }

        // Zero and negatives such as slot_-1_name are rejected; large slot numbers are accepted
        // and simply find no set.
        if (oneBasedSlot < 1) {
            return null;
        }

        final int zeroBasedSlot = oneBasedSlot - 1;
        final RayzWardrobe.ArmorSet set = zeroBasedSlot < sets.size() ? sets.get(zeroBasedSlot) : null;
        return switch (parts[2]) {
            case "name" -> set != null ? set.getName() : "";
            case "exists" -> String.valueOf(set != null);
            // Access is checked with the one-based slot number, not the list index.
            case "permission", "access" -> String.valueOf(player != null && this.plugin.hasWardrobeSlotAccess(player, oneBasedSlot));
            default -> null;
        };
    }

    /**
     * onRequest matches keys with its own comparisons rather than this list, so a new placeholder
     * must be added in both places for placeholder_count to include it; the four slot patterns
     * count once each, giving a count of 23.
     */
    public List<String> getRegisteredPlaceholders() {
        return List.of(
                "version",
                "storage_type",
                "max_sets",
                "max_pages",
                "theme_count",
                "placeholder_count",
                "tools_enabled",
                "max_tools_per_set",
                "total_sets",
                "used_slots",
                "empty_slots",
                "current_page",
                "selected_theme",
                "selected_theme_key",
                "renaming",
                "cooldown",
                "cooldown_remaining",
                "can_use",
                "can_themes",
                "slot_<number>_name",
                "slot_<number>_exists",
                "slot_<number>_permission",
                "slot_<number>_access"
        );
    }

    private int getRegisteredPlaceholderCount() {
        return this.getRegisteredPlaceholders().size();
    }
}
