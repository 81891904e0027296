/*
 * Covers /worth for Steve, online from PlayerTest: the paged price screen with its sort and filter
 * buttons, lookups by name with the player's multiplier, books and potions by special names, the
 * held-stack fallback, tab completion and the permission gate.
 */
package com.beltevio.donutsell;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

class WorthTest extends PlayerTest {

    @Test
    void screenPagesSortsAndFiltersThePrices() {
        String first = server.run("/worth", "view");
        // Page 1 opens highest price first, with the 800 Mending book at 0; slot 48 is the sort
        // button listing three orders.
        assertTrue(first.contains("[view] Item Prices (Page 1)\n  0: ENCHANTED_BOOK x1 mending 1 (Price $ 800.00)"));
        assertTrue(first.contains("POTION x1 SWIFTNESS \"Potion of Swiftness II\" (Price $ 40.00)"));
        assertTrue(first.contains("  48: CAULDRON x1 \"Sort\" (• Highest Price | • Lowest Price | • By Name)"));

        // 53 turns to page 2, where Mending is gone, and 45 turns back.
        assertTrue(server.run("click 53").contains("[Steve sound] minecraft:item.book.page_turn"));
        assertFalse(server.run("view").contains("mending"));
        server.run("click 45");
        assertTrue(server.run("view").contains("0: ENCHANTED_BOOK x1 mending 1"));

        // Each click on 48 moves to the next order: lowest price puts 0.00 Stone first, then by
        // name puts Anvil first.
        server.run("click 48");
        assertTrue(server.run("view").contains("0: STONE x1 \"Stone\" (Price $ 0.00)"));
        server.run("click 48");
        assertTrue(server.run("view").contains("0: ANVIL x1 \"Anvil\""));

        // Slot 50 filters the list: Netherite Ingot stays, Diamond Sword goes, and slot 20 stays
        // empty.
        server.run("click 50");
        String ores = server.run("view");
        assertTrue(ores.contains("\"Netherite Ingot\""));
        assertFalse(ores.contains("\"Diamond Sword\""));
        assertFalse(ores.contains("  20:"));

        // Clicking a price entry only plays a wooden button sound and is cancelled, leaving the
        // entry at slot 3.
        String grid = server.run("click 3", "view");
        assertTrue(grid.contains("[Steve sound] minecraft:block.wooden_button.click_on\n[Steve click] cancelled"));
        assertTrue(grid.contains("  3: "));
    }

    @Test
    void lookupsAnswerThePriceWithTheMultiplier() {
        // A player's price includes the multiplier (Diamond 100 becomes 200 with
        // donutsell.multiplier.2); the console gets the base price and no action bar.
        String sword = server.run("/worth diamond_sword");
        assertTrue(sword.contains("[Steve] Diamond Sword is worth $150.00"));
        assertTrue(sword.contains("[Steve actionbar] Diamond Sword is worth $150.00"));
        server.run("perm Steve donutsell.multiplier.2");
        assertTrue(server.run("/worth Diamond").contains("[Steve] Diamond is worth $200.00"));
        String console = server.run("console worth Diamond");
        assertTrue(console.contains("[console] Diamond is worth $100.00"));
        assertFalse(console.contains("actionbar"));
    }

    @Test
    void specialNamesUseTheirSpecialPriceElseTheMaterialPrice() {
        assertTrue(server.run("/worth Sharpness V").contains("[Steve] Sharpness V is worth $500.00"));
        // Splash Swiftness II then costs the 7 just set for Splash Potion.
        server.run("console sell set-price Splash Potion 7");
        assertTrue(server.run("/worth Splash Swiftness II").contains("[Steve] Splash Swiftness II is worth $7.00"));
    }

    @Test
    void anUnknownNameAnswersTheHeldStackOrNotFound() {
        String nothing = server.run("/worth nothing-like-this");
        assertTrue(nothing.contains("[Steve] Unfortunately we could not find a price for this item."));
        assertTrue(nothing.contains("[Steve sound] entity.villager.no"));
        // With no match, the held stack is priced at its count, 10 × 100 = $1,000.00, and a held
        // book or potion by its special name.
        assertTrue(server.run("hold DIAMOND 10", "/worth nothing-like-this").contains("[Steve] 10 Diamond is worth $1,000.00"));
        assertTrue(server.run("hold ENCHANTED_BOOK:SHARPNESS:5", "/worth xx").contains("[Steve] 1 Sharpness V is worth $500.00"));
        assertTrue(server.run("hold POTION:SWIFTNESS 1", "/worth xx").contains("[Steve] 1 Swiftness I is worth $20.00"));
    }

    @Test
    void tabCompletesItemAndSpecialNames() {
        // Completion matches name prefixes without regard to case.
        assertTrue(server.run("tab /worth dia").contains("[tab] Diamond, Diamond Pickaxe, Diamond Sword"));
        assertTrue(server.run("tab /worth sharp").contains("[tab] Sharpness I, Sharpness II, Sharpness III, Sharpness IV, Sharpness V"));
    }

    @Test
    void withoutThePermissionNothingHappens() {
        assertTrue(server.run("console worth").contains("[console] Only players can open the worth GUI."));
        // Without the permission Steve gets no message and no screen.
        String denied = server.run("perm Steve donutsell.worth.use false", "/worth Diamond", "/worth", "view");
        assertFalse(denied.contains("[Steve]"));
        assertTrue(denied.endsWith("[view] Crafting"));
    }
}
