/*
 * Holds sell prices for plain materials and for special items (potions by effect and level,
 * enchanted books by enchantment and level), read from prices.yml into two concurrent maps by
 * load(), which must run before anything touching priceConfig. Getters take a base price (a
 * temporary price from the API, a special key, the material price or the default) and multiply it
 * by the player's multiplier from the plugin. Setters update the map, mirror the change into the
 * YAML tree and write the file at once. The readable-name helpers turn display text such as
 * "Sharpness V" into the uppercase TYPE.NAME.LEVEL keys stored in specialPrices.
 */
package com.beltevio.donutsell;

import com.beltevio.donutsell.api.DonutSellAPI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionType;

public final class PriceManager {

    private final DonutSell          plugin;
    private final File               priceFile;
    private FileConfiguration        priceConfig;

    /**
     * Materials missing here fall back to defaultPrice in the material getters.
     */
    private final ConcurrentHashMap<Material, Double> prices = new ConcurrentHashMap<>();
    /**
     * Keys are uppercase TYPE.NAME.LEVEL strings; getSpecialPrice returns 0 for a missing key,
     * while the potion and book getters fall back to the material price instead.
     */
    private final ConcurrentHashMap<String, Double>   specialPrices = new ConcurrentHashMap<>();
    /**
     * Volatile so a value set by load() on one thread is seen by readers on others.
     */
    private volatile double defaultPrice = 1.0;

    public PriceManager(DonutSell plugin) {
        this.plugin    = plugin;
        this.priceFile = new File(plugin.getDataFolder(), "prices.yml");
    }

    public void load() {
        // Copies the bundled file only when absent, so an edited file is never overwritten here.
        if (!priceFile.exists()) plugin.saveResource("prices.yml", false);
        try {
            priceConfig = loadPriceConfig();
        } catch (Exception e) {
            plugin.getLogger().severe("prices.yml is broken — regenerating defaults.");
            // The bundled copy replaces the broken file; if it also fails to load, the
            // IllegalStateException leaves load().
            plugin.saveResource("prices.yml", true);
            priceConfig = loadPriceConfig();
        }

        // Read from the main config, not prices.yml.
        defaultPrice = plugin.getConfig().getDouble("default-price", 1.0);
        // Cleared before refilling so entries deleted from the file disappear on reload.
        prices.clear();
        specialPrices.clear();

        for (String key : priceConfig.getKeys(false)) {
            double price = parsePrice(key);
            // Negative prices become 0.
            if (price < 0) price = 0.0;

            // Any dotted key counts as special and is stored without validation, e.g.
            // "potion.swiftness.2" becomes POTION.SWIFTNESS.2, while "diamond" becomes Material
            // DIAMOND.
            if (key.contains(".")) {
                specialPrices.put(key.toUpperCase(), price);
            } else {
                // Plain material keys
                try {
                    prices.put(Material.valueOf(key.toUpperCase()), price);
                } catch (IllegalArgumentException ex) {
                    plugin.getLogger().warning("Invalid material in prices.yml: " + key);
                }
            }
        }
        plugin.getLogger().info("Loaded " + prices.size() + " prices and " + specialPrices.size() + " special prices.");
    }

    // --- Price Getters ---

    public double getPrice(Material material, Player player) {
        DonutSellAPI api = DonutSellAPI.getInstance();
        // The API instance may be absent, in which case only the permanent price applies.
        Double temporary = api != null ? api.getTemporaryPrice(material) : null;
        // A temporary price replaces the configured one, e.g. permanent 10, no temporary,
        // multiplier 1.5 gives 15.
        double base = temporary != null ? temporary : getPermanentPrice(material);
        return base * plugin.getPlayerMultiplier(player);
    }

    // The configured price, without temporary prices and multipliers
    public double getPermanentPrice(Material material) {
        return prices.getOrDefault(material, defaultPrice);
    }

    public boolean hasExplicitPrice(Material material) {
        return prices.containsKey(material);
    }

