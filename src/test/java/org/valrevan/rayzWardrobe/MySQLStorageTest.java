/*
 * Runs the plug-in's MySQL storage against a live database and reads the tables directly over JDBC
 * to see what it wrote. Each test starts a StandIn server whose config.yml is edited to turn MySQL
 * on with a working password. The first test saves a named set with a tool and picks a theme,
 * checks each row, then restarts and checks that everything loads back with no per-player YAML
 * files written. The second test points the port at 1 so the connection fails, and expects the
 * plug-in to warn and store the set in a file instead.
 */
package org.valrevan.rayzWardrobe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valrevan.rayzWardrobe.util.ItemSerializer;

/** Needs the local MariaDB that .ci/mariadb.sh starts. */
class MySQLStorageTest {
    /**
     * Offline-mode UUID that StandIn.uuid derives from the player name; the plug-in uses the same
     * text as player_uuid in every table and in file names.
     */
    private static final String ALICE = StandIn.uuid("alice");

    /**
     * Must agree with MySQLManager's fallback host, database and user and with the password the
     * tests write into config.yml, or every query here fails with an SQLException.
     */
    private static Connection database() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/rayzwardrobe", "rayzwardrobe", "rayzwardrobe");
    }

    /** The first column of the first row, or null when there is no row. */
    private static String value(Connection db, String sql) throws SQLException {
        // Each query passed in needs exactly one placeholder, which is always bound to this test's
        // player; only the first row is read, so queries should pin a single key.
        try (PreparedStatement stmt = db.prepareStatement(sql)) {
            stmt.setString(1, ALICE);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * StandIn.edit throws IllegalArgumentException when a search text is missing from the bundled
     * config.yml, so these pairs must follow its exact wording; the third pair switches on the
     * block after the text "with each set.".
     */
    @Test
    void setsToolsNamesAndThemesGoToTheTablesAndLoadBackAfterARestart(@TempDir Path dir) throws Exception {
        try (StandIn server = new StandIn(dir, "mysql:\n  enabled: false", "mysql:\n  enabled: true",
                "password: \"\"", "password: rayzwardrobe", "with each set.\n  enabled: false", "with each set.\n  enabled: true")) {
            // With no lines, run() returns only what the server printed while starting.
            String start = server.run();
            // The tables exist once the plug-in has connected; clear this player's rows from earlier runs.
            try (Connection db = database()) {
                // Table names are joined into the SQL text because a placeholder cannot stand for
                // a table; clearing them before the player joins makes the save below land at
                // set_index 0.
                for (String table : new String[] {"rayzwardrobe_armor_sets", "rayzwardrobe_tools", "rayzwardrobe_player_themes"}) {
                    try (PreparedStatement stmt = db.prepareStatement("DELETE FROM " + table + " WHERE player_uuid = ?")) {
                        stmt.setString(1, ALICE);
                        stmt.executeUpdate();
                    }
                }
            }
            assertTrue(start.contains("[RayzWardrobe] Using MySQL for data storage"), start);
            // Saves set #1 from the worn helmet and held sword, right-clicks its nameplate and
            // answers in chat; the one-tick wait lets the chat reply apply before the theme menu
            // opens.
            server.run("join alice op", "equip alice helmet diamond_helmet", "equip alice mainhand diamond_sword",
                    "cmd alice wardrobe", "click alice 46", "click alice 1 right", "chat alice Tank", "wait 1",
                    "cmd alice wardrobe themes");
            // The slot comes from the menu as it is drawn now, and the six-tick wait covers the
            // theme's apply animation before it is stored.
            server.run("click alice " + StandIn.slotOf(server.run("look alice"), "Cyber"), "wait 6");

            try (Connection db = database()) {
                // Set #1 in the GUI is set_index 0 and Tool 1 is tool_index 0; a missing row
                // yields null, and the getType calls then throw, failing the test.
                assertEquals("Tank", value(db, "SELECT name FROM rayzwardrobe_armor_sets WHERE player_uuid = ? AND set_index = 0"));
                assertEquals(Material.DIAMOND_HELMET, ItemSerializer.itemStackFromBase64(
                        value(db, "SELECT helmet FROM rayzwardrobe_armor_sets WHERE player_uuid = ? AND set_index = 0")).getType());
                assertEquals(Material.DIAMOND_SWORD, ItemSerializer.itemStackFromBase64(
                        value(db, "SELECT item FROM rayzwardrobe_tools WHERE player_uuid = ? AND set_index = 0 AND tool_index = 0")).getType());
                // The stored key is lower case even though the menu shows the display name
                // "Cyber".
                assertEquals("cyber", value(db, "SELECT theme_key FROM rayzwardrobe_player_themes WHERE player_uuid = ?"));
            }

            // The stop saves and unloads the plug-in, so the checks below only pass if a fresh
            // instance reads everything back from MySQL.
            server.restart();
            String back = server.run("join alice", "cmd alice wardrobe", "look alice", "papi alice %rayzwardrobe_storage_type%");
            assertTrue(back.contains("[RayzWardrobe] Using MySQL for data storage"), back);
            assertTrue(back.contains("1: NAME_TAG \"Tank\"") && back.contains("Tool 1: Diamond Sword"), back);
            assertTrue(back.contains("Selected: Cyber") && back.contains("[papi] mysql"), back);
            // The absence of both YAML files shows that no file storage was written alongside the
            // database.
            assertFalse(Files.exists(server.data("data/" + ALICE + ".yml")));
            assertFalse(Files.exists(server.data("playerdata/" + ALICE + ".yml")));
        }
    }

    @Test
    void anUnreachableServerFallsBackToFiles(@TempDir Path dir) throws Exception {
        // Nothing listens on port 1, so the connection is refused quickly rather than running out
        // the connect timeout, and the plug-in has to fall back before the save.
        try (StandIn server = new StandIn(dir, "mysql:\n  enabled: false", "mysql:\n  enabled: true",
                "password: \"\"", "password: rayzwardrobe", "port: 3306", "port: 1")) {
            String out = server.run("join alice", "equip alice helmet diamond_helmet", "cmd alice wardrobe", "click alice 46");
            assertTrue(out.contains("[RayzWardrobe] WARNING: MySQL connection failed, falling back to file storage"), out);
            assertTrue(Files.readString(server.data("data/" + ALICE + ".yml")).contains("DIAMOND_HELMET"));
        }
    }
}
