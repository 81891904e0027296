/*
 * Answers the /worth command. With no arguments a player gets the worth GUI. Otherwise all
 * arguments are joined into one string and tried in order: first as a special price key for an
 * enchanted book or potion (TYPE.NAME.LEVEL), then as a readable material name, and finally, for a
 * player, as the stack held in the main hand; if all three fail, a not-found reply is sent. When
 * the sender is a player, lookups use the price manager's overloads that take the player. Message
 * templates, the choice between chat and action bar, and the not-found sound all come from the
 * worth config, with built-in defaults.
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
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * /worth  →  opens GUI
 * /worth <readable-item>  →  prints price
 * /worth <unknown> while holding an item  →  prints price of held stack
 */
public final class WorthCommand implements CommandExecutor, TabCompleter {

    private final DonutSell plugin;

    public WorthCommand(DonutSell plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command,
                              String label, String[] args) {
        // A sender without permission is turned away with no message.
        if (!sender.hasPermission("donutsell.worth.use")) return true;

        if (args.length == 0) {
            // Open GUI
            if (sender instanceof Player player) {
                plugin.getWorthGUI().open(player);
            } else {
                // The console gets plain text that is not passed through FormatUtil.
                sender.sendMessage("Only players can open the worth GUI.");
            }
            return true;
        }

        // Joining with spaces lets names of several words, such as "oak log", arrive as one lookup
        // string.
        String input = String.join(" ", args).trim();
        // player stays null for the console, and every later lookup then uses the overload without
        // a player.
        Player player = (sender instanceof Player p) ? p : null;

        // 1. Special worth keys (ENCHANTED_BOOK.*, POTION.*, SPLASH_POTION.*, LINGERING_POTION.*)
        String specialKey = plugin.getPriceManager().resolveReadableKey(input);
        // Special keys are tried first, so input that resolves both ways is priced as a special
        // key.
        if (specialKey != null) {
            handleSpecialWorth(sender, player, specialKey);
            return true;
        }

        // 2. Regular material worth by readable name
        Material mat = plugin.getPriceManager().getMaterialByReadableName(input);
        // A unit price for a single item; the stack size plays no part on this path.
        if (mat != null) {
            double price = player != null
                    ? plugin.getPriceManager().getPrice(mat, player)
                    : plugin.getPriceManager().getPrice(mat);
            sendWorthMessage(sender, FormatUtil.toDisplayName(mat.name()), price);
            return true;
        }

        // 3. Fall back: held item
        if (player != null) {
            ItemStack held = player.getInventory().getItemInMainHand();
            // Both null and AIR count as an empty hand, which also leads to not-found.
            if (held != null && held.getType() != Material.AIR) {
                double unitPrice  = plugin.getSellManager().getItemPrice(held, player);
                // The total is the unit price times the stack size: a unit price of 0.5 on a stack
                // of 64 gives 32.0.
                double totalPrice = unitPrice * held.getAmount();
                String displayName = buildHeldDisplayName(held);

                String heldMsg = plugin.getWorthConfig().getString("messages.held-item-worth",
                        "&#008ad3[amount] [item] &7is worth &#00FF00$[price]");
                // replace swaps every copy of each placeholder, and a template missing one simply
                // leaves that value out.
                String formatted = heldMsg
                        .replace("[amount]", String.valueOf(held.getAmount()))
                        .replace("[item]",   displayName)
                        .replace("[price]",  FormatUtil.formatMoney(totalPrice));

                // Chat and action bar are switched separately; if both are off, nothing is shown,
                // yet the command still counts as handled.
                if (plugin.getWorthConfig().getBoolean("messages.held-item-chat", true))
                    player.sendMessage(FormatUtil.parse(formatted));
                if (plugin.getWorthConfig().getBoolean("messages.held-item-actionbar", true))
                    player.sendActionBar(FormatUtil.parse(formatted));
                return true;
            }
        }

        sendNotFoundMessage(sender);
        return true;
    }

