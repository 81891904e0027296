// Stand-in for Paper's org.bukkit.Sound: a few sounds, named by their key.
package org.bukkit;

public enum Sound {
    BLOCK_CHEST_OPEN, BLOCK_STONE_BUTTON_CLICK_ON, BLOCK_WOODEN_BUTTON_CLICK_ON, ITEM_BOOK_PAGE_TURN,
    ENTITY_PLAYER_LEVELUP, ENTITY_VILLAGER_NO, UI_BUTTON_CLICK;

    public String key() { return name().toLowerCase().replaceFirst("_", "."); }
}
