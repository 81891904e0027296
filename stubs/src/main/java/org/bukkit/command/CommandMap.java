// Stand-in for Paper's org.bukkit.command.CommandMap: commands by name and alias, dispatch and tab completion.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;

public final class CommandMap {
    private final Map<String, Command> known = new TreeMap<>();

    public boolean register(String fallbackPrefix, Command command) {
        known.putIfAbsent(command.getName().toLowerCase(), command);
        for (String alias : command.getAliases()) known.putIfAbsent(alias.toLowerCase(), command);
        known.put(fallbackPrefix + ":" + command.getName().toLowerCase(), command);
        // Always true, whereas Bukkit's returns false when the plain name was already taken and
        // only the prefixed label was registered.
        return true;
    }

    public Command getCommand(String name) { return known.get(name.toLowerCase()); }

    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] split = commandLine.trim().split(" +");
        Command command = getCommand(split[0]);
        if (command == null) return false;
        // Errors are reported here and true is returned, where Bukkit wraps them in a
        // CommandException and throws it.
        try {
            command.execute(sender, split[0], Arrays.copyOfRange(split, 1, split.length));
        } catch (Throwable t) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            Bukkit.getServer().print("[SEVERE] " + t);
            for (StackTraceElement e : t.getStackTrace()) Bukkit.getServer().print("        at " + e);
        }
        return true;
    }

    /** Completions for a line typed after "/": command names while no space is typed, else the command's. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space < 0) {
            List<String> names = new ArrayList<>();
            for (String name : known.keySet())
                if (!name.contains(":") && name.startsWith(commandLine.toLowerCase())) names.add(name);
            return names;
        }
        String label = commandLine.substring(0, space);
        Command command = getCommand(label);
        if (command == null) return new ArrayList<>();
        return command.tabComplete(sender, label, commandLine.substring(space + 1).split(" ", -1));
    }
}
