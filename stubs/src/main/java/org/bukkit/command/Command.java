// Stand-in for Paper's org.bukkit.command.Command.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Command {
    private final String name;
    private String description;
    private String usageMessage;
    private List<String> aliases;

    protected Command(String name) {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description;
        this.usageMessage = usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Always empty, whereas Bukkit's default suggests the names of online players that match
        // the last argument.
        return Collections.emptyList();
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getUsage() { return usageMessage; }
    public List<String> getAliases() { return aliases; }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }
}
