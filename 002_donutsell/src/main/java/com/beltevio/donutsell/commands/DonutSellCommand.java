/*
 * Handles /donutsell and its tab completion. With no arguments or an unrecognised form, it shows
 * an info screen. "reload" reloads the plugin. "item <material> <action>" blacklists or
 * unblacklists a material, or sets its price, and each action checks its own permission. Every
 * path returns true, so Bukkit never prints its own usage text. Tab completion offers options by
 * argument position, matching the forms onCommand accepts.
 */
package com.beltevio.donutsell.commands;

import com.beltevio.donutsell.DonutSell;
import com.beltevio.donutsell.FormatUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class DonutSellCommand implements CommandExecutor, TabCompleter {

    private static final String PERM_RELOAD = "donutsell.reload";
    private static final String PERM_BLACKLIST = "donutsell.item.blacklist";
    private static final String PERM_PRICESET = "donutsell.item.priceset";

    private final DonutSell plugin;

    public DonutSellCommand(DonutSell plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendInfo(sender);
            return true;
        }

        // Lowercased so subcommands match regardless of case.
        String sub = args[0].toLowerCase();

        if (sub.equals("reload")) {
            if (!sender.hasPermission(PERM_RELOAD)) {
                sender.sendMessage(FormatUtil.colorize("&#FF0000You don't have permission."));
                return true;
            }
            plugin.reload();
            sender.sendMessage(FormatUtil.colorize("&#A503FC&lDonutSell &#00FF00configuration has been reloaded."));
            return true;
        }

        // "item" with fewer than three arguments does not match here and falls through to the info
        // screen at the end.
        if (sub.equals("item") && args.length >= 3) {
            // Uppercased so input like "diamond" matches the enum constant DIAMOND.
            // Material.valueOf throws IllegalArgumentException for an unknown name.
            String materialName = args[1].toUpperCase();
            String action = args[2].toLowerCase();

            Material mat;
            try {
                mat = Material.valueOf(materialName);
            } catch (IllegalArgumentException e) {
                sender.sendMessage(FormatUtil.colorize("&#FF0000Invalid material: " + materialName));
                return true;
            }

            // The material is parsed before any permission check, so an invalid name is reported
            // even to senders without the permission.
            if (action.equals("blacklist")) {
                if (!sender.hasPermission(PERM_BLACKLIST)) {
                    sender.sendMessage(FormatUtil.colorize("&#FF0000You don't have permission."));
                    return true;
                }
                // The boolean result decides between the success message and the
                // already-blacklisted message.
                if (plugin.getBlacklistManager().blacklist(mat)) {
                    sender.sendMessage(FormatUtil.colorize("&#A503FC&lDonutSell &#FFFFFF" + mat.name() + " &#00FF00has been blacklisted."));
                } else {
                    sender.sendMessage(FormatUtil.colorize("&#FF0000" + mat.name() + " is already blacklisted."));
                }
                return true;
            }

            if (action.equals("unblacklist")) {
                if (!sender.hasPermission(PERM_BLACKLIST)) {
                    sender.sendMessage(FormatUtil.colorize("&#FF0000You don't have permission."));
                    return true;
                }
                if (plugin.getBlacklistManager().unblacklist(mat)) {
                    sender.sendMessage(FormatUtil.colorize("&#A503FC&lDonutSell &#FFFFFF" + mat.name() + " &#00FF00has been unblacklisted."));
                } else {
                    sender.sendMessage(FormatUtil.colorize("&#FF0000" + mat.name() + " is not blacklisted."));
                }
                return true;
            }

            if (action.equals("set-price")) {
                if (!sender.hasPermission(PERM_PRICESET)) {
                    sender.sendMessage(FormatUtil.colorize("&#FF0000You don't have permission."));
                    return true;
                }

                // With no price argument, every branch sends the same usage line.
                if (args.length < 4) {
                    if (sender instanceof Player player) {
                        if (player.getInventory().getItemInMainHand().getType() != Material.AIR) {
                            sender.sendMessage(FormatUtil.colorize("&#FF0000Usage: /donutsell item <material> set-price <amount>"));
                        } else {
                            sender.sendMessage(FormatUtil.colorize("&#FF0000Usage: /donutsell item <material> set-price <amount>"));
                        }
                    } else {
                        sender.sendMessage(FormatUtil.colorize("&#FF0000Usage: /donutsell item <material> set-price <amount>"));
                    }
                    return true;
                }

                double price;
                try {
                    price = Double.parseDouble(args[3]);
                    // parseDouble accepts "NaN" and "Infinity". Re-throwing here sends them to the
                    // same invalid-price message as text that is not a number.
                    if (!Double.isFinite(price)) throw new NumberFormatException();
                } catch (NumberFormatException e) {
                    sender.sendMessage(FormatUtil.colorize("&#FF0000Invalid price: " + args[3]));
                    return true;
                }

                // Zero is allowed. For example, "-1" parses but is rejected here, while "0" goes
                // on to setPrice.
                if (price < 0) {
                    sender.sendMessage(FormatUtil.colorize("&#FF0000Price cannot be negative."));
                    return true;
                }

                plugin.getPriceManager().setPrice(mat, price);
                sender.sendMessage(FormatUtil.colorize("&#A503FC&lDonutSell &#FFFFFF" + mat.name() + " &#00FF00price set to &#FFFFFF" + FormatUtil.formatMoney(price) + "&7."));
                return true;
            }

            // Reached for any third argument other than the three known actions.
            sender.sendMessage(FormatUtil.colorize("&#FF0000Unknown action: " + action));
            return true;
        }

        sendInfo(sender);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Matching is by prefix on the lowercased input. For example, "re" gives [reload] and an
        // empty string gives both options.
        if (args.length == 1) {
            List<String> opts = new ArrayList<>();
            opts.add("reload");
            opts.add("item");
            List<String> result = new ArrayList<>();
            for (String o : opts) {
                if (o.startsWith(args[0].toLowerCase())) result.add(o);
            }
            return result;
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("item")) {
            List<String> result = new ArrayList<>();
            String input = args[1].toUpperCase();
            // Lists every Material that is an item and starts with the uppercased input. For
            // example, "dia" gives DIAMOND, DIAMOND_AXE and similar names. Block-only materials
            // are left out.
            for (Material mat : Material.values()) {
                if (mat.isItem() && mat.name().startsWith(input)) {
                    result.add(mat.name());
                }
            }
            return result;
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("item")) {
            List<String> opts = Arrays.asList("blacklist", "unblacklist", "set-price");
            List<String> result = new ArrayList<>();
            for (String o : opts) {
                if (o.startsWith(args[2].toLowerCase())) result.add(o);
            }
            return result;
        }
        // A set-price amount only gets a placeholder hint. Other fourth arguments, and anything
        // longer, get no suggestions.
        if (args.length == 4 && args[0].equalsIgnoreCase("item")) {
            if (args[2].equalsIgnoreCase("set-price")) {
                return Collections.singletonList("<amount>");
            }
        }
        return Collections.emptyList();
    }

    /**
     * Shows the version and server, then the commands the sender can use. The sell-history line
     * depends on the history manager existing and being enabled. All admin lines, including
     * blacklist and set-price, are gated only by the reload permission.
     */
    private void sendInfo(CommandSender sender) {
        String ver = plugin.getDescription().getVersion();

        sender.sendMessage(" ");
        sender.sendMessage(FormatUtil.colorize("&#A503FC&lDonut&#B030FC&lS&#BB5DFC&le&#C68AFC&ll&#D1B7FC&ll &8| &7v" + ver + " &8| &#ECB172ExampleDev"));
        sender.sendMessage(FormatUtil.colorize("&7Running on: &f" + plugin.getServerVersion()));
        sender.sendMessage(" ");
        sender.sendMessage(FormatUtil.colorize("&7/" + plugin.getSellCommandName() + " &8- &7Open sell GUI"));
        if (plugin.getSellHistoryManager() != null && plugin.getSellHistoryManager().isEnabled()) {
            sender.sendMessage(FormatUtil.colorize("&7/" + plugin.getSellHistoryManager().getCommand() + " &8- &7Open sell history"));
        }
        if (sender.hasPermission(PERM_RELOAD)) {
            sender.sendMessage(FormatUtil.colorize("&7/donutsell reload &8- &7Reload all configurations"));
            sender.sendMessage(FormatUtil.colorize("&7/donutsell item &f<item> &7blacklist &8- &7Blacklist an item"));
            sender.sendMessage(FormatUtil.colorize("&7/donutsell item &f<item> &7unblacklist &8- &7Unblacklist an item"));
            sender.sendMessage(FormatUtil.colorize("&7/donutsell item &f<item> &7set-price &f<amount> &8- &7Set item price"));
        }
        sender.sendMessage(" ");
        sender.sendMessage(FormatUtil.colorize("&#ECB172plugins.example/donutsell"));
        sender.sendMessage(" ");
    }
}