    /**
     * Expects exactly three dot-separated parts, for example "ENCHANTED_BOOK.<name>.3" gives type,
     * name and level 3. A name that itself contains a dot gives more parts and ends in not-found.
     */
    private void handleSpecialWorth(CommandSender sender, Player player, String specialKey) {
        String[] parts = specialKey.split("\\.");
        if (parts.length != 3) { sendNotFoundMessage(sender); return; }

        String type = parts[0];
        String name = parts[1];
        int    level;
        // A level that is not an integer is treated as an unknown item, not as an error.
        try { level = Integer.parseInt(parts[2]); }
        catch (NumberFormatException e) { sendNotFoundMessage(sender); return; }

        if (type.equals("ENCHANTED_BOOK")) {
            org.bukkit.enchantments.Enchantment ench =
                    plugin.getPriceManager().getEnchantmentByName(name);
            if (ench == null) { sendNotFoundMessage(sender); return; }
            double price = player != null
                    ? plugin.getPriceManager().getEnchantedBookPrice(ench, level, player)
                    : plugin.getPriceManager().getEnchantedBookPrice(ench, level);
            sendWorthMessage(sender, buildEnchantDisplay(ench, level), price);
            return;
        }

        // Any type other than the three potion kinds maps to null and ends in not-found.
        Material potionMat = switch (type) {
            case "POTION"          -> Material.POTION;
            case "SPLASH_POTION"   -> Material.SPLASH_POTION;
            case "LINGERING_POTION"-> Material.LINGERING_POTION;
            default                -> null;
        };
        if (potionMat == null) { sendNotFoundMessage(sender); return; }

        // PotionType.valueOf matches case-sensitively; the catch turns an unknown name into the
        // not-found reply.
        try {
            org.bukkit.potion.PotionType pt =
                    org.bukkit.potion.PotionType.valueOf(name);
            double price = player != null
                    ? plugin.getPriceManager().getPotionPrice(potionMat, pt, level, player)
                    : plugin.getPriceManager().getPotionPrice(potionMat, pt, level);
            sendWorthMessage(sender, buildPotionDisplay(potionMat, pt, level), price);
        } catch (IllegalArgumentException e) {
            sendNotFoundMessage(sender);
        }
    }

    /**
     * Works out a readable name for the held stack. Enchanted books and potions get special
     * wording; any other item uses its material name.
     */
    private String buildHeldDisplayName(ItemStack held) {
        Material mat = held.getType();
        if (mat == Material.ENCHANTED_BOOK
                && held.getItemMeta() instanceof org.bukkit.inventory.meta.EnchantmentStorageMeta esm
                && !esm.getStoredEnchants().isEmpty()) {
            // Only the first stored enchantment, in the map's iteration order, is shown, even when
            // a book holds several.
            var first = esm.getStoredEnchants().entrySet().iterator().next();
            return buildEnchantDisplay(first.getKey(), first.getValue());
        }
        if ((mat == Material.POTION || mat == Material.SPLASH_POTION
                || mat == Material.LINGERING_POTION)
                && held.getItemMeta() instanceof org.bukkit.inventory.meta.PotionMeta pm
                && pm.getBasePotionType() != null) {
            org.bukkit.potion.PotionType pt = pm.getBasePotionType();
            // The level is only for display: a base type named STRONG_* shows as II, and any other
            // type shows as I.
            int level = pt.name().startsWith("STRONG_") ? 2 : 1;
            return buildPotionDisplay(mat, pt, level);
        }
        return FormatUtil.toDisplayName(mat.name());
    }

    private String buildEnchantDisplay(org.bukkit.enchantments.Enchantment ench, int level) {
        String base = FormatUtil.toDisplayName(ench.getKey().getKey());
        // Enchantments whose maximum level is 1 show no numeral, so the level argument is ignored
        // for them.
        if (ench.getMaxLevel() == 1) return base;
        return base + " " + toRoman(level);
    }

