// Stand-in for Paper's org.bukkit.command.CommandSender: an Adventure audience with a name and permissions.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    @Override
    void sendMessage(Component message);

    String getName();

    boolean hasPermission(String node);

    boolean isOp();
}
