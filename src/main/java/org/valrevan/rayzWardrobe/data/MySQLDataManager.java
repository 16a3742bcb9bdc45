/*
 * Stores wardrobes in MySQL through a shared MySQLManager connection, using three tables: one row
 * per armor set, one row per stored tool and one row per player theme. Items are kept as Base64
 * strings through ItemSerializer. Loading reads set rows and then tool rows into a list indexed by
 * set_index, and saving replaces all of a player's set and tool rows inside one transaction. SQL
 * errors are logged through the manager's plugin logger rather than thrown, and theme lookups fall
 * back to classic.
 */
package org.valrevan.rayzWardrobe.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.inventory.ItemStack;
import org.valrevan.rayzWardrobe.MySQLManager;
import org.valrevan.rayzWardrobe.RayzWardrobe;
import org.valrevan.rayzWardrobe.util.ItemSerializer;

public class MySQLDataManager implements DataManager {
    private final MySQLManager mySQLManager;

    public MySQLDataManager(MySQLManager mySQLManager) {
        this.mySQLManager = mySQLManager;
    }

    @Override
    public List<RayzWardrobe.ArmorSet> loadPlayerArmorSets(UUID playerUUID) {
        List<RayzWardrobe.ArmorSet> armorSets = new ArrayList<>();
        // Rows come in set_index order, so the list grows from front to back; only statements and
        // result sets are closed here, not the connection.
        String query = "SELECT set_index, name, helmet, chestplate, leggings, boots FROM rayzwardrobe_armor_sets WHERE player_uuid = ? ORDER BY set_index";

        try {
            Connection conn = mySQLManager.getConnection();
            try (PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, playerUUID.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        int setIndex = rs.getInt("set_index");
                        // Columns are placed boots first and helmet last, so index 0 is boots and
                        // index 3 is the helmet, the same order the save reads them back from.
                        ItemStack[] armor = new ItemStack[]{
                                ItemSerializer.itemStackFromBase64(rs.getString("boots")),
                                ItemSerializer.itemStackFromBase64(rs.getString("leggings")),
                                ItemSerializer.itemStackFromBase64(rs.getString("chestplate")),
                                ItemSerializer.itemStackFromBase64(rs.getString("helmet"))
                        };

                        // Pads with nulls so each row lands at its set_index; indices 0 and 3 give
                        // [set, null, null, set].
                        while (armorSets.size() <= setIndex) {
                            armorSets.add(null);
                        }
                        armorSets.set(setIndex, new RayzWardrobe.ArmorSet(rs.getString("name"), armor));
                    }
                }
            }

