package com.beltevio.donutsell;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Server;

import standin.Console;

/**
 * DonutSell enabled in the stand-in server, from the test class path, driven by console lines.
 */
final class StandIn implements AutoCloseable {

    final List<String> output = Collections.synchronizedList(new ArrayList<>());
    final Server server;
    final Console console;
    final DonutSell plugin;

    StandIn(File directory) throws Exception {
        server = new Server(directory, output::add);
        plugin = (DonutSell) server.loadPlugin(getClass().getClassLoader());
        console = new Console(server);
    }

    /** Runs console lines and returns what they printed, one string. */
    String run(String... lines) {
        // Only output printed after this index belongs to these lines.
        int from = output.size();
        for (String line : lines) console.line(line);
        // String.join iterates the sub-list, which must happen under the synchronized list's lock
        // while other threads may still add output.
        synchronized (output) {
            return String.join("\n", output.subList(from, output.size()));
        }
    }

    File file(String path) {
        return new File(plugin.getDataFolder(), path);
    }

    @Override
    public void close() {
        server.disablePlugins();
    }
}
