// Stand-in for Paper's org.bukkit.command.PluginCommand: a plugin.yml command run by its executor.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // No executor gives false, though Bukkit's defaults to the owning plugin; permission
        // checks and the usage reply on false are also skipped.
        if (executor == null) return false;
        return executor.onCommand(sender, this, commandLabel, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter tab = completer != null ? completer
            : executor instanceof TabCompleter t ? t : null;
        if (tab == null) return Collections.emptyList();
        List<String> result = tab.onTabComplete(sender, this, alias, args);
        return result == null ? Collections.emptyList() : result;
    }
}
