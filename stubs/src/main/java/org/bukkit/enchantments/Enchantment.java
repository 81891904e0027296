// Stand-in for Paper's org.bukkit.enchantments.Enchantment: a few enchantments, by key and maximum level.
package org.bukkit.enchantments;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;

public final class Enchantment {
    private static final List<Enchantment> ALL = new ArrayList<>();

    public static final Enchantment PROTECTION = new Enchantment("protection", 4);
    public static final Enchantment FEATHER_FALLING = new Enchantment("feather_falling", 4);
    public static final Enchantment SHARPNESS = new Enchantment("sharpness", 5);
    public static final Enchantment LOOTING = new Enchantment("looting", 3);
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency", 5);
    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch", 1);
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", 3);
    public static final Enchantment FORTUNE = new Enchantment("fortune", 3);
    public static final Enchantment POWER = new Enchantment("power", 5);
    public static final Enchantment MENDING = new Enchantment("mending", 1);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(String key, int maxLevel) {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
        ALL.add(this);
    }

    /**
     * Returns the live backing list, so changes to it show in later calls, whereas Bukkit's
     * values() returns an array.
     */
    public static List<Enchantment> values() { return ALL; }

    public NamespacedKey getKey() { return key; }
    public int getMaxLevel() { return maxLevel; }

    @Override public String toString() { return "Enchantment[" + key + "]"; }
}
