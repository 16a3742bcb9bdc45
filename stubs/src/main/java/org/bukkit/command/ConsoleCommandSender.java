/* Stand-in for Bukkit's console sender: holds every permission and prints after [console]. */
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "console";
    }

    @Override
    public void sendMessage(Component message) {
        server.print("console", PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public boolean hasPermission(String node) {
        // Unlike Bukkit, nodes whose plugin.yml default is false or not op are granted too.
        return true;
    }
}
