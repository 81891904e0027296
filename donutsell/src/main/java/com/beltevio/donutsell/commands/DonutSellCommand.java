/*
 * Handles the admin command, which has three behaviours. With no arguments, or with an
 * unrecognised first word, it prints an info panel. "reload" asks the plugin to reload its
 * configuration. "item" parses a material and an action, then hands the work to the plugin's
 * blacklist manager or price manager. Each branch checks its own permission and returns true
 * without a message when the check fails, so Bukkit never prints its usage text. Tab completion
 * offers suggestions at the same argument positions that onCommand reads, but only to senders with
 * donutsell.admin.
 */
package com.beltevio.donutsell.commands;

import com.beltevio.donutsell.DonutSell;
import com.beltevio.donutsell.FormatUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * /donutsell  — shows plugin info + admin commands.
 * /donutsell reload
 * /donutsell item <material> blacklist
 * /donutsell item <material> unblacklist
 * /donutsell item <material> set-price <amount>
 */
public final class DonutSellCommand implements CommandExecutor, TabCompleter {

    /**
     * Used to reach the blacklist and price managers, the reload routine, and the version and
     * command-name strings shown in the info panel.
     */
    private final DonutSell plugin;

    public DonutSellCommand(DonutSell plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command,
                              String label, String[] args) {
        // Returning true here and in every other branch means Bukkit's usage message from the
        // command definition is never shown.
        if (args.length == 0) { sendInfo(sender); return true; }

        // Lowercasing lets "Reload" and "ITEM" match the literal subcommand names below.
        String sub = args[0].toLowerCase();

        if (sub.equals("reload")) {
            // A sender without permission gets no feedback at all; the command just ends.
            if (!sender.hasPermission("donutsell.reload")) return true;
            plugin.reload();
            sender.sendMessage(FormatUtil.parse(
                    "&#A503FC<bold>DonutSell</bold> <#00FF00>configuration has been reloaded."));
            return true;
        }

        // ── /donutsell item <material> <action> [args] ────────────
        if (sub.equals("item")) {
            // Each action below also checks its own permission, so a sender needs donutsell.admin
            // plus the action's permission.
            if (!sender.hasPermission("donutsell.admin")) return true;
            // Only the material and the action are required here; set-price checks for its fourth
            // argument separately.
            if (args.length < 3) {
                sender.sendMessage(FormatUtil.parse(
                        "&cUsage: /donutsell item <material> <blacklist|unblacklist|set-price>"));
                return true;
            }
            // Material constants are uppercase, so "oak_log" becomes OAK_LOG before valueOf.
            // valueOf accepts any constant, including ones that tab completion hides because they
            // are not items.
            String materialName = args[1].toUpperCase();
            String action       = args[2].toLowerCase();

            Material mat;
            // An unknown name makes valueOf throw IllegalArgumentException, which is reported
            // instead of being passed on to Bukkit.
            try { mat = Material.valueOf(materialName); }
            catch (IllegalArgumentException e) {
                sender.sendMessage(FormatUtil.parse("&cInvalid material: " + materialName));
                return true;
            }

            switch (action) {
                case "blacklist" -> {
                    if (!sender.hasPermission("donutsell.item.blacklist")) return true;
                    // The manager's boolean result separates a new entry from one that already
                    // existed, and each case gets its own reply.
                    if (plugin.getBlacklistManager().blacklist(mat))
                        sender.sendMessage(FormatUtil.parse(
                                "&#A503FC<bold>DonutSell</bold> <white>" + mat.name()
                                + " <#00FF00>has been blacklisted."));
                    else
                        sender.sendMessage(FormatUtil.parse(
                                "&c" + mat.name() + " is already blacklisted."));
                }
                case "unblacklist" -> {
                    if (!sender.hasPermission("donutsell.item.blacklist")) return true;
                    // A false result means the material was not on the list, so nothing changed.
                    if (plugin.getBlacklistManager().unblacklist(mat))
                        sender.sendMessage(FormatUtil.parse(
                                "&#A503FC<bold>DonutSell</bold> <white>" + mat.name()
                                + " <#00FF00>has been unblacklisted."));
                    else
                        sender.sendMessage(FormatUtil.parse(
                                "&c" + mat.name() + " is not blacklisted."));
                }
                case "set-price" -> {
                    if (!sender.hasPermission("donutsell.item.priceset")) return true;
                    if (args.length < 4) {
                        sender.sendMessage(FormatUtil.parse(
                                "&cUsage: /donutsell item <material> set-price <amount>"));
                        return true;
                    }
                    double price;
                    // parseDouble accepts "NaN" and "Infinity", so isFinite sends those into the
                    // same invalid-price path as text that does not parse; "1e3" passes as 1000.0.
                    try { price = Double.parseDouble(args[3]); if (!Double.isFinite(price)) throw new NumberFormatException(); }
                    catch (NumberFormatException e) {
                        sender.sendMessage(FormatUtil.parse("&cInvalid price: " + args[3]));
                        return true;
                    }
                    // Zero is allowed. -0.0 also passes, because -0.0 < 0 is false.
                    if (price < 0) {
                        sender.sendMessage(FormatUtil.parse("&cPrice cannot be negative."));
                        return true;
                    }
                    // Reached only after the value is known to be finite and not negative.
                    plugin.getPriceManager().setPrice(mat, price);
                    sender.sendMessage(FormatUtil.parse(
                            "&#A503FC<bold>DonutSell</bold> <white>" + mat.name()
                            + " <gray>price set to <#00FF00>$" + FormatUtil.formatMoney(price) + "<gray>."));
                }
                // An unknown action gets an error message, but the method still returns true.
                default -> sender.sendMessage(FormatUtil.parse("&cUnknown action: " + action));
            }
            return true;
        }

        // An unknown first word shows the info panel rather than an error.
        sendInfo(sender);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                       String alias, String[] args) {
        // Even a sender who holds only an action permission such as donutsell.item.blacklist gets
        // no suggestions without donutsell.admin.
        if (!sender.hasPermission("donutsell.admin"))
            return Collections.emptyList();

        // Filters by prefix: "re" suggests only "reload", and an empty first argument suggests
        // both options.
        if (args.length == 1) {
            List<String> result = new ArrayList<>();
            String input = args[0].toLowerCase();
            for (String o : List.of("reload", "item")) {
                if (o.startsWith(input))
                    result.add(o);
            }
            return result;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("item")) {
            // The input is uppercased to match constant names, and only materials where isItem is
            // true are offered, so "dia" lists DIAMOND and the other item constants that start
            // with it.
            String input = args[1].toUpperCase();
            List<String> result = new ArrayList<>();
            for (Material mat : Material.values()) {
                if (mat.isItem() && mat.name().startsWith(input))
                    result.add(mat.name());
            }
            return result;
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("item")) {
            List<String> result = new ArrayList<>();
            String input = args[2].toLowerCase();
            for (String o : List.of("blacklist", "unblacklist", "set-price")) {
                if (o.startsWith(input))
                    result.add(o);
            }
            return result;
        }

        // A placeholder hint only; no price values are suggested.
        if (args.length == 4 && args[0].equalsIgnoreCase("item")
                && args[2].equalsIgnoreCase("set-price"))
            return Collections.singletonList("<price>");

        return Collections.emptyList();
    }

