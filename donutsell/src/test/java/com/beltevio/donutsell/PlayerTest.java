package com.beltevio.donutsell;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * A test with DonutSell enabled in the stand-in server and Steve online.
 */
abstract class PlayerTest {

    @TempDir
    Path dir;

    StandIn server;

    /**
     * Each test gets a new server in its own temporary directory, with Steve joined so commands
     * run as him.
     */
    @BeforeEach
    void start() throws Exception {
        server = new StandIn(dir.toFile());
        server.run("join Steve");
    }

    /**
     * Runs even when a test fails, so its server is always closed.
     */
    @AfterEach
    void stop() {
        server.close();
    }
}
