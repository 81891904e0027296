/*
 * Keeps each player's sale history as YAML files under a SellHistory folder in the plugin's data
 * folder, with settings in SellHistory/config.yml. load() must run first: it creates the folders
 * and config, fills historyConfig, and sets the enabled, command and aliases fields that the
 * getters return. Until then getConfig returns null. recordSale appends sold items to data/<player
 * UUID>.data using a running next-index counter, and loadHistory reads those entries back as
 * HistoryEntry objects. When history is disabled, both do nothing and loading returns an empty
 * list.
 */
package com.beltevio.donutsell;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public final class SellHistoryManager {

    private final DonutSell plugin;
    private final File historyFolder;
    private final File historyConfigFile;
    /**
     * Null until load() or createDefaultConfig assigns it.
     */
    private FileConfiguration historyConfig;

    /**
     * volatile so that values written by load() on reload are seen by any thread that later calls
     * the getters.
     */
    private volatile boolean enabled = true;
    private volatile String command = "sellhistory";
    private volatile List<String> aliases = new ArrayList<>();

    public SellHistoryManager(DonutSell plugin) {
        this.plugin = plugin;
        this.historyFolder = new File(plugin.getDataFolder(), "SellHistory");
        this.historyConfigFile = new File(historyFolder, "config.yml");
    }

    public void load() {
        // The data subfolder is created here as well as in recordSale, so it exists before the
        // first sale is written.
        if (!historyFolder.exists()) historyFolder.mkdirs();
        File dataFolder = new File(historyFolder, "data");
        if (!dataFolder.exists()) dataFolder.mkdirs();

        if (!historyConfigFile.exists()) {
            try {
                // saveResource copies the bundled file to the data folder root, not into
                // SellHistory. It throws if the jar lacks the resource, which falls into the catch
                // and writes the built-in defaults.
                plugin.saveResource("sellhistory-config.yml", false);
                File source = new File(plugin.getDataFolder(), "sellhistory-config.yml");
                if (source.exists()) {
                    // renameTo can fail, for example across file systems. The fallback copies the
                    // file and deletes the source, so no stray copy stays in the data folder root.
                    if (!source.renameTo(historyConfigFile)) {
                        Files.copy(source.toPath(), historyConfigFile.toPath());
                        source.delete();
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to create SellHistory/config.yml: " + e.getMessage());
                createDefaultConfig();
            }
        }

        try {
            historyConfig = YamlConfiguration.loadConfiguration(historyConfigFile);
        } catch (Exception e) {
            plugin.getLogger().severe("SellHistory/config.yml is broken — resetting.");
            // Replaces the file on disk and historyConfig with the hard-coded defaults below.
            createDefaultConfig();
        }

        // Missing keys fall back to enabled, "sellhistory" and, through getStringList, an empty
        // alias list.
        enabled = historyConfig.getBoolean("enabled", true);
        command = historyConfig.getString("command", "sellhistory");
        aliases = historyConfig.getStringList("aliases");

        plugin.getLogger().info("SellHistory: " + (enabled ? "ENABLED" : "DISABLED"));
    }

    /**
     * Deletes any existing file and writes a fresh one with the full default layout: GUI title and
     * rows, lore templates with [page], [price], [amount] and [sort] placeholders, button slots
     * and materials, and sounds. historyConfig is replaced with this in-memory copy before saving.
     */
    private void createDefaultConfig() {
        try {
            if (historyConfigFile.exists()) historyConfigFile.delete();
            historyConfigFile.createNewFile();
            historyConfig = new YamlConfiguration();

            historyConfig.set("enabled", true);
            historyConfig.set("command", "sellhistory");
            historyConfig.set("aliases", new ArrayList<>());
            historyConfig.set("container.title", "&8ꜱᴇʟʟ ʜɪꜱᴛᴏʀʏ (page [page])");
            historyConfig.set("container.rows", 6);
            historyConfig.set("container.item-rows", 5);
            historyConfig.set("container.utility-row", 6);

            List<String> itemLore = new ArrayList<>();
            itemLore.add("");
            itemLore.add("&fTotal price: &#00F986$[price]");
            itemLore.add("&fTotal amount: [amount]");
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

            historyConfig.set("sounds.open.enabled", false);
            historyConfig.set("sounds.open.sound", "UI_BUTTON_CLICK");
            historyConfig.set("sounds.page-turn.enabled", true);
            historyConfig.set("sounds.page-turn.sound", "ITEM_BOOK_PAGE_TURN");
            historyConfig.set("sounds.page-fail.enabled", true);
            historyConfig.set("sounds.page-fail.sound", "BLOCK_STONE_BUTTON_CLICK_ON");
            historyConfig.set("sounds.sort-click.enabled", true);
            historyConfig.set("sounds.sort-click.sound", "BLOCK_STONE_BUTTON_CLICK_ON");

            historyConfig.save(historyConfigFile);
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to create default SellHistory config: " + ex.getMessage());
        }
    }

    public boolean isEnabled() { return enabled; }
    public String getCommand() { return command; }
    public List<String> getAliases() { return aliases; }
    public FileConfiguration getConfig() { return historyConfig; }

    /**
     * Appends one entry per sold item to the player's file and saves it straight away. Each call
     * loads, edits and rewrites the whole file.
     */
    public void recordSale(UUID playerId, List<SellManager.SoldItem> soldItems) {
        // Null or empty input writes nothing, so no file is created for a sale with no items.
        if (!enabled) return;
        if (soldItems == null || soldItems.isEmpty()) return;

        File dataFolder = new File(historyFolder, "data");
        if (!dataFolder.exists()) dataFolder.mkdirs();
        File playerFile = new File(dataFolder, playerId.toString() + ".data");

        FileConfiguration data;
        if (playerFile.exists()) {
            data = YamlConfiguration.loadConfiguration(playerFile);
        } else {
            data = new YamlConfiguration();
        }

        // Continues numbering from the stored counter, so old entries are never overwritten. For
        // example, if next-index is 3 and two items are sold, they are written as items.3 and
        // items.4, and next-index becomes 5.
        int nextIndex = data.getInt("next-index", 0);

        for (SellManager.SoldItem sold : soldItems) {
            String path = "items." + nextIndex;
            data.set(path + ".item", sold.item);
            data.set(path + ".price", sold.price);
            // The time is read once per item, so items from one sale can differ by a few
            // milliseconds.
            data.set(path + ".time", System.currentTimeMillis());
            nextIndex++;
        }

        data.set("next-index", nextIndex);

        try {
            data.save(playerFile);
        } catch (IOException e) {
            // A failed save is only logged. The sale itself has already happened and is not
            // undone.
            plugin.getLogger().warning("Failed to save sell history for " + playerId + ": " + e.getMessage());
        }
    }

    /**
     * Returns a new list on every call. It is empty when history is disabled, the player has no
     * file, or the file has no items section.
     */
    public List<HistoryEntry> loadHistory(UUID playerId) {
        List<HistoryEntry> entries = new ArrayList<>();
        if (!enabled) return entries;

        File dataFolder = new File(historyFolder, "data");
        File playerFile = new File(dataFolder, playerId.toString() + ".data");
        if (!playerFile.exists()) return entries;

        FileConfiguration data = YamlConfiguration.loadConfiguration(playerFile);
        if (!data.contains("items")) return entries;

        // getKeys(false) gives only the direct children, the entry indices, in the order they are
        // held in the section.
        for (String key : data.getConfigurationSection("items").getKeys(false)) {
            String path = "items." + key;
            ItemStack item = data.getItemStack(path + ".item");
            // Missing price or time fields default to 0 rather than dropping the entry.
            double price = data.getDouble(path + ".price", 0.0);
            long time = data.getLong(path + ".time", 0L);

            // Entries whose item cannot be read back as an ItemStack are skipped, so the list can
            // be shorter than next-index.
            if (item != null) {
                entries.add(new HistoryEntry(item, price, time));
            }
        }

        return entries;
    }

    /**
     * One stored sale line: the item as sold, its total price for that stack, and the sale time in
     * epoch milliseconds.
     */
    public static class HistoryEntry {
        public final ItemStack item;
        public final double price;
        public final long time;

        public HistoryEntry(ItemStack item, double price, long time) {
            this.item = item;
            this.price = price;
            this.time = time;
        }
    }
}
