/*
 * Checks how the tool option takes items from the hands when a set is saved and hands them back
 * when it is equipped. Each test turns tools on with at most two per set, opens the wardrobe, and
 * uses save() to wear a helmet, fill both hands and click a set button, then reads the lore and
 * slots of the look output. The tests cover which hands are emptied, the Tool 1 and Tool 2 lore,
 * refusing an equip while an unsupported item blocks a hand, matching custom items and persistent
 * data against config patterns, and the tool preview slots set in gui.yml.
 */
package org.valrevan.rayzWardrobe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolStorageTest {
    /**
     * String.replace changes every occurrence, so the tool limit line is kept in both texts to
     * make the pair match only the tool section's enabled flag.
     */
    private static final String TOOLS_OFF = "  enabled: false\n  max-per-armor-set: 2";
    private static final String TOOLS_ON = "  enabled: true\n  max-per-armor-set: 2";

    @TempDir
    Path dir;

    /** The text after "N: " of the look line for that GUI slot, or "" when the slot is empty. */
    private static String slot(String look, int slot) {
        // The spaces before the number anchor it, so asking for slot 1 does not match a line for
        // slot 11 or 10.
        Matcher line = Pattern.compile("\\[alice\\] +" + slot + ": ([^\\n]*)").matcher(look);
        return line.find() ? line.group(1) : "";
    }

    /** Wears a helmet, fills both hands, clicks the action button and returns the look after it. */
    private static String save(StandIn server, String helmet, String main, String off, int action) {
        // The action is the set's button in the bottom row: 46 for the first slot, 47 for the
        // second, and so on.
        return server.run("equip alice helmet " + helmet, "equip alice mainhand " + main,
                "equip alice offhand " + off, "click alice " + action, "look alice");
    }

    @Test
    void saveTakesAllowedToolsAndEquipSwapsThemBackUnlessAHandIsBlocked() throws Exception {
        try (StandIn server = new StandIn(dir, TOOLS_OFF, TOOLS_ON)) {
            server.run("join alice", "cmd alice wardrobe");
            // Both items are allowed, so both hands are emptied and the lore lists the sword as
            // Tool 1 and the shield as Tool 2.
            String both = save(server, "diamond_helmet", "diamond_sword", "shield", 46);
            assertTrue(both.contains("[alice] + Armor and tools saved as Set #1!"), both);
            assertTrue(both.contains("[alice] mainhand: none") && both.contains("[alice] offhand: none"), both);
            assertTrue(slot(both, 1).endsWith("| Tool 1: Diamond Sword | Tool 2: Shield"), both);
            assertTrue(slot(both, 46).startsWith("LIME_DYE \"Equip Set #1\"") && slot(both, 46).endsWith("| Tool 1: Diamond Sword | Tool 2: Shield"), both);

            // The torch is not an allowed tool and stays in the off hand, so the second set stores
            // only the axe.
            String torch = save(server, "iron_helmet", "iron_axe", "torch", 47);
            assertTrue(torch.contains("[alice] mainhand: none") && torch.contains("[alice] offhand: TORCH"), torch);
            assertTrue(slot(torch, 2).endsWith("| Tool 1: Iron Axe"), torch);

            // Set 1 would put its shield into the off hand, which holds a torch, so the equip is
            // refused and the set's helmet stays in slot 10.
            String blocked = server.run("equip alice helmet golden_helmet", "click alice 46", "look alice");
            assertTrue(blocked.contains("[alice] ! Move unsupported items out of your off hand first."), blocked);
            assertTrue(blocked.contains("[alice] helmet: GOLDEN_HELMET") && blocked.contains("[alice] offhand: TORCH"), blocked);
            assertTrue(slot(blocked, 10).equals("DIAMOND_HELMET"), blocked);

            // With an allowed bow in the off hand the swap goes ahead: the stored sword and shield
            // go to the hands, and the worn helmet and the bow go into set 1, the bow as Tool 2
            // because the main hand was empty.
            String swapped = server.run("equip alice offhand bow", "click alice 46", "look alice");
            assertTrue(swapped.contains("[alice] * Equipped Set #1!"), swapped);
            assertTrue(swapped.contains("[alice] helmet: DIAMOND_HELMET"), swapped);
            assertTrue(swapped.contains("[alice] mainhand: DIAMOND_SWORD") && swapped.contains("[alice] offhand: SHIELD"), swapped);
            assertEquals("GOLDEN_HELMET", slot(swapped, 10), swapped);
            assertTrue(slot(swapped, 1).endsWith("rename | Tool 2: Bow"), swapped);
        }
    }

    @Test
    void customItemsAndPersistentDataAreAcceptedByTheirPatterns() throws Exception {
        // The custom item list takes a bare id, a PROVIDER:ID pair and a wildcard, and the
        // persistent-data list takes a bare key and a KEY=VALUE pair.
        try (StandIn server = new StandIn(dir, TOOLS_OFF, TOOLS_ON,
                "allowed-custom-items: []", "allowed-custom-items: [ruby_sword, itemsadder:jade_axe, \"nexo:*_wand\"]",
                "allowed-persistent-data: []", "allowed-persistent-data: [rpg:tool, rpg:tier=3]")) {
            server.run("join alice", "cmd alice wardrobe");
            // ItemsAdder by id and by PROVIDER:ID.
            String ids = save(server, "diamond_helmet", "itemsadder:ruby_sword", "itemsadder:jade_axe", 46);
            assertTrue(ids.contains("[alice] mainhand: none") && ids.contains("[alice] offhand: none"), ids);
            assertTrue(slot(ids, 1).endsWith("| Tool 1: ruby_sword | Tool 2: jade_axe"), ids);
            // Nexo by wildcard; the ItemsAdder-only id refuses the same id from Oraxen.
            String wild = save(server, "iron_helmet", "nexo:fire_wand", "oraxen:jade_axe", 47);
            assertTrue(wild.contains("[alice] mainhand: none") && wild.contains("[alice] offhand: PAPER \"jade_axe\""), wild);
            assertTrue(slot(wild, 2).endsWith("| Tool 1: fire_wand"), wild);
            // The Nexo wildcard refuses Oraxen; a persistent-data key is enough.
            String key = save(server, "golden_helmet", "oraxen:fire_wand", "torch pdc=rpg:tool=yes", 48);
            assertTrue(key.contains("[alice] mainhand: PAPER \"fire_wand\"") && key.contains("[alice] offhand: none"), key);
            assertTrue(slot(key, 3).endsWith("rename | Tool 2: Torch"), key);
            // KEY=VALUE takes tier 3 and refuses tier 2.
            String value = save(server, "leather_helmet", "apple pdc=rpg:tier=3", "apple pdc=rpg:tier=2", 49);
            assertTrue(value.contains("[alice] mainhand: none") && value.contains("[alice] offhand: APPLE"), value);
            assertTrue(slot(value, 4).endsWith("rename | Tool 1: Apple"), value);
        }
    }

    @Test
    void previewSlotsFollowGuiYmlAndMaxOneKeepsOnlyTheMainHand() throws Exception {
        try (StandIn server = new StandIn(dir, TOOLS_OFF, TOOLS_ON)) {
            // The preview slots go after the action line in gui.yml, and the reload below, run as
            // op, makes the wardrobe use them.
            server.edit("gui.yml", Files.readString(server.data("gui.yml")),
                    "      action: 46\n", "      action: 46\n      tool-1: 9\n      tool-2: 18\n");
            String empty = server.run("join alice op", "cmd alice wardrobe reload", "cmd alice wardrobe", "look alice");
            assertEquals("IRON_PICKAXE \"(Empty Tool 1)\"", slot(empty, 9), empty);
            assertEquals("IRON_PICKAXE \"(Empty Tool 2)\"", slot(empty, 18), empty);
            String saved = save(server, "diamond_helmet", "diamond_sword", "shield", 46);
            assertEquals("DIAMOND_SWORD", slot(saved, 9), saved);
            assertEquals("SHIELD", slot(saved, 18), saved);

            // With at most one tool per set, only the main hand is taken and the bow stays in the
            // off hand.
            server.edit("config.yml", Files.readString(server.data("config.yml")), "max-per-armor-set: 2", "max-per-armor-set: 1");
            server.run("cmd alice wardrobe reload", "cmd alice wardrobe");
            String one = save(server, "iron_helmet", "iron_sword", "bow", 47);
            assertTrue(one.contains("[alice] mainhand: none") && one.contains("[alice] offhand: BOW"), one);
            assertTrue(slot(one, 2).endsWith("rename | Tool 1: Iron Sword"), one);
            assertEquals("DIAMOND_SWORD", slot(one, 9), one);
            // With the limit at one, the second preview slot shows a glass pane even though set 1
            // stored a shield, and its lore lists only Tool 1.
            assertTrue(slot(one, 18).startsWith("GRAY_STAINED_GLASS_PANE"), one);
            assertTrue(slot(one, 1).endsWith("rename | Tool 1: Diamond Sword"), one);
            // Equipping set 1 hands out its sword; the shield past the maximum stays stored.
            assertTrue(server.run("click alice 46", "look alice").contains("[alice] mainhand: DIAMOND_SWORD"));
            assertTrue(Files.readString(server.data("data/" + StandIn.uuid("alice") + ".yml")).contains("SHIELD"));
        }
    }
}
