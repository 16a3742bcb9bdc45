/*
 * Holds the plug-in's one MySQL connection: opens it from the mysql.* settings of the data
 * folder's current config.yml, creates the armour-set, tool and theme tables when they are
 * missing, reopens the connection when it was closed, and closes it on request.
 */
package org.valrevan.rayzWardrobe;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.configuration.file.YamlConfiguration;

public class MySQLManager {
    public final RayzWardrobe plugin;
    private Connection connection;

    public MySQLManager(RayzWardrobe plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens a fresh connection with the settings in config.yml as it is now and creates the
     * tables; false, after one warning line, when the server cannot be reached or refuses.
     */
    public boolean connect() {
        disconnect();
        try (Statement stmt = getConnection().createStatement()) {
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS rayzwardrobe_armor_sets ("
                    + "player_uuid VARCHAR(36) NOT NULL, "
                    + "set_index INT NOT NULL, "
                    + "name VARCHAR(255), "
                    + "helmet MEDIUMTEXT, "
                    + "chestplate MEDIUMTEXT, "
                    + "leggings MEDIUMTEXT, "
                    + "boots MEDIUMTEXT, "
                    + "PRIMARY KEY (player_uuid, set_index)"
                    + ") DEFAULT CHARSET=utf8mb4");
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS rayzwardrobe_tools ("
                    + "player_uuid VARCHAR(36) NOT NULL, "
                    + "set_index INT NOT NULL, "
                    + "tool_index INT NOT NULL, "
                    + "item MEDIUMTEXT, "
                    + "PRIMARY KEY (player_uuid, set_index, tool_index)"
                    + ") DEFAULT CHARSET=utf8mb4");
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS rayzwardrobe_player_themes ("
                    + "player_uuid VARCHAR(36) NOT NULL PRIMARY KEY, "
                    + "theme_key VARCHAR(64)"
                    + ") DEFAULT CHARSET=utf8mb4");
            return true;
        } catch (SQLException e) {
            // Only the first line: the driver's messages on a refused connection run to several.
            plugin.getLogger().warning("Could not connect to MySQL: " + String.valueOf(e.getMessage()).split("\\R", 2)[0]);
            disconnect();
            return false;
        }
    }

    /**
     * Returns the open connection, first opening a new one (with config.yml read again) when
     * there is none or the current one is closed.
     */
    public Connection getConnection() throws SQLException {
        if (connection != null && !connection.isClosed()) {
            return connection;
        }
        disconnect();

        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "config.yml"));
        String host = config.getString("mysql.host", "127.0.0.1");
        int port = config.getInt("mysql.port", 3306);
        String database = config.getString("mysql.database", "rayzwardrobe");
        String username = config.getString("mysql.username", "rayzwardrobe");
        String password = config.getString("mysql.password", "");

        String url = "jdbc:mysql://" + host + ":" + port + "/" + database + "?connectTimeout=5000";
        connection = DriverManager.getConnection(url, username, password);
        return connection;
    }

    public void disconnect() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException ignored) {
        } finally {
            connection = null;
        }
    }
}
