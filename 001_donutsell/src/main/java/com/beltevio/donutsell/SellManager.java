/*
 * Prices the contents of a sell inventory without changing it: processInventory goes slot by slot,
 * moves blacklisted or unpriced stacks into a return list, adds price times amount for the rest
 * and records each sold stack. processShulkerBox opens shulker boxes recursively, pricing the box
 * itself and its contents down to a fixed depth. The result holds the money total, the stacks to
 * give back and the SoldItem list in the form recordSale takes.
 */
package com.beltevio.donutsell;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

public final class SellManager {

    private final DonutSell plugin;

    public SellManager(DonutSell plugin) {
        this.plugin = plugin;
    }

    public SellResult processInventory(Player player, Inventory sellInventory) {
        double total = 0.0;
        List<ItemStack> toReturn = new ArrayList<>();
        List<SoldItem> soldItems = new ArrayList<>();

        for (int i = 0; i < sellInventory.getSize(); i++) {
            ItemStack item = sellInventory.getItem(i);
            if (item == null || item.getType() == Material.AIR) continue;

            // The blacklist is checked before the shulker test, so a blacklisted box is handed
            // back whole with its contents unsold.
            if (plugin.getBlacklistManager().isBlacklisted(item.getType())) {
                toReturn.add(item.clone());
                continue;
            }

            if (isShulkerBox(item.getType())) {
                total += processShulkerBox(item, soldItems, toReturn, 0);
                continue;
            }

            double price = plugin.getPriceManager().getPrice(item.getType());
            // A price of zero or less means the item is not for sale, so it is handed back.
            if (price <= 0) {
                toReturn.add(item.clone());
                continue;
            }

            // e.g. 32 items at 1.5 each add 48.0 to the total.
            double itemTotal = price * item.getAmount();
            total += itemTotal;
            soldItems.add(new SoldItem(item.clone(), itemTotal));
        }

        return new SellResult(total, toReturn, soldItems);
    }

    /** Maximum nesting depth for shulker boxes inside shulker boxes. */
    private static final int MAX_SHULKER_DEPTH = 5;

    // Unsold stacks go back through toReturn: a box past the depth limit whole, an unpriced box emptied.
    private double processShulkerBox(ItemStack shulkerItem, List<SoldItem> soldItems, List<ItemStack> toReturn, int depth) {
        double total = 0.0;

        // The top-level box is depth 0, so a box nested five levels deep is returned whole with
        // its contents unsold.
        if (depth >= MAX_SHULKER_DEPTH) {
            plugin.getLogger().warning("[DonutSell] Shulker recursion depth limit reached — stopping at depth " + depth);
            toReturn.add(shulkerItem.clone());
            return total;
        }

        // A priced box is sold as one unit, whatever the stack size, and its record clone still
        // holds its contents.
        double shulkerPrice = plugin.getPriceManager().getPrice(shulkerItem.getType());
        if (shulkerPrice > 0) {
            ItemStack record = shulkerItem.clone();
            record.setAmount(1);
            soldItems.add(new SoldItem(record, shulkerPrice));
            total += shulkerPrice;
        } else {
            // An unpriced box is returned emptied, because its contents are priced or returned one
            // by one below.
            ItemStack emptyBox = shulkerItem.clone();
            if (emptyBox.getItemMeta() instanceof BlockStateMeta emptyMeta && emptyMeta.getBlockState() instanceof ShulkerBox emptyState) {
                emptyState.getInventory().clear();
                emptyMeta.setBlockState(emptyState);
                emptyBox.setItemMeta(emptyMeta);
            }
            toReturn.add(emptyBox);
        }

        if (!(shulkerItem.getItemMeta() instanceof BlockStateMeta bsm)) return total;
        if (!(bsm.getBlockState() instanceof ShulkerBox box)) return total;

        Inventory shulkerInv = box.getInventory();

        for (ItemStack inner : shulkerInv.getContents()) {
            if (inner == null || inner.getType() == Material.AIR) continue;
            if (plugin.getBlacklistManager().isBlacklisted(inner.getType())) {
                toReturn.add(inner.clone());
                continue;
            }

            // Nested boxes feed the same lists and add their value to this total.
            if (isShulkerBox(inner.getType())) {
                total += processShulkerBox(inner, soldItems, toReturn, depth + 1);
            } else {
                double price = plugin.getPriceManager().getPrice(inner.getType());
                if (price <= 0) {
                    toReturn.add(inner.clone());
                    continue;
                }

                double itemTotal = price * inner.getAmount();
                total += itemTotal;
                soldItems.add(new SoldItem(inner.clone(), itemTotal));
            }
        }

        return total;
    }

    private boolean isShulkerBox(Material material) {
        // Matches every material whose name contains SHULKER_BOX, which covers the colored
        // variants.
        return material.name().contains("SHULKER_BOX");
    }

    public static class SellResult {
        /**
         * Sum of every SoldItem price, including the values from nested boxes.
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
        /**
         * Total for the whole stack, not the unit price.
         */
        public final double price;

        public SoldItem(ItemStack item, double price) {
            this.item  = item;
            this.price = price;
        }
    }
}
