package com.beltevio.donutsell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PriceManagerTest {

    @TempDir
    Path dir;

    @Test
    void readableNamesResolveToSpecialPriceKeys() throws Exception {
        try (StandIn server = new StandIn(dir.toFile())) {
            PriceManager prices = server.plugin.getPriceManager();
            assertEquals("POTION.SWIFTNESS.2", prices.resolveReadableKey("Swiftness II"));
            assertEquals("SPLASH_POTION.STRENGTH.1", prices.resolveReadableKey("Splash Strength I"));
            assertEquals("ENCHANTED_BOOK.SHARPNESS.5", prices.resolveReadableKey("Sharpness V"));
            assertEquals("ENCHANTED_BOOK.MENDING.1", prices.resolveReadableKey("Mending"));
            // A level with no known key, as IX, and an unknown name both give null.
            assertNull(prices.resolveReadableKey("Sharpness IX"));
            assertNull(prices.resolveReadableKey("Nothing Like This"));
        }
    }
}
