/*
 * Storage contract for a player's armor sets and selected theme key, both keyed by UUID, plus
 * readiness checking and shutdown.
 */
package org.valrevan.rayzWardrobe.data;

import java.util.List;
import java.util.UUID;

import org.valrevan.rayzWardrobe.RayzWardrobe;

public interface DataManager {
    List<RayzWardrobe.ArmorSet> loadPlayerArmorSets(UUID playerUUID);
    void savePlayerArmorSets(UUID playerUUID, List<RayzWardrobe.ArmorSet> armorSets);
    String loadPlayerTheme(UUID playerUUID);
    void savePlayerTheme(UUID playerUUID, String themeKey);
    boolean isReady();
    void close();
}
