/*
 * Prices the contents of a sell inventory without changing it and returns a SellResult for the
 * caller to apply. It holds the money total, the blacklisted items to give back, and a SoldItem
 * record for each priced stack. A normal stack is priced as unit price times amount. A shulker box
 * is priced once for itself, and then its contents are priced the same way, recursing into nested
 * boxes. Blacklist and price lookups go through the plugin's managers.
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
        double totalMoney = 0;
        List<ItemStack> returnItems = new ArrayList<>();
        List<SoldItem> soldItems = new ArrayList<>();

        for (int i = 0; i < sellInventory.getSize(); i++) {
            ItemStack item = sellInventory.getItem(i);
            // Empty slots come back as null or AIR, and both are skipped.
            if (item == null || item.getType() == Material.AIR) continue;

            if (plugin.getBlacklistManager().isBlacklisted(item.getType())) {
                // A clone is returned, so the result does not share the stack object with the
                // inventory.
                returnItems.add(item.clone());
                continue;
            }

            if (isShulkerBox(item.getType())) {
                double shulkerResult = processShulkerBox(player, item, soldItems, returnItems);
                totalMoney += shulkerResult;
                continue;
            }

            double price = plugin.getPriceManager().getPrice(item.getType());
            // For example, 32 items priced at 2.5 add 80.0 to the total.
            double itemTotal = price * item.getAmount();
            totalMoney += itemTotal;
            ItemStack record = item.clone();
            soldItems.add(new SoldItem(record, itemTotal));
        }

        return new SellResult(totalMoney, returnItems, soldItems);
    }

    /**
     * Adds the box itself at its unit price with a record clamped to amount 1. It then walks the
     * stored contents, adding to the same soldItems and returnItems lists and returning the money
     * for the box and everything inside it.
     */
    private double processShulkerBox(Player player, ItemStack shulkerItem, List<SoldItem> soldItems, List<ItemStack> returnItems) {
        double total = 0;
        double shulkerPrice = plugin.getPriceManager().getPrice(shulkerItem.getType());
        total += shulkerPrice;
        ItemStack shulkerRecord = shulkerItem.clone();
        shulkerRecord.setAmount(1);
        soldItems.add(new SoldItem(shulkerRecord, shulkerPrice));

        // Boxes without stored contents still count at their own price through these early
        // returns.
        if (!shulkerItem.hasItemMeta()) return total;
        if (!(shulkerItem.getItemMeta() instanceof BlockStateMeta bsm)) return total;
        if (!(bsm.getBlockState() instanceof ShulkerBox box)) return total;

        Inventory shulkerInv = box.getInventory();
        for (ItemStack inner : shulkerInv.getContents()) {
            if (inner == null || inner.getType() == Material.AIR) continue;
            if (plugin.getBlacklistManager().isBlacklisted(inner.getType())) {
                returnItems.add(inner.clone());
                continue;
            }

            if (isShulkerBox(inner.getType())) {
                // Nested boxes recurse, so the depth is bounded only by how deeply boxes are
                // nested in the item data.
                total += processShulkerBox(player, inner, soldItems, returnItems);
                continue;
            }

            double price = plugin.getPriceManager().getPrice(inner.getType());
            double innerTotal = price * inner.getAmount();
            total += innerTotal;
            ItemStack record = inner.clone();
            soldItems.add(new SoldItem(record, innerTotal));
        }

        return total;
    }

    private boolean isShulkerBox(Material material) {
        // A name match covers every coloured variant, such as RED_SHULKER_BOX, as well as the
        // plain SHULKER_BOX.
        return material.name().contains("SHULKER_BOX");
    }

    /**
     * One priced stack: a clone of the item and the money it earned, amount included. Used as
     * input to SellHistoryManager.recordSale.
     */
    public static class SoldItem {
        public final ItemStack item;
        public final double price;

        public SoldItem(ItemStack item, double price) {
            this.item = item;
            this.price = price;
        }
    }

    /**
     * totalMoney is the sum of all SoldItem prices. returnItems holds blacklisted stacks from the
     * inventory or from inside shulker boxes.
     */
    public static class SellResult {
        public final double totalMoney;
        public final List<ItemStack> returnItems;
        public final List<SoldItem> soldItems;

        public SellResult(double totalMoney, List<ItemStack> returnItems, List<SoldItem> soldItems) {
            this.totalMoney = totalMoney;
            this.returnItems = returnItems;
            this.soldItems = soldItems;
        }
    }
}
