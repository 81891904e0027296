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
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * DonutSell API
 *
 * Main access point for all third-party integrations.
 * Obtain an instance via {@link #getInstance()} after plugin enable.
 *
 * <p>Usage:
 * <pre>{@code
 * DonutSellAPI api = DonutSellAPI.getInstance();
 *
 * Map<Material, Double> prices = api.getAllPrices();
 * double diamondPrice = api.getPrice(Material.DIAMOND);
 * }</pre>
 *
 * <p>Mutating methods ({@code set*}, {@code temporary*}, {@code blacklist*})
 * schedule Bukkit tasks and fire Bukkit events, so call them from the main
 * Bukkit thread.
 *
 * <p>Events fired by the API are Bukkit events that third-party
 * plugins can listen to via {@code @EventHandler}.
 *
 * @see DonutSellEvent
 */
public final class DonutSellAPI {

    private final DonutSell plugin;

    // ── Temporary storage ────────────────────────────────────────────────────
    // Keyed by Material — value + absolute expiry epoch millis (-1 = permanent)
    private final ConcurrentHashMap<Material, TemporaryEntry<Double>> temporaryPrices =
            new ConcurrentHashMap<>();

    private final ConcurrentHashMap<Material, TemporaryEntry<Boolean>> temporaryBlacklist =
            new ConcurrentHashMap<>();

    // Tracks expiry tasks so they can be cancelled on re-set or disable
    private final ConcurrentHashMap<String, BukkitTask> expiryTasks = new ConcurrentHashMap<>();

    private static DonutSellAPI instance;

    public DonutSellAPI(DonutSell plugin) {
        this.plugin  = plugin;
        // Constructing the API publishes it as the static instance, and the last one constructed
        // wins. getInstance returns null before construction and after shutdown.
        DonutSellAPI.instance = this;
    }

    public static DonutSellAPI getInstance() {
        return instance;
    }

    /** Cancels all expiry tasks, clears temporary data and releases the instance. */
    public void shutdown() {
        cancelAllTasks();
        temporaryPrices.clear();
        temporaryBlacklist.clear();
        // The instance is released only after tasks and maps are cleared, so a caller that still
        // holds the old reference sees empty temporary data.
        instance = null;
    }

    // ────────────────────────────────────────────────────────────────────────
    // PRICE — reading
    // ────────────────────────────────────────────────────────────────────────

    /**
     * Get the current effective sell price for a material, as reported by the
     * price manager.
     *
     * @param material the material to look up
     * @return per-unit sell price, or {@code 0.0} if the material is null
     */
    public double getPrice(@NotNull Material material) {
        if (material == null) return 0.0;
        return plugin.getPriceManager().getPrice(material);
    }

    /**
     * Get the permanent configured price for a material.
     *
     * @param material the material to look up
     * @return permanent configured price, or {@code 0.0} if the material is null
     */
    public double getPermanentPrice(@NotNull Material material) {
        if (material == null) return 0.0;
        return plugin.getPriceManager().getPermanentPrice(material);
    }

    /**
     * Get the current temporary price for a material, if one is active.
     *
     * @param material the material to look up
     * @return temporary price, or {@code null} if no temporary price is active
     */
    @Nullable
    public Double getTemporaryPrice(@NotNull Material material) {
        if (material == null) return null;
        TemporaryEntry<Double> entry = temporaryPrices.get(material);
        if (entry == null) return null;
        // Expired entries are evicted when read. This covers the gap between expiryTime and the
        // moment the scheduled task actually runs.
        if (entry.isExpired()) {
            temporaryPrices.remove(material);
            return null;
        }
        return entry.value;
    }

    /**
     * Get the global fallback default price.
     *
     * @return the configured global default sell price
     */
    public double getDefaultPrice() {
        return plugin.getPriceManager().getDefaultPrice();
    }

    /**
     * Check if a material has an explicit configured price.
     *
     * @param material the material to check
     * @return {@code true} if an explicit price exists for this material
     */
    public boolean hasExplicitPrice(@NotNull Material material) {
        if (material == null) return false;
        return plugin.getPriceManager().hasExplicitPrice(material);
    }

    /**
     * Check if a material currently has an active temporary price override.
     *
     * @param material the material to check
     * @return {@code true} if a non-expired temporary price is set
     */
    public boolean hasTemporaryPrice(@NotNull Material material) {
        return getTemporaryPrice(material) != null;
    }

    /**
     * Check whether a material is sellable (not blacklisted and has a positive effective price).
     *
     * @param material the material to check
     * @return {@code true} if not blacklisted and {@link #getPrice(Material)} returns a value greater than zero
     */
    public boolean isSellable(@NotNull Material material) {
        if (material == null) return false;
        if (isBlacklisted(material)) return false;
        return getPrice(material) > 0.0;
    }

    /**
     * Calculate the sell value of a given {@link ItemStack} (price × stack amount).
     *
     * <p>Returns {@code 0.0} if the item is null, air, blacklisted, or not sellable.
     *
     * @param item the item to value
     * @return total sell value
     */
    public double getItemStackValue(@Nullable ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return 0.0;
        if (isBlacklisted(item.getType())) return 0.0;
        double price = getPrice(item.getType());
        if (price <= 0.0) return 0.0;
        return price * item.getAmount();
    }

    /**
     * Get all configured permanent prices.
     *
     * <p>The returned map is an unmodifiable view — use
     * {@link #setPrice(Material, double)} to change prices.
     *
     * @return unmodifiable view of {@code material → price}
     */
    @NotNull
    public Map<Material, Double> getAllPrices() {
        // This wraps whatever map the price manager returns. Writes through the wrapper throw
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(plugin.getPriceManager().getAllPrices());
    }

    /**
     * Get a <strong>snapshot</strong> of all active temporary prices.
     *
     * <p>Expired entries are not included in the snapshot.
     *
     * @return unmodifiable map of {@code material → temporary price}
     */
    @NotNull
    public Map<Material, Double> getAllTemporaryPrices() {
        // The entries are copied into a new map, so the result is a snapshot. Later sets or
        // expiries do not show up in it.
        Map<Material, Double> result = new HashMap<>();
        temporaryPrices.forEach((mat, entry) -> {
            if (!entry.isExpired()) {
                result.put(mat, entry.value);
            }
        });
        return Collections.unmodifiableMap(result);
    }

    /**
     * Get the remaining milliseconds on a temporary price.
     *
     * @param material the material to query
     * @return remaining millis, or {@code -1} for permanent, {@code 0} if no temp price active
     */
    public long getTemporaryPriceRemainingMs(@NotNull Material material) {
        if (material == null) return 0L;
        TemporaryEntry<Double> entry = temporaryPrices.get(material);
        if (entry == null) return 0L;
        // This check must come before the subtraction below. With expiryTime -1, the subtraction
        // would return a large negative number instead of the -1 sentinel.
        if (entry.isPermanent()) return -1L;
        if (entry.isExpired()) {
            temporaryPrices.remove(material);
            return 0L;
        }
        // For example, an entry set for 10_000 ms and read 4_000 ms later gives 6_000. The clock
        // is read again here, separately from the isExpired check.
        return entry.expiryTime - System.currentTimeMillis();
    }

    // ────────────────────────────────────────────────────────────────────────
    // PRICE — writing (main thread recommended)
    // ────────────────────────────────────────────────────────────────────────

    /**
     * Set a <strong>permanent</strong> sell price for a material.
     *
     * <p>Fires a {@link DonutSellEvent.PriceChangeEvent} with {@code permanent=true}.
     *
     * @param material the material to price
     * @param price    the per-unit price (negative values are clamped to 0)
     */
    public void setPrice(@NotNull Material material, double price) {
        if (material == null) return;
        // A negative price is stored and reported in the event as 0.0.
        if (price < 0) price = 0.0;

        // The manager is updated before the event fires, so listeners already see the new
        // permanent price. The event is not cancellable.
        plugin.getPriceManager().setPrice(material, price);

        DonutSellEvent.PriceChangeEvent event = new DonutSellEvent.PriceChangeEvent(material, price, true);
        Bukkit.getPluginManager().callEvent(event);
    }

    /**
     * Remove the permanent price for a material.
     *
     * <p>Has no effect on temporary prices.
     *
     * @param material the material whose override to remove
     */
    public void removePrice(@NotNull Material material) {
        if (material == null) return;
        plugin.getPriceManager().removePrice(material);
    }

    /**
     * Set a <strong>temporary</strong> sell price that expires after {@code durationMs}.
     *
     * <p>After {@code durationMs} milliseconds the entry is removed by a
     * scheduled task.
     *
     * <p>Setting a temporary price overrides any existing temporary price for the
     * same material (resets the timer).
     *
     * <p>Fires a {@link DonutSellEvent.PriceChangeEvent} with {@code permanent=false}.
     *
     * <p>Convenience variants accept seconds, minutes, hours, or days.
     *
     * @param material    the material to price
     * @param price       per-unit temporary price (negative values are clamped to 0)
     * @param durationMs  milliseconds until expiry; {@code <= 0} means never expires
     */
    public void setTemporaryPrice(@NotNull Material material, double price, long durationMs) {
        if (material == null) return;
        if (price < 0) price = 0.0;

        // -1 is the sentinel for "never expires", matching TemporaryEntry.isPermanent. A zero or
        // negative duration becomes -1, and no expiry task is scheduled for it.
        long expiryTime = durationMs <= 0 ? -1L : System.currentTimeMillis() + durationMs;
        // The entry is stored before the event fires, so listeners calling getTemporaryPrice see
        // the new value.
        temporaryPrices.put(material, new TemporaryEntry<>(price, expiryTime));

        // The "price_" and "blacklist_" prefixes keep price and blacklist tasks for the same
        // material from overwriting each other in the shared expiryTasks map.
        String taskKey = "price_" + material.name();
        // Cancel any earlier expiry task for this material before scheduling a new one. The task
        // removes the material's entry without checking which entry it is, so an old task left
        // running would delete this newer entry at the old deadline.
        cancelTask(taskKey);

        if (durationMs > 0) {
            // Schedule cleanup task
            long ticks = Math.max(1L, durationMs / 50L); // ms → ticks

            // The runnable runs on the main thread and removes the entry by material only.
            // Correctness on a re-set depends on cancelTask above having cancelled the previous
            // runnable.
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                temporaryPrices.remove(material);
                // The task drops its own key so expiryTasks does not keep handles of tasks that
                // have already run.
                expiryTasks.remove(taskKey);
                plugin.getLogger().info("[API] Temporary price expired for " + material.name());
            }, ticks);

            // The handle is stored under taskKey so that cancelTask and cancelAllTasks can find it
            // later.
            expiryTasks.put(taskKey, task);
        }

        DonutSellEvent.PriceChangeEvent event =
                new DonutSellEvent.PriceChangeEvent(material, price, false);
        Bukkit.getPluginManager().callEvent(event);
    }

    /**
     * Set a temporary price with duration in <strong>seconds</strong>.
     *
     * @param material        the material
     * @param price           per-unit price
     * @param durationSeconds duration in seconds (&le; 0 = never expires)
     */
    public void setTemporaryPriceSeconds(@NotNull Material material, double price, long durationSeconds) {
        // Multiplies seconds to milliseconds, for example 90 s becomes 90_000 ms. Zero or negative
        // stays at or below zero and so never expires.
        setTemporaryPrice(material, price, durationSeconds * 1000L);
    }

    /**
     * Set a temporary price with duration in <strong>minutes</strong>.
     *
     * @param material        the material
     * @param price           per-unit price
     * @param durationMinutes duration in minutes
     */
    public void setTemporaryPriceMinutes(@NotNull Material material, double price, long durationMinutes) {
        setTemporaryPrice(material, price, durationMinutes * 60_000L);
    }

    /**
     * Set a temporary price with duration in <strong>hours</strong>.
     *
     * @param material      the material
     * @param price         per-unit price
     * @param durationHours duration in hours
     */
    public void setTemporaryPriceHours(@NotNull Material material, double price, long durationHours) {
        setTemporaryPrice(material, price, durationHours * 3_600_000L);
    }

    /**
     * Set a temporary price with duration in <strong>days</strong>.
     *
     * @param material     the material
     * @param price        per-unit price
     * @param durationDays duration in days
     */
    public void setTemporaryPriceDays(@NotNull Material material, double price, long durationDays) {
        // For example, 2 days becomes 172_800_000 ms.
        setTemporaryPrice(material, price, durationDays * 86_400_000L);
    }

    /**
     * Cancel an active temporary price before its natural expiry.
     *
     * @param material the material whose temporary price to remove
     * @return {@code true} if a temporary price was found and removed
     */
    public boolean removeTemporaryPrice(@NotNull Material material) {
        if (material == null) return false;
        // The task is cancelled first so it cannot run later. The return value reflects only
        // whether a map entry existed, and no event is fired.
        cancelTask("price_" + material.name());
        return temporaryPrices.remove(material) != null;
    }

    // ────────────────────────────────────────────────────────────────────────
    // BLACKLIST — reading
    // ────────────────────────────────────────────────────────────────────────

    /**
     * Check if a material is currently blacklisted, as reported by the blacklist manager.
     *
     * @param material the material to check
     * @return {@code true} if blacklisted
     */
    public boolean isBlacklisted(@NotNull Material material) {
        if (material == null) return false;
        return plugin.getBlacklistManager().isBlacklisted(material);
    }

    /**
     * Check if a material is permanently blacklisted.
     *
     * @param material the material to check
     * @return {@code true} if permanently blacklisted
     */
    public boolean isPermanentlyBlacklisted(@NotNull Material material) {
        if (material == null) return false;
        return plugin.getBlacklistManager().isPermanentlyBlacklisted(material);
    }

    /**
     * Check if a material is temporarily blacklisted (via API only).
     *
     * @param material the material to check
     * @return {@code true} if temporarily blacklisted and not expired
     */
    public boolean isTemporarilyBlacklisted(@NotNull Material material) {
        if (material == null) return false;
        TemporaryEntry<Boolean> entry = temporaryBlacklist.get(material);
        if (entry == null) return false;
        if (entry.isExpired()) {
            temporaryBlacklist.remove(material);
            return false;
        }
        // temporaryBlacklist only ever stores true, so a live entry always reads as blacklisted.
        return entry.value;
    }

    /**
     * Get all permanently blacklisted materials.
     *
     * @return set of blacklisted materials
     */
    @NotNull
    public Set<Material> getPermanentBlacklist() {
        return plugin.getBlacklistManager().getBlacklistedItems();
    }

    /**
     * Get an unmodifiable snapshot of all temporarily blacklisted materials.
     *
     * @return unmodifiable set of temporarily blacklisted materials
     */
    @NotNull
    public Set<Material> getTemporaryBlacklist() {
        // This is filled once and then wrapped, so it is a snapshot. Later changes to
        // temporaryBlacklist are not reflected.
        Set<Material> result = ConcurrentHashMap.newKeySet();
        temporaryBlacklist.forEach((mat, entry) -> {
            if (!entry.isExpired() && entry.value) result.add(mat);
        });
        return Collections.unmodifiableSet(result);
    }

    /**
     * Get the remaining milliseconds on a temporary blacklist.
     *
     * @param material the material to query
     * @return remaining millis, {@code -1} for permanent, {@code 0} if not temporarily blacklisted
     */
    public long getTemporaryBlacklistRemainingMs(@NotNull Material material) {
        if (material == null) return 0L;
        TemporaryEntry<Boolean> entry = temporaryBlacklist.get(material);
        if (entry == null) return 0L;
        if (entry.isPermanent()) return -1L;
        if (entry.isExpired()) {
            temporaryBlacklist.remove(material);
            return 0L;
        }
        return entry.expiryTime - System.currentTimeMillis();
    }

    // ────────────────────────────────────────────────────────────────────────
    // BLACKLIST — writing
    // ────────────────────────────────────────────────────────────────────────

    /**
     * Permanently blacklist a material.
     *
     * <p>Fires a {@link DonutSellEvent.BlacklistChangeEvent} with {@code permanent=true}
     * if the material was added.
     *
     * @param material the material to blacklist
     * @return {@code true} if the blacklist manager reported the item as added
     */
    public boolean blacklist(@NotNull Material material) {
        if (material == null) return false;
        // An event fires only when the manager reports a change, so a call that changes nothing
        // fires nothing.
        boolean result = plugin.getBlacklistManager().blacklist(material);
        if (result) {
            DonutSellEvent.BlacklistChangeEvent event =
                    new DonutSellEvent.BlacklistChangeEvent(material, true, true);
            Bukkit.getPluginManager().callEvent(event);
        }
        return result;
    }

    /**
     * Permanently remove a material from the blacklist.
     *
     * <p>Does NOT affect temporary blacklist entries — use {@link #removeTemporaryBlacklist(Material)}
     * for those.
     *
     * @param material the material to remove from the permanent blacklist
     * @return {@code true} if the blacklist manager reported the item as removed
     */
    public boolean unblacklist(@NotNull Material material) {
        if (material == null) return false;
        boolean result = plugin.getBlacklistManager().unblacklist(material);
        if (result) {
            DonutSellEvent.BlacklistChangeEvent event =
                    new DonutSellEvent.BlacklistChangeEvent(material, false, true);
            Bukkit.getPluginManager().callEvent(event);
        }
        return result;
    }

    /**
     * Temporarily blacklist a material with an automatic expiry.
     *
     * <p>After {@code durationMs} milliseconds the entry is removed from the
     * temporary blacklist by a scheduled task.
     *
     * <p>Does not touch the permanent blacklist.
     *
     * <p>Fires a {@link DonutSellEvent.BlacklistChangeEvent} with {@code permanent=false}.
     *
     * @param material   the material to temporarily blacklist
     * @param durationMs milliseconds until expiry; {@code <= 0} means never expires automatically
     */
    public void temporaryBlacklist(@NotNull Material material, long durationMs) {
        if (material == null) return;

        long expiryTime = durationMs <= 0 ? -1L : System.currentTimeMillis() + durationMs;
        // The entry is stored before the task is handled and before the event fires, so listeners
        // already see the material as temporarily blacklisted.
        temporaryBlacklist.put(material, new TemporaryEntry<>(true, expiryTime));

        String taskKey = "blacklist_" + material.name();
        // This works like the price variant: any previous task for this key is cancelled so it
        // cannot remove the new entry early.
        cancelTask(taskKey);

        if (durationMs > 0) {
            long ticks = Math.max(1L, durationMs / 50L);

            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                temporaryBlacklist.remove(material);
                expiryTasks.remove(taskKey);
                plugin.getLogger().info("[API] Temporary blacklist expired for " + material.name());
            }, ticks);

            expiryTasks.put(taskKey, task);
        }

        DonutSellEvent.BlacklistChangeEvent event =
                new DonutSellEvent.BlacklistChangeEvent(material, true, false);
        Bukkit.getPluginManager().callEvent(event);
    }

    /**
     * Temporarily blacklist with duration in <strong>seconds</strong>.
     *
     * @param material  the material
     * @param seconds   duration in seconds
     */
    public void temporaryBlacklistSeconds(@NotNull Material material, long seconds) {
        temporaryBlacklist(material, seconds * 1000L);
    }

    /**
     * Temporarily blacklist with duration in <strong>minutes</strong>.
     *
     * @param material  the material
     * @param minutes   duration in minutes
     */
    public void temporaryBlacklistMinutes(@NotNull Material material, long minutes) {
        temporaryBlacklist(material, minutes * 60_000L);
    }

    /**
     * Temporarily blacklist with duration in <strong>hours</strong>.
     *
     * @param material  the material
     * @param hours     duration in hours
     */
    public void temporaryBlacklistHours(@NotNull Material material, long hours) {
        temporaryBlacklist(material, hours * 3_600_000L);
    }

    /**
     * Temporarily blacklist with duration in <strong>days</strong>.
     *
     * @param material  the material
     * @param days      duration in days
     */
    public void temporaryBlacklistDays(@NotNull Material material, long days) {
        temporaryBlacklist(material, days * 86_400_000L);
    }

    /**
     * Remove a temporary blacklist entry before it naturally expires.
     * Has no effect on permanent blacklist entries.
     *
     * @param material the material to remove from the temporary blacklist
     * @return {@code true} if a temporary entry was found and removed
     */
    public boolean removeTemporaryBlacklist(@NotNull Material material) {
        if (material == null) return false;
        cancelTask("blacklist_" + material.name());
        // The event fires only when an entry was actually present.
        boolean removed = temporaryBlacklist.remove(material) != null;
        if (removed) {
            DonutSellEvent.BlacklistChangeEvent event =
                    new DonutSellEvent.BlacklistChangeEvent(material, false, false);
            Bukkit.getPluginManager().callEvent(event);
        }
        return removed;
    }

    // ────────────────────────────────────────────────────────────────────────
    // GUI — interaction
    // ────────────────────────────────────────────────────────────────────────

    /**
     * Open the sell GUI for a player.
     *
     * <p>Delegates to {@link DonutSell#getSellGUI()} — this method does NOT
     * check permissions.
     *
     * <p>Thread safety: must be called on the main Bukkit thread (GUI calls are
     * main-thread-only).
     *
     * @param player the player for whom to open the GUI; must be online
     */
    public void openSellGUI(@NotNull Player player) {
        // Null or offline players are ignored without any error.
        if (player == null || !player.isOnline()) return;
        plugin.getSellGUI().open(player);
    }

    /**
     * Open the sell history GUI for a player.
     *
     * <p>Delegates to {@link DonutSell#getSellHistoryGUI()}. If sell history is
     * disabled this method does nothing.
     *
     * <p>Thread safety: must be called on the main Bukkit thread.
     *
     * @param player the player for whom to open the history GUI; must be online
     */
    public void openSellHistoryGUI(@NotNull Player player) {
        if (player == null || !player.isOnline()) return;
        // The null check must come first, because calling isEnabled on a missing manager would
        // throw.
        if (plugin.getSellHistoryManager() == null || !plugin.getSellHistoryManager().isEnabled()) return;
        plugin.getSellHistoryGUI().open(player);
    }

    /**
     * Check whether a player currently has the sell GUI open.
     *
     * @param player the player to check
     * @return {@code true} if the player has an active sell GUI session
     */
    public boolean hasSellGUIOpen(@NotNull Player player) {
        if (player == null) return false;
        return plugin.getSellGUI().isInSellGUI(player.getUniqueId());
    }

    /**
     * Check whether a player currently has the sell history GUI open.
     *
     * @param player the player to check
     * @return {@code true} if the player has an active history GUI session
     */
    public boolean hasSellHistoryGUIOpen(@NotNull Player player) {
        if (player == null) return false;
        return plugin.getSellHistoryGUI().hasSession(player.getUniqueId());
    }

    // ────────────────────────────────────────────────────────────────────────
    // SELL HISTORY
    // ────────────────────────────────────────────────────────────────────────

    /**
     * Check whether sell history is enabled.
     *
     * @return {@code true} if the sell history manager exists and is enabled
     */
    public boolean isSellHistoryEnabled() {
        return plugin.getSellHistoryManager() != null
                && plugin.getSellHistoryManager().isEnabled();
    }

    /**
     * Get the sell history entries for a player.
     *
     * <p>Returns an empty list if the player id is null or sell history is disabled.
     *
     * @param playerId the player's UUID
     * @return list of {@link SellHistoryManager.HistoryEntry} objects
     */
    @NotNull
    public List<SellHistoryManager.HistoryEntry> getPlayerHistory(@NotNull UUID playerId) {
        if (playerId == null) return Collections.emptyList();
        if (!isSellHistoryEnabled()) return Collections.emptyList();
        return plugin.getSellHistoryManager().loadHistory(playerId);
    }

    /**
     * Wipe all sell history for every player on the server.
     *
     * <p>Returns an error result if sell history is disabled.
     *
     * @return result describing success or the reason for failure
     */
    @NotNull
    public SellHistoryManager.WipeResult wipeAllHistory() {
        if (!isSellHistoryEnabled()) return SellHistoryManager.WipeResult.error();
        return plugin.getSellHistoryManager().wipeAllHistory();
    }

    /**
     * Wipe the sell history for a single player.
     *
     * <p>Returns an error result if the player id is null or sell history is disabled.
     *
     * @param playerId   UUID of the player whose history to wipe
     * @param playerName name passed on to the sell history manager
     * @return result describing success or the reason for failure
     */
    @NotNull
    public SellHistoryManager.WipeResult wipePlayerHistory(@NotNull UUID playerId,
                                                            @NotNull String playerName) {
        if (playerId == null) return SellHistoryManager.WipeResult.error();
        if (!isSellHistoryEnabled()) return SellHistoryManager.WipeResult.error();
        return plugin.getSellHistoryManager().wipePlayerHistory(playerId, playerName);
    }

    // ────────────────────────────────────────────────────────────────────────
    // BULK OPERATIONS
    // ────────────────────────────────────────────────────────────────────────

    /**
     * Set permanent prices for multiple materials at once.
     *
     * <p>Calls {@link #setPrice} for each entry, so one
     * {@link DonutSellEvent.PriceChangeEvent} is fired per material.
     *
     * @param prices map of {@code material → price}; null keys and values are skipped
     */
    public void setBulkPrices(@NotNull Map<Material, Double> prices) {
        if (prices == null) return;
        // Entries with a null key or value are skipped. Each remaining entry goes through
        // setPrice, so one event fires per material.
        prices.forEach((mat, price) -> {
            if (mat != null && price != null) {
                setPrice(mat, price);
            }
        });
    }

    /**
     * Set temporary prices for multiple materials at once.
     *
     * @param prices     map of {@code material → temporary price}
     * @param durationMs milliseconds until all these temp prices expire
     */
    public void setBulkTemporaryPrices(@NotNull Map<Material, Double> prices, long durationMs) {
        if (prices == null) return;
        // Every entry gets the same durationMs, but each computes its own expiry from its own
        // clock read.
        prices.forEach((mat, price) -> {
            if (mat != null && price != null) {
                setTemporaryPrice(mat, price, durationMs);
            }
        });
    }

    /**
     * Permanently blacklist multiple materials at once.
     *
     * @param materials collection of materials to blacklist
     */
    public void bulkBlacklist(@NotNull Collection<Material> materials) {
        if (materials == null) return;
        // Null elements are dropped by blacklist's own null check. Per-material results are
        // discarded.
        materials.forEach(this::blacklist);
    }

    /**
     * Permanently unblacklist multiple materials at once.
     *
     * @param materials collection of materials to remove from the permanent blacklist
     */
    public void bulkUnblacklist(@NotNull Collection<Material> materials) {
        if (materials == null) return;
        materials.forEach(this::unblacklist);
    }

    /**
     * Temporarily blacklist multiple materials with the same duration.
     *
     * @param materials  collection of materials to temporarily blacklist
     * @param durationMs milliseconds until all these entries expire
     */
    public void bulkTemporaryBlacklist(@NotNull Collection<Material> materials, long durationMs) {
        if (materials == null) return;
        materials.forEach(mat -> temporaryBlacklist(mat, durationMs));
    }

    // ────────────────────────────────────────────────────────────────────────
    // UTILITY
    // ────────────────────────────────────────────────────────────────────────

    /**
     * Clear ALL temporary data — both temporary prices and temporary blacklist entries.
     *
     * <p>Fires no events for individual entries. All scheduled expiry tasks are cancelled.
     * Permanent prices and blacklist entries are untouched.
     */
    public void clearAllTemporary() {
        // Tasks are cancelled before the maps are cleared, so no pending task fires against empty
        // maps. No events are fired.
        cancelAllTasks();
        temporaryPrices.clear();
        temporaryBlacklist.clear();
    }

    /**
     * Clear ALL temporary price overrides (does not affect temporary blacklist).
     */
    public void clearAllTemporaryPrices() {
        // Only the price tasks are cancelled, key by key, so temporary blacklist expiry tasks keep
        // running.
        temporaryPrices.keySet().forEach(mat -> cancelTask("price_" + mat.name()));
        temporaryPrices.clear();
    }

    /**
     * Clear ALL temporary blacklist entries (does not affect permanent blacklist).
     */
    public void clearAllTemporaryBlacklists() {
        // Only the blacklist tasks are cancelled, so temporary price expiry tasks keep running.
        temporaryBlacklist.keySet().forEach(mat -> cancelTask("blacklist_" + mat.name()));
        temporaryBlacklist.clear();
    }

    /**
     * Get the total number of active (non-expired) temporary price overrides.
     *
     * @return count of active temporary price entries
     */
    public int getTemporaryPriceCount() {
        // Remove expired entries while counting
        temporaryPrices.entrySet().removeIf(e -> e.getValue().isExpired());
        // Expired entries are purged first, so the size counts only live entries.
        return temporaryPrices.size();
    }

    /**
     * Get the total number of active (non-expired) temporary blacklist entries.
     *
     * @return count of active temporary blacklist entries
     */
    public int getTemporaryBlacklistCount() {
        // Remove expired entries while counting
        temporaryBlacklist.entrySet().removeIf(e -> e.getValue().isExpired());
        return temporaryBlacklist.size();
    }

    /**
     * Get the DonutSell plugin version string.
     *
     * @return version string from the plugin description
     */
    @NotNull
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Get the currently detected server version.
     *
     * @return server version string
     */
    @NotNull
    public String getServerVersion() {
        return plugin.getServerVersion();
    }

    /**
     * Get the number of materials with an explicit permanent price.
     *
     * @return count of permanently priced materials
     */
    public int getPermanentPriceCount() {
        return plugin.getPriceManager().getAllPrices().size();
    }

    /**
     * Get the number of permanently blacklisted materials.
     *
     * @return count of blacklisted materials
     */
    public int getPermanentBlacklistCount() {
        return plugin.getBlacklistManager().getBlacklistedItems().size();
    }

    // ────────────────────────────────────────────────────────────────────────
    // INTERNAL — expiry task management
    // ────────────────────────────────────────────────────────────────────────

    private void cancelTask(String key) {
        // Removing and cancelling in one step makes this a no-op when no task exists for the key.
        BukkitTask task = expiryTasks.remove(key);
        if (task != null && !task.isCancelled()) {
            task.cancel();
        }
    }

    private void cancelAllTasks() {
        expiryTasks.values().forEach(task -> {
            if (task != null && !task.isCancelled()) task.cancel();
        });
        // Cleared after cancelling. A task that has already run has removed its own key.
        expiryTasks.clear();
    }

    // ────────────────────────────────────────────────────────────────────────
    // INTERNAL — TemporaryEntry<T>
    // ────────────────────────────────────────────────────────────────────────

    /**
     * Wrapper that stores a value alongside its absolute expiry epoch-millis.
     *
     * @param <T> the value type (Double for prices, Boolean for blacklist)
     */
    private static final class TemporaryEntry<T> {

        final T   value;
        /** Absolute expiry time in epoch millis. {@code -1} = permanent. */
        final long expiryTime;

        TemporaryEntry(T value, long expiryTime) {
            this.value      = value;
            this.expiryTime = expiryTime;
        }

        boolean isExpired() {
            // With >=, an entry counts as expired at exactly its expiry millisecond.
            if (expiryTime == -1L) return false;
            return System.currentTimeMillis() >= expiryTime;
        }

        boolean isPermanent() {
            return expiryTime == -1L;
        }
    }
}
