/*
 * Checks plugin start-up, the registered commands, the info screen and config reload through a
 * StandIn on a JUnit temporary folder. Console lines go through run, which returns only what those
 * lines printed, while output keeps everything since start-up. Closing the StandIn disables the
 * plugin, so shutdown messages are read after the try block.
 */
package com.beltevio.donutsell;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DonutSellTest {

    @TempDir
    Path dir;

    @Test
    void enableRegistersTheFourCommandsAndReloadAppliesChangedPrices() throws Exception {
        StandIn server = new StandIn(dir.toFile());
        // try (server) closes this same variable, so output can still be read after the block for
        // the SQLite shutdown line.
        try (server) {
            assertTrue(String.join("\n", server.output).contains("SellHistory: ENABLED"));
            assertTrue(server.run("tab /").contains("[tab] donutsell, sell, sellhistory, worth"));
            server.run("join Steve");

            Path prices = server.file("prices.yml").toPath();
            // Edits the prices file written at enable; the reload must pick up 123 in place of 100
            // for the /worth line to pass.
            Files.writeString(prices, Files.readString(prices).replace("DIAMOND: 100.0", "DIAMOND: 123.0"));
            assertTrue(server.run("console donutsell reload").contains("configuration has been reloaded"));
            assertTrue(server.run("/worth Diamond").contains("[Steve] Diamond is worth $123.00"));
        }
        assertTrue(String.join("\n", server.output).contains("SQLite connection closed."));
    }

    @Test
    void infoShowsTheAdminLinesOnlyToAdmins() throws Exception {
        try (StandIn server = new StandIn(dir.toFile())) {
            String player = server.run("join Alex", "/donutsell");
            assertTrue(player.contains("Running on: StandIn 1.21.1"));
            assertTrue(player.contains("| v1.0.0 |"));
            // Without op, Alex sees the version lines but not the reload entry.
            assertFalse(player.contains("/donutsell reload"));
            assertTrue(server.run("op Alex", "/donutsell").contains("/donutsell reload - Reload all configurations"));
        }
    }

    @Test
    void sellHistoryCommandTakesItsNameAndAliasesFromItsConfig() throws Exception {
        File config = new File(dir.toFile(), "plugins/DonutSell/SellHistory/config.yml");
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), "command: hist\naliases: [sh]\n");
        try (StandIn server = new StandIn(dir.toFile())) {
            assertTrue(server.run("tab /").contains("[tab] donutsell, hist, sell, sh, worth"));
            assertTrue(server.run("join Steve", "/sh", "view").contains("[view] ꜱᴇʟʟ ʜɪꜱᴛᴏʀʏ (page 1)"));
        }
    }
}
