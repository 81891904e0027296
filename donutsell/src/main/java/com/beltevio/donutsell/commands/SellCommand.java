/*
 * Handles the sell command. With no arguments, a player who has the use permission gets the sell
 * GUI opened. With arguments, a sender holding the admin permission is routed by the first
 * argument to a handler. Each handler parses the remaining tokens and then either calls the
 * plugin's price or blacklist manager, or writes a config value and saves at once. Because
 * readable item names can span several tokens, handlers rebuild them by joining tokens with
 * spaces, taking the action keyword or the last token as the end of the name. Tab completion
 * follows the same argument tree, offering subcommands, the current config values and readable
 * item names.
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

public final class SellCommand implements CommandExecutor, TabCompleter {

    /**
     * Single route to the sell GUI, price manager, blacklist manager and config; every handler
     * reads or writes through it.
     */
    private final DonutSell plugin;

    /**
     * First-argument choices offered by tab completion; each one needs a matching case in
     * onCommand to do anything.
     */
    private static final List<String> ROOT_SUBCOMMANDS = Arrays.asList(
            "reload", "item", "set-price", "worth-lore", "confirm-button", "blacklist-item", "multiplier"
    );

    public SellCommand(DonutSell plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never falls back to its own usage text. Failed permission
     * checks and unknown subcommands end silently, with no message to the sender.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        if (args.length == 0) {
            if (sender instanceof Player player) {
                // A player without the use permission gets no feedback at all.
                if (!player.hasPermission("donutsell.sell.use")) return true;
                plugin.getSellGUI().open(player);
                return true;
            }

            // Non-player senders such as the console can only run the admin subcommands.
            sender.sendMessage("Only players can open the sell GUI.");
            return true;
        }

        // Admin permission gates every subcommand; several handlers then check a narrower
        // permission as well.
        if (!sender.hasPermission("donutsell.admin")) return true;

        // Lowercased so the switch matches regardless of how the sender capitalises it; an
        // unmatched value falls out of the switch with no message.
        String sub = args[0].toLowerCase();

        switch (sub) {
            case "reload" -> handleReload(sender);
            case "item" -> handleItem(sender, args);
            case "set-price" -> handleSetPrice(sender, args);
            case "worth-lore" -> handleWorthLore(sender, args);
            case "confirm-button" -> handleConfirmButton(sender, args);
            case "blacklist-item" -> handleBlacklistItem(sender, args);
            case "multiplier" -> handleMultiplier(sender, args);
        }

        return true;
    }

    /**
     * Needs both the admin and the reload permission; without the second it returns silently.
     */
    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("donutsell.reload")) return;
        plugin.reload();
        sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <#00FF00>configuration has been reloaded."));
    }

    /**
     * Expects item, then one or more name tokens, then an action, then an optional amount. Example
     * trace: args ["item","oak","log","set-price","5"] gives actionIndex 3, itemArg "oak log" and
     * price 5.
     */
    private void handleItem(CommandSender sender, String[] args) {
        // At least one name token and one action token are required before the keyword search is
        // worth running.
        if (args.length < 3) {
            sender.sendMessage(FormatUtil.parse("&cUsage: /sell item <item> <blacklist|unblacklist|set-price> [amount]"));
            return;
        }

        // The first action keyword found from index 2 onward ends the item name, so a name token
        // equal to a keyword would be read as the action.
        int actionIndex = findItemActionIndex(args);
        if (actionIndex == -1) {
            sender.sendMessage(FormatUtil.parse("&cUsage: /sell item <item> <blacklist|unblacklist|set-price> [amount]"));
            return;
        }

        // copyOfRange excludes actionIndex, so only the name tokens between the subcommand and the
        // action are joined.
        String itemArg = String.join(" ", java.util.Arrays.copyOfRange(args, 1, actionIndex)).trim();
        String action = args[actionIndex].toLowerCase();

        Material mat = plugin.getPriceManager().getMaterialByReadableName(itemArg);
        if (mat == null) {
            sender.sendMessage(FormatUtil.parse("&cInvalid item: " + itemArg));
            return;
        }

        // Each action's permission is checked only after the material resolves. A sender lacking
        // it sees "Invalid item" for an unknown name but nothing for a valid one.
        switch (action) {
            case "blacklist" -> {
                if (!sender.hasPermission("donutsell.item.blacklist")) return;
                // blacklist returns false when nothing changed, which is reported as already
                // blacklisted instead of as an error.
                if (plugin.getBlacklistManager().blacklist(mat)) {
                    sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>" + FormatUtil.toDisplayName(mat.name()) + " <#00FF00>has been blacklisted."));
                } else {
                    sender.sendMessage(FormatUtil.parse("&c" + FormatUtil.toDisplayName(mat.name()) + " is already blacklisted."));
                }
            }
            case "unblacklist" -> {
                if (!sender.hasPermission("donutsell.item.blacklist")) return;
                if (plugin.getBlacklistManager().unblacklist(mat)) {
                    sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>" + FormatUtil.toDisplayName(mat.name()) + " <#00FF00>has been unblacklisted."));
                } else {
                    sender.sendMessage(FormatUtil.parse("&c" + FormatUtil.toDisplayName(mat.name()) + " is not blacklisted."));
                }
            }
            case "set-price" -> {
                if (!sender.hasPermission("donutsell.item.priceset")) return;

                // The amount must directly follow the action; any tokens after it are ignored.
                if (actionIndex + 1 >= args.length) {
                    sender.sendMessage(FormatUtil.parse("&cUsage: /sell item <item> set-price <amount>"));
                    return;
                }

                double price;
                try {
                    price = Double.parseDouble(args[actionIndex + 1]);
                    // parseDouble accepts "NaN" and "Infinity"; rethrowing sends them to the same
                    // invalid-price message as unparsable text.
                    if (!Double.isFinite(price)) throw new NumberFormatException();
                } catch (NumberFormatException e) {
                    sender.sendMessage(FormatUtil.parse("&cInvalid price: " + args[actionIndex + 1]));
                    return;
                }

                // Zero passes this check, so an item can be priced at nothing.
                if (price < 0) {
                    sender.sendMessage(FormatUtil.parse("&cPrice cannot be negative."));
                    return;
                }

                plugin.getPriceManager().setPrice(mat, price);
                sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>" + FormatUtil.toDisplayName(mat.name()) + " <gray>price set to <#00FF00>$" + FormatUtil.formatMoney(price) + "<gray>."));
            }
            default -> sender.sendMessage(FormatUtil.parse("&cUnknown action: " + action));
        }
    }

    /**
     * Returns the index of the first action keyword at or after index 2, or -1 when there is none,
     * which the caller treats as a usage error.
     */
    private int findItemActionIndex(String[] args) {
        for (int i = 2; i < args.length; i++) {
            String token = args[i].toLowerCase();
            if (token.equals("blacklist") || token.equals("unblacklist") || token.equals("set-price")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The last token is always the price and everything between the subcommand and the price is
     * the item. Example: ["set-price","diamond","sword","12.5"] gives item "diamond sword" and
     * price 12.5. With exactly three args the item is one token.
     */
    private void handleSetPrice(CommandSender sender, String[] args) {
        if (!sender.hasPermission("donutsell.item.priceset")) return;

        if (args.length < 3) {
            sender.sendMessage(FormatUtil.parse("&cUsage: /sell set-price <item> <price>"));
            return;
        }

        // The price is parsed and range-checked before any lookup, so a bad price is reported even
        // when the item name is also wrong.
        String priceStr = args[args.length - 1];
        String itemArg = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length - 1)).trim();

        double price;
        try {
            price = Double.parseDouble(priceStr);
            if (!Double.isFinite(price)) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            sender.sendMessage(FormatUtil.parse("&cInvalid price: " + priceStr));
            return;
        }

        if (price < 0) {
            sender.sendMessage(FormatUtil.parse("&cPrice cannot be negative."));
            return;
        }

        // Special price keys are tried before materials, so text that resolves as both updates
        // only the special price.
        String resolvedKey = plugin.getPriceManager().resolveReadableKey(itemArg);
        if (resolvedKey != null) {
            plugin.getPriceManager().setSpecialPrice(resolvedKey, price);
            // Echoes the text as typed, because a special key has no Material to turn into a
            // display name.
            sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>" + itemArg + " <gray>price set to <#00FF00>$" + FormatUtil.formatMoney(price) + "<gray>."));
            return;
        }

        Material mat = plugin.getPriceManager().getMaterialByReadableName(itemArg);
        if (mat != null) {
            plugin.getPriceManager().setPrice(mat, price);
            sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>" + FormatUtil.toDisplayName(mat.name()) + " <gray>price set to <#00FF00>$" + FormatUtil.formatMoney(price) + "<gray>."));
            return;
        }

        // Reached only when the text matches neither a special key nor a material.
        sender.sendMessage(FormatUtil.parse("&cInvalid item: " + itemArg));
    }

    /**
     * Only the admin permission is needed here. Each branch writes a worth-lore key and saves
     * right away, so the change is on disk even before a reload.
     */
    private void handleWorthLore(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(FormatUtil.parse("&cUsage: /sell worth-lore <enable|disable|set>"));
            return;
        }

        switch (args[1].toLowerCase()) {
            case "enable" -> {
                plugin.getConfig().set("worth-lore.enabled", true);
                plugin.saveConfig();
                sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>Worth lore <green>enabled<gray>."));
            }
            case "disable" -> {
                plugin.getConfig().set("worth-lore.enabled", false);
                plugin.saveConfig();
                sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>Worth lore <red>disabled<gray>."));
            }
            case "set" -> {
                if (args.length < 3) {
                    sender.sendMessage(FormatUtil.parse("&cUsage: /sell worth-lore set <text>"));
                    return;
                }
                // The text is stored as typed; FormatUtil.parse is applied only to the
                // confirmation message built from it.
                String text = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length));
                plugin.getConfig().set("worth-lore.format", text);
                plugin.saveConfig();
                sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>Worth lore format set to: " + text));
            }
            default -> sender.sendMessage(FormatUtil.parse("&cUsage: /sell worth-lore <enable|disable|set>"));
        }
    }

    /**
     * Every branch writes under sell.confirm-button and saves immediately. lore-set is passed on
     * to its own handler because it has a further level of arguments.
     */
    private void handleConfirmButton(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(FormatUtil.parse("&cUsage: /sell confirm-button <enable|disable|name-set|lore-set|item-set|slot-set|row-set>"));
            return;
        }

        switch (args[1].toLowerCase()) {
            case "enable" -> {
                plugin.getConfig().set("sell.confirm-button.enabled", true);
                plugin.saveConfig();
                sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>Confirm button <green>enabled<gray>."));
            }
            case "disable" -> {
                plugin.getConfig().set("sell.confirm-button.enabled", false);
                plugin.saveConfig();
                sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>Confirm button <red>disabled<gray>."));
            }
            case "name-set" -> {
                if (args.length < 3) {
                    sender.sendMessage(FormatUtil.parse("&cUsage: /sell confirm-button name-set <name>"));
                    return;
                }
                String name = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length));
                plugin.getConfig().set("sell.confirm-button.name", name);
                plugin.saveConfig();
                sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>Confirm button name set to: " + name));
            }
            case "item-set" -> {
                if (args.length < 3) {
                    sender.sendMessage(FormatUtil.parse("&cUsage: /sell confirm-button item-set <material>"));
                    return;
                }
                // Tokens are joined with underscores and uppercased to match enum constant names,
                // so "gold block" becomes "GOLD_BLOCK".
                String matName = String.join("_", java.util.Arrays.copyOfRange(args, 2, args.length)).toUpperCase();
                try {
                    // The result is discarded; valueOf is called only to test the name. An unknown
                    // name throws IllegalArgumentException and nothing is written.
                    Material.valueOf(matName);
                    plugin.getConfig().set("sell.confirm-button.material", matName);
                    plugin.saveConfig();
                    sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>Confirm button item set to: " + matName));
                } catch (IllegalArgumentException e) {
                    sender.sendMessage(FormatUtil.parse("&cInvalid material: " + matName));
                }
            }
            case "slot-set" -> {
                if (args.length < 3) {
                    sender.sendMessage(FormatUtil.parse("&cUsage: /sell confirm-button slot-set <1-9>"));
                    return;
                }
                try {
                    // The slot is stored exactly as typed, within 1 to 9 inclusive. Text that is
                    // not a whole number reaches the catch below instead of the range message.
                    int slot = Integer.parseInt(args[2]);
                    if (slot < 1 || slot > 9) {
                        sender.sendMessage(FormatUtil.parse("&cSlot must be between 1 and 9."));
                        return;
                    }
                    plugin.getConfig().set("sell.confirm-button.slot", slot);
                    plugin.saveConfig();
                    sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>Confirm button slot set to: " + slot));
                } catch (NumberFormatException e) {
                    sender.sendMessage(FormatUtil.parse("&cInvalid slot: " + args[2]));
                }
            }
            case "row-set" -> {
                if (args.length < 3) {
                    sender.sendMessage(FormatUtil.parse("&cUsage: /sell confirm-button row-set <1-6>"));
                    return;
                }
                try {
                    // Same pattern as slot-set, with the accepted row range 1 to 6 inclusive.
                    int row = Integer.parseInt(args[2]);
                    if (row < 1 || row > 6) {
                        sender.sendMessage(FormatUtil.parse("&cRow must be between 1 and 6."));
                        return;
                    }
                    plugin.getConfig().set("sell.confirm-button.row", row);
                    plugin.saveConfig();
                    sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>Confirm button row set to: " + row));
                } catch (NumberFormatException e) {
                    sender.sendMessage(FormatUtil.parse("&cInvalid row: " + args[2]));
                }
            }
            case "lore-set" -> {
                handleConfirmButtonLoreSet(sender, args);
            }
            default -> sender.sendMessage(FormatUtil.parse("&cUsage: /sell confirm-button <enable|disable|name-set|lore-set|item-set|slot-set|row-set>"));
        }
    }

    /**
     * args[2] picks the lore action. enable and disable only flip the lore flag; line goes one
     * level deeper.
     */
    private void handleConfirmButtonLoreSet(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(FormatUtil.parse("&cUsage: /sell confirm-button lore-set <enable|disable|line>"));
            return;
        }

        switch (args[2].toLowerCase()) {
            case "enable" -> {
                plugin.getConfig().set("sell.confirm-button.lore.enabled", true);
                plugin.saveConfig();
                sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>Confirm button lore <green>enabled<gray>."));
            }
            case "disable" -> {
                plugin.getConfig().set("sell.confirm-button.lore.enabled", false);
                plugin.saveConfig();
                sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>Confirm button lore <red>disabled<gray>."));
            }
            case "line" -> {
                handleLoreLine(sender, args);
            }
            default -> sender.sendMessage(FormatUtil.parse("&cUsage: /sell confirm-button lore-set <enable|disable|line>"));
        }
    }

    private void handleLoreLine(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(FormatUtil.parse("&cUsage: /sell confirm-button lore-set line <add|remove|set>"));
            return;
        }

        // Loaded before the action switch so that remove and set can check their numbers against
        // its current size.
        List<String> loreLines = new ArrayList<>(plugin.getConfig().getStringList("sell.confirm-button.lore.lines"));

        switch (args[3].toLowerCase()) {
            case "add" -> {
                if (args.length < 5) {
                    sender.sendMessage(FormatUtil.parse("&cUsage: /sell confirm-button lore-set line add <text>"));
                    return;
                }
                String text = String.join(" ", java.util.Arrays.copyOfRange(args, 4, args.length));
                loreLines.add(text);
                plugin.getConfig().set("sell.confirm-button.lore.lines", loreLines);
                plugin.saveConfig();
                sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>Lore line added: " + text));
            }
            case "remove" -> {
                if (args.length < 5) {
                    sender.sendMessage(FormatUtil.parse("&cUsage: /sell confirm-button lore-set line remove <number>"));
                    return;
                }
                try {
                    int num = Integer.parseInt(args[4]);
                    // Checked first because remove(num - 1) would throw for an index outside the
                    // list; the message reports the current total.
                    if (num < 1 || num > loreLines.size()) {
                        sender.sendMessage(FormatUtil.parse("&cLine " + num + " does not exist. Total: " + loreLines.size()));
                        return;
                    }
                    loreLines.remove(num - 1);
                    plugin.getConfig().set("sell.confirm-button.lore.lines", loreLines);
                    plugin.saveConfig();
                    sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>Lore line <red>" + num + " <gray>removed."));
                } catch (NumberFormatException e) {
                    sender.sendMessage(FormatUtil.parse("&cInvalid line number: " + args[4]));
                }
            }
            case "set" -> {
                // set needs both a line number and at least one word of text, hence six tokens.
                if (args.length < 6) {
                    sender.sendMessage(FormatUtil.parse("&cUsage: /sell confirm-button lore-set line set <number> <text>"));
                    return;
                }
                try {
                    int num = Integer.parseInt(args[4]);
                    if (num < 1 || num > loreLines.size()) {
                        sender.sendMessage(FormatUtil.parse("&cLine " + num + " does not exist. Total: " + loreLines.size()));
                        return;
                    }
                    // Tokens from index 5 onward are joined with spaces, so the new line text may
                    // contain spaces.
                    String text = String.join(" ", java.util.Arrays.copyOfRange(args, 5, args.length));
                    loreLines.set(num - 1, text);
                    plugin.getConfig().set("sell.confirm-button.lore.lines", loreLines);
                    plugin.saveConfig();
                    sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>Lore line " + num + " <gray>set to: " + text));
                } catch (NumberFormatException e) {
                    sender.sendMessage(FormatUtil.parse("&cInvalid line number: " + args[4]));
                }
            }
            default -> sender.sendMessage(FormatUtil.parse("&cUsage: /sell confirm-button lore-set line <add|remove|set>"));
        }
    }

    /**
     * Needs the blacklist permission on top of admin, checked even before the usage message.
     * enable and disable toggle the whole system through the manager, while add and remove resolve
     * a readable name the same way handleItem does.
     */
    private void handleBlacklistItem(CommandSender sender, String[] args) {
        if (!sender.hasPermission("donutsell.item.blacklist")) return;

        if (args.length < 2) {
            sender.sendMessage(FormatUtil.parse("&cUsage: /sell blacklist-item <add|remove|enable|disable> [material]"));
            return;
        }

        switch (args[1].toLowerCase()) {
            case "enable" -> {
                plugin.getBlacklistManager().setSystemEnabled(true);
                sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>Blacklist system <green>enabled<gray>."));
            }
            case "disable" -> {
                plugin.getBlacklistManager().setSystemEnabled(false);
                sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>Blacklist system <red>disabled<gray>."));
            }
            case "add" -> {
                if (args.length < 3) {
                    sender.sendMessage(FormatUtil.parse("&cUsage: /sell blacklist-item add <material>"));
                    return;
                }
                // All tokens after the mode are joined so that multi-word readable names resolve.
                String input = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length)).trim();
                Material mat = plugin.getPriceManager().getMaterialByReadableName(input);
                if (mat == null) {
                    sender.sendMessage(FormatUtil.parse("&cInvalid item."));
                    return;
                }
                if (plugin.getBlacklistManager().blacklist(mat)) {
                    sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>" + FormatUtil.toDisplayName(mat.name()) + " <#00FF00>has been blacklisted."));
                } else {
                    sender.sendMessage(FormatUtil.parse("&c" + FormatUtil.toDisplayName(mat.name()) + " is already blacklisted."));
                }
            }
            case "remove" -> {
                if (args.length < 3) {
                    sender.sendMessage(FormatUtil.parse("&cUsage: /sell blacklist-item remove <material>"));
                    return;
                }
                String input = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length)).trim();
                Material mat = plugin.getPriceManager().getMaterialByReadableName(input);
                if (mat == null) {
                    sender.sendMessage(FormatUtil.parse("&cInvalid item."));
                    return;
                }
                if (plugin.getBlacklistManager().unblacklist(mat)) {
                    sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>" + FormatUtil.toDisplayName(mat.name()) + " <#00FF00>has been unblacklisted."));
                } else {
                    sender.sendMessage(FormatUtil.parse("&c" + FormatUtil.toDisplayName(mat.name()) + " is not blacklisted."));
                }
            }
            default -> sender.sendMessage(FormatUtil.parse("&cUsage: /sell blacklist-item <add|remove|enable|disable> [material]"));
        }
    }

    /**
     * With no value it prints the stored multiplier, defaulting to 1.0, plus a note and usage, and
     * changes nothing.
     */
    private void handleMultiplier(CommandSender sender, String[] args) {
        if (args.length < 2) {
            double current = plugin.getConfig().getDouble("prices-multiplier", 1.0D);
            sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>Current config multiplier: " + current + "x"));
            sender.sendMessage(FormatUtil.parse("&7Note: donutsell.multiplier.X permissions override this per-player."));
            sender.sendMessage(FormatUtil.parse("&7Usage: /sell multiplier <number>"));
            return;
        }

        // Lowercasing first lets replace strip both "x" and "X", so "1.5x", "1.5X" and "1.5" all
        // parse to 1.5.
        String input = args[1].toLowerCase().replace("x", "").trim();
        double mult;

        try {
            mult = Double.parseDouble(input);
        } catch (NumberFormatException e) {
            sender.sendMessage(FormatUtil.parse("&cInvalid multiplier: " + args[1]));
            return;
        }

        // Zero and negative multipliers are rejected before anything is saved.
        if (mult <= 0) {
            sender.sendMessage(FormatUtil.parse("&cMultiplier must be greater than 0."));
            return;
        }

        plugin.getConfig().set("prices-multiplier", mult);
        plugin.saveConfig();
        sender.sendMessage(FormatUtil.parse("&#A503FC<bold>DonutSell</bold> <white>Default multiplier set to " + mult + "x<gray>."));
    }

    /**
     * Returns nothing to senders without the admin permission, matching onCommand, which runs no
     * subcommand for them. The last element of args is the token being typed.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("donutsell.admin")) return Collections.emptyList();

        if (args.length == 1) {
            return filterStart(args[0], ROOT_SUBCOMMANDS);
        }

        String sub = args[0].toLowerCase();

        // reload takes no further arguments.
        if (sub.equals("reload")) return Collections.emptyList();

        if (sub.equals("item")) return tabCompleteItem(args);

        if (sub.equals("set-price")) return tabCompleteSetPrice(args);

        if (sub.equals("worth-lore")) {
            if (args.length == 2) {
                return filterStart(args[1], Arrays.asList("enable", "disable", "set"));
            }
            if (args.length == 3 && args[1].equalsIgnoreCase("set")) {
                // Offers the stored format as the only suggestion so it can be edited instead of
                // retyped; the literal default is used when nothing is stored.
                String current = plugin.getConfig().getString("worth-lore.format", "&7Worth: &#00FF00$&f[amount]");
                return Collections.singletonList(current);
            }
        }

        if (sub.equals("confirm-button")) {
            if (args.length == 2) {
                return filterStart(args[1], Arrays.asList("enable", "disable", "name-set", "lore-set", "item-set", "slot-set", "row-set"));
            }
            if (args.length >= 3) {
                String cbSub = args[1].toLowerCase();
                // Cases that do not return, for example when more tokens are typed than a case
                // handles, leave this switch and end at the empty list at the bottom.
                switch (cbSub) {
                    case "name-set" -> {
                        if (args.length == 3) {
                            String current = plugin.getConfig().getString("sell.confirm-button.name", "&#00FF00$ &f[amount]");
                            return Collections.singletonList(current);
                        }
                    }
                    case "item-set" -> {
                        if (args.length == 3) {
                            List<String> mats = new ArrayList<>();
                            String input = args[2].toLowerCase();
                            // Suggests display names of item materials other than AIR that start
                            // with the typed text; item-set later joins their words with
                            // underscores to rebuild the enum name.
                            for (Material mat : Material.values()) {
                                if (!mat.isItem() || mat == Material.AIR) continue;
                                String name = FormatUtil.toDisplayName(mat.name());
                                if (name.toLowerCase().startsWith(input)) mats.add(name);
                            }
                            return mats;
                        }
                    }
                    case "slot-set" -> {
                        if (args.length == 3) {
                            // Puts the configured slot, default 9, at the front. remove(Object)
                            // drops the matching string if present, so a stored value outside 1 to
                            // 9 is only prepended.
                            List<String> slots = new ArrayList<>(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9"));
                            String current = String.valueOf(plugin.getConfig().getInt("sell.confirm-button.slot", 9));
                            slots.remove(current);
                            slots.add(0, current);
                            return slots;
                        }
                    }
                    case "row-set" -> {
                        if (args.length == 3) {
                            List<String> rows = new ArrayList<>(Arrays.asList("1", "2", "3", "4", "5", "6"));
                            // The row default falls back to sell.rows, then to 6, before the
                            // current value is moved to the front.
                            String current = String.valueOf(plugin.getConfig().getInt("sell.confirm-button.row", plugin.getConfig().getInt("sell.rows", 6)));
                            rows.remove(current);
                            rows.add(0, current);
                            return rows;
                        }
                    }
                    case "lore-set" -> {
                        if (args.length == 3) {
                            return filterStart(args[2], Arrays.asList("enable", "disable", "line"));
                        }
                        if (args.length == 4 && args[2].equalsIgnoreCase("line")) {
                            return filterStart(args[3], Arrays.asList("add", "remove", "set"));
                        }
                        // Offers every existing line number from 1 upward; the list is empty when
                        // no lore lines are stored.
                        if (args.length == 5 && args[2].equalsIgnoreCase("line") && (args[3].equalsIgnoreCase("remove") || args[3].equalsIgnoreCase("set"))) {
                            List<String> loreLines = plugin.getConfig().getStringList("sell.confirm-button.lore.lines");
                            List<String> nums = new ArrayList<>();
                            for (int i = 1; i <= loreLines.size(); i++) nums.add(String.valueOf(i));
                            return nums;
                        }
                        // Once a valid line number is typed for set, its current text is offered
                        // so it can be edited; an invalid or out-of-range number gives no
                        // suggestion.
                        if (args.length == 6 && args[2].equalsIgnoreCase("line") && args[3].equalsIgnoreCase("set")) {
                            try {
                                int num = Integer.parseInt(args[4]);
                                List<String> loreLines = plugin.getConfig().getStringList("sell.confirm-button.lore.lines");
                                if (num >= 1 && num <= loreLines.size()) {
                                    return Collections.singletonList(loreLines.get(num - 1));
                                }
                            } catch (NumberFormatException ignored) {}
                        }
                    }
                }
            }
        }

        if (sub.equals("blacklist-item")) {
            if (args.length == 2) {
                return filterStart(args[1], Arrays.asList("add", "remove", "enable", "disable"));
            }
            if (args.length >= 3) {
                String mode = args[1].toLowerCase();
                if (mode.equals("add") || mode.equals("remove")) {
                    // Joins every token after the mode so that multi-word names are matched
                    // against the whole typed text.
                    String typed = String.join(" ", java.util.Arrays.copyOfRange(args, 2, args.length)).trim().toLowerCase();
                    List<String> out = new ArrayList<>();
                    for (String name : plugin.getPriceManager().getReadableMaterialNames()) {
                        if (name.toLowerCase().startsWith(typed)) {
                            out.add(name);
                        }
                    }
                    return out;
                }
            }
        }

        // The stored value, with an x appended, comes first, followed by fixed presets. None of
        // them are filtered by what has been typed.
        if (sub.equals("multiplier") && args.length == 2) {
            List<String> values = new ArrayList<>();
            values.add(plugin.getConfig().getDouble("prices-multiplier", 1.0D) + "x");
            values.add("1x");
            values.add("1.5x");
            values.add("2x");
            values.add("3x");
            return values;
        }

        return Collections.emptyList();
    }

    /**
     * Joins everything after item and tries three cases in order: an exact readable name offers
     * the name with each action, a name followed by a space and a partial action offers the
     * matching actions, and anything else offers names starting with the text. Example: "oak log
     * se" against a name "Oak Log" yields "Oak Log set-price".
     */
    private List<String> tabCompleteItem(String[] args) {
        String joined = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)).trim();
        List<String> actions = Arrays.asList("blacklist", "unblacklist", "set-price");

        for (String readable : plugin.getPriceManager().getReadableMaterialNames()) {
            if (joined.equalsIgnoreCase(readable)) {
                List<String> out = new ArrayList<>();
                for (String action : actions) out.add(readable + " " + action);
                return out;
            }

            // The trailing space in the test stops one name matching as a prefix of a longer
            // name's first word.
            if (joined.toLowerCase().startsWith(readable.toLowerCase() + " ")) {
                // Cuts off the name's length and trims, leaving only the partly typed action.
                String actionTyped = joined.substring(readable.length()).trim().toLowerCase();
                List<String> out = new ArrayList<>();
                for (String action : actions) {
                    if (action.startsWith(actionTyped)) out.add(readable + " " + action);
                }
                // When no action matches, the loop goes on to the next name and may end in the
                // plain prefix list below.
                if (!out.isEmpty()) {
                    // Once set-price is typed in full, a price placeholder replaces the action
                    // list.
                    if (actionTyped.equals("set-price")) {
                        return Collections.singletonList(readable + " set-price <price>");
                    }
                    return out;
                }
            }
        }

        List<String> suggestions = new ArrayList<>();
        String lower = joined.toLowerCase();
        for (String name : plugin.getPriceManager().getReadableMaterialNames()) {
            if (name.toLowerCase().startsWith(lower)) suggestions.add(name);
        }
        return suggestions;
    }

    /**
     * Joins everything after set-price. When that text already resolves to a target, it shows a
     * price placeholder; otherwise it offers material names first and then special price keys that
     * start with the text.
     */
    private List<String> tabCompleteSetPrice(String[] args) {
        String typed = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)).trim();

        if (isValidSetPriceTarget(typed)) {
            return Collections.singletonList("<price>");
        }

        String lowerTyped = typed.toLowerCase();
        List<String> suggestions = new ArrayList<>();

        for (String name : plugin.getPriceManager().getReadableMaterialNames()) {
            if (name.toLowerCase().startsWith(lowerTyped)) suggestions.add(name);
        }

        for (String key : plugin.getPriceManager().getReadableSpecialPriceKeys()) {
            if (key.toLowerCase().startsWith(lowerTyped)) suggestions.add(key);
        }

        return suggestions;
    }

    /**
     * Uses the same resolution order as handleSetPrice, special key first and then material. Blank
     * input returns false so an empty argument lists names instead of the placeholder.
     */
    private boolean isValidSetPriceTarget(String input) {
        if (input == null || input.isBlank()) return false;

        if (plugin.getPriceManager().resolveReadableKey(input) != null) {
            return true;
        }

        return plugin.getPriceManager().getMaterialByReadableName(input) != null;
    }

    /**
     * Only the input is lowercased, so matching is case-insensitive only when the options are
     * lowercase, as they are at every call here. Empty input matches every option.
     */
    private List<String> filterStart(String input, List<String> options) {
        List<String> result = new ArrayList<>();
        for (String o : options) {
            if (o.startsWith(input.toLowerCase())) result.add(o);
        }
        return result;
    }
}