    /**
     * Builds the help panel. Only senders with donutsell.admin see the admin lines, and the /sell
     * lines in that block are printed as text only, since this class does not handle /sell.
     */
    private void sendInfo(CommandSender sender) {
        // The version comes from the plugin description, so it updates without any change to this
        // code.
        String ver = plugin.getDescription().getVersion();
        sender.sendMessage(" ");
        sender.sendMessage(FormatUtil.parse(
                "<#A503FC><bold>Donut</bold></#A503FC>"
                + "<#B030FC><bold>S</bold></#B030FC>"
                + "<#BB5DFC><bold>e</bold></#BB5DFC>"
                + "<#C68AFC><bold>l</bold></#C68AFC>"
                + "<#D1B7FC><bold>l</bold></#D1B7FC>"
                + " <dark_gray>| <gray>v" + ver
                + " <dark_gray>| <#ECB172>MapleFox"));
        sender.sendMessage(FormatUtil.parse(
                "<gray>Running on: <white>" + plugin.getServerVersion()));
        sender.sendMessage(" ");
        // The sell command's name comes from the plugin at display time rather than being fixed in
        // this text.
        sender.sendMessage(FormatUtil.parse(
                "<gray>/" + plugin.getSellCommandName() + " <dark_gray>- <gray>Open sell GUI"));
        sender.sendMessage(FormatUtil.parse(
                "<gray>/worth <dark_gray>- <gray>Open item prices GUI"));
        if (sender.hasPermission("donutsell.admin")) {
            sender.sendMessage(FormatUtil.parse(
                    "<gray>/donutsell reload <dark_gray>- <gray>Reload all configurations"));
            sender.sendMessage(FormatUtil.parse(
                    "<gray>/donutsell item <white><item> <gray>blacklist"));
            sender.sendMessage(FormatUtil.parse(
                    "<gray>/donutsell item <white><item> <gray>unblacklist"));
            sender.sendMessage(FormatUtil.parse(
                    "<gray>/donutsell item <white><item> <gray>set-price <white><amount>"));
            sender.sendMessage(FormatUtil.parse(
                    "<gray>/sell set-price <white><item> <white><price>"));
            sender.sendMessage(FormatUtil.parse(
                    "<gray>/sell worth-lore <white><enable|disable|set>"));
            sender.sendMessage(FormatUtil.parse(
                    "<gray>/sell confirm-button <white><options>"));
            sender.sendMessage(FormatUtil.parse(
                    "<gray>/sell blacklist-item <white><add|remove|enable|disable>"));
            sender.sendMessage(FormatUtil.parse(
                    "<gray>/sell multiplier <white><value>"));
        }
        sender.sendMessage(" ");
        sender.sendMessage(FormatUtil.parse(
                "<#ECB172>downloads.example/plugin/donutsell"));
        sender.sendMessage(" ");
    }
}
