/*
 * Runs the /sellhistory command. For a player with the sellhistory permission it opens the history
 * GUI, and for a sender with the wipe permission it runs "data-wipe all|<player>". The data-wipe
 * branch is checked before the player check, so the console can wipe history too. Both paths
 * refuse to act when the history manager is missing or disabled. Tab completion suggests
 * "data-wipe", "all" and the names of online players only to senders who hold the wipe permission.
 */
package com.beltevio.donutsell.commands;

import com.beltevio.donutsell.DonutSell;
import com.beltevio.donutsell.FormatUtil;
import com.beltevio.donutsell.SellHistoryManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class SellHistoryCommand implements CommandExecutor, TabCompleter {

    /**
     * The wipe permission uses the same node string as the reload command, so anyone who can
     * reload can also wipe history.
     */
    private static final String PERM_WIPE = "donutsell.reload";

    private final DonutSell plugin;

    public SellHistoryCommand(DonutSell plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This check comes first so that a non-player sender can run data-wipe, while every other
        // use needs a player.
        if (args.length >= 1 && args[0].equalsIgnoreCase("data-wipe")) {
            return handleDataWipe(sender, args);
        }

        if (sender instanceof Player p) {
            if (!p.hasPermission("donutsell.sellhistory")) {
                p.sendMessage(FormatUtil.parse("&#FF0000You don't have permission."));
                return true;
            }

            // The manager is checked for null as well as isEnabled, so the GUI opens only when
            // history tracking is running.
            SellHistoryManager manager = plugin.getSellHistoryManager();
            if (manager == null || !manager.isEnabled()) {
                p.sendMessage(FormatUtil.parse("&#FF0000Sell history is disabled."));
                return true;
            }

            plugin.getSellHistoryGUI().open(p);
            return true;
        }

        // A non-player sender who did not call data-wipe gets this plain, uncoloured reply.
        sender.sendMessage("Only players can use this command.");
        return true;
    }

    /**
     * The checks run in this order: permission, then whether the manager is enabled, then the
     * argument count. A sender without the permission never learns whether history is enabled.
     */
    private boolean handleDataWipe(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_WIPE)) {
            sender.sendMessage(FormatUtil.parse("&#FF0000You don't have permission."));
            return true;
        }

        SellHistoryManager manager = plugin.getSellHistoryManager();
        if (manager == null || !manager.isEnabled()) {
            sender.sendMessage(FormatUtil.parse("&#FF0000Sell history is disabled."));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(FormatUtil.parse("&#FF0000Usage: /sellhistory data-wipe <all|player>"));
            return true;
        }

        String target = args[1];

        // "all" is matched ignoring case and is checked before any player lookup.
        if (target.equalsIgnoreCase("all")) {
            SellHistoryManager.WipeResult result = manager.wipeAllHistory();
            // WipeResult carries an error flag and the number of deleted entries, and only the
            // flag decides which message is sent.
            if (result.isError()) {
                sender.sendMessage(FormatUtil.parse("&#FF0000Failed to wipe history. Check console for errors."));
            } else {
                sender.sendMessage(FormatUtil.parse("&#00FF00Successfully wiped all sell history. (" + result.getDeletedCount() + " entries deleted)"));
            }
            return true;
        }

        // A null result is reported as the player not being online, so a target must resolve to a
        // Player object before anything is deleted.
        Player targetPlayer = manager.findOnlinePlayer(target);
        if (targetPlayer == null) {
            sender.sendMessage(FormatUtil.parse("&#FF0000Player '" + target + "' is not online."));
            sender.sendMessage(FormatUtil.parse("&#7F7F7FNote: Only online players can be wiped."));
            return true;
        }

        // The wipe is keyed by UUID and also receives the current name taken from the online
        // Player.
        SellHistoryManager.WipeResult result = manager.wipePlayerHistory(targetPlayer.getUniqueId(), targetPlayer.getName());
        if (result.isError()) {
            sender.sendMessage(FormatUtil.parse("&#FF0000Failed to wipe history for " + targetPlayer.getName() + ". Check console for errors."));
        } else {
            sender.sendMessage(FormatUtil.parse("&#00FF00Successfully wiped sell history for " + targetPlayer.getName() + ". (" + result.getDeletedCount() + " entries deleted)"));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Without the wipe permission the first argument gets no suggestions at all, because
        // opening the GUI takes no argument.
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            if (sender.hasPermission(PERM_WIPE)) {
                if ("data-wipe".startsWith(args[0].toLowerCase())) {
                    options.add("data-wipe");
                }
            }
            return options;
        }

        // Suggestions are matched by lowercased prefix but added in their original case, so "st"
        // can suggest "Steve" next to "all".
        if (args.length == 2 && args[0].equalsIgnoreCase("data-wipe") && sender.hasPermission(PERM_WIPE)) {
            List<String> options = new ArrayList<>();
            String input = args[1].toLowerCase();

            if ("all".startsWith(input)) {
                options.add("all");
            }

            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(input)) {
                    options.add(p.getName());
                }
            }

            return options;
        }

        return Collections.emptyList();
    }
}
