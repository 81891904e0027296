/*
 * Drives the sell screen as Steve, whom PlayerTest joins before each test: stacks put in slots are
 * priced and paid when the confirm button at 53 is clicked or the screen is closed. Prices used
 * are diamond 100, gold ingot 20, iron ingot 10, coal 2 and a plain shulker box 5.
 */
package com.beltevio.donutsell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltevio.donutsell.api.DonutSellEvent;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.junit.jupiter.api.Test;

class SellTest extends PlayerTest {

    @Test
    void screenShowsTheRunningTotalAndKeepsTheConfirmSlot() {
        // An empty screen shows $ 0.00 on the confirm pane at slot 53; after 3 diamonds at 100 and
        // a wait it reads $ 300.00.
        assertTrue(server.run("/sell", "view").contains("[view] Sell\n  53: LIME_STAINED_GLASS_PANE x1 \"$ 0.00\""));
        server.run("put 0 DIAMOND 3", "wait 1");
        assertTrue(server.run("view").contains("53: LIME_STAINED_GLASS_PANE x1 \"$ 300.00\""));
        // The confirm slot takes no items, by click or by drag.
        assertTrue(server.run("put 53 DIRT").contains("[Steve click] cancelled"));
        assertTrue(server.run("drag 52 53").contains("[Steve drag] cancelled"));

        // With the confirm button disabled, slot 53 is empty.
        server.run("close", "console sell confirm-button disable");
        assertFalse(server.run("/sell", "view").contains("53:"));
    }

    @Test
    void confirmButtonSellsPaysAndEmptiesTheScreen() {
        server.run("/sell", "put 0 DIAMOND 3");
        // The sale pays 300 into the economy, says it in chat and on the action bar, plays the
        // level-up sound, and leaves the screen open with only the button at $ 0.00.
        String sold = server.run("click 53");
        assertTrue(sold.contains("[Steve] +$300.00"));
        assertTrue(sold.contains("[Steve actionbar] +$300.00"));
        assertTrue(sold.contains("[Steve sound] entity.player.levelup"));
        assertTrue(server.run("balance").contains("Steve: 300.00"));
        assertTrue(server.run("view").endsWith("[view] Sell\n  53: LIME_STAINED_GLASS_PANE x1 \"$ 0.00\" (Click to sell the items)"));
    }

    @Test
    void closingSellsWhatIsLeftAndAnEmptyCloseSaysSo() {
        server.run("/sell", "put 5 GOLD_INGOT 2");
        // Closing sells what is left: 2 gold ingots at 20 pay 40; an empty close pays nothing.
        assertTrue(server.run("close").contains("[Steve] +$40.00"));
        assertTrue(server.run("/sell", "close").contains("[Steve] No items to sell."));
        assertTrue(server.run("balance").contains("Steve: 40.00"));

        // Opening the screen again sells the old one and keeps the new one a sell screen
        assertTrue(server.run("/sell", "put 0 DIAMOND", "/sell").contains("[Steve] +$100.00"));
        assertTrue(server.run("put 0 DIAMOND 2", "close").contains("[Steve] +$200.00"));
    }

    @Test
    void unsellableItemsComeBackWhileBoxesBooksAndPotionsSell() {
        server.run("/sell", "put 0 BEDROCK 2", "put 1 DIRT 5", "put 2 SHULKER_BOX:DIAMOND*2,BEDROCK*1,IRON_INGOT*3",
            "put 3 ENCHANTED_BOOK:SHARPNESS:5", "put 4 POTION:SWIFTNESS", "put 5 SPLASH_POTION:STRENGTH",
            "put 6 ENCHANTED_BOOK:UNBREAKING:1", "put 7 POTION:STRONG_SWIFTNESS", "put 8 WHITE_SHULKER_BOX:DIAMOND*1,DIRT*4");
        // box 5 + its diamonds 200 and iron 30, Sharpness V 500, Swiftness I 20 and II 40, Splash Strength I 30,
        // the unpriced white box's diamond 100; the box's bedrock, the white box emptied and its dirt come back
        String sold = server.run("close");
        // The 14 returned are 2 + 1 bedrock, 5 + 4 dirt, the Unbreaking book and the emptied white
        // box; in the inventory they merge into 3 bedrock and 9 dirt.
        assertTrue(sold.contains("[Steve] 14 item(s) could not be sold and were returned."));
        assertTrue(sold.contains("[Steve] +$925.00"));
        assertTrue(server.run("inv").endsWith("0: BEDROCK x3\n  1: DIRT x9\n  2: ENCHANTED_BOOK x1 unbreaking 1\n  3: WHITE_SHULKER_BOX x1"));

        // 2304 dirt, 36 stacks of 64, leaves no room for the unsellable barrier, so it is dropped
        // in the world.
        server.run("give DIRT 2304", "/sell", "put 0 BARRIER");
        assertTrue(server.run("close").contains("[world] dropped BARRIER x1"));
    }

