/*
 * Covers sell history: its config and SQLite database at enable, the one-time move of per-player
 * YAML files into the sell_history table, rows written by sales, the paged and sorted history
 * screen, and data-wipe with its tab completion. writeHistory places a YAML file where migration
 * reads it, and rows counts the table through the plugin's own connection. A second StandIn on the
 * same folder sees what the first left, which is how the disabled config and the migration lock
 * are tested.
 */
package com.beltevio.donutsell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SellHistoryTest {

    /**
     * nameUUIDFromBytes of OfflinePlayer:Steve gives the UUID Steve joins with, so a file named by
     * it becomes his history.
     */
    private static final UUID STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes());

    // A history file as 002's SellHistoryManager wrote it
    private static final String YAML_HISTORY = """
            items:
              '0':
                item:
                  ==: org.bukkit.inventory.ItemStack
                  v: 3953
                  type: DIAMOND
                  amount: 3
                price: 300.0
                time: 1700000000000
              '1':
                item:
                  ==: org.bukkit.inventory.ItemStack
                  v: 3953
                  type: COAL
                  amount: 10
                price: 20.0
                time: 1700000001000
            next-index: 2
            """;

    @TempDir
    Path dir;

    private File writeHistory(File server, String name) throws Exception {
        File file = new File(server, "plugins/DonutSell/SellHistory/data/" + name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), YAML_HISTORY);
        return file;
    }

    private int rows(StandIn server) throws Exception {
        try (Statement st = server.plugin.getSellHistoryManager().getConnection().createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM sell_history")) {
            return rs.getInt(1);
        }
    }

    @Test
    void enableWritesTheConfigAndOpensTheDatabaseUnlessDisabled() throws Exception {
        try (StandIn server = new StandIn(dir.toFile())) {
            assertTrue(server.file("SellHistory/config.yml").isFile());
            assertTrue(server.file("donutsell.db").isFile());
            assertEquals(0, rows(server));
        }
        Path config = dir.resolve("plugins/DonutSell/SellHistory/config.yml");
        // The second start reads enabled: false, reports DISABLED and answers /sellhistory with a
        // message only.
        Files.writeString(config, Files.readString(config).replace("enabled: true", "enabled: false"));
        try (StandIn server = new StandIn(dir.toFile())) {
            assertTrue(String.join("\n", server.output).contains("SellHistory: DISABLED"));
            assertTrue(server.run("join Steve", "/sellhistory").contains("[Steve] Sell history is disabled."));
        }
    }

    @Test
    void yamlHistoryIsMigratedOnce() throws Exception {
        // Two copies of one history: the file named by Steve's UUID migrates, the other is
        // skipped, giving 2 entries in all.
        File migrated = writeHistory(dir.toFile(), STEVE + ".data");
        File invalid = writeHistory(dir.toFile(), "not-a-uuid.data");
        try (StandIn server = new StandIn(dir.toFile())) {
            String log = String.join("\n", server.output);
            assertTrue(log.contains("[Migration] Skipping invalid file: not-a-uuid.data"));
            assertTrue(log.contains("[Migration] Total entries    : 2"));
            // A migrated file is deleted, a skipped one stays, and migration.lock is written.
            assertFalse(migrated.exists());
            assertTrue(invalid.exists());
            assertTrue(server.file("migration.lock").isFile());
            server.run("join Steve", "/sellhistory");
            assertTrue(server.run("view").contains("  0: DIAMOND x3 ( | Total price: $300.00)\n  1: COAL x10 ( | Total price: $20.00)"));
        }
        // With the lock present a second start logs no migration and the table keeps 2 rows, so
        // nothing is copied twice.
        try (StandIn server = new StandIn(dir.toFile())) {
            assertFalse(String.join("\n", server.output).contains("[Migration]"));
            assertEquals(2, rows(server));
        }

        // In a fresh folder whose only file migrates, the data folder itself is removed.
        File other = dir.resolve("other").toFile();
        writeHistory(other, STEVE + ".data");
        try (StandIn server = new StandIn(other)) {
            assertFalse(server.file("SellHistory/data").exists());
        }
    }

    @Test
    void eachSaleInsertsItsStacks() throws Exception {
        try (StandIn server = new StandIn(dir.toFile())) {
            // One row per stack: the diamond, the 5 coal, the shulker box and the iron inside it,
            // 4 in all.
            server.run("join Steve", "/sell", "put 0 DIAMOND", "put 1 COAL 5", "put 2 SHULKER_BOX:IRON_INGOT*2", "close", "wait 1");
            assertEquals(4, rows(server));
        }
    }

    @Test
    void screenSortsPagesAndKeepsItsItems() throws Exception {
        try (StandIn server = new StandIn(dir.toFile())) {
            server.run("join Steve", "/sell", "put 0 COAL", "put 1 DIAMOND", "put 2 EMERALD", "close", "wait 1", "/sellhistory");
            // Default order is by total price, diamond 100, emerald 50, coal 2; the anvil at 49 is
            // the sort button.
            String byPrice = server.run("view");
            assertTrue(byPrice.contains("  0: DIAMOND x1 ( | Total price: $100.00)\n  1: EMERALD x1 ( | Total price: $50.00)\n  2: COAL x1"));
            assertTrue(byPrice.contains("  49: ANVIL x1 \"ꜱᴇʟʟ ʜɪꜱᴛᴏʀʏ\" (Click to sort |  | (Amount))"));

            // 49 switches to sorting by name, read after wait 1, so coal comes first.
            assertTrue(server.run("click 49").contains("[Steve sound] block.stone_button.click_on"));
            String byName = server.run("wait 1", "view");
            assertTrue(byName.contains("  0: COAL x1 ( | Total price: $2.00)\n  1: DIAMOND x1"));
            assertTrue(byName.contains("(Click to sort |  | (By Name))"));

            // On a single page 45 and 53 give only the button sound, and clicking entry 0 leaves
            // it in place.
            assertTrue(server.run("click 45").contains("[Steve sound] block.stone_button.click_on"));
            assertTrue(server.run("click 53").contains("[Steve sound] block.stone_button.click_on"));
            assertTrue(server.run("click 0", "view").contains("  0: COAL x1"));
        }
    }

    @Test
    void pagesHoldItemRowsTimesNineEntries() throws Exception {
        // 3 rows with 1 item row hold 1 × 9 = 9 entries a page, and row 3's last slot, 26, turns
        // the page.
        File config = new File(dir.toFile(), "plugins/DonutSell/SellHistory/config.yml");
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), "container:\n  rows: 3\n  item-rows: 1\n  utility-row: 3\n"
            + "sounds:\n  page-turn:\n    sound: item.book.page_turn\n");
        try (StandIn server = new StandIn(dir.toFile())) {
            server.run("join Steve", "/sell");
            // Ten coal stacks: 9 on page 1, slots 0 to 8, and the tenth alone on page 2.
            for (int slot = 0; slot < 10; slot++) server.run("put " + slot + " COAL");
            server.run("close", "wait 1", "/sellhistory");
            assertTrue(server.run("view").contains("  8: COAL"));
            // The configured page-turn sound plays while a next page exists; on the last page 26
            // gives the button sound.
            assertTrue(server.run("click 26").contains("[Steve sound] item.book.page_turn"));
            String second = server.run("wait 1", "view");
            assertTrue(second.contains("(page 2)\n  0: COAL"));
            assertFalse(second.contains("  1: COAL"));
            assertTrue(server.run("click 26").contains("[Steve sound] block.stone_button.click_on"));
        }
    }

    @Test
    void dataWipeDeletesAllOrOnePlayersRows() throws Exception {
        try (StandIn server = new StandIn(dir.toFile())) {
            // Alex sells 1 diamond and .Steve 2 coal stacks, 3 rows; unprefixed lines then act as
            // .Steve.
            server.run("join Alex", "/sell", "put 0 DIAMOND", "close", "join .Steve", "/sell", "put 0 COAL", "put 1 COAL", "close", "wait 1");

            assertTrue(server.run("/sellhistory data-wipe all").contains("[.Steve] You don't have permission."));
            assertTrue(server.run("console sellhistory data-wipe").contains("Usage: /sellhistory data-wipe <all|player>"));
            assertTrue(server.run("console sellhistory data-wipe Bob").contains("[console] Player 'Bob' is not online."));
            // steve finds the online .Steve and removes his 2 rows, leaving Alex's 1 for the wipe
            // of all.
            assertTrue(server.run("console sellhistory data-wipe steve")
                .contains("[console] Successfully wiped sell history for .Steve. (2 entries deleted)"));
            assertEquals(1, rows(server));
            assertTrue(server.run("op Alex", "as Alex", "/sellhistory data-wipe all")
                .contains("[Alex] Successfully wiped all sell history. (1 entries deleted)"));
            assertTrue(server.run("console sellhistory").contains("[console] Only players can use this command."));
        }
    }

    @Test
    void tabCompletesDataWipeForThoseAllowed() throws Exception {
        try (StandIn server = new StandIn(dir.toFile())) {
            // Only an op is offered data-wipe; after it come all and the online players' names.
            assertTrue(server.run("join Steve", "tab /sellhistory ").endsWith("[tab] "));
            assertTrue(server.run("join Alex", "op Alex", "tab /sellhistory ").contains("[tab] data-wipe"));
            assertTrue(server.run("tab /sellhistory data-wipe ").contains("[tab] all, Steve, Alex"));
        }
    }
}
