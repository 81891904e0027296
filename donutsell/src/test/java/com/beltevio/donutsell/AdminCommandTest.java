/*
 * Drives the /sell and /donutsell admin subcommands through a scripted test server and checks both
 * the replies and what survives a restart. Before each test a second player joins and the acting
 * player is made an operator. restart rebuilds the server over the same data directory, so only
 * state that was written to disk remains. Several tests write settings, restart, then read them
 * back through commands, the plugin's managers or the YAML files directly.
 */
package com.beltevio.donutsell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AdminCommandTest extends PlayerTest {

    @BeforeEach
    void joinAlex() {
        // The joined player is never opped, so later tests can show that admin subcommands do
        // nothing for it.
        server.run("join Alex", "as Steve", "op Steve");
    }

    /**
     * Closes the old instance before building a new one on the same directory; afterwards only the
     * acting player is joined and opped again, not the second player.
     */
    private void restart() throws Exception {
        server.close();
        server = new StandIn(dir.toFile());
        server.run("join Steve", "op Steve");
    }

    @Test
    void itemSubcommandSetsPricesAndBlacklistsUntilRestart() throws Exception {
        assertTrue(server.run("/sell item Diamond Sword set-price 150").contains("Diamond Sword price set to $150.00."));
        assertTrue(server.run("/sell item Diamond blacklist").contains("DonutSell Diamond has been blacklisted."));
        // Blacklisting twice, or unblacklisting an item that is not listed, reports no change
        // instead of an error.
        assertTrue(server.run("/sell item Diamond blacklist").contains("[Steve] Diamond is already blacklisted."));
        assertTrue(server.run("/sell item Emerald unblacklist").contains("[Steve] Emerald is not blacklisted."));
        assertTrue(server.run("/sell item Nothing set-price 5").contains("[Steve] Invalid item: Nothing"));
        // A missing amount prints the usage line, a non-number is rejected by its text, and a
        // negative number by its own check.
        assertTrue(server.run("/sell item Diamond set-price").contains("Usage: /sell item <item> set-price <amount>"));
        assertTrue(server.run("/sell item Diamond set-price abc").contains("[Steve] Invalid price: abc"));
        assertTrue(server.run("/sell item Diamond set-price -3").contains("[Steve] Price cannot be negative."));
        // The non-operator's commands produce no reply for that player; after the restart coal
        // still costs 2.0, which shows its set-price was not applied.
        assertFalse(server.run("as Alex", "/sell item Coal set-price 1", "/sell multiplier 9").contains("[Alex]"));

        restart();
        assertEquals(150.0, server.plugin.getPriceManager().getPrice(Material.DIAMOND_SWORD), 0.001);
        assertEquals(2.0, server.plugin.getPriceManager().getPrice(Material.COAL), 0.001);
        // Still blacklisted because BlacklistManager saves every change to blacklist.yml and its
        // load reads the file back.
        assertTrue(server.plugin.getBlacklistManager().isBlacklisted(Material.DIAMOND));
        assertTrue(server.run("/sell item Diamond unblacklist").contains("Diamond has been unblacklisted."));
    }

    @Test
    void setPriceSetsSpecialOrMaterialPricesThatWorthAndSellingUse() throws Exception {
        // Special prices accept multi-word names with a level, such as an enchantment plus a Roman
        // numeral.
        assertTrue(server.run("/sell set-price Sharpness V 900").contains("Sharpness V price set to $900.00."));
        assertTrue(server.run("/sell set-price Diamond 120").contains("Diamond price set to $120.00."));
        // A material's plain price and its special prices stand side by side, whichever is set first
        server.run("/sell set-price Enchanted Book 10", "/sell set-price Mending 700", "/sell set-price Strong Swiftness II 50");
        assertTrue(server.run("/sell set-price Foo 1").contains("[Steve] Invalid item: Foo"));
        assertTrue(server.run("/sell set-price Diamond -1").contains("[Steve] Price cannot be negative."));

        restart();
        assertTrue(server.run("/worth Sharpness V").contains("Sharpness V is worth $900.00"));
        assertTrue(server.run("/worth Mending").contains("Mending is worth $700.00"));
        // Unbreaking has no special price of its own, so it falls back to the plain Enchanted Book
        // price of 10.
        assertTrue(server.run("/worth Unbreaking I").contains("Unbreaking I is worth $10.00"));
        assertTrue(server.run("/worth Strong Swiftness II").contains("Swiftness II is worth $50.00"));
        // Sharpness V book 900 + diamond 120 + strong swiftness potion 50 = 1,070.
        assertTrue(server.run("/sell", "put 0 ENCHANTED_BOOK:SHARPNESS:5", "put 1 DIAMOND", "put 2 POTION:STRONG_SWIFTNESS", "close")
            .contains("+$1,070.00"));
    }

    @Test
    void worthLoreSettingsAreStored() throws Exception {
        server.run("/sell worth-lore enable", "/sell worth-lore set &7Worth [amount]");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(server.file("config.yml"));
        // Read straight from config.yml, so this checks what was saved, not only what is in
        // memory.
        assertTrue(config.getBoolean("worth-lore.enabled"));
        assertEquals("&7Worth [amount]", config.getString("worth-lore.format"));
        server.run("/sell worth-lore disable");
        // The default of true passed to getBoolean means this passes only if false was written
        // explicitly.
        assertFalse(YamlConfiguration.loadConfiguration(server.file("config.yml")).getBoolean("worth-lore.enabled", true));
    }

    @Test
    void confirmButtonSettingsShowOnTheNextSell() throws Exception {
        server.run("/sell confirm-button name-set &aSell &f[amount]", "/sell confirm-button item-set Red Stained Glass Pane",
            "/sell confirm-button slot-set 2", "/sell confirm-button row-set 1",
            "/sell confirm-button lore-set line add &7Second line", "/sell confirm-button lore-set line set 1 &7First");
        assertTrue(server.run("/sell confirm-button item-set NOPE").contains("[Steve] Invalid material: NOPE"));
        assertTrue(server.run("/sell confirm-button slot-set 10").contains("[Steve] Slot must be between 1 and 9."));
        assertTrue(server.run("/sell confirm-button row-set 7").contains("[Steve] Row must be between 1 and 6."));
        // Total 2 means the lore held one line before the add; set 1 then replaced that line.
        assertTrue(server.run("/sell confirm-button lore-set line remove 5").contains("[Steve] Line 5 does not exist. Total: 2"));

        restart();
        // After the restart the button shows colour codes stripped, [amount] filled as 0.00 for an
        // empty sale, and the lore lines in order.
        assertTrue(server.run("/sell", "view").contains("  1: RED_STAINED_GLASS_PANE x1 \"Sell 0.00\" (First | Second line)"));
        server.run("close", "/sell confirm-button lore-set line remove 2", "/sell confirm-button lore-set disable");
        // endsWith shows that no lore part is printed once lore is disabled.
        assertTrue(server.run("/sell", "view").endsWith("  1: RED_STAINED_GLASS_PANE x1 \"Sell 0.00\""));
    }

    @Test
    void blacklistItemAddsRemovesAndSwitchesTheSystem() throws Exception {
        assertTrue(server.run("/sell blacklist-item add Diamond").contains("Diamond has been blacklisted."));
        // The freshly blacklisted diamond is refused and counted as unsold.
        assertTrue(server.run("/sell", "put 0 DIAMOND", "close").contains("1 item(s) could not be sold"));
        assertTrue(server.run("/sell blacklist-item add Bedrockx").contains("[Steve] Invalid item."));

        server.run("/sell blacklist-item disable");
        // With the system switched off, isBlacklisted returns false for every material, so the
        // same diamond sells for 100.
        assertTrue(server.run("/sell", "put 0 DIAMOND", "close").contains("+$100.00"));
        server.run("/sell blacklist-item enable", "/sell blacklist-item remove Diamond");
        restart();
        // Only the diamond pays: bedrock is in the default blacklist and the enabled switch was
        // saved as true, so the bedrock stays in the inventory.
        assertTrue(server.run("/sell", "put 0 DIAMOND", "put 1 BEDROCK", "close").contains("+$100.00"));
        assertTrue(server.run("inv").contains("BEDROCK x1"));
    }

    @Test
    void multiplierIsShownSetAndChecked() throws Exception {
        assertTrue(server.run("/sell multiplier").contains("Current config multiplier: 1.0x"));
        // The trailing x is accepted, and the value is shown back as 2.0.
        assertTrue(server.run("/sell multiplier 2x").contains("Default multiplier set to 2.0x."));
        assertTrue(server.run("/sell multiplier 0").contains("[Steve] Multiplier must be greater than 0."));
        assertTrue(server.run("/sell multiplier abc").contains("[Steve] Invalid multiplier: abc"));
        restart();
        // No multiplier permission is granted, so getPlayerMultiplier falls back to the saved 2.0:
        // 100 × 2 = 200.
        assertTrue(server.run("/sell", "put 0 DIAMOND", "close").contains("+$200.00"));
    }

    @Test
    void sellReloadReloadsLikeDonutSellReload() throws Exception {
        Path prices = server.file("prices.yml").toPath();
        // Edits prices.yml on disk; if the literal text COAL: 2.0 is absent the replace changes
        // nothing and the worth check below fails.
        Files.writeString(prices, Files.readString(prices).replace("COAL: 2.0", "COAL: 3.0"));
        assertTrue(server.run("/sell reload").contains("configuration has been reloaded."));
        assertTrue(server.run("/worth Coal").contains("Coal is worth $3.00"));
    }

    @Test
    void donutSellItemSetsPricesAndBlacklists() {
        // The /donutsell variant takes raw material names and echoes them as given, unlike the
        // display names used by /sell item.
        assertTrue(server.run("/donutsell item DIAMOND set-price 10").contains("DIAMOND price set to $10.00."));
        assertTrue(server.run("/donutsell item DIAMOND blacklist").contains("DIAMOND has been blacklisted."));
        assertTrue(server.run("/donutsell item DIAMOND unblacklist").contains("DIAMOND has been unblacklisted."));
        assertTrue(server.run("/donutsell item DIAMOND unblacklist").contains("[Steve] DIAMOND is not blacklisted."));
        assertTrue(server.run("/donutsell item NOPE blacklist").contains("[Steve] Invalid material: NOPE"));
        assertTrue(server.run("/donutsell item DIAMOND set-price x").contains("[Steve] Invalid price: x"));
        assertTrue(server.run("/donutsell item DIAMOND").contains("Usage: /donutsell item <material>"));
        assertTrue(server.run("/donutsell item DIAMOND frob").contains("[Steve] Unknown action: frob"));
        // An unknown subcommand falls through to the version line built by getServerVersion.
        assertTrue(server.run("/donutsell whatever").contains("Running on: StandIn 1.21.1"));
        assertEquals(10.0, server.plugin.getPriceManager().getPrice(Material.DIAMOND), 0.001);
    }

    @Test
    void tabCompletionOffersOptionsNamesAndCurrentValues() {
        assertTrue(server.run("tab /sell ").contains(
            "[tab] reload, item, set-price, worth-lore, confirm-button, blacklist-item, multiplier"));
        // Suggestions start with the current value, 9, before the rest of the range.
        assertTrue(server.run("tab /sell confirm-button slot-set ").contains("[tab] 9, 1, 2, 3, 4, 5, 6, 7, 8"));
        // Likewise the current multiplier, 1.0x, comes ahead of the fixed presets.
        assertTrue(server.run("tab /sell multiplier ").contains("[tab] 1.0x, 1x, 1.5x, 2x, 3x"));
        assertTrue(server.run("tab /sell item Diamond ").contains("[tab] Diamond blacklist, Diamond unblacklist, Diamond set-price"));
        assertTrue(server.run("tab /sell set-price Sharpness V ").contains("[tab] <price>"));
        assertTrue(server.run("tab /donutsell item DIA").contains("[tab] DIAMOND, DIAMOND_SWORD, DIAMOND_PICKAXE"));
        // A non-operator gets an empty suggestion list.
        assertTrue(server.run("as Alex", "tab /donutsell ").endsWith("[tab] "));
    }
}
