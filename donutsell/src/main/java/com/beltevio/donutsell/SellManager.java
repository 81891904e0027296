/*
 * Values a sell inventory for one player, with prices from the plugin's price manager.
 * processInventory walks every slot except the confirm button and sorts each stack into sold
 * entries with their value or into stacks to give back, while adding up the money. getSaleValue
 * applies the same rules to a single stack without recording anything. Shulker boxes are priced as
 * a box and then opened recursively, up to a fixed depth, so their contents are sold or returned
 * stack by stack. Enchanted books and potions get their own price lookups before the plain
 * material price.
 */
package com.beltevio.donutsell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

public final class SellManager {

    /**
     * The outermost box is depth 0, so boxes at depths 0..4 are opened and a box nested one level
     * deeper is returned whole, contents included.
     */
    private static final int MAX_SHULKER_DEPTH = 5;
    private final DonutSell plugin;

    public SellManager(DonutSell plugin) {
        this.plugin = plugin;
    }

    public SellResult processInventory(Player player, Inventory sellInventory) {
        double totalMoney = 0;
        List<ItemStack> returnItems = new ArrayList<>();
        List<SoldItem> soldItems = new ArrayList<>();

        // Uses the slot derived from config; it is -1 while the button is disabled, so every slot
        // is then read.
        int confirmSlot = plugin.getSellGUI().getConfirmButtonSlot();

        for (int i = 0; i < sellInventory.getSize(); i++) {

            if (i == confirmSlot) {
                continue;
            }

            ItemStack item = sellInventory.getItem(i);

            if (item == null || item.getType() == Material.AIR) {
                continue;
            }

            if (plugin.getBlacklistManager().isBlacklisted(item.getType())) {
                // A copy is returned; the original stays in the inventory for the GUI to clear or
                // discard.
                returnItems.add(item.clone());
                continue;
            }

            if (isShulkerBox(item.getType())) {
                // The recursion adds the box price and the value of its contents, filling
                // soldItems and returnItems as it goes.
                totalMoney += getShulkerSaleValue(item, player, 0, soldItems, returnItems);
                continue;
            }

            double price = getItemPrice(item, player);

            // Stacks without a positive price are given back instead of being sold for nothing.
            if (price <= 0) {
                returnItems.add(item.clone());
                continue;
            }

            // Price is per item: 2.5 each for a stack of 64 gives 160.
            totalMoney += price * item.getAmount();
            record(soldItems, item, price * item.getAmount());
        }

        return new SellResult(totalMoney, returnItems, soldItems);
    }

    /**
     * The same rules as processInventory for one stack, without recording. The shulker recursion
     * still needs a list for returned stacks, so it gets a throwaway one.
     */
    public double getSaleValue(ItemStack item, Player player) {
        if (item == null || item.getType() == Material.AIR) {
            return 0;
        }

        if (plugin.getBlacklistManager().isBlacklisted(item.getType())) {
            return 0;
        }

        if (isShulkerBox(item.getType())) {
            return getShulkerSaleValue(item, player, 0, null, new ArrayList<>());
        }

        double price = getItemPrice(item, player);
        if (price <= 0) {
            return 0;
        }

        return price * item.getAmount();
    }

