/*
 * Keeps a per-player record of sold items in an SQLite table, with its settings read from
 * SellHistory/config.yml. load() reads the config first and opens the database only when the
 * enabled flag is true. Opening the database creates the table and index, then runs a one-time
 * move of old per-player YAML .data files into the table, guarded by migration.lock. recordSale()
 * encodes items on the caller's thread and inserts them in a background task, while loadHistory()
 * and both wipe methods run synchronously. Insert, load, wipe and close all hold dbLock, so the
 * async insert never shares the connection with them mid-statement.
 */
package com.beltevio.donutsell;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Items are stored as Base64 text of the ItemStack byte form and decoded back from it when read.
 */
public final class SellHistoryManager {

    private final DonutSell plugin;
    /**
     * Root SellHistory/ folder under the plugin data folder; load() creates it if missing, and
     * config.yml plus the legacy data/ folder sit inside it.
     */
    private final File historyFolder;
    private final File historyConfigFile;

    // Legacy YAML data folder only (used during migration).
    private final File dataFolder;
    // migration.lock file — prevents migration from running more than once.
    private final File lockFile;

    // SQLite database file for sell history. Stored directly in DonutSell/ folder.
    private final File dbFile;

    /**
     * Null until loadConfig() runs; createDefaultConfig() also assigns it, but loadConfig() then
     * replaces it with a fresh load from disk.
     */
    private FileConfiguration historyConfig;

    // SQLite connection — may be null if SellHistory is disabled or the database could not be opened.
    private Connection connection;
    // Lock object to synchronize database access from multiple threads.
    private final Object dbLock = new Object();

    // Whether SellHistory is enabled. Set from SellHistory/config.yml on load.
    private volatile boolean enabled = true;
    /**
     * Command name and aliases stay at these defaults until loadConfig() copies them from the
     * config; volatile lets other threads see the new values.
     */
    private volatile String  command = "sellhistory";
    private volatile List<String> aliases = new ArrayList<>();

    /**
     * Only builds File paths: config and legacy data live under SellHistory/, while migration.lock
     * and donutsell.db sit directly in the plugin data folder, so removing SellHistory/ leaves the
     * database and the lock in place.
     */
    public SellHistoryManager(DonutSell plugin) {
        this.plugin        = plugin;
        this.historyFolder = new File(plugin.getDataFolder(), "SellHistory");
        this.historyConfigFile = new File(historyFolder, "config.yml");
        this.dataFolder    = new File(historyFolder, "data");
        this.lockFile      = new File(plugin.getDataFolder(), "migration.lock");
        this.dbFile        = new File(plugin.getDataFolder(), "donutsell.db");
    }

    // ── Init ─────────────────────────────────────────────────────────────────

    public void load() {
        // The folder must exist before loadConfig() so a default config.yml can be written into
        // it; createDefaultConfig() also calls mkdirs on the same parent.
        if (!historyFolder.exists()) historyFolder.mkdirs();

        // Always load the SellHistory config first (lightweight, no DB needed).
        loadConfig();

        // Only open the SQLite database if SellHistory is actually enabled.
        // Avoids loading the SQLite native library for admins who don't use this feature.
        if (enabled) {
            // Any exception that reaches initDatabase()'s catch sets enabled to false, so
            // isEnabled() after load() reports the feature off instead of callers meeting a null
            // connection.
            initDatabase();
        }
    }

    /**
     * Writes a default config.yml when none exists, loads it, and copies three values into the
     * volatile fields; a missing key falls back to true, "sellhistory" or an empty list.
     */
    private void loadConfig() {
        if (!historyConfigFile.exists()) {
            createDefaultConfig();
        }
        try {
            historyConfig = YamlConfiguration.loadConfiguration(historyConfigFile);
        } catch (Exception e) {
            // Recovery path: the file is rewritten with defaults and loaded again; an exception
            // from this second load is not caught here and leaves load().
            plugin.getLogger().severe("SellHistory/config.yml is broken — resetting.");
            createDefaultConfig();
            historyConfig = YamlConfiguration.loadConfiguration(historyConfigFile);
        }
        enabled = historyConfig.getBoolean("enabled", true);
        command = historyConfig.getString("command", "sellhistory");
        aliases = historyConfig.getStringList("aliases");

        plugin.getLogger().info("SellHistory: " + (enabled ? "ENABLED" : "DISABLED"));
    }

