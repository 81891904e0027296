package com.beltevio.donutsell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

public final class WorthGUI implements Listener {

    private final DonutSell plugin;
    /**
     * One session per player id; an entry lives until the menu closes, open replaces it, or
     * removeSession is called.
     */
    private final Map<UUID, WorthSession> sessions = new ConcurrentHashMap<>();
    /**
     * Reverse lookup used by the event handlers: only an inventory found here counts as this menu,
     * and only for the mapped owner.
     */
    private final Map<Inventory, UUID> inventoryOwners = new ConcurrentHashMap<>();
    /**
     * Shared by every session; filterEntries always copies from it, so sorting never reorders the
     * cache itself.
     */
    private final List<WorthEntry> cachedEntries = new ArrayList<>();

    public enum SortMode { HIGHEST_PRICE, LOWEST_PRICE, BY_NAME }

    /**
     * Exactly one kind per entry: plain materials leave potionType, level and enchantment null,
     * potions set potionType and level, and books set enchantment and level.
     */
    private static final class WorthEntry {
        final Material material;
        final PotionType potionType;   // null = not a potion
        final Integer level;           // potion or enchantment level; null = plain material
        final Enchantment enchantment; // null = not an enchanted book
        final double price;
        final String displayName;

        WorthEntry(Material material, PotionType potionType, Integer level,
                   Enchantment enchantment, double price, String displayName) {
            this.material = material;
            this.potionType = potionType;
            this.level = level;
            this.enchantment = enchantment;
            this.price = price;
            this.displayName = displayName;
        }
    }

    /**
     * Mutable per-player view state. The button slots stay -1 until populateInventory runs, and
     * the 45 defaults match a six-row menu but are recomputed on each build.
     */
    static final class WorthSession {
        int page = 0;
        int totalPages = 1;
        int itemsPerPage = 45;
        int utilRowStart = 45;
        SortMode sortMode = SortMode.HIGHEST_PRICE;
        String filter;
        int prevSlot = -1, sortSlot = -1, refreshSlot = -1, filterSlot = -1, nextSlot = -1;
        Inventory inventory = null;

        WorthSession(String filter) { this.filter = filter; }
    }