    public double getSpecialPrice(String key) {
        if (key == null) return 0.0;
        // Uppercased to match how keys are stored, so lookups ignore case.
        return specialPrices.getOrDefault(key.toUpperCase(), 0.0);
    }

    public double getPrice(Material material) {
        return getPrice(material, null);
    }

    public double getPotionPrice(Material material, PotionType type, int level, Player player) {
        if (material == null || type == null) return getPrice(material, player);
        
        // STRONG_ is stripped so a strong variant shares its base effect's key, e.g. POTION with
        // STRONG_SWIFTNESS at level 2 gives "POTION.SWIFTNESS.2".
        String key = (material.name() + "." + type.name().replaceFirst("^STRONG_", "") + "." + level).toUpperCase();
        Double specific = specialPrices.get(key);
        
        // Use specific price if exists, otherwise fall back to material price
        double base = (specific != null) ? specific : prices.getOrDefault(material, defaultPrice);
        return base * plugin.getPlayerMultiplier(player);
    }

    public double getPotionPrice(Material material, PotionType type, int level) {
        return getPotionPrice(material, type, level, null);
    }

    public double getEnchantedBookPrice(Enchantment enchantment, int level, Player player) {
        if (enchantment == null) return getPrice(Material.ENCHANTED_BOOK, player);
        
        // Uses only the key's path part, e.g. minecraft:sharpness at level 5 gives
        // "ENCHANTED_BOOK.SHARPNESS.5".
        String key = "ENCHANTED_BOOK." + enchantment.getKey().getKey().toUpperCase() + "." + level;
        Double specific = specialPrices.get(key);
        
        double base = (specific != null) ? specific : prices.getOrDefault(Material.ENCHANTED_BOOK, defaultPrice);
        return base * plugin.getPlayerMultiplier(player);
    }

    public double getEnchantedBookPrice(Enchantment enchantment, int level) {
        return getEnchantedBookPrice(enchantment, level, null);
    }

    public double getDefaultPrice() {
        // The multiplier is asked for with a null player.
        double mult = plugin.getPlayerMultiplier(null);
        return defaultPrice * mult;
    }

    public double getRawDefaultPrice() {
        return defaultPrice;
    }

    /**
     * Both return the live maps, so callers see later changes and any writes go straight into this
     * manager's state.
     */
    public Map<Material, Double> getAllPrices() { return prices; }
    public Map<String, Double> getAllSpecialPrices() { return specialPrices; }

    // --- Price Setters ---

    public void setPrice(Material material, double price) {
        // Each call rewrites the whole file through save().
        if (price < 0) price = 0.0;
        prices.put(material, price);
        priceConfig.set(material.name(), price);
        save();
    }

    public void removePrice(Material material) {
        prices.remove(material);
        // Setting null deletes the key from the YAML tree.
        priceConfig.set(material.name(), null);
        save();
    }

    public void setSpecialPrice(String key, double price) {
        if (key == null) return;
        if (price < 0) price = 0.0;
        String upperKey = key.toUpperCase();
        specialPrices.put(upperKey, price);
        // Stored uppercase; the '|' path separator keeps the dots in the key from creating nested
        // sections.
        priceConfig.set(upperKey, price);
        save();
    }

    // --- Readable Name Matching (Item Names) ---

    public Material getMaterialByReadableName(String input) {
        if (input == null || input.isBlank()) return null;
        String trimmed = input.trim();

        // Try exact readable match first
        for (Material mat : Material.values()) {
            // Non-items and AIR are never matched.
            if (!mat.isItem() || mat == Material.AIR) continue;
            // Scans every material on each call, comparing display names without regard to case.
            String readable = FormatUtil.toDisplayName(mat.name());
            if (readable.equalsIgnoreCase(trimmed)) return mat;
        }
        
        // Try interpreting as raw internal name (e.g. DIAMOND_SWORD)
        try {
            // Lets "diamond sword" or "DIAMOND_SWORD" resolve to DIAMOND_SWORD when no display
            // name matched.
            Material mat = Material.valueOf(trimmed.toUpperCase().replace(" ", "_"));
            return mat.isItem() ? mat : null;
        } catch (IllegalArgumentException ignored) {}

        return null;
    }

