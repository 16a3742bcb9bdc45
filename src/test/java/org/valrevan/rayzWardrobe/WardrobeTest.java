/*
 * Covers the basic wardrobe on file storage: the GUI layout and open cooldown, saving worn armour
 * into the next set, swapping a set with what is worn, renaming through chat, page permissions,
 * the help and error replies, and data kept over a restart. Each test starts a StandIn server with
 * at most one config change, sends join, equip, click and chat lines, and checks the replies and
 * the slot lines of the look output. Slot numbers follow one layout: a set's nameplate sits on the
 * top row, its armour in the rows beneath at steps of 9, and its action button on the bottom row.
 */
package org.valrevan.rayzWardrobe;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WardrobeTest {
    @TempDir
    Path dir;

    @Test
    void wardrobeOpensTheGuiLayoutAndTheCooldownRefusesASecondOpen() throws Exception {
        // A 30-second cooldown makes the second open in the same test fall inside it.
        try (StandIn server = new StandIn(dir, "cooldown-seconds: 0", "cooldown-seconds: 30")) {
            String look = server.run("join alice", "cmd alice wardrobe", "look alice");
            // The default limit of 56 sets at 7 per page gives 8 pages.
            assertTrue(look.contains("[alice] look: ⚡ RayzWardrobe | Page 1/8"), look);
            assertTrue(look.contains("[alice]   1: NAME_TAG \"Empty armour slot\""), look);
            assertTrue(look.contains("[alice]   8: BOOK \"Themes (Selected: Classic)\""), look);
            assertTrue(look.contains("[alice]   46: GRAY_DYE \"Save Armor Here\""), look);
            assertTrue(look.contains("[alice]   53: ARROW \"Next Page\""), look);
            assertTrue(server.run("cmd alice wardrobe").contains("s before using again!"));
        }
    }

    @Test
    void saveStoresTheWornArmourAsTheNextSetUnlessNoneIsWornOrTheMaximumIsReached() throws Exception {
        try (StandIn server = new StandIn(dir, "max-armor-sets: 56", "max-armor-sets: 1")) {
            server.run("join alice", "cmd alice wardrobe");
            // Saving with nothing worn is refused before any set is created.
            assertTrue(server.run("click alice 46").contains("You're not wearing any armor!"));
            String saved = server.run("equip alice helmet diamond_helmet", "equip alice boots iron_boots", "click alice 46", "look alice");
            assertTrue(saved.contains("[alice] + Armor saved as Set #1!"), saved);
            assertTrue(saved.contains("[alice]   10: DIAMOND_HELMET"), saved);
            // Set 1's armour runs down its column: helmet at 10, chestplate at 19 and boots at 37,
            // each row 9 slots further.
            assertTrue(saved.contains("[alice]   37: IRON_BOOTS"), saved);
            assertTrue(saved.contains("[alice] helmet: none") && saved.contains("[alice] boots: none"), saved);
            // The limit of 1 is already used, so saving into the second slot through button 47 is
            // refused.
            String full = server.run("equip alice helmet iron_helmet", "click alice 47");
            assertTrue(full.contains("Maximum armor sets reached (1)!"), full);
        }
    }

    @Test
    void equipSwapsTheStoredSetWithTheWornArmour() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            server.run("join alice", "equip alice helmet diamond_helmet", "cmd alice wardrobe", "click alice 46");
            // The worn chestplate goes into set 1 and the stored helmet is worn, so slot 10 shows
            // the empty pane and slot 19 the chestplate.
            String swapped = server.run("equip alice chestplate iron_chestplate", "click alice 46", "look alice");
            assertTrue(swapped.contains("[alice] * Equipped Set #1!"), swapped);
            assertTrue(swapped.contains("[alice] helmet: DIAMOND_HELMET"), swapped);
            assertTrue(swapped.contains("[alice] chestplate: none"), swapped);
            assertTrue(swapped.contains("[alice]   19: IRON_CHESTPLATE"), swapped);
            assertTrue(swapped.contains("[alice]   10: LIGHT_GRAY_STAINED_GLASS_PANE \"(Empty)\""), swapped);
            // A double click on a matching stack in the player's own inventory gathers nothing out.
            String kept = server.run("equip alice helmet carved_pumpkin", "click alice 47",
                    "equip alice mainhand carved_pumpkin", "collect alice", "look alice");
            // The trailing newline in each check means the stack at 11 and the one in hand are
            // single items, so neither stack took items from the other.
            assertTrue(kept.contains("[alice]   11: CARVED_PUMPKIN\n") && kept.contains("[alice] mainhand: CARVED_PUMPKIN\n"), kept);
        }
    }

    @Test
    void renameTakesTheNextChatLineAfterARightClickOnTheNameplate() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            server.run("join alice", "equip alice helmet diamond_helmet", "cmd alice wardrobe", "click alice 46");
            // Slot 2 holds no set, so a right click there refuses to start a rename.
            assertTrue(server.run("click alice 2 right").contains("No set in that slot to rename."));
            assertTrue(server.run("cmd alice wardrobe", "click alice 1 right").contains("Type the new name in chat:"));
            // A two-letter name is refused, and the one-tick wait lets the reply to the chat line
            // arrive.
            assertTrue(server.run("chat alice ab", "wait 1").contains("Name too short!"));
            assertTrue(server.run("chat alice cancel", "wait 1").contains("Renaming cancelled"));
            String renamed = server.run("click alice 1 right", "chat alice Tank", "wait 1", "look alice");
            assertTrue(renamed.contains("[alice] ✎ Renamed to Tank!"), renamed);
            assertTrue(renamed.contains("[alice]   1: NAME_TAG \"Tank\""), renamed);
            // The chat lines used as a name are not passed on as public chat.
            assertFalse(renamed.contains("[chat]"), renamed);
        }
    }

    @Test
    void pageButtonsTurnPagesThatThePagePermissionOpens() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            // Without the page node the next-page button at 53 is refused.
            String refused = server.run("join bob", "cmd bob wardrobe", "click bob 53");
            assertTrue(refused.contains("You don't have permission to access page 2!"), refused);
            String next = server.run("join carol rayzwardrobe.use.page.2", "cmd carol wardrobe", "click carol 53", "look carol");
            assertTrue(next.contains("[carol] look: ⚡ RayzWardrobe | Page 2/8"), next);
            // Seven slots fit on a page, so the first button on page 2 saves into slot 8.
            assertTrue(next.contains("[carol]   46: GRAY_DYE \"Save Armor Here\" lore: Click to save the armour you wear | into slot 8"), next);
            assertTrue(server.run("click carol 45", "look carol").contains("Page 1/8"));
        }
    }

    @Test
    void helpCreditsAndUnknownSubcommandsAnswerAndTheConsoleIsRefused() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            String help = server.run("join bob", "cmd bob wardrobe help");
            assertTrue(help.contains("[bob] /wardrobe themes - Open the theme selector"), help);
            // The help text lists reload only for a player who may use it.
            assertFalse(help.contains("/wardrobe reload"), help);
            assertTrue(server.run("join alice op", "cmd alice wardrobe help").contains("/wardrobe reload - Reload configuration and storage"));
            assertTrue(server.run("cmd bob wardrobe credits").contains("[bob] Version: 1.0.0"));
            assertTrue(server.run("cmd bob wardrobe dance").contains("Unknown subcommand!"));
            assertTrue(server.run("cmd console wardrobe").contains("[console] ✖ Only players can use RayzWardrobe!"));
        }
    }

    /**
     * Saves a named set and picks Cyber, then restarts and checks that the name, the helmet and
     * the theme's button and panes come back from the files.
     */
    @Test
    void setsAndTheChosenThemeAreStillThereAfterARestart() throws Exception {
        try (StandIn server = new StandIn(dir)) {
            server.run("join alice op", "equip alice helmet diamond_helmet", "cmd alice wardrobe", "click alice 46");
            server.run("click alice 1 right", "chat alice Tank", "wait 1", "cmd alice wardrobe themes");
            server.run("click alice " + StandIn.slotOf(server.run("look alice"), "\"Cyber\""), "wait 6");
            server.restart();
            String look = server.run("join alice", "cmd alice wardrobe", "look alice");
            assertTrue(look.contains("[alice]   1: NAME_TAG \"Tank\""), look);
            assertTrue(look.contains("[alice]   10: DIAMOND_HELMET"), look);
            assertTrue(look.contains("[alice]   8: ENDER_EYE \"Themes (Selected: Cyber)\""), look);
            assertTrue(look.contains("[alice]   9: BLACK_STAINED_GLASS_PANE"), look);
        }
    }
}
