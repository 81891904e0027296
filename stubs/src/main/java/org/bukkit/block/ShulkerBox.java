// Stand-in for Paper's org.bukkit.block.ShulkerBox: a 27-slot container.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class ShulkerBox extends BlockState implements InventoryHolder {
    private Inventory inventory = new Inventory(this, 27, "Shulker Box");

    @Override public Inventory getInventory() { return inventory; }

    @Override
    public ShulkerBox clone() {
        ShulkerBox copy = (ShulkerBox) super.clone();
        copy.inventory = new Inventory(copy, 27, "Shulker Box");
        for (int i = 0; i < 27; i++) {
            ItemStack item = inventory.getItem(i);
            copy.inventory.setItem(i, item == null ? null : item.clone());
        }
        return copy;
    }
}
