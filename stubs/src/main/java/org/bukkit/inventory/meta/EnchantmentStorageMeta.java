// Stand-in for Paper's org.bukkit.inventory.meta.EnchantmentStorageMeta: an enchanted book's stored enchantments.
package org.bukkit.inventory.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;

public class EnchantmentStorageMeta extends ItemMeta {
    private Map<Enchantment, Integer> stored = new LinkedHashMap<>();

    public Map<Enchantment, Integer> getStoredEnchants() { return new LinkedHashMap<>(stored); }
    public boolean hasStoredEnchants() { return !stored.isEmpty(); }

    public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The lowest level here is a fixed 1, where Bukkit uses the enchantment's start level.
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) return false;
        return !Integer.valueOf(level).equals(stored.put(enchantment, level));
    }

    @Override
    public EnchantmentStorageMeta clone() {
        EnchantmentStorageMeta copy = (EnchantmentStorageMeta) super.clone();
        copy.stored = new LinkedHashMap<>(stored);
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (!stored.isEmpty()) {
            Map<String, Object> enchants = new LinkedHashMap<>();
            stored.forEach((e, level) -> enchants.put(e.getKey().getKey(), level));
            map.put("stored-enchants", enchants);
        }
        return map;
    }

    @Override
    public void deserialize(Map<String, Object> map) {
        super.deserialize(map);
        if (map.get("stored-enchants") instanceof Map<?, ?> enchants)
            enchants.forEach((key, level) -> {
                Enchantment e = Registry.ENCHANTMENT.get(NamespacedKey.minecraft(key.toString()));
                if (e != null && level instanceof Number n) stored.put(e, n.intValue());
            });
    }
}
