/*
 * Drives the theme selector, the admin view of another player's wardrobe, the reload commands,
 * slot permissions and the placeholder expansion through console lines on a StandIn server. Each
 * test reads the GUI back with "look" and checks the slot lines, the messages and the files the
 * plug-in writes. Several checks depend on timing: "wait" advances the server by ticks so that
 * delayed steps such as opening a menu, the apply animation and chat replies have taken place
 * before the next look.
 */
package org.valrevan.rayzWardrobe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThemesAdminReloadTest {
    /**
     * JUnit fills this field anew for each test, so no test sees another's data folder.
     */
    @TempDir
    Path dir;

    @Test
    void themeSelectorAppliesAnUnlockedThemeAnimatesAndGoesBack() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            // Slot 8 of the wardrobe opens the theme selector, and the one-tick wait lets the new
            // menu open before the look.
            String look = server.run("join alice op", "cmd alice wardrobe", "click alice 8", "wait 1", "look alice");
            assertTrue(look.contains("[alice] look: ⚡ Select Your Theme"), look);
            assertTrue(look.contains("[alice]   0: ARROW \"← Back to Wardrobe\""), look);
            assertTrue(look.contains("[alice]   1: RED_STAINED_GLASS_PANE"), look);
            // The border panes change colour over time, so the same slot shows red first and
            // orange six ticks later.
            assertTrue(server.run("wait 6", "look alice").contains("[alice]   1: ORANGE_STAINED_GLASS_PANE"));

            // The slot is found in the look taken before any click, while the Galaxy item still
            // shows its name.
            int galaxy = StandIn.slotOf(look, "\"Galaxy\"");
            String flash = server.run("click alice " + galaxy, "look alice");
            // The click shows the Applying... item and particles at once; the theme itself is set
            // only after the wait that follows.
            assertTrue(flash.contains("[alice]   " + galaxy + ": GOLD_BLOCK \"Applying...\""), flash);
            assertTrue(flash.contains("[alice] particle END_ROD x10"), flash);
            String applied = server.run("wait 6");
            assertTrue(applied.contains("[alice] ✔ Theme set to Galaxy"), applied);
            assertTrue(applied.contains("[alice] particle WITCH x1"), applied);
            // The player file holds nothing else for this player, so after trim its whole text is
            // this one key.
            assertEquals("selected-theme: galaxy", Files.readString(server.data("playerdata/" + StandIn.uuid("alice") + ".yml")).trim());

            // Slot 0 goes back; the wardrobe's theme button and border panes now follow the Galaxy
            // theme.
            String back = server.run("click alice 0", "wait 1", "look alice");
            assertTrue(back.contains("[alice]   8: NETHER_STAR \"Themes (Selected: Galaxy)\""), back);
            assertTrue(back.contains("[alice]   9: PURPLE_STAINED_GLASS_PANE"), back);
        }
    }

    @Test
    void aThemeWithoutItsPermissionStaysLocked() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            String look = server.run("join bob", "cmd bob wardrobe themes", "look bob");
            // A locked theme shows "Locked Theme" instead of its name, so its slot is found by the
            // permission node in its lore.
            int cyber = StandIn.slotOf(look, "rayzwardrobe.theme.cyber");
            assertTrue(look.contains("[bob]   " + cyber + ": BARRIER \"Locked Theme\""), look);
            // Seven ticks is longer than the six an unlocked theme needs, so a missing message
            // means the click was ignored, and the key stays at the classic default.
            assertFalse(server.run("click bob " + cyber, "wait 7").contains("Theme set to"));
            assertTrue(server.run("papi bob %rayzwardrobe_selected_theme_key%").contains("[papi] classic"));
        }
    }

    @Test
    void adminViewShowsAnotherPlayersSetsReadOnlyAndGoesBackToTheOwnWardrobe() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            // The second player saves set #1 and closes the menu before the admin looks, so the
            // view shows the saved set.
            server.run("join admin op", "join bob", "equip bob helmet diamond_helmet", "cmd bob wardrobe", "click bob 46", "close bob");
            // Clicking the save and helmet slots in the view changes nothing: the helmet stays at
            // slot 10 and the admin still wears none.
            String view = server.run("cmd admin wardrobe view bob", "click admin 46", "click admin 10", "look admin");
            assertTrue(view.contains("[admin] look: ⚡ bob's Wardrobe | Page 1/8"), view);
            assertTrue(view.contains("[admin]   10: DIAMOND_HELMET"), view);
            assertTrue(view.contains("[admin]   46: ENDER_EYE \"View: Set #1\""), view);
            assertTrue(view.contains("[admin] helmet: none"), view);
            assertTrue(server.run("click admin 8", "wait 1", "look admin").contains("[admin] look: ⚡ RayzWardrobe | Page 1/8"));

            // Each of the three wrong uses gets its own reply: no permission, no player name, and
            // a player who is not online.
            assertTrue(server.run("cmd bob wardrobe view admin").contains("You need rayzwardrobe.admin.view permission!"));
            assertTrue(server.run("cmd admin wardrobe view").contains("Usage: /wardrobe view <player> [page]"));
            assertTrue(server.run("cmd admin wardrobe view nobody").contains("Player not found or offline!"));
        }
    }

    @Test
    void reloadReadsTheChangedConfigAndMessagesOnlyWithThePermission() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            server.run("join admin op", "join bob");
            // With 7 sets at most instead of 56, the 7 slots per page fit on one page, so the
            // wardrobe shows Page 1/1 only if the reload read the new config.yml.
            server.edit("config.yml", Files.readString(server.data("config.yml")), "max-armor-sets: 56", "max-armor-sets: 7");
            // The reply shows the new text only if the messages file was read again.
            server.edit("messages_en.yml", Files.readString(server.data("messages_en.yml")), "Configuration, GUI", "Everything");
            assertTrue(server.run("cmd bob wardrobe reload").contains("You need rayzwardrobe.reload permission!"));
            assertTrue(server.run("cmd bob rwreload").contains("You need rayzwardrobe.reload permission!"));
            assertTrue(server.run("cmd admin wardrobe reload").contains("[admin] [RayzWardrobe] Everything"));
            assertTrue(server.run("cmd admin rwreload").contains("[admin] [RayzWardrobe] Everything"));
            assertTrue(server.run("cmd bob wardrobe", "look bob").contains("[bob] look: ⚡ RayzWardrobe | Page 1/1"));
        }
    }

    @Test
    void slotPermissionsLockTheSlotsAPlayerHasNoNodeFor() throws Exception {
        // Slot permissions are on, and the player only holds the node for slot 1, so slot 2 and
        // its button at 47 are locked while saving through 46 works.
        try (StandIn server = new StandIn(dir, "slot-permissions-enabled: false", "slot-permissions-enabled: true")) {
            String look = server.run("join bob rayzwardrobe.use.slot.1", "equip bob helmet iron_helmet", "cmd bob wardrobe", "look bob");
            assertTrue(look.contains("[bob]   1: NAME_TAG \"Empty armour slot\""), look);
            assertTrue(look.contains("[bob]   2: BARRIER \"Locked Slot\""), look);
            assertTrue(look.contains("[bob]   47: BARRIER \"No Permission\""), look);
            assertTrue(server.run("click bob 47").contains("You don't have permission to access this slot!"));
            assertTrue(server.run("click bob 46").contains("Armor saved as Set #1!"));
        }
    }

    @Test
    void placeholdersGiveThePlayersValuesUnlessDisabled() throws Exception {
        // The four placeholders expand to the set count, the theme name, the first set's name and
        // the storage type, giving "1 Classic Set #1 file" after one save.
        String text = "papi bob %rayzwardrobe_total_sets% %rayzwardrobe_selected_theme% %rayzwardrobe_slot_1_name% %rayzwardrobe_storage_type%";
        try (StandIn server = new StandIn(dir)) {
            server.run("join bob", "equip bob helmet diamond_helmet", "cmd bob wardrobe", "click bob 46");
            assertTrue(server.run(text).contains("[papi] 1 Classic Set #1 file"));
        }
        // The second server runs in a subfolder so it starts with its own files; with the hook off
        // the placeholders come back as written.
        try (StandIn server = new StandIn(dir.resolve("off"), "placeholderapi:\n  enabled: true", "placeholderapi:\n  enabled: false")) {
            assertFalse(server.run().contains("Registered PlaceholderAPI placeholders"));
            assertTrue(server.run("join bob", text).contains("[papi] %rayzwardrobe_total_sets%"));
        }
    }
}
