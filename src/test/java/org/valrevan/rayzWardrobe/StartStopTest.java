/*
 * Starts the plug-in on the bundled config.yml and checks the start messages for file storage,
 * metrics and the enable line, and the default files and folders it writes. After one set is
 * saved, the player's data file is deleted, so it can only be there after the restart if disabling
 * the plug-in saves the sets it holds in memory.
 */
package org.valrevan.rayzWardrobe;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {
    @Test
    void enableWritesItsFilesAndDisableSavesTheSetsInMemory(@TempDir Path dir) throws Exception {
        try (StandIn server = new StandIn(dir)) {
            String start = server.run();
            assertTrue(start.contains("[RayzWardrobe] Using file system for data storage"), start);
            assertTrue(start.contains("[RayzWardrobe] bStats metrics enabled with plugin ID 31150."), start);
            assertTrue(start.contains("[console] [RayzWardrobe] Enabled! (v1.0.0)"), start);
            for (String file : List.of("config.yml", "messages_en.yml", "gui.yml", "themes/classic.yml", "themes/sunset.yml", "data", "playerdata")) {
                assertTrue(Files.exists(server.data(file)), file);
            }
            // Only the lower-case layout file name may be written.
            assertFalse(Files.exists(server.data("GUI.yml")));

            server.run("join alice", "equip alice helmet diamond_helmet", "cmd alice wardrobe", "click alice 46");
            Path saved = server.data("data/" + StandIn.uuid("alice") + ".yml");
            // Removing the file written at save time leaves the shutdown save as the only thing
            // that can recreate it.
            Files.delete(saved);
            String stop = server.restart();
            assertTrue(stop.contains("Saving all data..."), stop);
            assertFalse(stop.contains("bStats metrics could not be shut down"), stop);
            assertTrue(Files.readString(saved).contains("DIAMOND_HELMET"));
        }
    }
}
