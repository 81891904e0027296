// Stand-in for Paper's org.bukkit.World: items dropped into it are kept in a list.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public final class World {
    private final String name;
    private final List<ItemStack> droppedItems = new ArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    /**
     * Returns nothing, where Bukkit's returns the spawned Item entity.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        droppedItems.add(item.clone());
        Bukkit.getServer().print("[world] dropped " + item.getType() + " x" + item.getAmount() + " at " + location);
    }

    public List<ItemStack> getDroppedItems() { return droppedItems; }
}