    public WorthGUI(DonutSell plugin) {
        this.plugin = plugin;
        // The cache is filled before the listener is registered, so no handler can run against an
        // empty list.
        cacheEntries();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void cacheEntries() {
        // Entries are built into a local list and swapped in at the end, so a price lookup that
        // throws leaves the old cache in place.
        List<WorthEntry> fresh = new ArrayList<>();

        // Vanilla materials
        for (Material mat : Material.values()) {
            // Non-item materials and AIR are dropped, and potions and enchanted books are skipped
            // here because the later loops list them once per variant.
            if (mat.isItem() && mat != Material.AIR &&
                mat != Material.POTION && mat != Material.SPLASH_POTION
                && mat != Material.LINGERING_POTION && mat != Material.ENCHANTED_BOOK) {
                double price = plugin.getPriceManager().getPrice(mat);
                fresh.add(new WorthEntry(mat, null, null, null, price,
                    FormatUtil.toDisplayName(mat.name())));
            }
        }

        // Potions (all 3 types, all PotionTypes, level I & II)
        for (Material potionMat : new Material[]{
                Material.POTION, Material.SPLASH_POTION, Material.LINGERING_POTION}) {
            for (PotionType type : PotionType.values()) {
                // Each potion material gets two entries per PotionType, so the potion section
                // holds 3 × types × 2 entries.
                for (int lvl = 1; lvl <= 2; lvl++) {
                    double price = plugin.getPriceManager().getPotionPrice(potionMat, type, lvl);
                    String roman = (lvl == 1) ? "I" : "II";
                    String sortName = FormatUtil.toDisplayName(potionMat.name())
                        + " of " + FormatUtil.toDisplayName(type.name()) + " " + roman;
                    fresh.add(new WorthEntry(potionMat, type, lvl, null, price, sortName));
                }
            }
        }

        // Enchanted books
        for (Enchantment ench : Registry.ENCHANTMENT) {
            for (int lvl = 1; lvl <= ench.getMaxLevel(); lvl++) {
                double price = plugin.getPriceManager().getEnchantedBookPrice(ench, lvl);
                String sortName = FormatUtil.toDisplayName(ench.getKey().getKey()) + " " + toRoman(lvl);
                fresh.add(new WorthEntry(Material.ENCHANTED_BOOK, null, lvl, ench, price, sortName));
            }
        }

        cachedEntries.clear();
        cachedEntries.addAll(fresh);
    }

    /**
     * Removes the old inventory mapping so a stale window no longer counts as this menu, then
     * resets to filter All, page 0 and highest-price sort.
     */
    public void open(Player player) {
        // Drop the previous session's inventory mapping and always start a fresh session
        WorthSession old = sessions.get(player.getUniqueId());
        if (old != null && old.inventory != null) inventoryOwners.remove(old.inventory);
        WorthSession session = new WorthSession("All");
        sessions.put(player.getUniqueId(), session);
        openFresh(player, session);
        playOpenSound(player);
    }

    public void removeSession(UUID id) {
        WorthSession session = sessions.remove(id);
        if (session != null && session.inventory != null)
            inventoryOwners.remove(session.inventory);
    }

    /**
     * The inventory is stored on the session before it is mapped and shown, so updateInPlace can
     * compare it with the player's open top inventory.
     */
    private void openFresh(Player player, WorthSession session) {
        Inventory inv = buildInventory(session);
        session.inventory = inv;
        inventoryOwners.put(inv, player.getUniqueId());
        player.openInventory(inv);
    }

    private void updateInPlace(Player player, WorthSession session) {
        // If the player's top inventory is not this session's, a new inventory is built and
        // opened; otherwise the open one is refilled and only the title is changed.
        if (session.inventory == null) { openFresh(player, session); return; }
        Inventory open = player.getOpenInventory().getTopInventory();
        if (open != session.inventory) { openFresh(player, session); return; }
        populateInventory(session.inventory, session);
        player.getOpenInventory().setTitle(buildTitle(session));
    }

    // ----------------------------------------------------------------
    // Inventory building — utility row always at the bottom row
    // ----------------------------------------------------------------

    private Inventory buildInventory(WorthSession session) {
        int rows = getRows();
        // The last row is kept for buttons: with six rows there are 45 item slots and the utility
        // row starts at slot 45.
        session.itemsPerPage = (rows - 1) * 9;
        session.utilRowStart = (rows - 1) * 9;
        Inventory inv = Bukkit.createInventory(new WorthHolder(), rows * 9, buildTitle(session));
        populateInventory(inv, session);
        return inv;
    }

    private void populateInventory(Inventory inv, WorthSession session) {
        // Recomputed from the actual inventory size, because the configured row count can change
        // between building and a later redraw.
        int rows = inv.getSize() / 9;
        session.itemsPerPage = (rows - 1) * 9;
        session.utilRowStart = (rows - 1) * 9;

        List<WorthEntry> filtered = filterEntries(session);
        List<WorthEntry> sorted = sortEntries(filtered, session.sortMode);

        // For example, 1000 entries at 45 per page give ceil(22.2) = 23 pages; an empty list still
        // counts as one page so page 0 stays valid.
        int total = Math.max(1, (int) Math.ceil((double) sorted.size() / session.itemsPerPage));
        session.totalPages = total;
        // The page is clamped into range, so a filter that shrinks the list from 10 pages to 3
        // moves page 9 to page 2.
        session.page = Math.max(0, Math.min(session.page, total - 1));

        // Every slot is cleared first so items from a fuller previous page do not linger.
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, null);

        int start = session.page * session.itemsPerPage;
        int end = Math.min(start + session.itemsPerPage, sorted.size());
        // Page 1 with 45 per page shows sorted entries 45 to 89 in slots 0 to 44.
        for (int i = start; i < end; i++) inv.setItem(i - start, buildEntryItem(sorted.get(i)));

        // Utility buttons — always at the dynamic bottom row
        int u = session.utilRowStart;
        // Buttons sit in columns 0, 3, 4, 5 and 8 of the bottom row (slots 45, 48, 49, 50 and 53
        // for six rows); the other columns stay empty.
        session.prevSlot = u;
        session.sortSlot = u + 3;
        session.refreshSlot = u + 4;
        session.filterSlot = u + 5;
        session.nextSlot = u + 8;

        inv.setItem(session.prevSlot, buildNavButton(
            cfgStr("buttons.previous.material", "ARROW"),
            cfgStr("buttons.previous.name", "&fPrevious Page"),
            cfgList("buttons.previous.lore")));
        inv.setItem(session.sortSlot, buildSortButton(session));
        inv.setItem(session.refreshSlot, buildNavButton(
            cfgStr("buttons.refresh.material", "ANVIL"),
            cfgStr("buttons.refresh.name", "&fItem Prices"),
            cfgList("buttons.refresh.lore")));
        inv.setItem(session.filterSlot, buildFilterButton(session));
        inv.setItem(session.nextSlot, buildNavButton(
            cfgStr("buttons.next.material", "ARROW"),
            cfgStr("buttons.next.name", "&fNext Page"),
            cfgList("buttons.next.lore")));
    }

