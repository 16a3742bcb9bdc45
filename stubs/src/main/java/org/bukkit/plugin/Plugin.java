/* Stand-in for Bukkit's Plugin: a loaded plug-in as other code sees it. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    Logger getLogger();

    boolean isEnabled();
}
