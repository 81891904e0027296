package com.beltevio.donutsell;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Handles one-time migration of YAML sell-history files → SQLite.
 *
 * <p>Sell history stored in individual YAML files at
 * {@code <data folder>/SellHistory/data/<uuid>.data} is moved into the
 * {@code sell_history} table so players' history isn't lost.
 *
 * <p>ENTRY POINT: {@link #run()} — expects the database connection to be
 * established and the {@code sell_history} table to exist.
 *
 * <p>IDEMPOTENCY: A {@code migration.lock} flag file is written in the plugin
 * data folder after migration completes. If that file exists, run() returns
 * immediately, so migration runs once.
 *
 * <p>RISK DESIGN: An original YAML file is only deleted after its readable
 * entries were inserted successfully. A failed file is left on disk for manual
 * investigation.
 */
public final class YamlMigrator {

  // ─── Persistent state ────────────────────────────────────────────────────

  private final DonutSell plugin;

  /**
   * Lock file written inside the plugin data folder after migration finishes.
   * Acts as a binary flag — existence = "migration done, skip forever."
   *
   * <p>MEANING of states:
   * <ul>
   *   <li>File doesn't exist → migration hasn't run yet → proceed.</li>
   *   <li>File exists → already migrated → skip run() immediately.</li>
   * </ul>
   */
  private final File lockFile;

  /**
   * Folder that holds the old YAML player data files.
   * Layout: {@code SellHistory/data/<uuid>.data}
   */
  private final File dataFolder;

  /**
   * JDBC connection used to insert migrated rows, passed in by the caller.
   */
  private final Connection connection;

  // ─── Constructor ─────────────────────────────────────────────────────────

  /**
   * @param plugin     plugin instance — used for logging and paths
   * @param connection live JDBC connection to SQLite database
   */
  public YamlMigrator(final DonutSell plugin, final Connection connection) {
    this.plugin     = plugin;
    this.connection = connection;
    this.lockFile   = new File(plugin.getDataFolder(), "migration.lock");
    this.dataFolder = new File(
        new File(plugin.getDataFolder(), "SellHistory"),
        "data"
    );
  }

  // ─── Entry Point ─────────────────────────────────────────────────────────

  /**
   * Runs the migration if not already done.
   * Safe to call on every startup — checks the lock file first.
   *
   * <p>FLOW:
   * <ol>
   *   <li>Check lock file — if present, return immediately (already migrated).</li>
   *   <li>Check if any YAML files exist — if none, write lock and return.</li>
   *   <li>For each YAML file: deserialize, re-encode, batch-insert.</li>
   *   <li>Delete files whose rows were inserted without error.</li>
   *   <li>Write lock file to mark migration complete.</li>
   * </ol>
   */
  public void run() {
    // ─── Idempotency Gate ──────────────────────────────────────────────
    // CHECK: If the lock file exists, migration ran before.
    // Return immediately — no YAML scanning, no DB work, no log spam.
    if (lockFile.exists()) return;

    // ─── YAML Discovery ────────────────────────────────────────────────
    // CHECK: Does the data folder exist?
    // If there is no SellHistory data folder, there's nothing to migrate —
    // write the lock and return.
    if (!dataFolder.exists() || !dataFolder.isDirectory()) {
      // Writing the lock here means files added to this folder later are never scanned.
      createLockFile();
      return;
    }

    File[] yamlFiles = dataFolder.listFiles((dir, name) -> name.endsWith(".data"));
    // listFiles returns null on an I/O error. That case is treated like an empty folder, and the
    // lock is still written.
    if (yamlFiles == null || yamlFiles.length == 0) {
      plugin.getLogger().info("[Migration] No YAML history files found. Skipping migration.");
      createLockFile();
      return;
    }

    plugin.getLogger().info("[Migration] Found " + yamlFiles.length + " YAML history file(s). Starting migration...");

    int successCount = 0;
    int failCount    = 0;
    int totalEntries = 0;

    for (File file : yamlFiles) {
      String fileName = file.getName();
      // Expected format: "<uuid>.data"
      UUID playerUUID;
      try {
        // The name minus the .data suffix must parse as a UUID. Otherwise the file counts as
        // failed and stays on disk.
        String uuidStr = fileName.replace(".data", "");
        playerUUID = UUID.fromString(uuidStr);
      } catch (IllegalArgumentException e) {
        // File name doesn't look like a UUID — skip it.
        plugin.getLogger().warning("[Migration] Skipping invalid file: " + fileName);
        failCount++;
        continue;
      }

      MigrateResult result = migratePlayerFile(file, playerUUID);
      if (result.success) {
        successCount++;
        totalEntries += result.entriesMigrated;
        // SAFE DELETE: Only delete after the file's rows were inserted.
        if (!file.delete()) {
          plugin.getLogger().warning("[Migration] Could not delete: " + fileName + " (data was migrated safely)");
        }
      } else {
        failCount++;
        plugin.getLogger().warning("[Migration] Failed to migrate: " + fileName + " — file kept for safety.");
      }
    }

    plugin.getLogger().info("[Migration] ================================");
    plugin.getLogger().info("[Migration] Migration complete!");
    plugin.getLogger().info("[Migration] Players migrated : " + successCount);
    plugin.getLogger().info("[Migration] Total entries    : " + totalEntries);
    if (failCount > 0) {
      plugin.getLogger().warning("[Migration] Failed files     : " + failCount + " (check warnings above)");
    }
    plugin.getLogger().info("[Migration] ================================");

    // Write lock regardless of partial failures — we don't want to re-run
    // successfully migrated players on every restart. Failed files are left on disk.
    createLockFile();
  }

  // ─── Per-File Migration ──────────────────────────────────────────────────

  /**
   * Migrates a single player's YAML file to the database.
   *
   * @param file       the .data YAML file on disk
   * @param playerUUID parsed UUID of the player (from filename)
   * @return result wrapper with success flag and entry count
   */
  private MigrateResult migratePlayerFile(final File file, final UUID playerUUID) {
    // ─── Load YAML ────────────────────────────────────────────
    FileConfiguration data;
    try {
      data = YamlConfiguration.loadConfiguration(file);
    } catch (Exception e) {
      plugin.getLogger().warning("[Migration] Could not read " + file.getName() + ": " + e.getMessage());
      return MigrateResult.failed();
    }

    // A file with no items key counts as migrated with zero entries, and run() deletes it.
    if (!data.contains("items")) {
      // Empty file — nothing to migrate, treat as success so it gets deleted.
      return MigrateResult.success(0);
    }

    // Entries that fail to load or re-encode are skipped rather than failing the file. If every
    // entry is skipped, the file still counts as success with zero entries and run() deletes it.
    List<Object[]> rows = new ArrayList<>();

    for (String key : data.getConfigurationSection("items").getKeys(false)) {
      String path = "items." + key;

      // ─── Deserialize ItemStack from YAML ───────────────────
      // Bukkit's FileConfiguration has a built-in ItemStack reader —
      // it reconstructs the full ItemStack from YAML automatically.
      // NOTE: getItemStack() can return null if deserialization fails (e.g. corrupt data).
      ItemStack item;
      try {
        item = data.getItemStack(path + ".item");
      } catch (Exception e) {
        plugin.getLogger().warning("[Migration] Could not deserialize item at " + path + " in " + file.getName() + ": " + e.getMessage());
        continue; // skip this entry, don't fail the whole file
      }

      if (item == null) {
        plugin.getLogger().warning("[Migration] Null item at " + path + " in " + file.getName() + " — skipping entry.");
        continue;
      }

      double price     = data.getDouble(path + ".price", 0);
      // Missing fields fall back to a price of 0 and to the current epoch milliseconds, so such an
      // entry gets the migration moment as its sale time.
      long   time      = data.getLong(path + ".time", System.currentTimeMillis());
      // The amount comes from the stack itself, not from a separate YAML field.
      int    amount    = item.getAmount();

      // ─── Re-serialize to Base64 ────────────────────────────
      // Convert the reconstructed ItemStack back to Base64 so it can be
      // stored in the SQLite item_data column.
      String base64;
      try {
        // item_data holds the Base64 text of the item's byte form.
        base64 = Base64.getEncoder().encodeToString(item.serializeAsBytes());
      } catch (Exception e) {
        plugin.getLogger().warning("[Migration] Could not re-serialize item at " + path + " in " + file.getName() + ": " + e.getMessage());
        continue; // skip this entry
      }

      rows.add(new Object[]{playerUUID.toString(), base64, price, amount, time});
    }

    // ─── Batch Insert ──────────────────────────────────────────
    if (rows.isEmpty()) return MigrateResult.success(0);

    // All rows of one file go in one transaction, so the file migrates entirely or not at all.
    try {
      insertRows(rows);
      return MigrateResult.success(rows.size());
    } catch (SQLException e) {
      plugin.getLogger().warning("[Migration] Database insert failed for " + file.getName() + ": " + e.getMessage());
      return MigrateResult.failed();
    }
  }

  /**
   * Batch-inserts a list of migration rows into {@code sell_history}.
   *
   * <p>USES: transaction + executeBatch — one round-trip for all rows.
   *
   * @param rows list of {@code [uuid, base64, price, amount, time]} arrays
   * @throws SQLException if the batch fails — the transaction is rolled back
   */
  private void insertRows(final List<Object[]> rows) throws SQLException {
    final String sql = """
      INSERT INTO sell_history
      (player_uuid, item_data, price, amount, time)
      VALUES (?, ?, ?, ?, ?);
      """;

    // Auto-commit is turned off so the whole batch commits or rolls back as one unit.
    connection.setAutoCommit(false);
    try {
      try (PreparedStatement ps = connection.prepareStatement(sql)) {
        for (Object[] row : rows) {
          ps.setString(1, (String) row[0]);
          ps.setString(2, (String) row[1]);
          // These casts must match the boxed types stored in each row: price a Double, amount an
          // Integer, time a Long. A ClassCastException is not an SQLException, so it would escape
          // migratePlayerFile and run().
          ps.setDouble(3, (Double) row[2]);
          ps.setInt   (4, (Integer) row[3]);
          ps.setLong  (5, (Long) row[4]);
          ps.addBatch();
        }
        ps.executeBatch();
      }
      connection.commit();
    } catch (SQLException e) {
      // Rolling back means a failed file leaves no partial rows, and run() keeps that file on
      // disk.
      connection.rollback();
      throw e;
    } finally {
      // Restores auto-commit on the caller's connection whether the batch committed or failed, so
      // later statements are not left inside an open transaction.
      connection.setAutoCommit(true);
    }
  }

  // ─── Lock File ───────────────────────────────────────────────────────────

  /**
   * Creates the {@code migration.lock} flag file.
   * Written even if some files failed — we don't want to retry successful ones.
   */
  private void createLockFile() {
    try {
      if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
      // createNewFile returns false if the lock already exists, so its text is written only once
      // and never overwritten.
      if (lockFile.createNewFile()) {
        Files.writeString(lockFile.toPath(),
            "DonutSell YAML → SQLite migration completed.\n" +
            "This file prevents the migration from running again.\n" +
            "DO NOT DELETE this file unless you want to re-run migration.\n" +
            "Migration ran at: " + new Date() + "\n"
        );
      }
    } catch (IOException e) {
      plugin.getLogger().warning("[Migration] Could not create migration.lock: " + e.getMessage() + " — migration may run again on next restart!");
    }
  }

  // ─── Helper Class ────────────────────────────────────────────────────────

  private static final class MigrateResult {
    /**
     * success with entriesMigrated 0 means there was nothing to insert; a failed result always
     * carries 0.
     */
    final boolean success;
    final int     entriesMigrated;

    private MigrateResult(boolean success, int entriesMigrated) {
      this.success         = success;
      this.entriesMigrated = entriesMigrated;
    }

    static MigrateResult success(final int entries) { return new MigrateResult(true,  entries); }
    static MigrateResult failed()                   { return new MigrateResult(false, 0);       }
  }
}
