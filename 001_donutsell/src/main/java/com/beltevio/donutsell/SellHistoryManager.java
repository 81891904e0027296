/*
 * Keeps a per-player record of sold items in an SQLite table and serves it back for display and
 * deletion. load() reads SellHistory/config.yml first, and only when its enabled flag is true does
 * it open donutsell.db, create the table and index, and run a one-time move of the old per-player
 * YAML .data files into the table, guarded by migration.lock. recordSale turns sold stacks into
 * Base64 rows on the calling thread, then writes them in one batched transaction from a scheduler
 * async task. loadHistory and the wipe methods query the same shared connection. insertRowsBatch
 * and those query methods are synchronized on this object, so their work on the connection takes
 * turns.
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

public final class SellHistoryManager {

    private final DonutSell plugin;

    // Config, legacy YAML data, migration lock and database locations
    private final File historyFolder;
    private final File historyConfigFile;
    private final File dataFolder;
    /**
     * Lives in the main plugin folder beside the database, not under SellHistory; runMigration
     * only checks that it exists, and its text is just a note.
     */
    private final File lockFile;
    private final File dbFile;

    /**
     * Null until load() runs; filled by loadConfig and handed out by getConfig.
     */
    private FileConfiguration historyConfig;

    // SQLite connection — opened on load(), closed on closeDatabase()
    private Connection connection;

    /**
     * Volatile because the async insert task and other callers read these while load() may rewrite
     * them; enabled also flips to false when the database cannot be opened, which makes recordSale
     * and loadHistory do nothing.
     */
    private volatile boolean enabled = true;
    private volatile String  command = "sellhistory";
    /**
     * Replaced on each load by the list read from config; getAliases returns this same list
     * object.
     */
    private volatile List<String> aliases = new ArrayList<>();

    public SellHistoryManager(DonutSell plugin) {
        this.plugin            = plugin;
        this.historyFolder     = new File(plugin.getDataFolder(), "SellHistory");
        this.historyConfigFile = new File(historyFolder, "config.yml");
        this.dataFolder        = new File(historyFolder, "data");
        this.lockFile          = new File(plugin.getDataFolder(), "migration.lock");
        this.dbFile            = new File(plugin.getDataFolder(), "donutsell.db");
    }

    // =========================================================================
    // Load / Unload
    // =========================================================================

    /**
     * Loads config, opens database connection, and creates the table if needed.
     */
    public void load() {
        // The folder must exist before createDefaultConfig can write config.yml into it.
        if (!historyFolder.exists()) historyFolder.mkdirs();
        loadConfig();
        // With history turned off no connection is opened and migration never runs, so any old
        // YAML files stay where they are.
        if (enabled) {
            initDatabase();
        }
    }

    private void loadConfig() {
        // A missing file gets the defaults written first, so the load below always reads a real
        // file.
        if (!historyConfigFile.exists()) createDefaultConfig();

        try {
            historyConfig = YamlConfiguration.loadConfiguration(historyConfigFile);
        } catch (Exception e) {
            // On a read error the file is deleted, rewritten with defaults and read again, so any
            // custom settings in it are lost.
            plugin.getLogger().severe("SellHistory/config.yml is broken — resetting.");
            createDefaultConfig();
            historyConfig = YamlConfiguration.loadConfiguration(historyConfigFile);
        }

        // Keys missing from the file fall back to history on and the command "sellhistory";
        // getStringList gives an empty list when aliases is absent.
        enabled = historyConfig.getBoolean("enabled",  true);
        command = historyConfig.getString ("command",  "sellhistory");
        aliases = historyConfig.getStringList("aliases");

        plugin.getLogger().info("SellHistory: " + (enabled
                ? "ENABLED"
                : "DISABLED"));
    }

    private void initDatabase() {
        try {
            // Explicitly load the SQLite driver
            Class.forName("org.sqlite.JDBC");

            // Open (or create) donutsell.db in the main plugin folder
            connection = DriverManager.getConnection(
                    "jdbc:sqlite:" + dbFile.getAbsolutePath()
            );

            // WAL journaling with normal sync
            try (Statement st = connection.createStatement()) {
                // WAL lets reads go on while a write is in progress, and NORMAL syncs to disk less
                // often than the default FULL mode.
                st.execute("PRAGMA journal_mode=WAL;");
                st.execute("PRAGMA synchronous=NORMAL;");
            }

            // The table has to exist before runMigration inserts old entries into it.
            createTable();
            plugin.getLogger().info("SQLite database connected: donutsell.db");

            // Run YAML → SQLite migration unless the lock file exists
            runMigration();

        } catch (Exception e) {
            plugin.getLogger().severe(
                    "Failed to connect to SQLite: " + e.getMessage()
            );
            enabled = false;
        }
    }

    private void createTable() throws SQLException {
        // item_data holds Base64 of ItemStack.serializeAsBytes, price is the total for the whole
        // stack, amount is the stack size and time is epoch milliseconds.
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
        // Index on player_uuid for per-player lookups
        String index = """
                CREATE INDEX IF NOT EXISTS idx_player_uuid
                ON sell_history (player_uuid);
                """;
        // The index serves the WHERE player_uuid filters in loadHistory and wipePlayerHistory, so
        // they avoid a scan of every player's rows.
        try (Statement st = connection.createStatement()) {
            st.execute(index);
        }
    }

    /** Closes the SQLite connection if it is open. */
    public void closeDatabase() {
        try {
            // connection is still null when history was disabled or the connection failed, so it
            // is checked before closing.
            if (connection != null && !connection.isClosed()) {
                connection.close();
                plugin.getLogger().info("SQLite connection closed.");
            }
        } catch (SQLException e) {
            plugin.getLogger().warning(
                    "Failed to close SQLite: " + e.getMessage()
            );
        }
    }

    // =========================================================================
    // Automatic YAML → SQLite Migration
    // Runs once, guarded by migration.lock.
    // Converts all .data files from the old YAML system into the database,
    // then deletes the original files and the now-empty data/ folder.
    // =========================================================================

    private void runMigration() {
        // ── Guard: skip if migration lock file exists ────────────────────────
        if (lockFile.exists()) return;

        // ── Guard: skip if no data/ folder present ───────────────────────────
        if (!dataFolder.exists() || !dataFolder.isDirectory()) {
            // No folder = nothing to migrate, create lock and move on
            createLockFile();
            // With no data/ folder the lock is still written, so later starts skip even the folder
            // check.
            return;
        }

        // ── Find all .data files ─────────────────────────────────────────────
        File[] yamlFiles = dataFolder.listFiles(
                (dir, name) -> name.endsWith(".data")
        );

        // listFiles returns null on an I/O error; that case is treated like an empty folder, so
        // the folder is cleaned and the lock written without retrying.
        if (yamlFiles == null || yamlFiles.length == 0) {
            // Folder exists but has no .data files — nothing to migrate
            plugin.getLogger().info("[Migration] No YAML history files found. Skipping migration.");
            // Removes data/ only if it holds nothing at all; other files such as non-.data ones
            // keep it.
            cleanupDataFolder();
            createLockFile();
            return;
        }

        plugin.getLogger().info(
                "[Migration] Found " + yamlFiles.length + " YAML history file(s). Starting migration..."
        );

        int successCount  = 0;
        int failCount     = 0;
        int totalEntries  = 0;

        // Each file holds one player's entries, and each is handled and counted on its own, so one
        // bad file does not stop the rest.
        for (File file : yamlFiles) {
            String fileName = file.getName();

            // ── Extract UUID from filename ───────────────────────────────────
            UUID playerId;
            try {
                // Strips ".data" so that a name of the form <uuid>.data yields the UUID string;
                // names that are not UUIDs, such as notes.data, make fromString throw and are
                // counted as failures.
                String uuidStr = fileName.replace(".data", "");
                playerId = UUID.fromString(uuidStr);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning(
                        "[Migration] Skipping invalid file: " + fileName
                );
                failCount++;
                continue;
            }

            // ── Load YAML ────────────────────────────────────────────────────
            MigrateResult result = migratePlayerFile(file, playerId);

            // A file with no entries also comes back as success(0), so it is deleted like a
            // migrated one.
            if (result.success) {
                successCount++;
                totalEntries += result.entriesMigrated;

                // Delete the YAML file immediately after successful migration.
                if (!file.delete()) {
                    plugin.getLogger().warning(
                            "[Migration] Could not delete: " + fileName +
                                    " (data was migrated safely)"
                    );
                }
            } else {
                // Failed files stay on disk, which keeps data/ non-empty, but the lock below is
                // still written, so they are not retried on the next start.
                failCount++;
                plugin.getLogger().warning(
                        "[Migration] Failed to migrate: " + fileName + " — file kept for safety."
                );
            }
        }

        // ── Summary ──────────────────────────────────────────────────────────
        plugin.getLogger().info("[Migration] ================================");
        plugin.getLogger().info("[Migration] Migration complete!");
        plugin.getLogger().info("[Migration] Players migrated : " + successCount);
        plugin.getLogger().info("[Migration] Total entries    : " + totalEntries);
        if (failCount > 0) {
            plugin.getLogger().warning("[Migration] Failed files     : " + failCount + " (check warnings above)");
        }
        plugin.getLogger().info("[Migration] ================================");

        // ── Delete data/ folder if empty, then write lock file ───────────────
        cleanupDataFolder();
        // The lock is written whatever the counts, so this whole routine runs at most once while
        // the file exists.
        createLockFile();
    }

    /**
     * Reads a single YAML .data file and inserts all its entries into SQLite.
     * Skips the individual entry if deserialization fails — continues with the rest.
     */
    private MigrateResult migratePlayerFile(File file, UUID playerId) {
        FileConfiguration data;

        try {
            data = YamlConfiguration.loadConfiguration(file);
        } catch (Exception e) {
            plugin.getLogger().warning(
                    "[Migration] Could not read " + file.getName() + ": " + e.getMessage()
            );
            // An unreadable file counts as failed and is left in place by the caller.
            return MigrateResult.failed();
        }

        // A file without an items section has nothing to move and counts as a success with zero
        // entries.
        if (!data.contains("items")) {
            return MigrateResult.success(0);
        }

        List<Object[]> rows = new ArrayList<>();

        // Each direct child of items is one sale, with item, price and time keys under it.
        for (String key : data.getConfigurationSection("items").getKeys(false)) {
            String path  = "items." + key;

            // Deserialize the item from the old YAML format
            ItemStack item;
            try {
                item = data.getItemStack(path + ".item");
            } catch (Exception e) {
                plugin.getLogger().warning(
                        "[Migration] Could not deserialize item at " + path + " in " + file.getName() +
                                ": " + e.getMessage()
                );
                // A bad entry is skipped while the file can still succeed and be deleted, so that
                // entry is not carried over.
                continue;
            }

            if (item == null) {
                plugin.getLogger().warning(
                        "[Migration] Null item at " + path + " in " + file.getName() + " — skipping entry."
                );
                continue;
            }

            // A missing price becomes 0.0, and a missing time becomes the moment of migration,
            // which sorts the entry as newest in loadHistory.
            double price  = data.getDouble(path + ".price", 0.0);
            long   time   = data.getLong  (path + ".time",  System.currentTimeMillis());
            // The amount comes from the stored stack itself, not from a separate YAML key.
            int    amount = item.getAmount();

            // Re-serialize to Base64 for SQLite storage (same format as new entries)
            String base64;
            try {
                // Uses the same Base64 of serializeAsBytes as recordSale, so loadHistory decodes
                // old and new rows the same way.
                base64 = Base64.getEncoder().encodeToString(item.serializeAsBytes());
            } catch (Exception e) {
                plugin.getLogger().warning(
                        "[Migration] Could not re-serialize item at " + path + " in " +
                                file.getName() + ": " + e.getMessage()
                );
                continue;
            }

            // The layout must match the casts in insertRowsBatch: autoboxing turns price into a
            // Double, amount into an Integer and time into a Long.
            rows.add(new Object[]{ playerId.toString(), base64, price, amount, time });
        }

        // If every entry was skipped the file still counts as a success, and the caller deletes
        // it.
        if (rows.isEmpty()) {
            return MigrateResult.success(0);
        }

        // Batch insert all rows for this player in one transaction
        try {
            // All rows of one file go into a single transaction, so a failed insert stores none of
            // them and the file is kept.
            insertRowsBatch(rows);
            return MigrateResult.success(rows.size());
        } catch (SQLException e) {
            plugin.getLogger().warning(
                    "[Migration] Database insert failed for " + file.getName() + ": " + e.getMessage()
            );
            return MigrateResult.failed();
        }
    }

    /** Batch-inserts a list of rows in a single SQLite transaction. */
    private synchronized void insertRowsBatch(List<Object[]> rows) throws SQLException {
        String sql = """
                INSERT INTO sell_history
                (player_uuid, item_data, price, amount, time)
                VALUES (?, ?, ?, ?, ?);
                """;

        // Turning autocommit off makes the whole batch one transaction; synchronized keeps the
        // other synchronized methods from running statements on the shared connection inside it.
        connection.setAutoCommit(false);
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (Object[] row : rows) {
                // Each row must hold String, String, Double, Integer and Long in this order, as
                // both row builders produce.
                ps.setString(1, (String)  row[0]);
                ps.setString(2, (String)  row[1]);
                ps.setDouble(3, (Double)  row[2]);
                ps.setInt   (4, (Integer) row[3]);
                ps.setLong  (5, (Long)    row[4]);
                ps.addBatch();
            }
            ps.executeBatch();
            connection.commit();
        } catch (SQLException e) {
            // Rollback discards any rows already sent in the batch, then the error is rethrown for
            // the caller to log.
            connection.rollback();
            throw e;
        } finally {
            // Autocommit is restored whether the batch worked or not, so the single DELETE
            // statements in the wipe methods commit on their own.
            connection.setAutoCommit(true);
        }
    }

    /** Deletes the data/ folder if it is now empty. */
    private void cleanupDataFolder() {
        if (!dataFolder.exists()) return;
        File[] remaining = dataFolder.listFiles();
        // listFiles gives null on an I/O error, and that is treated like an empty folder.
        if (remaining == null || remaining.length == 0) {
            if (dataFolder.delete()) {
                plugin.getLogger().info("[Migration] Removed empty SellHistory/data/ folder.");
            }
        } else {
            plugin.getLogger().info(
                    "[Migration] SellHistory/data/ folder not empty — keeping it."
            );
        }
    }

    /** Creates migration.lock so this never runs again. */
    private void createLockFile() {
        try {
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            // createNewFile returns false when the lock already exists, so its note is written
            // only on first creation.
            if (lockFile.createNewFile()) {
                Files.writeString(lockFile.toPath(),
                        "DonutSell YAML to SQLite migration completed.\n" +
                                "This file prevents the migration from running again.\n" +
                                "DO NOT DELETE this file unless you want to re-run migration.\n" +
                                "Migration ran at: " + LocalDateTime.now() + "\n"
                );
            }
        } catch (IOException e) {
            // Without the lock, migration runs again on the next start; files migrated this time
            // were already deleted, so only the remaining ones are processed again.
            plugin.getLogger().warning(
                    "[Migration] Could not create migration.lock: " + e.getMessage() +
                            " — migration may run again on next restart!"
            );
        }
    }

    // Internal result holder returned by migratePlayerFile()
    private static final class MigrateResult {
        /**
         * entriesMigrated is zero on failure and may also be zero on success.
         */
        final boolean success;
        final int     entriesMigrated;

        private MigrateResult(boolean success, int entriesMigrated) {
            this.success          = success;
            this.entriesMigrated  = entriesMigrated;
        }

        static MigrateResult success(int entries) {
            return new MigrateResult(true, entries);
        }

        static MigrateResult failed() {
            return new MigrateResult(false, 0);
        }
    }

    // =========================================================================
    // Recording
    // Inserts directly into SQLite using a PreparedStatement.
    // Uses an async batch insert — all sold items are inserted in one
    // transaction, not one query per item.
    // =========================================================================

    public void recordSale(UUID playerId, List<SellManager.SoldItem> soldItems) {
        // With history disabled no rows are built or written.
        if (!enabled) return;
        if (soldItems == null || soldItems.isEmpty()) return;

        // Build list of rows to insert — items are serialized on the calling thread
        List<Object[]> rows = new ArrayList<>();
        for (SellManager.SoldItem sold : soldItems) {
            try {
                // Items are encoded here so the async task handles only strings and numbers; an
                // item that fails to encode is logged and left out while the rest of the sale is
                // still recorded.
                String base64 = Base64.getEncoder()
                        .encodeToString(sold.item.serializeAsBytes());
                // time is read once per item, so the rows of one sale can differ by a few
                // milliseconds.
                rows.add(new Object[]{
                        playerId.toString(),
                        base64,
                        sold.price,
                        sold.item.getAmount(),
                        System.currentTimeMillis()
                });
            } catch (Exception e) {
                plugin.getLogger().warning(
                        "[DonutSell] Failed to serialize item for history: " + e.getMessage()
                );
            }
        }

        // Insert asynchronously
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // If every item failed to encode, rows is empty and the batch commits nothing.
                insertRowsBatch(rows);
            } catch (SQLException e) {
                // A failed write only logs; the rows of this sale are dropped and nothing else is
                // undone here.
                plugin.getLogger().warning(
                        "[DonutSell] Failed to save sell history: " + e.getMessage()
                );
            }
        });
    }

    // =========================================================================
    // Loading
    // Queries all rows for the player, deserializes them, returns as entries.
    // =========================================================================

    public synchronized List<HistoryEntry> loadHistory(UUID playerId) {
        List<HistoryEntry> entries = new ArrayList<>();
        // Returns an empty list, never null, when history is off or no connection was opened.
        if (!enabled || connection == null) return entries;

        // Newest first by stored epoch milliseconds.
        String sql = """
                SELECT item_data, price, amount, time
                FROM sell_history
                WHERE player_uuid = ?
                ORDER BY time DESC;
                """;

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            // The ResultSet is closed together with the PreparedStatement that produced it.
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                try {
                    // A row that fails to decode is logged and skipped, and the remaining rows are
                    // still returned.
                    byte[]    bytes = Base64.getDecoder().decode(rs.getString("item_data"));
                    ItemStack item  = ItemStack.deserializeBytes(bytes);
                    double    price = rs.getDouble("price");
                    long      time  = rs.getLong  ("time");
                    entries.add(new HistoryEntry(item, price, time));
                } catch (Exception e) {
                    plugin.getLogger().warning(
                            "[DonutSell] Failed to deserialize history item: " + e.getMessage()
                    );
                }
            }

        } catch (SQLException e) {
            plugin.getLogger().warning(
                    "[DonutSell] Failed to load sell history: " + e.getMessage()
            );
        }

        return entries;
    }

    // =========================================================================
    // Wiping
    // Direct SQL DELETE.
    // =========================================================================

    /** Deletes every sell_history row for every player. */
    public synchronized WipeResult wipeAllHistory() {
        try {
            String sql = "DELETE FROM sell_history;";
            try (Statement st = connection.createStatement()) {
                // executeUpdate returns the number of rows removed, 0 on an already empty table.
                int deleted = st.executeUpdate(sql);
                plugin.getLogger().info("[DonutSell] Wiped all sell history: " + deleted + " entries deleted.");
                // The count is stored on the one shared SUCCESS constant, so it should be read
                // through getDeletedCount before another wipe runs.
                return WipeResult.success(deleted);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("[DonutSell] Failed to wipe history: " + e.getMessage());
            // ERROR keeps deletedCount at its default of 0.
            return WipeResult.ERROR;
        }
    }

    /** Deletes every sell_history row for a specific player UUID. */
    public synchronized WipeResult wipePlayerHistory(UUID targetId, String targetName) {
        try {
            String sql = "DELETE FROM sell_history WHERE player_uuid = ?;";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                // Matches the UUID text form written by recordSale and the migration.
                ps.setString(1, targetId.toString());
                int deleted = ps.executeUpdate();
                plugin.getLogger().info(
                        "[DonutSell] Wiped sell history for " + targetName + ": " + deleted + " entries deleted."
                );
                return WipeResult.success(deleted);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning(
                    "[DonutSell] Failed to wipe history for " + targetName + ": " + e.getMessage()
            );
            return WipeResult.ERROR;
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    /** Finds an online player by name, stripping Bedrock prefix if needed. */
    public Player findOnlinePlayer(String input) {
        if (input == null || input.isEmpty()) return null;
        // Comparing stripped names lets ".Steve" find a player named Steve, and the reverse.
        String normalized = stripBedrockPrefix(input);
        // The exact pass runs first, so an exact match wins over a player whose name differs only
        // in case.
        for (Player p : Bukkit.getOnlinePlayers()) {
            String pName = p.getName();
            if (pName.equals(input) || stripBedrockPrefix(pName).equals(normalized)) return p;
        }
        // Fallback pass without case: input "steve" finds "Steve" only when no exact match exists.
        for (Player p : Bukkit.getOnlinePlayers()) {
            String pName = p.getName();
            if (pName.equalsIgnoreCase(input) || stripBedrockPrefix(pName).equalsIgnoreCase(normalized)) return p;
        }
        return null;
    }

    /**
     * Drops one leading '.' or '*'; null and empty names are returned unchanged.
     */
    private String stripBedrockPrefix(String name) {
        if (name == null || name.isEmpty()) return name;
        char first = name.charAt(0);
        return (first == '.' || first == '*') ? name.substring(1) : name;
    }

    // =========================================================================
    // Default config
    // =========================================================================

    private void createDefaultConfig() {
        try {
            // Called when the file is missing or failed to load, so any existing file is replaced.
            if (historyConfigFile.exists()) historyConfigFile.delete();
            historyConfigFile.getParentFile().mkdirs();
            historyConfigFile.createNewFile();

            // Only enabled, command and aliases are read in this class; the other keys are reached
            // through getConfig.
            historyConfig = new YamlConfiguration();

            historyConfig.set("enabled", true);
            historyConfig.set("command", "sellhistory");
            historyConfig.set("aliases", new ArrayList<String>());
            historyConfig.set("container.title", "&8ꜱᴇʟʟ ʜɪꜱᴛᴏʀʏ (page [page])");
            // 6 rows in total, 5 of them for items and the sixth for the back, sort and next
            // buttons.
            historyConfig.set("container.rows", 6);
            historyConfig.set("container.item-rows", 5);
            historyConfig.set("container.utility-row", 6);

            List<String> itemLore = new ArrayList<>();
            itemLore.add("");
            itemLore.add("&fTotal price: &#00F986$[price]");
            historyConfig.set("item-display.lore", itemLore);

            historyConfig.set("sorting.default-sort", "amount");
            historyConfig.set("sorting.amount-label", "Amount");
            historyConfig.set("sorting.name-label", "By Name");

            historyConfig.set("buttons.back.slot", 1);
            historyConfig.set("buttons.back.material", "ARROW");
            historyConfig.set("buttons.back.name", "&#00F986ʙᴀᴄᴋ");
            List<String> backLore = new ArrayList<>();
            backLore.add("&fClick to go to the previous page");
            historyConfig.set("buttons.back.lore", backLore);

            historyConfig.set("buttons.sort.slot", 5);
            historyConfig.set("buttons.sort.material", "ANVIL");
            historyConfig.set("buttons.sort.name", "&#00F986ꜱᴇʟʟ ʜɪꜱᴛᴏʀʏ");
            List<String> sortLore = new ArrayList<>();
            sortLore.add("&fClick to sort");
            sortLore.add("");
            sortLore.add("&7([sort])");
            historyConfig.set("buttons.sort.lore", sortLore);

            historyConfig.set("buttons.next.slot", 9);
            historyConfig.set("buttons.next.material", "ARROW");
            historyConfig.set("buttons.next.name", "&#00F986ɴᴇxᴛ");
            List<String> nextLore = new ArrayList<>();
            nextLore.add("&fClick to go to the next page");
            historyConfig.set("buttons.next.lore", nextLore);

            historyConfig.set("sounds.open.enabled",       false);
            historyConfig.set("sounds.open.sound",         "block.chest.open");
            historyConfig.set("sounds.page-turn.enabled",  true);
            historyConfig.set("sounds.page-turn.sound",    "item.book.page_turn");
            historyConfig.set("sounds.page-fail.enabled",  true);
            historyConfig.set("sounds.page-fail.sound",    "block.stone_button.click_on");
            historyConfig.set("sounds.sort-click.enabled", true);
            historyConfig.set("sounds.sort-click.sound",   "block.stone_button.click_on");

            // If saving fails, the IOException is logged; historyConfig keeps the defaults in
            // memory, but loadConfig then reads from the file again.
            historyConfig.save(historyConfigFile);

        } catch (IOException ex) {
            plugin.getLogger().warning(
                    "Failed to create default SellHistory config: " + ex.getMessage()
            );
        }
    }

    // =========================================================================
    // Getters
    // =========================================================================

    public boolean isEnabled()          { return enabled; }
    public String  getCommand()         { return command; }
    public List<String> getAliases()    { return aliases; }
    public FileConfiguration getConfig(){ return historyConfig; }

    /** Exposes the live SQLite connection. */
    public Connection getConnection()   { return connection; }

    // =========================================================================
    // Data holder
    // =========================================================================

    public static class HistoryEntry {
        /**
         * price is the total for the whole stack and time is epoch milliseconds; the stack size
         * comes from the item itself.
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

    // =========================================================================
    // Wipe result enum — lets callers show the deleted row count
    // =========================================================================

    public enum WipeResult {
        /**
         * SUCCESS carries the row count set by success(); ERROR always reports 0.
         */
        SUCCESS,
        ERROR;

        /** Number of rows deleted, populated on SUCCESS. */
        private int deletedCount = 0;

        public int getDeletedCount() { return deletedCount; }

        static WipeResult success(int count) {
            WipeResult r = SUCCESS;
            r.deletedCount = count;
            return r;
        }
    }
}