    private List<WorthEntry> filterEntries(WorthSession session) {
        // Any category matches by material alone, so a category holding POTION admits every potion
        // entry of that form, and ENCHANTED_BOOK admits every book.
        if ("All".equals(session.filter)) return new ArrayList<>(cachedEntries);
        List<Material> allowed = plugin.getWorthFilterManager().getMaterialsInCategory(session.filter);
        return cachedEntries.stream()
            .filter(e -> allowed.contains(e.material))
            .collect(Collectors.toList());
    }

    private List<WorthEntry> sortEntries(List<WorthEntry> entries, SortMode mode) {
        List<WorthEntry> sorted = new ArrayList<>(entries);
        switch (mode) {
            // Descending by price through swapped arguments; List.sort is stable, so equal prices
            // keep cache order.
            case HIGHEST_PRICE -> sorted.sort((a, b) -> Double.compare(b.price, a.price));
            case LOWEST_PRICE  -> sorted.sort(Comparator.comparingDouble(e -> e.price));
            // Null names sort as empty strings, which puts them first.
            case BY_NAME       -> sorted.sort(Comparator.comparing(e ->
                e.displayName != null ? e.displayName : ""));
        }
        return sorted;
    }

    // ----------------------------------------------------------------
    // Item builders
    // ----------------------------------------------------------------

    private String buildTitle(WorthSession session) {
        // The [page] placeholder is one-based, so the session's page 0 shows as 1.
        String raw = cfgStr("gui.title", "&8Item Prices (Page [page])")
            .replace("[page]", String.valueOf(session.page + 1));
        return FormatUtil.colorize(raw);
    }

    private int getRows() {
        // The configured row count is clamped to 3 to 6, so 8 gives 6 and 1 gives 3.
        return Math.max(3, Math.min(6, plugin.getWorthConfig().getInt("gui.rows", 6)));
    }

