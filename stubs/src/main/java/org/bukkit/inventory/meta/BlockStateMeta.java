// Stand-in for Paper's org.bukkit.inventory.meta.BlockStateMeta: here, a shulker box item's contents.
package org.bukkit.inventory.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.ItemStack;

public class BlockStateMeta extends ItemMeta {
    private BlockState state;

    public BlockStateMeta(BlockState state) { this.state = state; }

    public boolean hasBlockState() { return state != null; }
    public BlockState getBlockState() { return state.clone(); }
    /**
     * Takes any state here; Bukkit rejects a null state or one that does not fit the item's
     * material.
     */
    public void setBlockState(BlockState state) { this.state = state.clone(); }

    @Override
    public BlockStateMeta clone() {
        BlockStateMeta copy = (BlockStateMeta) super.clone();
        copy.state = state.clone();
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (state instanceof ShulkerBox box) {
            Map<String, Object> contents = new LinkedHashMap<>();
            for (int i = 0; i < box.getInventory().getSize(); i++) {
                ItemStack item = box.getInventory().getItem(i);
                if (item != null) contents.put(String.valueOf(i), item.serialize());
            }
            if (!contents.isEmpty()) map.put("contents", contents);
        }
        return map;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void deserialize(Map<String, Object> map) {
        super.deserialize(map);
        if (state instanceof ShulkerBox box && map.get("contents") instanceof Map<?, ?> contents)
            contents.forEach((slot, item) -> box.getInventory().setItem(Integer.parseInt(slot.toString()),
                ItemStack.deserialize((Map<String, Object>) item)));
    }
}
