// Stand-in for Paper's org.bukkit.inventory.Inventory: slots of item stacks, with a holder and a title.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return items.length; }
    public String getTitle() { return title; }

    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType() == Material.AIR ? null : item;
    }

    public ItemStack[] getContents() { return items.clone(); }

    public void clear() { java.util.Arrays.fill(items, null); }

    /** Adds the stacks, filling similar stacks first; what does not fit comes back by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        // Slots here are capped only by the material's stack size, where Bukkit also applies the
        // inventory's maximum stack size; a null stack fails here on getAmount, where Bukkit
        // throws IllegalArgumentException.
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int n = 0; n < stacks.length; n++) {
            ItemStack stack = stacks[n];
            int remaining = stack.getAmount();
            int max = stack.getType().getMaxStackSize();
            for (int i = 0; i < items.length && remaining > 0; i++) {
                if (items[i] != null && items[i].isSimilar(stack) && items[i].getAmount() < max) {
                    int moved = Math.min(remaining, max - items[i].getAmount());
                    items[i].setAmount(items[i].getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int i = 0; i < items.length && remaining > 0; i++) {
                if (items[i] == null) {
                    int moved = Math.min(remaining, max);
                    items[i] = stack.clone();
                    items[i].setAmount(moved);
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(remaining);
                leftover.put(n, rest);
            }
        }
        return leftover;
    }
}
