/*
 * Exercises the public DonutSellAPI against a test server loaded with the default data files.
 * Before each test it fetches the shared instance and registers a listener that collects price and
 * blacklist change events into one list, so tests can count and inspect what was announced. Tests
 * cover permanent and temporary prices and blacklists and how they affect /worth and selling, the
 * screens, the multiplier, sell history, and how long the instance lives.
 */
package com.beltevio.donutsell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beltevio.donutsell.api.DonutSellAPI;
import com.beltevio.donutsell.api.DonutSellEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.potion.PotionType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DonutSellAPITest extends PlayerTest {
    DonutSellAPI api;
    /**
     * Filled by both handlers in arrival order, so events.get(0) is the first announcement of
     * either kind.
     */
    final List<Event> events = new ArrayList<>();

    @BeforeEach
    void listen() {
        api = DonutSellAPI.getInstance();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onPrice(DonutSellEvent.PriceChangeEvent event) { events.add(event); }

            @EventHandler
            public void onBlacklist(DonutSellEvent.BlacklistChangeEvent event) { events.add(event); }
        }, server.plugin);
    }

    @Test
    void instanceLivesWhileThePluginIsEnabled() {
        assertNotNull(api);
        server.close();
        // Once the server is closed the shared instance must be gone.
        assertNull(DonutSellAPI.getInstance());
    }

    @Test
    void priceReadsAnswerConfiguredAndSpecialPrices() {
        assertEquals(100.0, api.getPrice(Material.DIAMOND), 0.001);
        assertEquals(100.0, api.getPermanentPrice(Material.DIAMOND), 0.001);
        assertEquals(0.0, api.getDefaultPrice(), 0.001);
        assertTrue(api.hasExplicitPrice(Material.DIAMOND));
        // Dirt has no entry, so the default price of 0 applies and it is not sellable; bedrock is
        // not sellable either.
        assertFalse(api.hasExplicitPrice(Material.DIRT));
        assertTrue(api.isSellable(Material.DIAMOND));
        assertFalse(api.isSellable(Material.DIRT));
        assertFalse(api.isSellable(Material.BEDROCK));
        assertEquals(40.0, api.getPotionPrice(Material.POTION, PotionType.SWIFTNESS, 2), 0.001);
        assertEquals(500.0, api.getEnchantedBookPrice(Enchantment.SHARPNESS, 5), 0.001);
        assertEquals(800.0, api.getSpecialPrice("enchanted_book.mending.1"), 0.001);
        // The default files yield 5 special prices and 11 prices in total.
        assertEquals(5, api.getAllSpecialPrices().size());
        assertEquals(11, api.getAllPrices().size());

        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK, 2);
        EnchantmentStorageMeta meta = (EnchantmentStorageMeta) book.getItemMeta();
        meta.addStoredEnchant(Enchantment.SHARPNESS, 5, true);
        book.setItemMeta(meta);
        // A stack of 2 Sharpness V books: 2 × 500 = 1000, so a stack's value is the special price
        // times the amount.
        assertEquals(1000.0, api.getItemStackValue(book), 0.001);
        // Bedrock is worth 0 however it is valued.
        assertEquals(0.0, api.getItemStackValue(new ItemStack(Material.BEDROCK)), 0.001);
    }

    @Test
    void permanentWritesAreSavedAndAnnounced() {
        api.setPrice(Material.DIRT, 3);
        // The first event is the permanent price change for dirt.
        var event = (DonutSellEvent.PriceChangeEvent) events.get(0);
        assertEquals(Material.DIRT, event.getMaterial());
        assertTrue(event.isPermanent());
        // The dotted key is stored as nested YAML sections, which getDouble reads back by the same
        // path.
        api.setSpecialPrice("POTION.POISON.1", 9);
        api.setBulkPrices(Map.of(Material.STONE, 1.0, Material.SAND, 2.0));
        api.removePrice(Material.DIAMOND);

        YamlConfiguration prices = YamlConfiguration.loadConfiguration(server.file("prices.yml"));
        assertEquals(3.0, prices.getDouble("DIRT"), 0.001);
        assertEquals(9.0, prices.getDouble("POTION.POISON.1"), 0.001);
        assertEquals(2.0, prices.getDouble("SAND"), 0.001);
        assertFalse(prices.contains("DIAMOND"));
        // Four writes produce exactly three announcements.
        assertEquals(3, events.size());
        // With its entry removed, diamond falls back to the default price of 0.
        assertEquals(0.0, api.getPrice(Material.DIAMOND), 0.001);
    }

    @Test
    void temporaryPricesOverrideUntilTheyExpire() {
        // The last argument is the duration, which the wait 21 below outlasts.
        api.setTemporaryPrice(Material.DIAMOND, 7, 1000);
        assertFalse(((DonutSellEvent.PriceChangeEvent) events.get(0)).isPermanent());
        assertTrue(api.hasTemporaryPrice(Material.DIAMOND));
        assertEquals(7.0, api.getTemporaryPrice(Material.DIAMOND), 0.001);
        // The permanent price stays untouched beneath the temporary one.
        assertEquals(100.0, api.getPermanentPrice(Material.DIAMOND), 0.001);
        assertTrue(api.getTemporaryPriceRemainingMs(Material.DIAMOND) > 0);
        assertTrue(server.run("/worth Diamond").contains("Diamond is worth $7.00"));
        // Both /worth and selling use the temporary 7.
        assertTrue(server.run("/sell", "put 0 DIAMOND", "close").contains("+$7.00"));

        server.run("wait 21");
        assertFalse(api.hasTemporaryPrice(Material.DIAMOND));
        assertEquals(0, api.getTemporaryPriceRemainingMs(Material.DIAMOND));
        // After expiry the permanent 100 is paid again.
        assertTrue(server.run("/sell", "put 0 DIAMOND", "close").contains("+$100.00"));

        api.setTemporaryPriceMinutes(Material.COAL, 1, 5);
        api.setBulkTemporaryPrices(Map.of(Material.EMERALD, 2.0), 0);
        // A duration of 0 means no expiry, which is reported as -1 remaining.
        assertEquals(-1, api.getTemporaryPriceRemainingMs(Material.EMERALD));
        // The expired diamond price is gone, leaving only coal and emerald.
        assertEquals(Map.of(Material.COAL, 1.0, Material.EMERALD, 2.0), api.getAllTemporaryPrices());
        assertTrue(api.removeTemporaryPrice(Material.COAL));
        // Removing a temporary price that no longer exists returns false.
        assertFalse(api.removeTemporaryPrice(Material.COAL));
        assertEquals(1, api.getTemporaryPriceCount());
    }

    @Test
    void blacklistsKeepItemsFromSelling() {
        assertTrue(api.blacklist(Material.DIAMOND));
        // A duplicate add returns false, as BlacklistManager.blacklist does for a material already
        // present.
        assertFalse(api.blacklist(Material.DIAMOND));
        assertTrue(api.isPermanentlyBlacklisted(Material.DIAMOND));
        assertTrue(((DonutSellEvent.BlacklistChangeEvent) events.get(0)).isPermanent());
        assertTrue(api.unblacklist(Material.DIAMOND));
        // After the unblacklist only the three defaults from blacklist.yml remain.
        assertEquals(Set.of(Material.BEDROCK, Material.BARRIER, Material.SPAWNER), api.getPermanentBlacklist());

        api.temporaryBlacklist(Material.EMERALD, 1000);
        // A temporary entry counts as blacklisted but not as permanent.
        assertTrue(api.isBlacklisted(Material.EMERALD));
        assertTrue(api.isTemporarilyBlacklisted(Material.EMERALD));
        assertFalse(api.isPermanentlyBlacklisted(Material.EMERALD));
        assertTrue(api.getTemporaryBlacklistRemainingMs(Material.EMERALD) > 0);
        assertTrue(server.run("/sell", "put 0 EMERALD", "close").contains("1 item(s) could not be sold"));
        server.run("wait 21");
        assertFalse(api.isBlacklisted(Material.EMERALD));
        // Once the entry expires, the emerald sells at its price of 50.
        assertTrue(server.run("/sell", "put 0 EMERALD", "close").contains("+$50.00"));

        api.bulkTemporaryBlacklist(List.of(Material.COAL, Material.GOLD_INGOT), 0);
        assertEquals(Set.of(Material.COAL, Material.GOLD_INGOT), api.getTemporaryBlacklist());
        assertEquals(-1, api.getTemporaryBlacklistRemainingMs(Material.COAL));
        assertTrue(api.removeTemporaryBlacklist(Material.COAL));
        api.bulkBlacklist(List.of(Material.DIRT));
        api.bulkUnblacklist(List.of(Material.DIRT));
        // Gold ingot is the only temporary entry left, and adding then removing dirt leaves the
        // three permanent defaults.
        assertEquals(1, api.getTemporaryBlacklistCount());
        assertEquals(3, api.getPermanentBlacklistCount());
    }

    @Test
    void screensOpenThroughTheAPI() {
        Player steve = Bukkit.getPlayerExact("Steve");
        api.openSellGUI(steve);
        assertTrue(api.hasSellGUIOpen(steve));
        api.openWorthGUI(steve);
        // Opening the worth screen replaces the sell screen for that player.
        assertFalse(api.hasSellGUIOpen(steve));
        assertTrue(server.run("view").contains("[view] Item Prices (Page 1)"));
        api.openSellHistoryGUI(steve);
        assertTrue(api.hasSellHistoryGUIOpen(steve));
        assertTrue(server.run("view").contains("(page 1)"));
    }

    @Test
    void multiplierChangesWhatSellingPays() {
        api.setPriceMultiplier(2);
        assertEquals(2.0, api.getPriceMultiplier(), 0.001);
        assertTrue(server.run("/sell", "put 0 DIAMOND", "close").contains("+$200.00"));
        api.setPriceMultiplier(0);
        // A setting of 0 is expected to read back as 1.0, not 0.
        assertEquals(1.0, api.getPriceMultiplier(), 0.001);
    }

    @Test
    void sellHistoryIsReadAndWipedThroughTheAPI() throws Exception {
        // The wait comes before history is read; the sale leaves two records, one for each
        // material.
        server.run("/sell", "put 0 DIAMOND", "put 1 COAL", "close", "wait 1");
        Player steve = Bukkit.getPlayerExact("Steve");
        assertTrue(api.isSellHistoryEnabled());
        assertEquals(2, api.getPlayerHistory(steve.getUniqueId()).size());
        assertEquals(2, api.wipePlayerHistory(steve.getUniqueId(), "Steve").getDeletedCount());
        assertTrue(api.wipeAllHistory().isSuccess());

        // The old instance is closed before its files are edited, so the edit is what the next
        // instance reads.
        server.close();
        Path config = server.file("SellHistory/config.yml").toPath();
        // Turns history off on disk; the replace changes every line reading enabled: true in that
        // file.
        Files.writeString(config, Files.readString(config).replace("enabled: true", "enabled: false"));
        server = new StandIn(dir.toFile());
        // A new server gives a new instance, so the reference is fetched again.
        api = DonutSellAPI.getInstance();
        assertFalse(api.isSellHistoryEnabled());
        assertTrue(api.getPlayerHistory(steve.getUniqueId()).isEmpty());
        // With history disabled, both wipes report an error rather than success.
        assertTrue(api.wipeAllHistory().isError());
        assertTrue(api.wipePlayerHistory(steve.getUniqueId(), "Steve").isError());
    }

    @Test
    void clearingTemporaryStateAndMetadata() {
        api.setTemporaryPrice(Material.DIAMOND, 1, 0);
        api.temporaryBlacklist(Material.COAL, 0);
        api.clearAllTemporaryPrices();
        assertEquals(0, api.getTemporaryPriceCount());
        // Clearing temporary prices leaves the temporary blacklist untouched.
        assertEquals(1, api.getTemporaryBlacklistCount());
        api.clearAllTemporaryBlacklists();
        assertEquals(0, api.getTemporaryBlacklistCount());
        api.setTemporaryPrice(Material.DIAMOND, 1, 0);
        api.temporaryBlacklist(Material.COAL, 0);
        api.clearAllTemporary();
        // clearAllTemporary empties both kinds at once.
        assertEquals(0, api.getTemporaryPriceCount() + api.getTemporaryBlacklistCount());
        assertEquals("1.0.0", api.getVersion());
        assertEquals("StandIn 1.21.1", api.getServerVersion());
        // 11 permanent prices, the same count getAllPrices reported for the default files.
        assertEquals(11, api.getPermanentPriceCount());
        assertSame(api, DonutSellAPI.getInstance());
    }
}
