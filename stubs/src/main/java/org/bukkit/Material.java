// Stand-in for Paper's org.bukkit.Material: a small subset of the game's materials.
package org.bukkit;

public enum Material {
    AIR(false), WATER(false), LAVA(false), FIRE(false),
    STONE, COBBLESTONE, DIRT, GRASS_BLOCK, SAND, GRAVEL, OAK_LOG, OAK_PLANKS, BEDROCK, OBSIDIAN,
    COAL, IRON_INGOT, GOLD_INGOT, COPPER_INGOT, DIAMOND, EMERALD, LAPIS_LAZULI, REDSTONE, QUARTZ, NETHERITE_INGOT,
    DIAMOND_SWORD, IRON_SWORD, DIAMOND_PICKAXE, IRON_PICKAXE, BOW, ARROW,
    WHEAT, CARROT, POTATO, SUGAR_CANE, PUMPKIN, MELON_SLICE, APPLE, BREAD, COOKED_BEEF,
    ROTTEN_FLESH, BONE, STRING, GUNPOWDER, SPIDER_EYE, ENDER_PEARL, BLAZE_ROD, SLIME_BALL,
    BOOK, ENCHANTED_BOOK, POTION, SPLASH_POTION, LINGERING_POTION, GLASS_BOTTLE,
    SHULKER_BOX, WHITE_SHULKER_BOX, PURPLE_SHULKER_BOX, SHULKER_SHELL,
    CHEST, HOPPER, ANVIL, CAULDRON, BARRIER, SPAWNER,
    LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE;

    private final boolean item;

    Material() { this(true); }
    Material(boolean item) { this.item = item; }

    public boolean isItem() { return item; }

    public boolean isAir() { return this == AIR; }

    public int getMaxStackSize() {
        if (name().endsWith("_SWORD") || name().endsWith("_PICKAXE") || this == BOW
                || name().contains("POTION") || name().contains("SHULKER_BOX") || this == ENCHANTED_BOOK) return 1;
        if (this == ENDER_PEARL) return 16;
        return 64;
    }
}