            String toolsQuery = "SELECT set_index, tool_index, item FROM rayzwardrobe_tools WHERE player_uuid = ? ORDER BY set_index, tool_index";
            try (PreparedStatement stmt = conn.prepareStatement(toolsQuery)) {
                stmt.setString(1, playerUUID.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        int setIndex = rs.getInt("set_index");
                        int toolIndex = rs.getInt("tool_index");
                        // Only tool slots 0 and 1 are loaded; rows with any other tool_index are
                        // skipped.
                        if (toolIndex < 0 || toolIndex > 1) {
                            continue;
                        }

                        while (armorSets.size() <= setIndex) {
                            armorSets.add(null);
                        }

                        RayzWardrobe.ArmorSet set = armorSets.get(setIndex);
                        // A tool row whose set has no row of its own gets a new set named Set
                        // #<index + 1> with four empty armor slots.
                        if (set == null) {
                            set = new RayzWardrobe.ArmorSet("Set #" + (setIndex + 1), new ItemStack[4]);
                            armorSets.set(setIndex, set);
                        }

                        ItemStack[] tools = set.getTools();
                        tools[toolIndex] = ItemSerializer.itemStackFromBase64(rs.getString("item"));
                        // The set is rebuilt from its name, its armor and the updated tools array,
                        // then stored back at the same index.
                        armorSets.set(setIndex, new RayzWardrobe.ArmorSet(set.getName(), set.getArmor(), tools));
                    }
                }
            }
        } catch (SQLException e) {
            // An error partway through logs and returns the sets read so far.
            mySQLManager.plugin.getLogger().log(Level.SEVERE, "Error loading armor sets from MySQL.", e);
        }
        return armorSets;
    }

    @Override
    public void savePlayerArmorSets(UUID playerUUID, List<RayzWardrobe.ArmorSet> armorSets) {
        // A null list is treated as empty, so the save still deletes every stored row for the
        // player.
        if (armorSets == null) {
            armorSets = new ArrayList<>();
        }

        String deleteQuery = "DELETE FROM rayzwardrobe_armor_sets WHERE player_uuid = ?";
        String deleteToolsQuery = "DELETE FROM rayzwardrobe_tools WHERE player_uuid = ?";
        String insertQuery = "INSERT INTO rayzwardrobe_armor_sets (player_uuid, set_index, name, helmet, chestplate, leggings, boots) VALUES (?, ?, ?, ?, ?, ?, ?)";
        String insertToolsQuery = "INSERT INTO rayzwardrobe_tools (player_uuid, set_index, tool_index, item) VALUES (?, ?, ?, ?)";

        try {
            Connection conn = mySQLManager.getConnection();
            boolean previousAutoCommit = conn.getAutoCommit();
            // Auto-commit is switched off so the deletes and inserts commit together or not at
            // all; the earlier setting is restored in the finally block.
            conn.setAutoCommit(false);
            try (PreparedStatement deleteStmt = conn.prepareStatement(deleteQuery);
                 PreparedStatement deleteToolsStmt = conn.prepareStatement(deleteToolsQuery);
                 PreparedStatement insertStmt = conn.prepareStatement(insertQuery);
                 PreparedStatement insertToolsStmt = conn.prepareStatement(insertToolsQuery)) {
                // All of the player's old set and tool rows are deleted first, so after the commit
                // the stored rows match the list exactly.
                deleteStmt.setString(1, playerUUID.toString());
                deleteStmt.executeUpdate();

                deleteToolsStmt.setString(1, playerUUID.toString());
                deleteToolsStmt.executeUpdate();

                for (int i = 0; i < armorSets.size(); i++) {
                    RayzWardrobe.ArmorSet set = armorSets.get(i);
                    // Null entries are skipped; their index is simply absent and comes back as a
                    // null gap on load.
                    if (set == null) {
                        continue;
                    }

                    ItemStack[] armor = set.getArmor();
                    insertStmt.setString(1, playerUUID.toString());
                    insertStmt.setInt(2, i);
                    insertStmt.setString(3, set.getName());
                    // Parameters 4 to 7 are helmet, chestplate, leggings and boots, taken from
                    // armor indices 3 down to 0; a shorter array passes null to the serializer for
                    // the missing slots.
                    insertStmt.setString(4, ItemSerializer.itemStackToBase64(armor.length > 3 ? armor[3] : null));
                    insertStmt.setString(5, ItemSerializer.itemStackToBase64(armor.length > 2 ? armor[2] : null));
                    insertStmt.setString(6, ItemSerializer.itemStackToBase64(armor.length > 1 ? armor[1] : null));
                    insertStmt.setString(7, ItemSerializer.itemStackToBase64(armor.length > 0 ? armor[0] : null));
                    insertStmt.addBatch();

                    ItemStack[] tools = set.getTools();
                    // Only the first two tool slots are saved, and an empty slot gets no row.
                    for (int j = 0; j < Math.min(2, tools.length); j++) {
                        if (tools[j] == null) {
                            continue;
                        }
                        insertToolsStmt.setString(1, playerUUID.toString());
                        insertToolsStmt.setInt(2, i);
                        insertToolsStmt.setInt(3, j);
                        insertToolsStmt.setString(4, ItemSerializer.itemStackToBase64(tools[j]));
                        insertToolsStmt.addBatch();
                    }
                }

                // Set rows are inserted before tool rows, and the commit follows both batches.
                insertStmt.executeBatch();
                insertToolsStmt.executeBatch();
                conn.commit();
            } catch (SQLException e) {
                try {
                    conn.rollback();
                } catch (SQLException rollbackError) {
                    e.addSuppressed(rollbackError);
                }
                throw e;
            } finally {
                try {
                    // Auto-commit is restored on success and on failure alike, leaving the shared
                    // connection as it was found.
                    conn.setAutoCommit(previousAutoCommit);
                } catch (SQLException autoCommitError) {
                    mySQLManager.plugin.getLogger().log(Level.WARNING, "Could not restore MySQL auto-commit state.", autoCommitError);
                }
            }
        } catch (SQLException e) {
            mySQLManager.plugin.getLogger().log(Level.SEVERE, "Error saving armor sets to MySQL.", e);
        }
    }

    @Override
    public String loadPlayerTheme(UUID playerUUID) {
        String query = "SELECT theme_key FROM rayzwardrobe_player_themes WHERE player_uuid = ?";
        try {
            Connection conn = mySQLManager.getConnection();
            try (PreparedStatement stmt = conn.prepareStatement(query)) {
                stmt.setString(1, playerUUID.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        // The first matching row is returned; no row, or an error, yields classic.
                        return rs.getString("theme_key");
                    }
                }
            }
        } catch (SQLException e) {
            mySQLManager.plugin.getLogger().log(Level.SEVERE, "Error loading player theme from MySQL.", e);
        }
        return "classic";
    }

    @Override
    public void savePlayerTheme(UUID playerUUID, String themeKey) {
        // The upsert replaces the stored theme when the insert collides with an existing unique
        // key, instead of failing.
        String query = "INSERT INTO rayzwardrobe_player_themes (player_uuid, theme_key) VALUES (?, ?) ON DUPLICATE KEY UPDATE theme_key = ?";
        try {
            Connection conn = mySQLManager.getConnection();
            try (PreparedStatement stmt = conn.prepareStatement(query)) {
                // A null or blank key is stored as classic, and the same value fills both the
                // insert parameter and the update parameter.
                String safeThemeKey = themeKey != null && !themeKey.isBlank() ? themeKey : "classic";
                stmt.setString(1, playerUUID.toString());
                stmt.setString(2, safeThemeKey);
                stmt.setString(3, safeThemeKey);
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            mySQLManager.plugin.getLogger().log(Level.SEVERE, "Error saving player theme to MySQL.", e);
        }
    }

    @Override
    public boolean isReady() {
        try {
            // Ready means the manager returns a non-null connection; an SQL error while getting it
            // reads as not ready.
            return mySQLManager.getConnection() != null;
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public void close() {
        mySQLManager.disconnect();
    }
}