    // soldItems: where each sold stack is recorded, or null when only the value is wanted;
    // returnItems: where each unsold stack goes back (a box past the depth limit whole, an unpriced box emptied)
    private double getShulkerSaleValue(ItemStack shulkerItem, Player player, int depth, List<SoldItem> soldItems, List<ItemStack> returnItems) {
        double total = 0;

        // Past the limit the box goes back whole and adds nothing to the total.
        if (depth >= MAX_SHULKER_DEPTH) {
            plugin.getLogger().warning("Shulker recursion depth limit reached.");
            returnItems.add(shulkerItem.clone());
            return total;
        }

        // The box itself is priced only by its material. If it has a price, its full stack value
        // is sold and its contents are valued on top: a box priced 10 holding 64 stone at 1 each
        // gives 74.
        double shulkerUnitPrice = plugin.getPriceManager().getPrice(shulkerItem.getType(), player);
        if (shulkerUnitPrice > 0) {
            total += shulkerUnitPrice * shulkerItem.getAmount();
            record(soldItems, shulkerItem, shulkerUnitPrice * shulkerItem.getAmount());
        } else {
            // An unpriced box comes back as an emptied copy, because its contents are sold or
            // returned one by one below and would otherwise be given back twice.
            ItemStack emptyBox = shulkerItem.clone();
            if (emptyBox.getItemMeta() instanceof BlockStateMeta emptyMeta && emptyMeta.getBlockState() instanceof ShulkerBox emptyState) {
                emptyState.getInventory().clear();
                emptyMeta.setBlockState(emptyState);
                emptyBox.setItemMeta(emptyMeta);
            }
            returnItems.add(emptyBox);
        }

        // Without block-state meta there are no contents to read, so only the box price counts.
        if (!(shulkerItem.getItemMeta() instanceof BlockStateMeta bsm)) {
            return total;
        }

        if (!(bsm.getBlockState() instanceof ShulkerBox box)) {
            return total;
        }

        for (ItemStack inner : box.getInventory().getContents()) {
            if (inner == null || inner.getType() == Material.AIR) {
                continue;
            }

            if (plugin.getBlacklistManager().isBlacklisted(inner.getType())) {
                returnItems.add(inner.clone());
                continue;
            }

            if (isShulkerBox(inner.getType())) {
                // Nested boxes go one level deeper and share the same output lists.
                total += getShulkerSaleValue(inner, player, depth + 1, soldItems, returnItems);
                continue;
            }

            double price = getItemPrice(inner, player);
            if (price > 0) {
                total += price * inner.getAmount();
                record(soldItems, inner, price * inner.getAmount());
            } else {
                returnItems.add(inner.clone());
            }
        }

        return total;
    }

    /**
     * Looks up a per-item price: an enchanted book by its stored enchantments, a potion by its
     * base type and level, and anything else, or any lookup that does not apply, by the plain
     * material price.
     */
    public double getItemPrice(ItemStack item, Player player) {
        if (item == null || item.getType() == Material.AIR) {
            return 0;
        }

        Material mat = item.getType();

        if (mat == Material.ENCHANTED_BOOK) {
            if (item.getItemMeta() instanceof EnchantmentStorageMeta esm) {
                Map<Enchantment, Integer> stored = esm.getStoredEnchants();

                if (!stored.isEmpty()) {
                    // Takes the highest price among the stored enchantments: Sharpness V at 50 and
                    // Unbreaking III at 20 gives 50. If every price is negative, the material
                    // price is used.
                    double best = -1.0;

                    for (Map.Entry<Enchantment, Integer> entry : stored.entrySet()) {
                        double p = plugin.getPriceManager().getEnchantedBookPrice(
                            entry.getKey(), entry.getValue(), player);

                        if (p > best) {
                            best = p;
                        }
                    }

                    if (best >= 0) {
                        return best;
                    }
                }
            }
        }

        if (mat == Material.POTION || mat == Material.SPLASH_POTION || mat == Material.LINGERING_POTION) {
            if (item.getItemMeta() instanceof PotionMeta pm) {
                PotionType type = pm.getBasePotionType();

                if (type != null) {
                    // Base types whose names start with STRONG_ count as level 2 and all others as
                    // level 1, so STRONG_HEALING is 2 and LONG_SWIFTNESS is 1.
                    int level = type.name().startsWith("STRONG_") ? 2 : 1;
                    return plugin.getPriceManager().getPotionPrice(mat, type, level, player);
                }
            }
        }

        return plugin.getPriceManager().getPrice(mat, player);
    }

    public double getItemPrice(ItemStack item) {
        // Prices the stack with no player for the price lookups.
        return getItemPrice(item, null);
    }

    /**
     * Stores a copy of the stack, so later changes to the inventory do not alter the record; a
     * null list makes this a no-op.
     */
    private void record(List<SoldItem> soldItems, ItemStack item, double price) {
        if (soldItems != null) {
            soldItems.add(new SoldItem(item.clone(), price));
        }
    }

    private boolean isShulkerBox(Material material) {
        // Matches any material whose name contains SHULKER_BOX, such as SHULKER_BOX or
        // RED_SHULKER_BOX.
        return material.name().contains("SHULKER_BOX");
    }

    public static class SellResult {
        /**
         * The sum before sell event listeners adjust it.
         */
        public final double totalMoney;
        public final List<ItemStack> returnItems;
        public final List<SoldItem> soldItems;

        public SellResult(double totalMoney, List<ItemStack> returnItems, List<SoldItem> soldItems) {
            this.totalMoney = totalMoney;
            this.returnItems = returnItems;
            this.soldItems = soldItems;
        }
    }

    public static class SoldItem {
        public final ItemStack item;
        public final double price;

        public SoldItem(ItemStack item, double price) {
            this.item = item;
            this.price = price;
        }
    }

}
