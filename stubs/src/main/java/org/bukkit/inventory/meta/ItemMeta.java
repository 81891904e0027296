// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: display name and lore as Adventure components.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;

    public Component displayName() { return displayName; }
    public void displayName(Component name) { this.displayName = name; }
    public boolean hasDisplayName() { return displayName != null; }

    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        // The name and lore are stored as MiniMessage text here, whereas Paper's serialized meta
        // holds them as JSON and adds a meta-type key.
        if (displayName != null) map.put("display-name", MiniMessage.miniMessage().serialize(displayName));
        if (hasLore()) map.put("lore", lore.stream().map(MiniMessage.miniMessage()::serialize).toList());
        return map;
    }

    public void deserialize(Map<String, Object> map) {
        if (map.get("display-name") != null) displayName = MiniMessage.miniMessage().deserialize(map.get("display-name").toString());
        if (map.get("lore") instanceof List<?> lines)
            lore = lines.stream().map(l -> MiniMessage.miniMessage().deserialize(String.valueOf(l))).toList();
    }
}
