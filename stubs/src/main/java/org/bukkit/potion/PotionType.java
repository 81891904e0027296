// Stand-in for Paper's org.bukkit.potion.PotionType: a subset, with the STRONG_ forms of level II.
package org.bukkit.potion;

/**
 * valueOf throws here for Paper types this subset lacks, such as SLOWNESS.
 */
public enum PotionType {
    WATER, AWKWARD, NIGHT_VISION, FIRE_RESISTANCE,
    SWIFTNESS, STRONG_SWIFTNESS, STRENGTH, STRONG_STRENGTH, HEALING, STRONG_HEALING,
    REGENERATION, STRONG_REGENERATION, POISON, STRONG_POISON
}
