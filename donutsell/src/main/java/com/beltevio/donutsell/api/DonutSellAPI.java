package com.beltevio.donutsell.api;

import com.beltevio.donutsell.DonutSell;
import com.beltevio.donutsell.SellHistoryManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionType;
import org.bukkit.scheduler.BukkitTask;

/**
 * The main public API class for DonutSell.
 *
 * <h2>Obtaining the instance</h2>
 * <pre>{@code
 * DonutSellAPI api = DonutSellAPI.getInstance();
 * if (api == null) return; // plugin not loaded yet
 * }</pre>
 *
 * <h2>Temporary vs permanent state</h2>
 * <ul>
 *   <li><strong>Temporary</strong>: stored in-memory only, auto-expires after a
 *       given duration. Lost on server restart.</li>
 *   <li><strong>Permanent</strong>: handled by the plugin's price and blacklist managers.</li>
 * </ul>
 */
public final class DonutSellAPI {

    // ── singleton ────────────────────────────────────────────────────────────

    private static DonutSellAPI instance;

    // ── private state ────────────────────────────────────────────────────────

    private final DonutSell plugin;

    /**
     * In-memory temporary overrides for prices.
     * Key = Material.
     * Entries expire automatically; a cleanup also runs lazily on reads.
     */
    private final ConcurrentHashMap<Material, TemporaryEntry<Double>> temporaryPrices = new ConcurrentHashMap<>();

    /**
     * In-memory temporary blacklist entries.
     * Key = Material, value = flag with expiry timestamp (epoch ms, or -1 for no auto-expiry).
     */
    private final ConcurrentHashMap<Material, TemporaryEntry<Boolean>> temporaryBlacklist = new ConcurrentHashMap<>();

    /** Auto-expiry tasks keyed by "price_" or "blacklist_" plus the material name. */
    private final ConcurrentHashMap<String, BukkitTask> expiryTasks = new ConcurrentHashMap<>();

    // ── constructor ──────────────────────────────────────────────────────────

    public DonutSellAPI(DonutSell plugin) {
        // Each construction replaces the singleton, so the most recently created instance is the
        // one getInstance returns.
        this.plugin = plugin;
        DonutSellAPI.instance = this;
    }

    /**
     * Returns the singleton API instance, or {@code null} if DonutSell has not
     * finished loading yet.
     *
     * @return the API instance, or null
     */
    public static DonutSellAPI getInstance() {
        return instance;
    }