    private String buildPotionDisplay(Material mat, org.bukkit.potion.PotionType pt, int level) {
        // Ordinary potions get no prefix; only splash and lingering potions are marked.
        String prefix = switch (mat) {
            case SPLASH_POTION    -> "Splash ";
            case LINGERING_POTION -> "Lingering ";
            default               -> "";
        };
        return prefix + FormatUtil.toDisplayName(pt.name()) + " " + toRoman(level);
    }

    /**
     * Only 1 to 10 become numerals; any other value, such as 0, 11 or a negative number, is shown
     * as plain digits.
     */
    private String toRoman(int n) {
        return switch (n) {
            case 1 -> "I"; case 2 -> "II"; case 3 -> "III"; case 4 -> "IV";
            case 5 -> "V"; case 6 -> "VI"; case 7 -> "VII"; case 8 -> "VIII";
            case 9 -> "IX"; case 10 -> "X"; default -> String.valueOf(n);
        };
    }

    /**
     * Chat output can go to any sender, but the action bar is sent only when the sender is a
     * player.
     */
    private void sendWorthMessage(CommandSender sender, String displayName, double price) {
        String template = plugin.getWorthConfig().getString(
                "messages.worth", "&#008ad3[item] &7is worth &#00FF00$[price]");
        String formatted = template
                .replace("[item]",  displayName)
                .replace("[price]", FormatUtil.formatMoney(price));

        if (plugin.getWorthConfig().getBoolean("messages.worth-chat", true))
            sender.sendMessage(FormatUtil.parse(formatted));
        if (sender instanceof Player player
                && plugin.getWorthConfig().getBoolean("messages.worth-actionbar", true))
            player.sendActionBar(FormatUtil.parse(formatted));
    }

    /**
     * Not-found feedback has three separate switches: chat for any sender, and action bar and
     * sound for players only.
     */
    private void sendNotFoundMessage(CommandSender sender) {
        String msg = plugin.getWorthConfig().getString(
                "messages.not-found",
                "&cUnfortunately we could not find a price for this item.");
        if (plugin.getWorthConfig().getBoolean("messages.not-found-chat", true))
            sender.sendMessage(FormatUtil.parse(msg));
        if (sender instanceof Player player) {
            if (plugin.getWorthConfig().getBoolean("messages.not-found-actionbar", true))
                player.sendActionBar(FormatUtil.parse(msg));
            if (plugin.getWorthConfig().getBoolean("sounds.not-found.enabled", true)) {
                // Any exception thrown while playing the configured sound is caught and dropped,
                // so a bad sound setting cannot stop the command from finishing.
                try {
                    player.playSound(player.getLocation(),
                            plugin.getWorthConfig().getString("sounds.not-found.sound",
                                    "entity.villager.no"),
                            (float) plugin.getWorthConfig().getDouble("sounds.not-found.volume", 1.0f),
                            (float) plugin.getWorthConfig().getDouble("sounds.not-found.pitch",  1.0f));
                } catch (Exception ignored) {}
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                       String alias, String[] args) {
        if (!sender.hasPermission("donutsell.worth.use")) return Collections.emptyList();
        // Matching runs against the whole typed line, so names of several words are compared word
        // by word.
        String typed = String.join(" ", args).toLowerCase();
        // Only the last argument is replaced, so each name comes without the words already typed
        int lastArgStart = typed.lastIndexOf(' ') + 1;
        List<String> suggestions = new ArrayList<>();
        // With args "oak" and "l", typed is "oak l" and lastArgStart is 4; "Oak Log" matches and
        // "Log" is suggested, which replaces only the last argument.
        for (String name : plugin.getPriceManager().getReadableMaterialNames())
            if (name.toLowerCase().startsWith(typed))
                suggestions.add(name.substring(lastArgStart));
        // Special keys get the same treatment; for input of one word, lastArgStart is 0 and the
        // whole key is suggested.
        for (String key : plugin.getPriceManager().getReadableSpecialPriceKeys())
            if (key.toLowerCase().startsWith(typed))
                suggestions.add(key.substring(lastArgStart));
        return suggestions;
    }
}