    public List<String> getReadableMaterialNames() {
        List<String> names = new ArrayList<>();
        for (Material mat : Material.values()) {
            if (mat.isItem() && mat != Material.AIR) {
                names.add(FormatUtil.toDisplayName(mat.name()));
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    // --- Special Price Matching (Potions / Enchanted Books) ---

    /**
     * Resolves a human-readable potion/enchant name (like "Swiftness II" 
     * or "Sharpness V") to its internal special-price key (TYPE.NAME.LEVEL),
     * or null if nothing matches.
     */
    public String resolveReadableKey(String input) {
        if (input == null || input.isBlank()) return null;
        String upper = input.trim().toUpperCase();

        // 1. Potion Resolution (e.g. "Swiftness II", "Splash Strength I", "Lingering Poison I")
        String potionMat = "POTION";
        String remainder = upper;

        // Only a leading "SPLASH " or "LINGERING " changes the potion material; anything else
        // stays POTION.
        if (upper.startsWith("SPLASH ")) {
            potionMat = "SPLASH_POTION";
            remainder = upper.substring("SPLASH ".length());
        } else if (upper.startsWith("LINGERING ")) {
            potionMat = "LINGERING_POTION";
            remainder = upper.substring("LINGERING ".length());
        }

        // Check for level (Roman numeral) at the end of the remainder
        String[] parts = remainder.split(" ");
        if (parts.length >= 2) {
            int level = fromRoman(parts[parts.length - 1]);
            if (level > 0) {
                // Multi-word effects are joined with underscores to match PotionType names.
                String effectName = String.join("_", Arrays.copyOf(parts, parts.length - 1));
                try {
                    // Used only as a check; an unknown effect throws and the search moves on to
                    // enchantments.
                    PotionType.valueOf(effectName);
                    return potionMat + "." + effectName.replaceFirst("^STRONG_", "") + "." + level;
                } catch (IllegalArgumentException ignored) {}
            }
        }

        // 2. Enchantment Resolution (e.g. "Sharpness V", "Mending")
        for (Enchantment ench : Registry.ENCHANTMENT) {
            String enchName = FormatUtil.toDisplayName(ench.getKey().getKey()).toUpperCase();
            // Single-level enchantments match on the bare name and always map to level 1.
            if (ench.getMaxLevel() == 1) {
                if (upper.equals(enchName)) return "ENCHANTED_BOOK." + ench.getKey().getKey().toUpperCase() + ".1";
            } else {
                if (upper.startsWith(enchName + " ")) {
                    String levelPart = upper.substring(enchName.length() + 1);
                    int level = fromRoman(levelPart);
                    // Levels above the enchantment's maximum are rejected, so "Sharpness VI"
                    // returns null.
                    if (level >= 1 && level <= ench.getMaxLevel()) {
                        return "ENCHANTED_BOOK." + ench.getKey().getKey().toUpperCase() + "." + level;
                    }
                }
            }
        }

        return null;
    }

    public boolean isValidSpecialKey(String internalKey) {
        if (internalKey == null || !internalKey.contains(".")) return false;
        // Splits on a literal dot; exactly three parts are required.
        String[] parts = internalKey.toUpperCase().split("\\.");
        if (parts.length != 3) return false;
        String type = parts[0];
        String name = parts[1];
        int level;
        try { level = Integer.parseInt(parts[2]); } catch (NumberFormatException e) { return false; }

        if (type.equals("ENCHANTED_BOOK")) {
            Enchantment ench = getEnchantmentByName(name);
            // Enchantment levels must lie within 1 and the enchantment's maximum.
            return ench != null && level >= 1 && level <= ench.getMaxLevel();
        } else if (type.equals("POTION") || type.equals("SPLASH_POTION") || type.equals("LINGERING_POTION")) {
            try {
                PotionType.valueOf(name);
                // Every potion form accepts only levels 1 and 2.
                return level >= 1 && level <= 2; // Potion levels I-II
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return false;
    }

    public List<String> getReadableSpecialPriceKeys() {
        List<String> keys = new ArrayList<>();
        
        // Add Enchantments
        for (Enchantment ench : Registry.ENCHANTMENT) {
            String display = FormatUtil.toDisplayName(ench.getKey().getKey());
            // Single-level enchantments are listed without a numeral, matching how
            // resolveReadableKey reads them.
            if (ench.getMaxLevel() == 1) {
                keys.add(display);
            } else {
                for (int lvl = 1; lvl <= ench.getMaxLevel(); lvl++) {
                    keys.add(display + " " + toRoman(lvl));
                }
            }
        }

        // Add Potions
        String[] prefixes = {"", "Splash ", "Lingering "};
        for (PotionType type : PotionType.values()) {
            String display = FormatUtil.toDisplayName(type.name());
            for (String prefix : prefixes) {
                keys.add(prefix + display + " I");
                keys.add(prefix + display + " II");
            }
        }

        // Sorted case-insensitively, mixing enchantments and potions together.
        keys.sort(String.CASE_INSENSITIVE_ORDER);
        return keys;
    }

    public Enchantment getEnchantmentByName(String name) {
        if (name == null) return null;
        try {
            // Tries a direct registry lookup first; a name with characters invalid in a key throws
            // and is ignored.
            NamespacedKey key = NamespacedKey.minecraft(name.toLowerCase());
            Enchantment ench = Registry.ENCHANTMENT.get(key);
            if (ench != null) return ench;
        } catch (Exception ignored) {}
        
        // The fallback scan compares key paths case-insensitively, so a match in any namespace is
        // found.
        for (Enchantment ench : Registry.ENCHANTMENT) {
            if (ench.getKey().getKey().equalsIgnoreCase(name)) return ench;
        }
        return null;
    }

    private double parsePrice(String key) {
        Object raw = priceConfig.get(key);
        if (raw == null) return 0.0;
        // Accepts YAML numbers directly and numeric strings after trimming; anything else logs a
        // warning and prices at 0.
        if (raw instanceof Number number) return number.doubleValue();
        try {
            return Double.parseDouble(raw.toString().trim());
        } catch (NumberFormatException e) {
            plugin.getLogger().warning("Invalid price value for " + key + ": " + raw);
            return 0.0;
        }
    }

    // '|' as the path separator keeps special keys such as ENCHANTED_BOOK.SHARPNESS.5 whole
    private FileConfiguration loadPriceConfig() {
        YamlConfiguration config = new YamlConfiguration();
        config.options().pathSeparator('|');
        try {
            config.load(priceFile);
        } catch (Exception e) {
            plugin.getLogger().severe("Cannot load prices.yml: " + e.getMessage());
            // Wrapped so load() can catch it and regenerate the file.
            throw new IllegalStateException(e);
        }
        return config;
    }

    private void save() {
        try {
            // A failed write is only logged; the in-memory maps keep the new value.
            priceConfig.save(priceFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save prices.yml: " + e.getMessage());
        }
    }

    private String toRoman(int n) {
        return switch (n) {
            case 1 -> "I"; case 2 -> "II"; case 3 -> "III"; case 4 -> "IV"; case 5 -> "V";
            case 6 -> "VI"; case 7 -> "VII"; case 8 -> "VIII"; case 9 -> "IX"; case 10 -> "X";
            // Values outside 1 to 10 fall back to plain digits.
            default -> String.valueOf(n);
        };
    }

    private int fromRoman(String s) {
        return switch (s.toUpperCase()) {
            case "I" -> 1; case "II" -> 2; case "III" -> 3; case "IV" -> 4; case "V" -> 5;
            case "VI" -> 6; case "VII" -> 7; case "VIII" -> 8; case "IX" -> 9; case "X" -> 10;
            // Unknown text, digits included, gives -1, so "Sharpness 5" does not resolve.
            default -> -1;
        };
    }
}