    private ItemStack buildEntryItem(WorthEntry entry) {
        ItemStack item = new ItemStack(entry.material);
        String loreLine = cfgStr("item-lore", "&7Price &#00FF00$ &f[amount]");

        // For potions the base type is set on the meta, and the level appears only in the display
        // name text.
        if (entry.potionType != null && item.getItemMeta() instanceof PotionMeta pm) {
            pm.setBasePotionType(entry.potionType);
            pm.displayName(FormatUtil.parseNoItalic("&f" + entry.displayName));
            pm.lore(List.of(FormatUtil.parseNoItalic(
                loreLine.replace("[amount]", FormatUtil.formatMoney(entry.price)))));
            item.setItemMeta(pm);
            return item;
        }

        if (entry.enchantment != null
                && item.getItemMeta() instanceof EnchantmentStorageMeta esm) {
            // The stored enchant ignores level limits, and any exception is swallowed so the book
            // still shows with its price lore; no display name is set on this branch.
            try {
                esm.addStoredEnchant(entry.enchantment,
                    entry.level != null ? entry.level : 1, true);
            } catch (Exception ignored) {}
            esm.lore(List.of(FormatUtil.parseNoItalic(
                loreLine.replace("[amount]", FormatUtil.formatMoney(entry.price)))));
            item.setItemMeta(esm);
            return item;
        }

        // Plain materials land here, as does any potion or book entry whose meta is not of the
        // expected type.
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (entry.displayName != null)
                meta.displayName(FormatUtil.parseNoItalic("&f" + entry.displayName));
            meta.lore(List.of(FormatUtil.parseNoItalic(
                loreLine.replace("[amount]", FormatUtil.formatMoney(entry.price)))));
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack buildNavButton(String materialName, String name, List<String> loreLines) {
        // Unknown material names in the config fall back to ARROW; lore lines go through parse,
        // not the no-italic variant used for the name.
        Material mat = safeMat(materialName, Material.ARROW);
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(FormatUtil.parseNoItalic(name));
            List<Component> lore = new ArrayList<>();
            for (String line : loreLines) lore.add(FormatUtil.parse(line));
            meta.lore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack buildSortButton(WorthSession session) {
        Material mat = safeMat(cfgStr("buttons.sort.material", "CAULDRON"), Material.CAULDRON);
        String ac = cfgStr("buttons.sort.active-color", "&#00e27a");
        String ic = cfgStr("buttons.sort.inactive-color", "&f");
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(FormatUtil.parseNoItalic(cfgStr("buttons.sort.name", "&fSort")));
            List<Component> lore = new ArrayList<>();
            // The three lore lines follow the cycle order used by the click handler, and only the
            // current mode gets the active colour.
            lore.add(FormatUtil.parseNoItalic(
                (session.sortMode == SortMode.HIGHEST_PRICE ? ac : ic)
                + "• " + cfgStr("buttons.sort.labels.highest", "Highest Price")));
            lore.add(FormatUtil.parseNoItalic(
                (session.sortMode == SortMode.LOWEST_PRICE ? ac : ic)
                + "• " + cfgStr("buttons.sort.labels.lowest", "Lowest Price")));
            lore.add(FormatUtil.parseNoItalic(
                (session.sortMode == SortMode.BY_NAME ? ac : ic)
                + "• " + cfgStr("buttons.sort.labels.name", "By Name")));
            meta.lore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack buildFilterButton(WorthSession session) {
        Material mat = safeMat(cfgStr("buttons.filter.material", "HOPPER"), Material.HOPPER);
        String ac = cfgStr("buttons.filter.active-color", "&#00e27a");
        String ic = cfgStr("buttons.filter.inactive-color", "&f");
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(FormatUtil.parseNoItalic(cfgStr("buttons.filter.name", "&fFilter")));
            List<Component> lore = new ArrayList<>();
            // All comes first, then categories in the filter manager's order, the same order the
            // filter button cycles through.
            lore.add(FormatUtil.parseNoItalic(
                ("All".equals(session.filter) ? ac : ic) + "• All"));
            for (String cat : plugin.getWorthFilterManager().getCategoryNames())
                lore.add(FormatUtil.parseNoItalic(
                    (cat.equals(session.filter) ? ac : ic) + "• " + cat));
            meta.lore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    // ----------------------------------------------------------------
    // Events
    // ----------------------------------------------------------------

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // A click is handled only if its view's top inventory is mapped and belongs to the
        // clicker.
        if (!(e.getWhoClicked() instanceof Player player)) return;
        UUID ownerId = inventoryOwners.get(e.getView().getTopInventory());
        if (ownerId == null || !ownerId.equals(player.getUniqueId())) return;
        // Cancelled before the slot checks, so clicks in the player's own inventory below the menu
        // cannot move items either.
        e.setCancelled(true);

        WorthSession session = sessions.get(ownerId);
        if (session == null) return;

        int slot = e.getRawSlot();
        int invSize = e.getView().getTopInventory().getSize();
        // Raw slots at or above the menu size belong to the player's inventory, and negative slots
        // lie outside the window.
        if (slot < 0 || slot >= invSize) return; // outside the GUI inventory

        // Clicks on the item grid only play the click sound.
        if (slot < session.utilRowStart) { playButtonSound(player); return; } // item grid — no action

        playButtonSound(player);

        if (slot == session.prevSlot) {
            if (session.page > 0) { session.page--; playPageSound(player); updateInPlace(player, session); }
        } else if (slot == session.nextSlot) {
            // Paging stops at both ends and never wraps.
            if (session.page < session.totalPages - 1) { session.page++; playPageSound(player); updateInPlace(player, session); }
        } else if (slot == session.sortSlot) {
            // The sort mode cycles highest, lowest, name, then back, and the page resets to 0.
            SortMode next = switch (session.sortMode) {
                case HIGHEST_PRICE -> SortMode.LOWEST_PRICE;
                case LOWEST_PRICE  -> SortMode.BY_NAME;
                case BY_NAME       -> SortMode.HIGHEST_PRICE;
            };
            session.sortMode = next; session.page = 0;
            updateInPlace(player, session);
        } else if (slot == session.refreshSlot) {
            // Refresh redraws from the current cache; it does not call cacheEntries, so newly
            // changed prices appear only after that runs.
            updateInPlace(player, session);
        } else if (slot == session.filterSlot) {
            List<String> cats = new ArrayList<>(); cats.add("All");
            cats.addAll(plugin.getWorthFilterManager().getCategoryNames());
            // If the current filter is no longer a category, indexOf gives -1 and the next pick is
            // index 0, All. With [All, Ores, Food] and filter Food, (2 + 1) % 3 = 0 also returns
            // to All.
            int idx = cats.indexOf(session.filter);
            session.filter = cats.get((idx + 1) % cats.size());
            session.page = 0;
            updateInPlace(player, session);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        // The session is dropped only when the closed inventory was mapped, so closing other
        // inventories leaves sessions alone.
        UUID ownerId = inventoryOwners.remove(e.getView().getTopInventory());
        if (ownerId != null) sessions.remove(ownerId);
    }

    // ----------------------------------------------------------------
    // Sounds
    // ----------------------------------------------------------------

    private void playOpenSound(Player player) {
        // The open sound is off by default and also skipped when no sound key is set; the key is
        // lowercased before use.
        if (!plugin.getWorthConfig().getBoolean("gui.open-sound.enabled", false)) return;
        String sound = plugin.getWorthConfig().getString("gui.open-sound.sound", "");
        if (sound == null || sound.isEmpty()) return;
        try {
            player.playSound(player.getLocation(), sound.toLowerCase(),
                (float) plugin.getWorthConfig().getDouble("gui.open-sound.volume", 1.0),
                (float) plugin.getWorthConfig().getDouble("gui.open-sound.pitch", 1.0));
        } catch (Exception ignored) {}
    }

    private void playButtonSound(Player player) {
        // The click sound is on by default at a quiet 0.2 volume; failures from bad sound settings
        // are ignored.
        if (!plugin.getWorthConfig().getBoolean("sounds.button-click.enabled", true)) return;
        try {
            player.playSound(player.getLocation(),
                cfgStr("sounds.button-click.sound", "minecraft:block.wooden_button.click_on"),
                (float) plugin.getWorthConfig().getDouble("sounds.button-click.volume", 0.2),
                (float) plugin.getWorthConfig().getDouble("sounds.button-click.pitch", 1.0));
        } catch (Exception ignored) {}
    }

    private void playPageSound(Player player) {
        if (!plugin.getWorthConfig().getBoolean("sounds.page-turn.enabled", true)) return;
        try {
            player.playSound(player.getLocation(),
                cfgStr("sounds.page-turn.sound", "minecraft:item.book.page_turn"),
                (float) plugin.getWorthConfig().getDouble("sounds.page-turn.volume", 1.0),
                (float) plugin.getWorthConfig().getDouble("sounds.page-turn.pitch", 1.0));
        } catch (Exception ignored) {}
    }

    // ----------------------------------------------------------------
    // Helpers
    // ----------------------------------------------------------------

    private String cfgStr(String path, String def) {
        return plugin.getWorthConfig().getString(path, def);
    }

    private List<String> cfgList(String path) {
        return plugin.getWorthConfig().getStringList(path);
    }

    private Material safeMat(String name, Material fallback) {
        // Matching is case-insensitive through uppercasing, and an unknown name returns the given
        // fallback.
        try { return Material.valueOf(name.toUpperCase()); }
        catch (IllegalArgumentException e) { return fallback; }
    }

    private String toRoman(int n) {
        // Numerals cover 1 to 10; higher levels fall back to digits, so 11 gives "11".
        return switch (n) {
            case 1  -> "I";
            case 2  -> "II";
            case 3  -> "III";
            case 4  -> "IV";
            case 5  -> "V";
            case 6  -> "VI";
            case 7  -> "VII";
            case 8  -> "VIII";
            case 9  -> "IX";
            case 10 -> "X";
            default -> String.valueOf(n);
        };
    }

    /**
     * Marker holder for menus made here; the menus themselves are recognised through
     * inventoryOwners, not through this holder.
     */
    public static final class WorthHolder implements InventoryHolder {
        @Override public Inventory getInventory() { return null; }
    }
}