    /**
     * Pending expiry tasks are cancelled before the maps are cleared, so no scheduled removal runs
     * after shutdown. Nulling the instance makes getInstance report the plugin as not loaded
     * again.
     */
    public void shutdown() {
        cancelAllTasks();
        temporaryPrices.clear();
        temporaryBlacklist.clear();
        instance = null;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  PRICE — READ
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Returns the effective sell price of {@code material}.
     *
     * @param material the material to query
     * @return the price per item in the plugin's currency, or 0 if {@code material} is null
     */
    public double getPrice(Material material) {
        if (material == null) return 0.0;
        return plugin.getPriceManager().getPrice(material);
    }

    /**
     * Returns only the <em>permanent</em> (non-temporary) price for a material.
     *
     * @param material the material to query
     * @return configured permanent price, or 0 if {@code material} is null
     */
    public double getPermanentPrice(Material material) {
        if (material == null) return 0.0;
        return plugin.getPriceManager().getPermanentPrice(material);
    }

    /**
     * Returns the active temporary price for a material, or {@code null} if
     * no temporary price is set.
     *
     * @param material the material to query
     * @return temporary price, or null
     */
    public Double getTemporaryPrice(Material material) {
        if (material == null) return null;
        TemporaryEntry<Double> entry = temporaryPrices.get(material);
        if (entry == null) return null;

        // Expired entries are removed lazily here, so a read between the expiry time and the
        // scheduled task's run already sees no override.
        if (entry.isExpired()) {
            temporaryPrices.remove(material);
            return null;
        }
        return entry.value;
    }

    /**
     * Returns the default fallback price.
     *
     * @return default price
     */
    public double getDefaultPrice() {
        return plugin.getPriceManager().getDefaultPrice();
    }

    /**
     * Returns {@code true} if {@code material} has an explicit permanent price.
     *
     * @param material the material to check
     * @return true if an explicit price exists
     */
    public boolean hasExplicitPrice(Material material) {
        if (material == null) return false;
        return plugin.getPriceManager().hasExplicitPrice(material);
    }

    /**
     * Returns {@code true} if {@code material} has an active temporary price override.
     *
     * @param material the material to check
     * @return true if a temporary price is active
     */
    public boolean hasTemporaryPrice(Material material) {
        return getTemporaryPrice(material) != null;
    }

    /**
     * Returns {@code true} if the material can currently be sold.
     * This accounts for both blacklisting and whether a price exists.
     *
     * @param material the material to check
     * @return true if sellable
     */
    public boolean isSellable(Material material) {
        if (material == null) return false;
        // Blacklisting is checked first, so a blacklisted material is never sellable whatever its
        // price.
        if (isBlacklisted(material)) return false;
        // The price must be strictly positive. A price of 0, including negatives clamped to 0 on
        // write, means the material is not sellable.
        return getPrice(material) > 0.0;
    }

    /**
     * Returns the total sell value of an {@link ItemStack}
     * accounting for quantity.
     *
     * @param item the item to evaluate
     * @return total sell value, or 0 if the item is blacklisted or has no price
     */
    public double getItemStackValue(ItemStack item) {
        // Air and null stacks have no value.
        if (item == null || item.getType() == org.bukkit.Material.AIR) return 0.0;
        if (isBlacklisted(item.getType())) return 0.0;
        // Per-item price times stack size, e.g. 2.5 per item × 64 items = 160.0.
        return plugin.getSellManager().getItemPrice(item) * item.getAmount();
    }

    /**
     * Returns an unmodifiable view of all explicitly configured permanent prices.
     *
     * @return map of Material to price
     */
    public Map<Material, Double> getAllPrices() {
        return Collections.unmodifiableMap(plugin.getPriceManager().getAllPrices());
    }

    /**
     * Returns an unmodifiable snapshot of all active temporary price overrides.
     *
     * @return map of Material to active temporary price
     */
    public Map<Material, Double> getAllTemporaryPrices() {
        Map<Material, Double> result = new HashMap<>();
        temporaryPrices.forEach((mat, entry) -> {
            // Expired entries are skipped but not removed here. The copy is a snapshot, so later
            // changes to the overrides do not show in the returned map.
            if (!entry.isExpired()) result.put(mat, entry.value);
        });
        return Collections.unmodifiableMap(result);
    }

    /**
     * Returns how many milliseconds remain on a temporary price override,
     * or {@code -1} if the override does not auto-expire, or {@code 0}
     * if there is no active temporary price.
     *
     * @param material the material to check
     * @return remaining duration in ms, -1 for indefinite, 0 if none
     */
    public long getTemporaryPriceRemainingMs(Material material) {
        if (material == null) return 0L;
        TemporaryEntry<Double> entry = temporaryPrices.get(material);
        if (entry == null) return 0L;
        // Checked before the expiry test, so the -1 sentinel is reported as indefinite and never
        // reaches the subtraction below.
        if (entry.isPermanent()) return -1L;
        if (entry.isExpired()) {
            temporaryPrices.remove(material);
            return 0L;
        }
        // A positive remainder, e.g. an expiry 1500 ms from now returns about 1500.
        return entry.expiryTime - System.currentTimeMillis();
    }

    // ── special-case price lookups ───────────────────────────────────────────

    /**
     * Returns the sell price for a potion with a specific
     * {@link PotionType} and level.
     *
     * @param potionMaterial  the potion material
     * @param type            the potion type
     * @param upgradeLevel    the potion level
     * @return configured price
     */
    public double getPotionPrice(Material potionMaterial, PotionType type, int upgradeLevel) {
        return plugin.getPriceManager().getPotionPrice(potionMaterial, type, upgradeLevel);
    }

    /**
     * Returns the sell price for an enchanted book with a specific
     * {@link Enchantment} and level.
     *
     * @param enchantment the enchantment
     * @param level       the enchantment level
     * @return configured price
     */
    public double getEnchantedBookPrice(Enchantment enchantment, int level) {
        return plugin.getPriceManager().getEnchantedBookPrice(enchantment, level);
    }

    /**
     * Returns a custom special price keyed by a raw string identifier.
     * Prefer the typed lookups above for standard item types.
     *
     * @param key the special price key
     * @return price
     */
    public double getSpecialPrice(String key) {
        return plugin.getPriceManager().getSpecialPrice(key);
    }

    /**
     * Sets a custom special price by string key.
     *
     * @param key   the special price key
     * @param price new price
     */
    public void setSpecialPrice(String key, double price) {
        plugin.getPriceManager().setSpecialPrice(key, price);
    }

    /**
     * Returns all special prices currently configured.
     *
     * @return unmodifiable map of key to price
     */
    public Map<String, Double> getAllSpecialPrices() {
        return Collections.unmodifiableMap(plugin.getPriceManager().getAllSpecialPrices());
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  PRICE — WRITE (PERMANENT)
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Permanently sets the sell price for a material.
     * Fires a {@link DonutSellEvent.PriceChangeEvent} with {@code permanent = true}.
     *
     * @param material the material
     * @param price    the new price (negative values become 0)
     */
    public void setPrice(Material material, double price) {
        if (material == null) return;
        // Negative prices are clamped to 0, and the event below carries the clamped value.
        if (price < 0) price = 0;
        plugin.getPriceManager().setPrice(material, price);

        // Fired only after the manager has stored the price, so listeners read the new value.
        DonutSellEvent.PriceChangeEvent event = new DonutSellEvent.PriceChangeEvent(material, price, true);
        Bukkit.getPluginManager().callEvent(event);
    }

    /**
     * Permanently removes a material's explicit price.
     *
     * @param material the material to remove
     */
    public void removePrice(Material material) {
        if (material == null) return;
        plugin.getPriceManager().removePrice(material);
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  PRICE — WRITE (TEMPORARY)
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Sets a temporary price override for a material.
     * The override is stored in memory only and is lost on restart.
     * It auto-expires after {@code durationMs} milliseconds.
     *
     * @param material   the material
     * @param price      the temporary price (negative values become 0)
     * @param durationMs duration in milliseconds, or &lt;= 0 for no auto-expiry
     */
    public void setTemporaryPrice(Material material, double price, long durationMs) {
        if (material == null) return;
        // Clamped the same way as permanent prices.
        if (price < 0) price = 0;

        // A duration of zero or less is stored as the -1 sentinel, which isExpired never treats as
        // expired. Otherwise the expiry is an absolute epoch time, e.g. now + 60000 for one
        // minute.
        long expiryTime = (durationMs <= 0) ? -1L : System.currentTimeMillis() + durationMs;
        temporaryPrices.put(material, new TemporaryEntry<>(price, expiryTime));

        String taskKey = "price_" + material.name();
        // Runs after the new entry is stored. It drops any removal still pending from an earlier
        // override of the same material, which would otherwise delete this newer entry when the
        // old timer ran out.
        cancelTask(taskKey);

        // Schedule auto-expiry cleanup on the main thread
        if (durationMs > 0) {
            // One server tick is 50 ms at 20 ticks per second, so 1500 ms becomes 30 ticks.
            // Division truncates, and anything under 50 ms (for example 30 ms) would give 0, so it
            // is raised to at least 1 tick. The reads compare wall-clock time on their own and do
            // not wait for this task.
            long ticks = Math.max(1L, durationMs / 50L);
            // The removal runs on the main thread and deletes whatever entry is then stored for
            // the material. That is why every replace or removal cancels this task first.
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                temporaryPrices.remove(material);
                // The finished task removes its own handle, so expiryTasks only holds removals
                // that are still pending.
                expiryTasks.remove(taskKey);
            }, ticks);
            // Stored under the same "price_" key that cancelTask and clearAllTemporaryPrices build
            // from the material name.
            expiryTasks.put(taskKey, task);
        }

        // Fire event
        DonutSellEvent.PriceChangeEvent event = new DonutSellEvent.PriceChangeEvent(material, price, false);
        // Fired after the override and its timer are in place, with permanent = false and the
        // clamped price.
        Bukkit.getPluginManager().callEvent(event);
    }

    /**
     * Sets a temporary price override using a duration expressed in seconds.
     *
     * @param material        the material
     * @param price           the temporary price
     * @param durationSeconds duration in seconds
     */
    public void setTemporaryPriceSeconds(Material material, double price, long durationSeconds) {
        // A zero or negative count stays zero or negative after scaling and therefore means no
        // auto-expiry, e.g. 90 seconds gives 90_000 ms.
        setTemporaryPrice(material, price, durationSeconds * 1000L);
    }

    /**
     * Sets a temporary price override using a duration expressed in minutes.
     *
     * @param material        the material
     * @param price           the temporary price
     * @param durationMinutes duration in minutes
     */
    public void setTemporaryPriceMinutes(Material material, double price, long durationMinutes) {
        setTemporaryPrice(material, price, durationMinutes * 60_000L);
    }

    /**
     * Sets a temporary price override using a duration expressed in hours.
     *
     * @param material      the material
     * @param price         the temporary price
     * @param durationHours duration in hours
     */
    public void setTemporaryPriceHours(Material material, double price, long durationHours) {
        setTemporaryPrice(material, price, durationHours * 3_600_000L);
    }

    /**
     * Sets a temporary price override using a duration expressed in days.
     *
     * @param material     the material
     * @param price        the temporary price
     * @param durationDays duration in days
     */
    public void setTemporaryPriceDays(Material material, double price, long durationDays) {
        setTemporaryPrice(material, price, durationDays * 86_400_000L);
    }

    /**
     * Removes the temporary price override for a material immediately.
     *
     * @param material the material
     * @return true if there was a temporary entry to remove
     */
    public boolean removeTemporaryPrice(Material material) {
        if (material == null) return false;
        // Cancels the pending removal before removing the entry. Unlike the blacklist counterpart,
        // no event is fired here.
        cancelTask("price_" + material.name());
        return temporaryPrices.remove(material) != null;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  BLACKLIST — READ
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Returns {@code true} if {@code material} is currently blacklisted.
     *
     * @param material the material to check
     * @return true if blacklisted
     */
    public boolean isBlacklisted(Material material) {
        if (material == null) return false;
        return plugin.getBlacklistManager().isBlacklisted(material);
    }

    /**
     * Returns {@code true} if {@code material} is permanently blacklisted.
     *
     * @param material the material to check
     * @return true if permanently blacklisted
     */
    public boolean isPermanentlyBlacklisted(Material material) {
        if (material == null) return false;
        return plugin.getBlacklistManager().isPermanentlyBlacklisted(material);
    }

    /**
     * Returns {@code true} if {@code material} has an active temporary blacklist entry.
     *
     * @param material the material to check
     * @return true if temporarily blacklisted
     */
    public boolean isTemporarilyBlacklisted(Material material) {
        if (material == null) return false;
        TemporaryEntry<Boolean> entry = temporaryBlacklist.get(material);
        if (entry == null) return false;
        if (entry.isExpired()) {
            temporaryBlacklist.remove(material);
            return false;
        }
        // Entries are only ever stored with true by temporaryBlacklist.
        return entry.value;
    }

    /**
     * Returns all permanently blacklisted materials.
     *
     * @return set of blacklisted materials
     */
    public Set<Material> getPermanentBlacklist() {
        return plugin.getBlacklistManager().getBlacklistedItems();
    }

    /**
     * Returns all materials with an active temporary blacklist entry.
     *
     * @return unmodifiable set of temporarily blacklisted materials
     */
    public Set<Material> getTemporaryBlacklist() {
        Set<Material> result = ConcurrentHashMap.newKeySet();
        temporaryBlacklist.forEach((mat, entry) -> {
            // Boolean.TRUE.equals treats a null value as not blacklisted instead of failing on
            // unboxing. Expired entries are skipped here but left in the map.
            if (!entry.isExpired() && Boolean.TRUE.equals(entry.value)) result.add(mat);
        });
        return Collections.unmodifiableSet(result);
    }

    /**
     * Returns how many milliseconds remain on a temporary blacklist entry,
     * -1 for indefinite, or 0 if not temporarily blacklisted.
     *
     * @param material the material to check
     * @return remaining ms, -1, or 0
     */
    public long getTemporaryBlacklistRemainingMs(Material material) {
        if (material == null) return 0L;
        TemporaryEntry<Boolean> entry = temporaryBlacklist.get(material);
        if (entry == null) return 0L;
        if (entry.isPermanent()) return -1L;
        // Same order as for prices: indefinite entries return -1 before any time arithmetic.
        if (entry.isExpired()) {
            temporaryBlacklist.remove(material);
            return 0L;
        }
        return entry.expiryTime - System.currentTimeMillis();
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  BLACKLIST — WRITE (PERMANENT)
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Permanently blacklists a material.
     *
     * @param material the material to blacklist
     * @return true if the material was newly blacklisted
     */
    public boolean blacklist(Material material) {
        if (material == null) return false;
        boolean result = plugin.getBlacklistManager().blacklist(material);
        // The event fires only when the manager reports a change, so blacklisting an already
        // listed material fires nothing.
        if (result) {
            Bukkit.getPluginManager().callEvent(
                    new DonutSellEvent.BlacklistChangeEvent(material, true, true));
        }
        return result;
    }

    /**
     * Removes a material from the permanent blacklist.
     *
     * @param material the material to remove
     * @return true if the material was blacklisted and was successfully removed
     */
    public boolean unblacklist(Material material) {
        if (material == null) return false;
        boolean result = plugin.getBlacklistManager().unblacklist(material);
        // The event fires only when something was actually removed.
        if (result) {
            Bukkit.getPluginManager().callEvent(
                    new DonutSellEvent.BlacklistChangeEvent(material, false, true));
        }
        return result;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  BLACKLIST — WRITE (TEMPORARY)
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Temporarily blacklists a material.
     * The entry is stored in memory only and is lost on restart.
     * It auto-expires after {@code durationMs} milliseconds.
     *
     * @param material   the material
     * @param durationMs duration in milliseconds, or &lt;= 0 for an indefinite in-session block
     */
    public void temporaryBlacklist(Material material, long durationMs) {
        if (material == null) return;
        // Same sentinel rule as temporary prices: zero or less means blocked until removed or
        // cleared.
        long expiryTime = (durationMs <= 0) ? -1L : System.currentTimeMillis() + durationMs;
        // Blacklisting an already blocked material replaces its entry and restarts its timer.
        temporaryBlacklist.put(material, new TemporaryEntry<>(true, expiryTime));

        String taskKey = "blacklist_" + material.name();
        // Must come after the put so an older timer cannot remove the new entry.
        cancelTask(taskKey);

        if (durationMs > 0) {
            // Same tick conversion as for prices: 50 ms per tick, and never below 1 tick.
            long ticks = Math.max(1L, durationMs / 50L);
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                temporaryBlacklist.remove(material);
                expiryTasks.remove(taskKey);
            }, ticks);
            expiryTasks.put(taskKey, task);
        }

        // Fired on every call, including when the material was already temporarily blacklisted.
        Bukkit.getPluginManager().callEvent(
                new DonutSellEvent.BlacklistChangeEvent(material, true, false));
    }

    /**
     * Temporarily blacklists a material for a duration expressed in seconds.
     *
     * @param material        the material
     * @param durationSeconds duration in seconds
     */
    public void temporaryBlacklistSeconds(Material material, long durationSeconds) {
        temporaryBlacklist(material, durationSeconds * 1_000L);
    }

    /**
     * Temporarily blacklists a material for a duration expressed in minutes.
     *
     * @param material        the material
     * @param durationMinutes duration in minutes
     */
    public void temporaryBlacklistMinutes(Material material, long durationMinutes) {
        temporaryBlacklist(material, durationMinutes * 60_000L);
    }

    /**
     * Temporarily blacklists a material for a duration expressed in hours.
     *
     * @param material      the material
     * @param durationHours duration in hours
     */
    public void temporaryBlacklistHours(Material material, long durationHours) {
        temporaryBlacklist(material, durationHours * 3_600_000L);
    }

    /**
     * Temporarily blacklists a material for a duration expressed in days.
     *
     * @param material     the material
     * @param durationDays duration in days
     */
    public void temporaryBlacklistDays(Material material, long durationDays) {
        temporaryBlacklist(material, durationDays * 86_400_000L);
    }

    /**
     * Removes a temporary blacklist entry immediately.
     *
     * @param material the material
     * @return true if there was a temporary entry to remove
     */
    public boolean removeTemporaryBlacklist(Material material) {
        if (material == null) return false;
        cancelTask("blacklist_" + material.name());
        boolean removed = temporaryBlacklist.remove(material) != null;
        // The event fires only if an entry existed, so removing an absent entry is silent.
        if (removed) {
            Bukkit.getPluginManager().callEvent(
                    new DonutSellEvent.BlacklistChangeEvent(material, false, false));
        }
        return removed;
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  GUI
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Opens the DonutSell sell GUI for a player.
     * The player must be online.
     *
     * @param player the player to open the GUI for
     */
    public void openSellGUI(Player player) {
        // Null or offline players are ignored rather than raising an error.
        if (player == null || !player.isOnline()) return;
        plugin.getSellGUI().open(player);
    }

    /**
     * Opens the DonutSell worth/price browser GUI for a player.
     *
     * @param player the player to open the GUI for
     */
    public void openWorthGUI(Player player) {
        if (player == null || !player.isOnline()) return;
        plugin.getWorthGUI().open(player);
    }

    /**
     * Opens the DonutSell sell history GUI for a player.
     * Does nothing while sell history is disabled.
     *
     * @param player the player to open the GUI for
     */
    public void openSellHistoryGUI(Player player) {
        if (player == null || !player.isOnline()) return;
        // Does nothing at all while history is disabled.
        if (!isSellHistoryEnabled()) return;
        plugin.getSellHistoryGUI().open(player);
    }

    /**
     * Returns {@code true} if the player currently has a DonutSell sell GUI open.
     *
     * @param player the player to check
     * @return true if in sell GUI
     */
    public boolean hasSellGUIOpen(Player player) {
        if (player == null) return false;
        return plugin.getSellGUI().isInSellGUI(player.getUniqueId());
    }

    /**
     * Returns {@code true} if the player currently has a sell history GUI session.
     *
     * @param player the player to check
     * @return true if in sell history GUI
     */
    public boolean hasSellHistoryGUIOpen(Player player) {
        if (player == null) return false;
        return plugin.getSellHistoryGUI().hasSession(player.getUniqueId());
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  SELL HISTORY
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Returns {@code true} if sell history is enabled.
     *
     * @return true if sell history is recorded
     */
    public boolean isSellHistoryEnabled() {
        // The manager may be absent, so it is null-checked before asking whether it is enabled.
        return plugin.getSellHistoryManager() != null
                && plugin.getSellHistoryManager().isEnabled();
    }

    /**
     * Returns a player's sell history, newest first.
     *
     * @param playerId the player's UUID
     * @return history entries, or an empty list if history is disabled
     */
    public List<SellHistoryManager.HistoryEntry> getPlayerHistory(UUID playerId) {
        // A null id or disabled history returns an empty immutable list.
        if (playerId == null || !isSellHistoryEnabled()) return Collections.emptyList();
        return plugin.getSellHistoryManager().loadHistory(playerId);
    }

    /**
     * Wipes the sell history of every player.
     *
     * @return the result, an error result if history is disabled
     */
    public SellHistoryManager.WipeResult wipeAllHistory() {
        // Disabled history returns an error result instead of touching storage.
        if (!isSellHistoryEnabled()) return SellHistoryManager.WipeResult.error();
        return plugin.getSellHistoryManager().wipeAllHistory();
    }

    /**
     * Wipes the sell history of one player.
     *
     * @param playerId   the player's UUID
     * @param playerName the player's name, for the log
     * @return the result, an error result if history is disabled
     */
    public SellHistoryManager.WipeResult wipePlayerHistory(UUID playerId, String playerName) {
        if (playerId == null || !isSellHistoryEnabled()) return SellHistoryManager.WipeResult.error();
        return plugin.getSellHistoryManager().wipePlayerHistory(playerId, playerName);
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  MULTIPLIER
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Returns the current global price multiplier applied to all sell values.
     *
     * @return current multiplier (1.0 = no change)
     */
    public double getPriceMultiplier() {
        return plugin.getPriceMultiplier();
    }

    /**
     * Sets the global price multiplier.
     *
     * @param multiplier new multiplier (values &lt;= 0 become 1.0)
     */
    public void setPriceMultiplier(double multiplier) {
        // Zero or negative multipliers reset to the neutral 1.0, e.g. -2 becomes 1.0.
        if (multiplier <= 0) multiplier = 1.0;
        plugin.setPriceMultiplier(multiplier);
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  BULK OPERATIONS
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Permanently sets prices for multiple materials in one call.
     *
     * @param prices map of Material to price
     */
    public void setBulkPrices(Map<Material, Double> prices) {
        if (prices == null) return;
        prices.forEach((mat, price) -> {
            // Null keys or values are skipped. Each entry goes through setPrice, so each fires its
            // own event.
            if (mat != null && price != null) setPrice(mat, price);
        });
    }

    /**
     * Sets temporary prices for multiple materials at once.
     *
     * @param prices     map of Material to price
     * @param durationMs duration in milliseconds for all entries
     */
    public void setBulkTemporaryPrices(Map<Material, Double> prices, long durationMs) {
        if (prices == null) return;
        prices.forEach((mat, price) -> {
            // Every entry uses the same duration, but each expiry is computed at its own call
            // time.
            if (mat != null && price != null) setTemporaryPrice(mat, price, durationMs);
        });
    }

    /**
     * Permanently blacklists a collection of materials.
     *
     * @param materials the materials to blacklist
     */
    public void bulkBlacklist(Collection<Material> materials) {
        if (materials == null) return;
        // blacklist ignores null elements, and each newly listed material fires its own event.
        materials.forEach(this::blacklist);
    }

    /**
     * Permanently removes multiple materials from the blacklist.
     *
     * @param materials the materials to unblacklist
     */
    public void bulkUnblacklist(Collection<Material> materials) {
        if (materials == null) return;
        materials.forEach(this::unblacklist);
    }

    /**
     * Temporarily blacklists a collection of materials.
     *
     * @param materials  the materials to temporarily block
     * @param durationMs duration in milliseconds for all entries
     */
    public void bulkTemporaryBlacklist(Collection<Material> materials, long durationMs) {
        if (materials == null) return;
        // Each element goes through temporaryBlacklist, so nulls are ignored and each material
        // gets its own timer and event.
        materials.forEach(mat -> temporaryBlacklist(mat, durationMs));
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  CLEANUP / RESET
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Clears all temporary price overrides and blacklist entries.
     * Permanent prices and permanent blacklist entries are not affected.
     */
    public void clearAllTemporary() {
        // Cancelling first keeps no timer alive for entries that are gone.
        cancelAllTasks();
        temporaryPrices.clear();
        temporaryBlacklist.clear();
    }

    /**
     * Clears all temporary price overrides without touching blacklist entries.
     */
    public void clearAllTemporaryPrices() {
        // Cancels each pending removal by the same key format used when scheduling, then drops all
        // overrides.
        temporaryPrices.keySet().forEach(mat -> cancelTask("price_" + mat.name()));
        temporaryPrices.clear();
    }

    /**
     * Clears all temporary blacklist entries without touching price overrides.
     */
    public void clearAllTemporaryBlacklists() {
        // Same as for prices, using the "blacklist_" key prefix.
        temporaryBlacklist.keySet().forEach(mat -> cancelTask("blacklist_" + mat.name()));
        temporaryBlacklist.clear();
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  META / UTILITY
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Returns the number of active (non-expired) temporary price entries.
     *
     * @return temporary price entry count
     */
    public int getTemporaryPriceCount() {
        // Expired entries are purged first, so the size counts only active overrides.
        temporaryPrices.entrySet().removeIf(e -> e.getValue().isExpired());
        return temporaryPrices.size();
    }

    /**
     * Returns the number of active (non-expired) temporary blacklist entries.
     *
     * @return temporary blacklist entry count
     */
    public int getTemporaryBlacklistCount() {
        // Same purge as for prices before counting.
        temporaryBlacklist.entrySet().removeIf(e -> e.getValue().isExpired());
        return temporaryBlacklist.size();
    }

    /**
     * Returns the DonutSell plugin version string.
     *
     * @return version string
     */
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Returns the server version string.
     *
     * @return server version string
     */
    public String getServerVersion() {
        return plugin.getServerVersion();
    }

    /**
     * Returns the total number of materials with explicit permanent prices.
     *
     * @return permanent price count
     */
    public int getPermanentPriceCount() {
        return plugin.getPriceManager().getAllPrices().size();
    }

    /**
     * Returns the total number of materials that are permanently blacklisted.
     *
     * @return permanent blacklist count
     */
    public int getPermanentBlacklistCount() {
        return plugin.getBlacklistManager().getBlacklistedItems().size();
    }

    // ── internal helpers ─────────────────────────────────────────────────────

    private void cancelTask(String key) {
        // The handle is removed from the map whether or not it was still running. Cancelling an
        // already cancelled task is skipped.
        BukkitTask task = expiryTasks.remove(key);
        if (task != null && !task.isCancelled()) task.cancel();
    }

    private void cancelAllTasks() {
        // Cancels every pending removal before the map is emptied.
        expiryTasks.values().forEach(t -> { if (t != null && !t.isCancelled()) t.cancel(); });
        expiryTasks.clear();
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  INNER TYPES
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * A value paired with an expiry timestamp.
     * {@code expiryTime == -1} means the entry does not auto-expire.
     */
    private static final class TemporaryEntry<T> {
        /**
         * Immutable: an override is changed by putting a new entry, never by mutating one.
         */
        final T value;
        final long expiryTime; // -1 = no auto-expiry

        TemporaryEntry(T value, long expiryTime) {
            this.value = value;
            this.expiryTime = expiryTime;
        }

        boolean isExpired() {
            // The -1 sentinel never expires. At or after the expiry millisecond the entry counts
            // as expired, since the comparison is >=.
            if (expiryTime == -1L) return false;
            return System.currentTimeMillis() >= expiryTime;
        }

        boolean isPermanent() {
            return expiryTime == -1L;
        }
    }
}
