/*
 * Shows a player's past sales as a paged, sortable chest view. open loads entries from
 * SellHistoryManager into a per-player HistorySession, and openPage renders one page from it,
 * adding configured price lore to each item and placing back, sort and next buttons in a utility
 * row. The click handler cancels every click in the view, changes the session's page or sort
 * order, and reopens the page one tick later using the slot positions openPage stored. Sessions
 * are replaced on each open and removed only through removeSession.
 */
package com.beltevio.donutsell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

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
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class SellHistoryGUI implements Listener {

    private final DonutSell plugin;
    /**
     * One session per player id; hasSession and removeSession expose it to other code.
     */
    private final Map<UUID, HistorySession> sessions = new ConcurrentHashMap<>();

    public SellHistoryGUI(DonutSell plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void open(Player player) {
        // Nothing opens when history is disabled, and the session map is left untouched.
        if (!plugin.getSellHistoryManager().isEnabled()) {
            return;
        }

        List<SellHistoryManager.HistoryEntry> entries = plugin.getSellHistoryManager().loadHistory(player.getUniqueId());
        FileConfiguration config = plugin.getSellHistoryManager().getConfig();
        String defaultSort = config.getString("sorting.default-sort", "amount");
        // Only "name", in any letter case, selects name order; any other value, including the
        // default "amount", selects price order.
        boolean sortByName = defaultSort.equalsIgnoreCase("name");

        HistorySession session = new HistorySession(entries, sortByName);
        // A fresh session replaces any earlier one, so each open starts on page 0 with the default
        // sort.
        sessions.put(player.getUniqueId(), session);

        openPage(player, session);

        if (config.getBoolean("sounds.open.enabled", false)) {
            playSound(player, config.getString("sounds.open.sound", "block.chest.open"));
        }
    }

    private void openPage(Player player, HistorySession session) {
        FileConfiguration config = plugin.getSellHistoryManager().getConfig();

        // Rows are clamped to 3..6, item rows to 1..rows-1, and the utility row to 1..rows, with
        // values below 1 meaning the last row. With the defaults 6, 5 and 6, a page holds 45 items
        // in slots 0..44, and the buttons sit in row index 5, slots 45..53.
        int rows = config.getInt("container.rows", 6);
        if (rows < 3) rows = 3;
        if (rows > 6) rows = 6;

        int itemRows = config.getInt("container.item-rows", 5);
        if (itemRows < 1) itemRows = 1;
        if (itemRows > rows - 1) itemRows = rows - 1;
        int itemsPerPage = itemRows * 9;

        int utilityRow = config.getInt("container.utility-row", 6);
        if (utilityRow < 1) utilityRow = rows;
        if (utilityRow > rows) utilityRow = rows;
        int utilityRowIndex = utilityRow - 1;

        String titleTemplate = config.getString("container.title", "&8ꜱᴇʟʟ ʜɪꜱᴛᴏʀʏ (page [page])");
        // Page numbers are shown 1-based, while session.page is 0-based.
        String title = FormatUtil.colorize(titleTemplate.replace("[page]", String.valueOf(session.page + 1)));
        // A new holder for each page marks the inventory so onInventoryClick can recognise it by
        // type.
        SellHistoryHolder holder = new SellHistoryHolder();
        Inventory inv = Bukkit.createInventory(holder, rows * 9, title);

        List<SellHistoryManager.HistoryEntry> sorted = session.getSorted();
        // The page covers the window [start, end) of the sorted list: page index 2 at 45 per page
        // covers entries 90..134, cut short at the list size.
        int start = session.page * itemsPerPage;
        int end = Math.min(start + itemsPerPage, sorted.size());

        List<String> loreTemplate = config.getStringList("item-display.lore");

        for (int i = start; i < end; i++) {
            SellHistoryManager.HistoryEntry entry = sorted.get(i);
            // Cloned so the added lore changes only the displayed copy, not the entry's item.
            ItemStack display = entry.item.clone();
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                List<Component> lore;
                // Existing lore is kept, and the configured lines are appended below it with
                // [price] replaced by the entry's formatted price.
                if (meta.hasLore() && meta.lore() != null) {
                    lore = new ArrayList<>(meta.lore());
                } else {
                    lore = new ArrayList<>();
                }
                for (String line : loreTemplate) {
                    String processed = line.replace("[price]", FormatUtil.formatMoney(entry.price));
                    lore.add(FormatUtil.parse(processed));
                }
                meta.lore(lore);
                display.setItemMeta(meta);
            }
            // Subtracting start maps the window onto slots from 0.
            inv.setItem(i - start, display);
        }

        int utilityRowStart = utilityRowIndex * 9;

        // Button slots are configured 1-based within the row and clamped to 0..8. With defaults 1,
        // 5 and 9 and row start 45, they land on 45, 49 and 53. Buttons are placed after the
        // items, so if the utility row overlaps an item row, the button replaces the item there.
        int backSlot = clampSlot(config.getInt("buttons.back.slot", 1) - 1);
        int sortSlot = clampSlot(config.getInt("buttons.sort.slot", 5) - 1);
        int nextSlot = clampSlot(config.getInt("buttons.next.slot", 9) - 1);

        inv.setItem(utilityRowStart + backSlot, createButton(config, "buttons.back"));
        inv.setItem(utilityRowStart + sortSlot, createSortButton(config, session.sortByName));
        inv.setItem(utilityRowStart + nextSlot, createButton(config, "buttons.next"));

        // These absolute slots are what onInventoryClick compares raw slots against; itemsPerPage
        // is kept for its last-page calculation.
        session.backSlot = utilityRowStart + backSlot;
        session.sortSlot = utilityRowStart + sortSlot;
        session.nextSlot = utilityRowStart + nextSlot;
        session.itemsPerPage = itemsPerPage;

        player.openInventory(inv);
    }

    /**
     * Unknown material names fall back to ARROW; name and lore lines are parsed with no
     * placeholders.
     */
    private ItemStack createButton(FileConfiguration config, String path) {
        String materialName = config.getString(path + ".material", "ARROW");
        Material mat;
        try {
            mat = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            mat = Material.ARROW;
        }
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(FormatUtil.parse(config.getString(path + ".name", "&fButton")));
            List<String> loreRaw = config.getStringList(path + ".lore");
            List<Component> lore = new ArrayList<>();
            for (String line : loreRaw) {
                lore.add(FormatUtil.parse(line));
            }
            meta.lore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Like createButton, but defaults to ANVIL and replaces [sort] in each lore line with the
     * current mode's label, such as "By Name" when sorting by name.
     */
    private ItemStack createSortButton(FileConfiguration config, boolean sortByName) {
        String materialName = config.getString("buttons.sort.material", "ANVIL");
        Material mat;
        try {
            mat = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            mat = Material.ANVIL;
        }

        String amountLabel = config.getString("sorting.amount-label", "Amount");
        String nameLabel = config.getString("sorting.name-label", "By Name");
        String currentSort = sortByName ? nameLabel : amountLabel;

        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(FormatUtil.parse(config.getString("buttons.sort.name", "&#00F986ꜱᴇʟʟ ʜɪꜱᴛᴏʀʏ")));
            List<String> loreRaw = config.getStringList("buttons.sort.lore");
            List<Component> lore = new ArrayList<>();
            for (String line : loreRaw) {
                lore.add(FormatUtil.parse(line.replace("[sort]", currentSort)));
            }
            meta.lore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!(e.getInventory().getHolder() instanceof SellHistoryHolder)) {
            return;
        }

        // e.getInventory() is the top view, so every click while the view is open is cancelled,
        // including clicks in the player's own inventory, and nothing can be taken or placed.
        e.setCancelled(true);
        UUID id = player.getUniqueId();
        HistorySession session = sessions.get(id);
        if (session == null) {
            return;
        }

        FileConfiguration config = plugin.getSellHistoryManager().getConfig();
        int slot = e.getRawSlot();

        // Negative raw slots, such as clicks outside the window, do nothing. Raw slots in the
        // player's own inventory are at or above the view size and match no button.
        if (slot < 0) {
            return;
        }

        if (slot == session.backSlot) {
            if (session.page > 0) {
                session.page--;
                playPageSound(player, config, "page-turn");
                // The reopen is deferred one tick because the Bukkit API discourages opening an
                // inventory inside a click event. The page has already changed, so the new render
                // reads it from the session.
                Bukkit.getScheduler().runTaskLater(plugin, () -> openPage(player, session), 1L);
            } else {
                // Back on the first page only plays the page-fail sound.
                playPageSound(player, config, "page-fail");
            }
        } else if (slot == session.nextSlot) {
            // Integer division gives the last page index: 0 entries give -1/45 = 0, 45 entries
            // give 0, and 46 give 1. max keeps the result non-negative.
            int maxPage = Math.max(0, (session.getSorted().size() - 1) / session.itemsPerPage);
            if (session.page < maxPage) {
                session.page++;
                playPageSound(player, config, "page-turn");
                Bukkit.getScheduler().runTaskLater(plugin, () -> openPage(player, session), 1L);
            } else {
                playPageSound(player, config, "page-fail");
            }
        } else if (slot == session.sortSlot) {
            // Switching order drops the cached list so getSorted sorts again, and returns to the
            // first page because page positions no longer match.
            session.sortByName = !session.sortByName;
            session.invalidateCache();
            session.page = 0;
            playPageSound(player, config, "sort-click");
            Bukkit.getScheduler().runTaskLater(plugin, () -> openPage(player, session), 1L);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
    }

    public void removeSession(UUID id) {
        sessions.remove(id);
    }

    public boolean hasSession(UUID id) {
        return sessions.containsKey(id);
    }

    /**
     * Limits a 0-based column to 0..8: a configured 0 becomes -1 and then 0, and 12 becomes 11 and
     * then 8.
     */
    private int clampSlot(int slot) {
        if (slot < 0) return 0;
        if (slot > 8) return 8;
        return slot;
    }

    private void playPageSound(Player player, FileConfiguration config, String key) {
        // Page sounds default to enabled, unlike the open sound, which defaults to disabled.
        if (config.getBoolean("sounds." + key + ".enabled", true)) {
            playSound(player, config.getString("sounds." + key + ".sound", "block.stone_button.click_on"));
        }
    }

    /**
     * Same two-step lookup as the sell container: a namespaced key first, then an enum-style name,
     * skipping unknown names.
     */
    private void playSound(Player player, String soundName) {
        if (soundName == null || soundName.isEmpty()) {
            return;
        }
        try {
            String namespaceKey = soundName.toLowerCase().replace("-", "_");
            player.playSound(player.getLocation(), namespaceKey, 1.0f, 1.0f);
        } catch (Exception e) {
            // Fall back to the Sound enum name form
            try {
                Sound sound = Sound.valueOf(soundName.toUpperCase().replace(".", "_"));
                player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
            } catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * Marker holder whose only role is the instanceof check in onInventoryClick.
     */
    public static final class SellHistoryHolder implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Per-player view state: the loaded entries, the 0-based page, the sort mode, button slots
     * from the last render and a cached sorted copy.
     */
    private static class HistorySession {
        final List<SellHistoryManager.HistoryEntry> entries;
        int page = 0;
        boolean sortByName;
        /**
         * -1 matches no slot the click handler acts on, so buttons do nothing until openPage sets
         * them.
         */
        int backSlot = -1;
        int sortSlot = -1;
        int nextSlot = -1;
        int itemsPerPage = 45;
        private List<SellHistoryManager.HistoryEntry> cachedSorted = null;

        HistorySession(List<SellHistoryManager.HistoryEntry> entries, boolean sortByName) {
            // A null load is treated as an empty history.
            this.entries = entries != null ? entries : new ArrayList<>();
            this.sortByName = sortByName;
        }

        List<SellHistoryManager.HistoryEntry> getSorted() {
            if (cachedSorted != null) {
                return cachedSorted;
            }
            // Sorting a copy leaves entries in load order.
            List<SellHistoryManager.HistoryEntry> sorted = new ArrayList<>(entries);
            if (sortByName) {
                // Name order is ascending by material name, so an APPLE stack comes before WHEAT.
                // Price order compares b to a, so the highest price comes first.
                sorted.sort(Comparator.comparing(e -> e.item.getType().name()));
            } else {
                sorted.sort((a, b) -> Double.compare(b.price, a.price));
            }
            // Kept until invalidateCache, so paging reuses one sorted list instead of sorting on
            // every render.
            cachedSorted = sorted;
            return cachedSorted;
        }

        void invalidateCache() {
            cachedSorted = null;
        }
    }
}
