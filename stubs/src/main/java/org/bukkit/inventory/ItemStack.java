// Stand-in for Paper's org.bukkit.inventory.ItemStack. serialize() gives the map that YAML files hold;
// serializeAsBytes() writes that map as YAML text (Paper writes NBT).
package org.bukkit.inventory;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.yaml.snakeyaml.Yaml;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy of the item's meta, or null for air. */
    public ItemMeta getItemMeta() {
        if (meta != null) return meta.clone();
        if (type == Material.AIR) return null;
        if (type.name().contains("POTION")) return new PotionMeta();
        // Only potions, enchanted books and shulker boxes get their own meta class in this stub,
        // picked by name; Paper gives a specific meta class to many more materials.
        if (type == Material.ENCHANTED_BOOK) return new EnchantmentStorageMeta();
        if (type.name().endsWith("SHULKER_BOX")) return new BlockStateMeta(new ShulkerBox());
        return new ItemMeta();
    }

    /**
     * This always stores the meta and returns true, whereas Paper returns false when the meta does
     * not fit the item's type.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    public boolean hasItemMeta() { return meta != null && !meta.serialize().isEmpty(); }

    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type
            && Objects.equals(hasItemMeta() ? meta.serialize() : null, other.hasItemMeta() ? other.meta.serialize() : null);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        if (hasItemMeta()) map.put("meta", meta.serialize());
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack item = new ItemStack(Material.valueOf(String.valueOf(map.get("type"))),
            map.get("amount") instanceof Number n ? n.intValue() : 1);
        if (map.get("meta") instanceof Map<?, ?> metaMap) {
            ItemMeta meta = item.getItemMeta();
            meta.deserialize((Map<String, Object>) metaMap);
            item.setItemMeta(meta);
        }
        return item;
    }

    public byte[] serializeAsBytes() {
        return new Yaml().dump(serialize()).getBytes(StandardCharsets.UTF_8);
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        return deserialize(new Yaml().load(new String(bytes, StandardCharsets.UTF_8)));
    }

    @Override public String toString() { return "ItemStack{" + type + " x " + amount + "}"; }
}