    private void initDatabase() {
        try {
            // Load the SQLite JDBC driver.
            Class.forName("org.sqlite.JDBC");
            // SQLite creates donutsell.db at this absolute path when the file does not exist yet,
            // so a first start needs no setup.
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());

            // WAL mode improves performance for concurrent reads and writes.
            // Safe to call every startup — it's idempotent.
            try (Statement st = connection.createStatement()) {
                st.execute("PRAGMA journal_mode=WAL;");
                st.execute("PRAGMA synchronous=NORMAL;");
            }

            // Table and index creation use IF NOT EXISTS, so repeating this on every start keeps
            // existing rows.
            createTable();
            plugin.getLogger().info("SQLite database connected: donutsell.db");

            // Run YAML → SQLite migration once. lockFile prevents it from running again.
            runMigration();
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to connect to SQLite: " + e.getMessage());
            enabled = false;
        }
    }

    /**
     * Column meanings: player_uuid holds the UUID string form, item_data the Base64 item, price a
     * double, amount the stack size and time epoch milliseconds.
     */
    private void createTable() throws SQLException {
        // INTEGER PRIMARY KEY AUTOINCREMENT = MySQL's AUTO_INCREMENT.
        String sql = """
                CREATE TABLE IF NOT EXISTS sell_history (
                    id          INTEGER PRIMARY KEY AUTOINCREMENT,
                    player_uuid TEXT    NOT NULL,
                    item_data   TEXT    NOT NULL,
                    price       REAL    NOT NULL,
                    amount      INTEGER NOT NULL,
                    time        INTEGER NOT NULL
                );
                """;
        try (Statement st = connection.createStatement()) {
            st.execute(sql);
        }

        // Index on player_uuid — every query filters by this field.
        // Makes loading/wiping a player's history much faster on large servers.
        String index = """
                CREATE INDEX IF NOT EXISTS idx_player_uuid
                ON sell_history (player_uuid);
                """;
        try (Statement st = connection.createStatement()) {
            st.execute(index);
        }
    }

    /**
     * Takes dbLock, so it waits for any running insert, load or wipe before closing; it does
     * nothing when the database was never opened and connection is still null.
     */
    public void closeDatabase() {
        synchronized (dbLock) {
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.close();
                    plugin.getLogger().info("SQLite connection closed.");
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("Failed to close SQLite: " + e.getMessage());
            }
        }
    }

    // ── Migration ─────────────────────────────────────────────────────────────

    private void runMigration() {
        // Quick exit — migration.lock means this already ran on a previous startup.
        if (lockFile.exists()) {
            return;
        }

        // No data/ folder = fresh install, nothing to migrate.
        if (!dataFolder.exists() || !dataFolder.isDirectory()) {
            createLockFile(); // Record that we checked, so we never look again.
            return;
        }

        // listFiles returns null on an I/O error; null and zero matches are both treated as
        // nothing to migrate, and only names ending in .data are picked up.
        File[] yamlFiles = dataFolder.listFiles((dir, name) -> name.endsWith(".data"));
        if (yamlFiles == null || yamlFiles.length == 0) {
            plugin.getLogger().info("[Migration] No YAML history files found. Skipping migration.");
            // Other files in data/ keep the folder, since cleanupDataFolder() deletes it only when
            // it is completely empty.
            cleanupDataFolder();
            createLockFile();
            return;
        }

        plugin.getLogger().info("[Migration] Found " + yamlFiles.length
                + " YAML history file(s). Starting migration...");

        // failCount covers both bad file names and files whose read or insert failed; items
        // skipped inside an otherwise successful file are not counted here.
        int successCount  = 0;
        int failCount     = 0;
        int totalEntries  = 0;

        for (File file : yamlFiles) {
            // Extract UUID from filename. Format: "<uuid>.data"
            // Example:  "f47ac10b-58cc-4372-a567-0e02b2c3d479.data"
            String fileName = file.getName();
            UUID playerId;
            try {
                // replace removes every ".data" occurrence, not just the suffix; for a name like
                // the example above it leaves the 36-character UUID string that fromString parses.
                String uuidStr = fileName.replace(".data", "");
                playerId = UUID.fromString(uuidStr);
            } catch (IllegalArgumentException e) {
                // Filename is not a valid UUID — skip this file.
                plugin.getLogger().warning("[Migration] Skipping invalid file: " + fileName);
                failCount++;
                continue;
            }

            // Success means the rows that could be decoded were committed; entries skipped inside
            // the file do not turn it into a failure, so the file is still deleted below.
            MigrateResult result = migratePlayerFile(file, playerId);
            if (result.success) {
                successCount++;
                totalEntries += result.entriesMigrated;
                // Only delete the YAML file after its data safely reaches the database.
                if (!file.delete()) {
                    plugin.getLogger().warning("[Migration] Could not delete: " + fileName
                            + " (data was migrated safely)");
                }
            } else {
                failCount++;
                plugin.getLogger().warning("[Migration] Failed to migrate: " + fileName
                        + " — file kept for safety.");
                // Keep the YAML file so we can investigate or retry.
            }
        }

        plugin.getLogger().info("[Migration] ================================");
        plugin.getLogger().info("[Migration] Migration complete!");
        plugin.getLogger().info("[Migration] Players migrated : " + successCount);
        plugin.getLogger().info("[Migration] Total entries    : " + totalEntries);
        if (failCount > 0) {
            plugin.getLogger().warning("[Migration] Failed files     : " + failCount
                    + " (check warnings above)");
        }
        // Failed files stay in data/, but the lock is still written afterwards, so they are not
        // scanned again on later starts unless migration.lock is removed.
        plugin.getLogger().info("[Migration] ================================");

        // Remove the empty data/ folder if all files were deleted successfully.
        cleanupDataFolder();

        // Lock file stays permanently — this stops migration from ever running again.
        createLockFile();
    }

    /**
     * Reads one YAML data file, deserializes all items, and inserts them into SQLite.
     * Returns a result object with success flag and how many entries were migrated.
     * Items that cannot be read are skipped; the rest are inserted in one batch.
     */
    private MigrateResult migratePlayerFile(File file, UUID playerId) {
        FileConfiguration data;
        try {
            // Any load error makes the whole file a failure, so it is kept and nothing of it is
            // inserted.
            data = YamlConfiguration.loadConfiguration(file);
        } catch (Exception e) {
            plugin.getLogger().warning("[Migration] Could not read "
                    + file.getName() + ": " + e.getMessage());
            return MigrateResult.failed();
        }

        if (!data.contains("items")) {
            // Empty but valid history file — no entries, no error.
            return MigrateResult.success(0);
        }

        // Collect all rows for one batch insert instead of sending single queries.
        List<Object[]> rows = new ArrayList<>();

        // getKeys(false) lists only the direct children of items, so each key is one saved entry
        // whose item, price and time sit one level below at items.<key>.
        for (String key : data.getConfigurationSection("items").getKeys(false)) {
            String path = "items." + key;

            // Deserialize the saved ItemStack. If this item fails, skip only this row.
            ItemStack item;
            try {
                item = data.getItemStack(path + ".item");
            } catch (Exception e) {
                plugin.getLogger().warning("[Migration] Could not deserialize item at "
                        + path + " in " + file.getName() + ": " + e.getMessage());
                continue; // Skip this broken item, try the next one.
            }

            if (item == null) {
                plugin.getLogger().warning("[Migration] Null item at " + path
                        + " in " + file.getName() + " — skipping entry.");
                continue;
            }

            // A missing price becomes 0.0 and a missing time becomes the migration moment, so such
            // entries sort among the newest in loadHistory().
            double price = data.getDouble(path + ".price", 0.0);
            long   time  = data.getLong(path + ".time", System.currentTimeMillis());

            String base64;
            try {
                // Converts from the YAML object form to the same Base64 byte form that
                // recordSale() writes, so loadHistory() decodes migrated and new rows the same
                // way.
                base64 = Base64.getEncoder().encodeToString(item.serializeAsBytes());
            } catch (Exception e) {
                plugin.getLogger().warning("[Migration] Could not re-serialize item at "
                        + path + " in " + file.getName() + ": " + e.getMessage());
                continue;
            }

            // Row order matches INSERT column order: uuid, item_data, price, amount, time
            rows.add(new Object[]{
                    playerId.toString(),
                    base64,
                    price,
                    item.getAmount(),
                    time
            });
        }

        // Returning here avoids opening a transaction with nothing to insert.
        if (rows.isEmpty()) return MigrateResult.success(0);

        // Insert all rows in one batch — fast and keeps logic centralized.
        try {
            // All rows of one file commit or roll back together, so a failed insert leaves none of
            // this file's entries in the table and the file stays in data/.
            insertRowsBatch(rows);
            return MigrateResult.success(rows.size());
        } catch (SQLException e) {
            plugin.getLogger().warning("[Migration] Database insert failed for "
                    + file.getName() + ": " + e.getMessage());
            return MigrateResult.failed();
        }
    }

    /**
     * Inserts all rows in one batch using one prepared statement.
     * Each row: [uuid, base64, price, amount, time]
     */
    private void insertRowsBatch(List<Object[]> rows) throws SQLException {
        String sql = """
                INSERT INTO sell_history
                (player_uuid, item_data, price, amount, time)
                VALUES (?, ?, ?, ?, ?);
                """;
        // The lock covers the whole transaction because autocommit belongs to the shared
        // connection; a statement from another thread between setAutoCommit(false) and commit
        // would join this transaction.
        synchronized (dbLock) {
            connection.setAutoCommit(false); // Start transaction
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (Object[] row : rows) {
                    // The casts unbox the Object[] slots, so each slot must hold the boxed type
                    // both callers build: String, String, Double, Integer, Long; any other type
                    // throws ClassCastException, which is not an SQLException.
                    ps.setString(1, (String) row[0]);
                    ps.setString(2, (String) row[1]);
                    ps.setDouble(3, (double) row[2]);
                    ps.setInt(4, (int) row[3]);
                    ps.setLong(5, (long) row[4]);
                    ps.addBatch();
                }
                ps.executeBatch();
                connection.commit();
            } catch (SQLException e) {
                // Rolling back discards rows the batch may already have written before rethrowing,
                // so callers see all of the rows or none.
                connection.rollback();
                throw e;
            } finally {
                // Restores autocommit so the single-statement loads and wipes that follow commit
                // on their own.
                connection.setAutoCommit(true);
            }
        }
    }

    /**
     * Deletes data/ only when it holds no entries at all; File.delete cannot remove a non-empty
     * directory.
     */
    private void cleanupDataFolder() {
        if (!dataFolder.exists()) return;
        File[] remaining = dataFolder.listFiles();
        if (remaining == null || remaining.length == 0) {
            if (dataFolder.delete()) {
                plugin.getLogger().info("[Migration] Removed empty SellHistory/data/ folder.");
            }
        } else {
            plugin.getLogger().info("[Migration] SellHistory/data/ folder not empty — keeping it.");
        }
    }

    /**
     * createNewFile returns false when the lock already exists, and then the text is not
     * rewritten; if an IOException occurs no lock is left, so the next start scans data/ again.
     */
    private void createLockFile() {
        try {
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            if (lockFile.createNewFile()) {
                Files.writeString(lockFile.toPath(),
                        "DonutSell YAML to SQLite migration completed.\n"
                                + "This file prevents the migration from running again.\n"
                                + "DO NOT DELETE this file unless you want to re-run migration.\n"
                                + "Migration ran at: " + LocalDateTime.now() + "\n");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("[Migration] Could not create migration.lock: "
                    + e.getMessage() + " — migration may run again on next restart!");
        }
    }

    // Outcome of migrating one player file.
    private static final class MigrateResult {
        /**
         * entriesMigrated counts rows actually inserted for the file, and failed() always carries
         * 0.
         */
        final boolean success;
        final int entriesMigrated;

        private MigrateResult(boolean success, int entriesMigrated) {
            this.success = success;
            this.entriesMigrated = entriesMigrated;
        }

        static MigrateResult success(int entries) { return new MigrateResult(true, entries); }
        static MigrateResult failed()             { return new MigrateResult(false, 0); }
    }

    // ── Recording ─────────────────────────────────────────────────────────────

    public void recordSale(UUID playerId, List<SellManager.SoldItem> soldItems) {
        // Returns without scheduling anything when history is off, which also covers a database
        // that failed to open, since initDatabase() clears the flag then.
        if (!enabled) return;
        if (soldItems == null || soldItems.isEmpty()) return;

        // Build all rows on the calling thread (fast), then insert async (non-blocking).
        List<Object[]> rows = new ArrayList<>();
        // Each SoldItem becomes one row; an item that fails to encode is logged and left out while
        // the rest are still saved.
        for (SellManager.SoldItem sold : soldItems) {
            try {
                // Encoding happens here rather than in the task, so the ItemStack is read on the
                // calling thread and the task handles only strings and numbers.
                String base64 = Base64.getEncoder().encodeToString(sold.item.serializeAsBytes());
                rows.add(new Object[]{
                        playerId.toString(),
                        base64,
                        sold.price,
                        sold.item.getAmount(),
                        System.currentTimeMillis()
                });
            } catch (Exception e) {
                plugin.getLogger().warning("[DonutSell] Failed to serialize item for history: " + e.getMessage());
            }
        }

        // Async insert — player does not wait for the database write.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Runs on a scheduler worker thread and blocks on dbLock while a load or wipe
                // holds it; the rows list is built fully before the task is scheduled.
                insertRowsBatch(rows);
            } catch (SQLException e) {
                plugin.getLogger().warning("[DonutSell] Failed to save sell history: " + e.getMessage());
            }
        });
    }

    // ── Loading ───────────────────────────────────────────────────────────────

    public List<HistoryEntry> loadHistory(UUID playerId) {
        // Returns an empty list, not null, when history is off, when no connection exists, or when
        // the query fails.
        List<HistoryEntry> entries = new ArrayList<>();
        if (!enabled || connection == null) return entries;

        // ORDER BY time DESC puts the newest sales first; SQLite gives rows with equal time no
        // fixed order.
        String sql = """
                SELECT item_data, price, amount, time
                FROM sell_history
                WHERE player_uuid = ?
                ORDER BY time DESC;
                """;
        // Holds dbLock for the whole scan on the calling thread, so a pending async insert waits
        // until every row has been decoded.
        synchronized (dbLock) {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, playerId.toString());
                // The ResultSet is closed along with its statement when the try-with-resources
                // block ends.
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    try {
                        // A row that fails to decode is skipped alone; the amount column is not
                        // read because the restored item carries its own amount.
                        byte[] bytes = Base64.getDecoder().decode(rs.getString("item_data"));
                        // deserializeBytes() restores the saved item amount.
                        ItemStack item = ItemStack.deserializeBytes(bytes);

                        double price = rs.getDouble("price");
                        long   time  = rs.getLong("time");
                        entries.add(new HistoryEntry(item, price, time));
                    } catch (Exception e) {
                        plugin.getLogger().warning("[DonutSell] Failed to deserialize history item: " + e.getMessage());
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("[DonutSell] Failed to load sell history: " + e.getMessage());
            }
        }
        return entries;
    }

    // ── Wiping ────────────────────────────────────────────────────────────────

    public WipeResult wipeAllHistory() {
        // Removes every row for all players; an empty table still counts as success with 0
        // deleted, and the AUTOINCREMENT counter is not reset, so new ids continue past the old
        // highest id.
        synchronized (dbLock) {
            try {
                String sql = "DELETE FROM sell_history;";
                try (Statement st = connection.createStatement()) {
                    int deleted = st.executeUpdate(sql);
                    plugin.getLogger().info("[DonutSell] Wiped all sell history: " + deleted + " entries deleted.");
                    return new WipeResult(true, deleted);
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("[DonutSell] Failed to wipe history: " + e.getMessage());
                return WipeResult.error();
            }
        }
    }

    /**
     * targetName appears only in log messages; rows are matched by the UUID string, so a player
     * with no rows gives success with a count of 0.
     */
    public WipeResult wipePlayerHistory(UUID targetId, String targetName) {
        synchronized (dbLock) {
            try {
                // DELETE WHERE player_uuid = ? — uses the idx_player_uuid index.
                String sql = "DELETE FROM sell_history WHERE player_uuid = ?;";
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    ps.setString(1, targetId.toString());
                    int deleted = ps.executeUpdate();
                    plugin.getLogger().info("[DonutSell] Wiped sell history for "
                            + targetName + ": " + deleted + " entries deleted.");
                    return new WipeResult(true, deleted);
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("[DonutSell] Failed to wipe history for "
                        + targetName + ": " + e.getMessage());
                return WipeResult.error();
            }
        }
    }

    // ── Player finding ────────────────────────────────────────────────────────

    public Player findOnlinePlayer(String input) {
        // Null or empty input matches nobody.
        if (input == null || input.isEmpty()) return null;

        String normalized = stripBedrockPrefix(input);

        // First pass wants an exact, case-sensitive match on the raw name or on the name with one
        // leading '.' or '*' removed; input "abc" matches an online ".abc", and input "*abc"
        // matches "abc".
        for (Player p : Bukkit.getOnlinePlayers()) {
            String pName = p.getName();
            String pNormalized = stripBedrockPrefix(pName);
            if (pName.equals(input) || pNormalized.equals(normalized)) return p;
        }

        // Only when no exact match exists does this pass repeat both comparisons ignoring case; in
        // each pass the first player returned by getOnlinePlayers that matches wins.
        for (Player p : Bukkit.getOnlinePlayers()) {
            String pName = p.getName();
            String pNormalized = stripBedrockPrefix(pName);
            if (pName.equalsIgnoreCase(input) || pNormalized.equalsIgnoreCase(normalized)) return p;
        }

        return null;
    }

    /**
     * Removes exactly one leading '.' or '*', so "..abc" becomes ".abc"; null and empty names are
     * returned unchanged.
     */
    private String stripBedrockPrefix(String name) {
        if (name == null || name.isEmpty()) return name;
        char first = name.charAt(0);
        if (first == '.' || first == '*') return name.substring(1);
        return name;
    }

    // ── Default config ────────────────────────────────────────────────────────

    private void createDefaultConfig() {
        try {
            // Deleting first replaces a broken file instead of merging with it; createNewFile then
            // leaves an empty file that save() fills below.
            if (historyConfigFile.exists()) historyConfigFile.delete();
            historyConfigFile.getParentFile().mkdirs();
            historyConfigFile.createNewFile();

            // Held in memory only until loadConfig() reloads the saved file right after this
            // method returns.
            historyConfig = new YamlConfiguration();

            historyConfig.set("enabled",         true);
            historyConfig.set("command",         "sellhistory");
            historyConfig.set("aliases",         new ArrayList<>());

            // Colour codes starting with & or &# and bracketed words such as [page] are stored as
            // plain text; nothing in this method translates them.
            historyConfig.set("container.title",       "&8\uA731\u1D07\u029F\u029F \u029C\u026A\uA731\u1D1B\u1D0F\u0280\u028F (page [page])");
            historyConfig.set("container.rows",        6);
            historyConfig.set("container.item-rows",   5);
            historyConfig.set("container.utility-row", 6);

            List<String> itemLore = new ArrayList<>();
            itemLore.add("");
            itemLore.add("&fTotal price: &#00F986$[price]");
            historyConfig.set("item-display.lore", itemLore);

            historyConfig.set("sorting.default-sort", "amount");
            historyConfig.set("sorting.amount-label",  "Amount");
            historyConfig.set("sorting.name-label",    "By Name");

            historyConfig.set("buttons.back.slot",     1);
            historyConfig.set("buttons.back.material", "ARROW");
            historyConfig.set("buttons.back.name",     "&#00F986\u0299\u1D00\u1D04\u1D0B");
            List<String> backLore = new ArrayList<>();
            backLore.add("&fClick to go to the previous page");
            historyConfig.set("buttons.back.lore", backLore);

            historyConfig.set("buttons.sort.slot",     5);
            historyConfig.set("buttons.sort.material", "ANVIL");
            historyConfig.set("buttons.sort.name",     "&#00F986\uA731\u1D07\u029F\u029F \u029C\u026A\uA731\u1D1B\u1D0F\u0280\u028F");
            List<String> sortLore = new ArrayList<>();
            sortLore.add("&fClick to sort");
            sortLore.add("");
            sortLore.add("&7([sort])");
            historyConfig.set("buttons.sort.lore", sortLore);

            historyConfig.set("buttons.next.slot",     9);
            historyConfig.set("buttons.next.material", "ARROW");
            historyConfig.set("buttons.next.name",     "&#00F986\u0274\u1D07x\u1D1B");
            List<String> nextLore = new ArrayList<>();
            nextLore.add("&fClick to go to the next page");
            historyConfig.set("buttons.next.lore", nextLore);

            // Sound keys are stored as plain strings; the open sound starts disabled while the
            // other three start enabled.
            historyConfig.set("sounds.open.enabled",       false);
            historyConfig.set("sounds.open.sound",         "block.chest.open");
            historyConfig.set("sounds.page-turn.enabled",  true);
            historyConfig.set("sounds.page-turn.sound",    "item.book.page_turn");
            historyConfig.set("sounds.page-fail.enabled",  true);
            historyConfig.set("sounds.page-fail.sound",    "block.stone_button.click_on");
            historyConfig.set("sounds.sort-click.enabled", true);
            historyConfig.set("sounds.sort-click.sound",   "block.stone_button.click_on");

            // An IOException from any step, save included, is only logged; historyConfig keeps
            // these values in memory and loadConfig() then loads whatever file is on disk.
            historyConfig.save(historyConfigFile);
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to create default SellHistory config: " + ex.getMessage());
        }
    }

    // ── Getters ───────────────────────────────────────────────────────────────

    public boolean isEnabled()            { return enabled; }
    public String getCommand()            { return command; }
    /**
     * Returns the list held in the field itself, not a copy.
     */
    public List<String> getAliases()      { return aliases; }
    public FileConfiguration getConfig()  { return historyConfig; }
    /**
     * Null when the config disabled history at load time or when the database failed to open.
     */
    public Connection getConnection()     { return connection; }

    // ── Data classes ──────────────────────────────────────────────────────────

    public static class HistoryEntry {
        /**
         * One decoded row: item is the restored stack including its amount, price the stored price
         * and time the epoch milliseconds used for ordering.
         */
        public final ItemStack item;
        public final double    price;
        public final long      time;
        public HistoryEntry(ItemStack item, double price, long time) {
            this.item  = item;
            this.price = price;
            this.time  = time;
        }
    }

    /**
     * Outcome of a wipe; isError() is the negation of isSuccess(), and a failure always reports 0
     * deleted rows.
     */
    public static final class WipeResult {
        private final boolean success;
        private final int deletedCount;

        public WipeResult(boolean success, int deletedCount) {
            this.success = success;
            this.deletedCount = deletedCount;
        }

        public boolean isSuccess() { return success; }
        public boolean isError() { return !success; }
        public int getDeletedCount() { return deletedCount; }

        /**
         * Returns the same instance on every call; its fields are final, so callers cannot change
         * it.
         */
        public static WipeResult error() {
            return ERROR_INSTANCE;
        }

        /**
         * Declared after error() but set during class initialization, before any call to error()
         * can run.
         */
        private static final WipeResult ERROR_INSTANCE = new WipeResult(false, 0);
    }
}
