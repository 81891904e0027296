/*
 * Shows a player's past sales as a paged inventory with back, sort and next buttons in one utility
 * row. open() loads the entries and stores a per-player HistorySession holding the entries, page,
 * sort mode and button slots. openPage() renders one page and writes the absolute button slots
 * back into that session. The click handler compares clicked slots against those values, changes
 * the page or sort mode, and re-renders a tick later. Sessions outlive the inventory and are
 * dropped only through removeSession.
 */
package com.beltevio.donutsell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class SellHistoryGUI implements Listener {

    private final DonutSell plugin;
    /**
     * Maps player UUID to its session; entries stay after close and are replaced on the next
     * open().
     */
    private final Map<UUID, HistorySession> sessions = new ConcurrentHashMap<>();

    public SellHistoryGUI(DonutSell plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void open(Player player) {
        // With history disabled, no session is created and nothing opens.
        if (!plugin.getSellHistoryManager().isEnabled()) {
            return;
        }

        List<SellHistoryManager.HistoryEntry> entries = plugin.getSellHistoryManager().loadHistory(player.getUniqueId());
        FileConfiguration config = plugin.getSellHistoryManager().getConfig();

        // Read default sort from config (player's session override doesn't persist across GUI opens)
        String defaultSort = config.getString("sorting.default-sort", "amount");
        // Any value other than "name", compared ignoring case, selects price order.
        boolean sortByName = defaultSort.equalsIgnoreCase("name");
        // Each open() builds a fresh session, so the page always starts at 0.
        HistorySession session = new HistorySession(entries, sortByName);
        sessions.put(player.getUniqueId(), session);
        openPage(player, session);
        if (config.getBoolean("sounds.open.enabled", false)) {
            String soundName = config.getString("sounds.open.sound", "UI_BUTTON_CLICK");
            playSound(player, soundName);
        }
    }

    private void openPage(Player player, HistorySession session) {
        FileConfiguration config = plugin.getSellHistoryManager().getConfig();
        int rows = config.getInt("container.rows", 6);
        if (rows < 3) rows = 3;
        if (rows > 6) rows = 6;
        int size = rows * 9;

        int itemRows = config.getInt("container.item-rows", 5);
        if (itemRows < 1) itemRows = 1;
        // Item rows are clamped to 1..rows-1, so at least one row is left for buttons. With rows 4
        // and item-rows 5, three item rows give 27 entries per page.
        if (itemRows > rows - 1) itemRows = rows - 1;
        int itemsPerPage = itemRows * 9;
        int utilityRow = config.getInt("container.utility-row", 6);
        // An out-of-range utility row falls back to the last row. Buttons are placed after the
        // items, so a utility row inside the item area takes over those item slots.
        if (utilityRow < 1) utilityRow = rows;
        if (utilityRow > rows) utilityRow = rows;
        int utilityRowIndex = utilityRow - 1;

        String titleTemplate = config.getString("container.title", "&7ꜱᴇʟʟ ʜɪꜱᴛᴏʀʏ (page [page])");
        // Pages are 0-based internally and shown 1-based in the title.
        String title = FormatUtil.colorize(titleTemplate.replace("[page]", String.valueOf(session.page + 1)));
        Inventory inv = Bukkit.createInventory(null, size, title);

        // Populate items
        List<SellHistoryManager.HistoryEntry> sorted = session.getSorted();
        // With 45 per page, page 2 shows entries 90..134; end clamps to the list size, so the last
        // page may be partly empty.
        int start = session.page * itemsPerPage;
        int end = Math.min(start + itemsPerPage, sorted.size());

        List<String> loreTemplate = config.getStringList("item-display.lore");

        for (int i = start; i < end; i++) {
            SellHistoryManager.HistoryEntry entry = sorted.get(i);
            // The stored item is cloned so the appended lore never changes the history entry.
            // [amount] comes from that item's stack size.
            ItemStack display = entry.item.clone();
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                for (String line : loreTemplate) {
                    String processed = line
                            .replace("[price]", FormatUtil.formatMoney(entry.price))
                            .replace("[amount]", String.valueOf(entry.item.getAmount()));
                    lore.add(FormatUtil.colorize(processed));
                }
                meta.setLore(lore);
                display.setItemMeta(meta);
            }
            // Items fill slots from 0, so the i-th entry of the page lands in slot i - start.
            inv.setItem(i - start, display);
        }

        // Buttons
        int utilityRowStart = utilityRowIndex * 9;

        // Back button
        int backSlot = config.getInt("buttons.back.slot", 1) - 1; // -1 for 0-indexed
        if (backSlot < 0) backSlot = 0;
        if (backSlot > 8) backSlot = 8;
        ItemStack backButton = createButton(config, "buttons.back");
        inv.setItem(utilityRowStart + backSlot, backButton);

        // Sort button
        int sortSlot = config.getInt("buttons.sort.slot", 5) - 1;
        if (sortSlot < 0) sortSlot = 4;
        if (sortSlot > 8) sortSlot = 8;
        ItemStack sortButton = createSortButton(config, session.sortByName);
        inv.setItem(utilityRowStart + sortSlot, sortButton);

        // Next button
        int nextSlot = config.getInt("buttons.next.slot", 9) - 1;
        if (nextSlot < 0) nextSlot = 8;
        if (nextSlot > 8) nextSlot = 8;
        ItemStack nextButton = createButton(config, "buttons.next");
        inv.setItem(utilityRowStart + nextSlot, nextButton);

        // Store slot indices
        session.backSlot = utilityRowStart + backSlot;
        session.sortSlot = utilityRowStart + sortSlot;
        session.nextSlot = utilityRowStart + nextSlot;
        session.itemsPerPage = itemsPerPage;

        // Every render opens a new inventory instead of updating the old one.
        player.openInventory(inv);
    }

    /**
     * Material names are upper-cased before lookup, and an unknown name falls back to ARROW; the
     * name and each lore line are colorized.
     */
    private ItemStack createButton(FileConfiguration config, String path) {
        String materialName = config.getString(path + ".material", "ARROW");
        Material mat;
        try {
            mat = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            mat = Material.ARROW;
        }

        String name = FormatUtil.colorize(config.getString(path + ".name", "&fButton"));
        List<String> loreRaw = config.getStringList(path + ".lore");
        List<String> lore = new ArrayList<>();
        for (String line : loreRaw) {
            lore.add(FormatUtil.colorize(line));
        }

        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Works like createButton, but an unknown material gives ANVIL and [sort] in the lore shows
     * the label for the current mode.
     */
    private ItemStack createSortButton(FileConfiguration config, boolean sortByName) {
        String materialName = config.getString("buttons.sort.material", "ANVIL");
        Material mat;
        try {
            mat = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            mat = Material.ANVIL;
        }

        String name = FormatUtil.colorize(config.getString("buttons.sort.name", "&#00F986ꜱᴇʟʟ ʜɪꜱᴛᴏʀʏ"));
        String amountLabel = config.getString("sorting.amount-label", "Amount");
        String nameLabel = config.getString("sorting.name-label", "By Name");

        String currentSort = sortByName ? nameLabel : amountLabel;
        List<String> loreRaw = config.getStringList("buttons.sort.lore");
        List<String> lore = new ArrayList<>();
        for (String line : loreRaw) {
            lore.add(FormatUtil.colorize(line.replace("[sort]", currentSort)));
        }

        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;
        UUID id = player.getUniqueId();

        HistorySession session = sessions.get(id);
        // Players without a session are ignored entirely.
        if (session == null) return;

        // Check if it's our inventory
        FileConfiguration config = plugin.getSellHistoryManager().getConfig();
        String titlePrefix = config.getString("container.title", "&7ꜱᴇʟʟ ʜɪꜱᴛᴏʀʏ");
        String viewTitle = e.getView().getTitle();
        // The config title is cut before its first '[', trimmed and colorized, and at most its
        // first 10 characters are compared with the view title. Because sessions survive closing,
        // this title check is what stops clicks in unrelated inventories from being cancelled.
        String expectedPrefix = FormatUtil.colorize(titlePrefix.split("\\[")[0].trim());
        if (!viewTitle.startsWith(expectedPrefix.substring(0, Math.min(10, expectedPrefix.length())))) return;

        // Every click in this view is cancelled, including on item slots, so displayed items can't
        // be taken.
        e.setCancelled(true);

        int slot = e.getRawSlot();
        // Raw slots are negative for clicks outside the window.
        if (slot < 0) return;

        // Back button
        if (slot == session.backSlot) {
            if (session.page > 0) {
                session.page--;
                if (config.getBoolean("sounds.page-turn.enabled", true)) {
                    playSound(player, config.getString("sounds.page-turn.sound", "ITEM_BOOK_PAGE_TURN"));
                }
                // The re-render is deferred one tick, so the new inventory opens after this click
                // event finishes rather than inside it; the lambda reuses the same session.
                Bukkit.getScheduler().runTaskLater(plugin, () -> openPage(player, session), 1L);
            } else {
                if (config.getBoolean("sounds.page-fail.enabled", true)) {
                    playSound(player, config.getString("sounds.page-fail.sound", "BLOCK_STONE_BUTTON_CLICK_ON"));
                }
            }
            return;
        }

        // Next button
        if (slot == session.nextSlot) {
            // maxPage is (count - 1) / itemsPerPage: 46 entries at 45 per page give 1, so pages 0
            // and 1 exist. With 0 entries, Java's truncating division gives 0, and max keeps it at
            // 0.
            int maxPage = Math.max(0, (session.getSorted().size() - 1) / session.itemsPerPage);
            if (session.page < maxPage) {
                session.page++;
                if (config.getBoolean("sounds.page-turn.enabled", true)) {
                    playSound(player, config.getString("sounds.page-turn.sound", "ITEM_BOOK_PAGE_TURN"));
                }
                Bukkit.getScheduler().runTaskLater(plugin, () -> openPage(player, session), 1L);
            } else {
                if (config.getBoolean("sounds.page-fail.enabled", true)) {
                    playSound(player, config.getString("sounds.page-fail.sound", "BLOCK_STONE_BUTTON_CLICK_ON"));
                }
            }
            return;
        }

        // Sort button
        if (slot == session.sortSlot) {
            // Switching the sort mode jumps back to the first page because the order has changed.
            session.sortByName = !session.sortByName;
            session.page = 0;
            if (config.getBoolean("sounds.sort-click.enabled", true)) {
                playSound(player, config.getString("sounds.sort-click.sound", "BLOCK_STONE_BUTTON_CLICK_ON"));
            }
            Bukkit.getScheduler().runTaskLater(plugin, () -> openPage(player, session), 1L);
            return;
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        // Apart from the type check nothing happens here, so the session and its page survive
        // closing.
        if (!(e.getPlayer() instanceof Player)) return;
        // The session is kept on close
    }

    /**
     * After removal, clicks from this player are ignored and hasSession returns false.
     */
    public void removeSession(UUID id) {
        sessions.remove(id);
    }

    public boolean hasSession(UUID id) {
        return sessions.containsKey(id);
    }

    /**
     * Works like the sell GUI's sound helper, but an unknown name falls back to
     * BLOCK_STONE_BUTTON_CLICK_ON.
     */
    private void playSound(Player player, String soundName) {
        if (soundName == null || soundName.isEmpty()) return;
        try {
            player.playSound(player.getLocation(), Sound.valueOf(soundName), 1f, 1f);
        } catch (IllegalArgumentException ignored) {
            try {
                player.playSound(player.getLocation(), Sound.valueOf("BLOCK_STONE_BUTTON_CLICK_ON"), 1f, 1f);
            } catch (IllegalArgumentException ignored2) {}
        }
    }

    /**
     * Mutable per-player view state. The slots start at -1, which no accepted raw slot can match
     * before the first render. The default itemsPerPage of 45 is 5 rows of 9.
     */
    private static class HistorySession {
        final List<SellHistoryManager.HistoryEntry> entries;
        int page = 0;
        boolean sortByName;
        int backSlot = -1;
        int sortSlot = -1;
        int nextSlot = -1;
        int itemsPerPage = 45;

        HistorySession(List<SellHistoryManager.HistoryEntry> entries, boolean sortByName) {
            // Null input becomes an empty list, so paging and sorting always have a list to work
            // on.
            this.entries = entries != null ? entries : new ArrayList<>();
            this.sortByName = sortByName;
        }

        List<SellHistoryManager.HistoryEntry> getSorted() {
            // A copy is sorted on every call, so the stored entry order never changes. Name mode
            // sorts ascending by material constant name, so DIAMOND comes before STONE.
            List<SellHistoryManager.HistoryEntry> sorted = new ArrayList<>(entries);
            if (sortByName) {
                sorted.sort(Comparator.comparing(e -> e.item.getType().name()));
            } else {
                // Sort by price descending (highest gain first)
                sorted.sort((a, b) -> Double.compare(b.price, a.price));
            }
            return sorted;
        }
    }
}