    @Test
    void shulkerBoxesNestedDeeperThanFiveAreNotOpened() {
        ItemStack box = new ItemStack(Material.SHULKER_BOX);
        // Each pass puts a diamond and the previous box into a new box, so after 7 passes the
        // outermost box is depth 0 and the first, empty box sits at depth 7.
        for (int depth = 0; depth < 7; depth++) {
            ItemStack outer = new ItemStack(Material.SHULKER_BOX);
            BlockStateMeta meta = (BlockStateMeta) outer.getItemMeta();
            ShulkerBox state = (ShulkerBox) meta.getBlockState();
            state.getInventory().addItem(new ItemStack(Material.DIAMOND), box);
            meta.setBlockState(state);
            outer.setItemMeta(meta);
            box = outer;
        }
        // depths 0 to 4 give a box (5) and a diamond (100) each; the box at depth 5 is not sold but comes back whole
        assertEquals(525.0, server.plugin.getSellManager().getSaleValue(box, null), 0.001);
    }

    @Test
    void aMultiplierPermissionTakesThePlaceOfTheConfiguredOne() {
        // A permission multiplier replaces the configured one rather than stacking: 100 × 1.5 =
        // 150, then 100 × 3 = 300, not 450.
        server.run("console sell multiplier 1.5x");
        assertTrue(server.run("/sell", "put 0 DIAMOND", "close").contains("+$150.00"));
        server.run("perm Steve donutsell.multiplier.3");
        assertTrue(server.run("/sell", "put 0 DIAMOND", "close").contains("+$300.00"));
    }

    @Test
    void withoutVaultTheConsoleRunsMoneyGive() throws Exception {
        Path config = server.file("config.yml").toPath();
        // With vault-economy off after reload, payment is a console /eco give with the amount to
        // two decimals, and the Vault balance stays 0.
        Files.writeString(config, Files.readString(config).replace("vault-economy: true", "vault-economy: false"));
        server.run("console donutsell reload", "/sell", "put 0 DIAMOND");
        assertTrue(server.run("close").contains("[server] console issued server command: /eco give Steve 100.00"));
        assertTrue(server.run("balance").contains("Steve: 0.00"));
    }

    @Test
    void sellEventListenersCancelOrChangeThePayment() {
        Listener listener = new Listener() {
            @EventHandler
            public void onSell(DonutSellEvent.SellEvent event) {
                // Cancelling the event leaves the 2 emeralds with Steve and pays nothing;
                // multiplyAmount(2) doubles the diamond's 100 to 200.
                if (event.getSoldItems().get(0).item.getType() == Material.EMERALD) event.setCancelled(true);
                else event.multiplyAmount(2);
            }
        };
        Bukkit.getPluginManager().registerEvents(listener, server.plugin);

        server.run("/sell", "put 0 EMERALD 2", "click 53");
        assertTrue(server.run("inv").contains("0: EMERALD x2"));
        assertTrue(server.run("balance").contains("Steve: 0.00"));

        assertTrue(server.run("put 0 DIAMOND", "click 53").contains("+$200.00"));
        assertTrue(server.run("balance").contains("Steve: 200.00"));
    }

    @Test
    void eachSaleIsRecordedInTheSellHistory() {
        // Both stacks of the sale appear in sell history with their total prices, 2 × 100 and 10 ×
        // 2.
        server.run("/sell", "put 0 DIAMOND 2", "put 1 COAL 10", "close", "wait 2", "/sellhistory");
        String history = server.run("view");
        assertTrue(history.contains("0: DIAMOND x2 ( | Total price: $200.00)"));
        assertTrue(history.contains("1: COAL x10 ( | Total price: $20.00)"));
    }

    @Test
    void onlyPlayersWithThePermissionGetTheScreen() {
        // The console cannot open the screen; without donutsell.sell.use, view still shows Steve's
        // own Crafting inventory.
        assertTrue(server.run("console sell").contains("[console] Only players can open the sell GUI."));
        assertTrue(server.run("perm Steve donutsell.sell.use false", "/sell", "view").endsWith("[view] Crafting"));
    }
}
