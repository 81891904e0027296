package com.beltevio.donutsell;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Converts text between "&" colour codes, "&#RRGGBB" hex colours, MiniMessage and legacy "§"
 * strings.
 */
public final class FormatUtil {

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    /**
     * Matches only 0-9, a-f, k-o and r in either case. Any other character after "&" stays plain
     * text.
     */
    private static final Pattern LEGACY = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    private static final Map<Character, String> LEGACY_TAGS = Map.ofEntries(
        Map.entry('0', "black"), Map.entry('1', "dark_blue"), Map.entry('2', "dark_green"),
        Map.entry('3', "dark_aqua"), Map.entry('4', "dark_red"), Map.entry('5', "dark_purple"),
        Map.entry('6', "gold"), Map.entry('7', "gray"), Map.entry('8', "dark_gray"),
        Map.entry('9', "blue"), Map.entry('a', "green"), Map.entry('b', "aqua"),
        Map.entry('c', "red"), Map.entry('d', "light_purple"), Map.entry('e', "yellow"),
        Map.entry('f', "white"), Map.entry('k', "obfuscated"), Map.entry('l', "bold"),
        Map.entry('m', "strikethrough"), Map.entry('n', "underlined"), Map.entry('o', "italic"),
        Map.entry('r', "reset"));

    private FormatUtil() {}

    /**
     * Turns "&x" codes and "&#RRGGBB" colours into a legacy "§" string (titles of inventories).
     */
    public static String colorize(String text) {
        if (text == null) return "";
        Matcher hex = HEX.matcher(text);
        StringBuilder out = new StringBuilder();
        while (hex.find()) {
            StringBuilder code = new StringBuilder("§x");
            // Each hex digit gets its own "§", lower-cased. For example, "&#00FF00" becomes
            // "§x§0§0§f§f§0§0".
            for (char c : hex.group(1).toCharArray()) code.append('§').append(Character.toLowerCase(c));
            // quoteReplacement makes appendReplacement take the text literally instead of reading
            // "$" or "\" as group references.
            hex.appendReplacement(out, Matcher.quoteReplacement(code.toString()));
        }
        hex.appendTail(out);
        return LEGACY.matcher(out.toString()).replaceAll(m -> "§" + m.group(1).toLowerCase());
    }

    /**
     * Parses a message mixing "&x" codes, "&#RRGGBB" colours and MiniMessage tags such as
     * {@code <bold>}, {@code <#00FF00>} and {@code <gray>}. Unknown tags like {@code <item>} stay text.
     */
    public static Component parse(String text) {
        if (text == null || text.isEmpty()) return Component.empty();
        // "&#00FF00" becomes "<#00FF00>" and "&l" becomes "<bold>", so all three syntaxes go
        // through a single MiniMessage pass.
        String tags = HEX.matcher(text).replaceAll("<#$1>");
        tags = LEGACY.matcher(tags).replaceAll(m ->
            "<" + LEGACY_TAGS.get(Character.toLowerCase(m.group(1).charAt(0))) + ">");
        return MiniMessage.miniMessage().deserialize(tags);
    }

    /**
     * Like {@link #parse(String)}, with italics off (item names and lore are italic by default).
     */
    public static Component parseNoItalic(String text) {
        // decorationIfAbsent keeps any italic that the text sets explicitly.
        return parse(text).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    /**
     * Formats money as "1,234.50".
     */
    public static String formatMoney(double amount) {
        // Locale.US fixes comma grouping and a dot decimal regardless of the server locale. For
        // example, 1234.5 becomes "1,234.50".
        return String.format(Locale.US, "%,.2f", amount);
    }

    /**
     * Turns an internal name such as "DIAMOND_SWORD" or "feather_falling" into "Diamond Sword".
     */
    public static String toDisplayName(String name) {
        if (name == null || name.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        // Locale.ROOT stops "I" from lower-casing to a dotless i under a Turkish default locale.
        for (String word : name.toLowerCase(Locale.ROOT).split("_")) {
            // Empty pieces from leading, trailing or doubled underscores are dropped, so "_A__B_"
            // becomes "A B".
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }
}
