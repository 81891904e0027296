// Stand-in for Paper's org.bukkit.inventory.meta.PotionMeta.
package org.bukkit.inventory.meta;

import java.util.Map;

import org.bukkit.potion.PotionType;

public class PotionMeta extends ItemMeta {
    private PotionType basePotionType;

    public PotionType getBasePotionType() { return basePotionType; }
    public void setBasePotionType(PotionType type) { this.basePotionType = type; }

    @Override public PotionMeta clone() { return (PotionMeta) super.clone(); }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (basePotionType != null) map.put("potion-type", basePotionType.name());
        return map;
    }

    @Override
    public void deserialize(Map<String, Object> map) {
        super.deserialize(map);
        if (map.get("potion-type") != null) basePotionType = PotionType.valueOf(map.get("potion-type").toString());
    }
}
