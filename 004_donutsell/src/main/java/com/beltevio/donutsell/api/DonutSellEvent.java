package com.beltevio.donutsell.api;

import com.beltevio.donutsell.SellManager;

import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * ┌────────────────────────────────────────────────────────────────────┐
 * │              Donut-Sell API  –  Bukkit Event Classes               │
 * └────────────────────────────────────────────────────────────────────┘
 *
 * <p>Events implemented:
 * <ol>
 *   <li>{@link SellEvent}             — fires for a sell; amount is adjustable and cancellable</li>
 *   <li>{@link PriceChangeEvent}      — fires whenever a price is set via the API</li>
 *   <li>{@link BlacklistChangeEvent}  — fires when an item is blacklisted/removed</li>
 * </ol>
 *
 * @see DonutSellAPI
 */
public final class DonutSellEvent {

    /**
     * This class only holds the nested event types and is never instantiated.
     */
    private DonutSellEvent() {}

    // ════════════════════════════════════════════════════════════════════
    // 1. SellEvent
    // ════════════════════════════════════════════════════════════════════

    /**
     * Fired when a player sells items.
     *
     * <p>The event is cancellable, and {@link #setAmount(double)} allows
     * third-party plugins to add bonuses or apply taxes.
     *
     * <p>Example — grant a 2× bonus to VIP players:
     * <pre>{@code
     * @EventHandler
     * public void onSell(DonutSellEvent.SellEvent event) {
     *     if (event.getPlayer().hasPermission("vip.sell.bonus")) {
     *         event.multiplyAmount(2.0);
     *     }
     * }
     * }</pre>
     */
    public static class SellEvent extends Event implements Cancellable {

        /**
         * Bukkit requires every event class to have its own static HandlerList, returned by both
         * getHandlers and the static getHandlerList.
         */
        private static final HandlerList HANDLERS = new HandlerList();

        private final Player    player;
        private       double    amount;
        private final List<SellManager.SoldItem> soldItems;
        private       boolean   cancelled = false;

        public SellEvent(@NotNull Player player,
                         double amount,
                         @NotNull List<SellManager.SoldItem> soldItems) {
            this.player    = player;
            this.amount    = amount;
            this.soldItems = soldItems;
        }

        /** The player who triggered the sell. */
        @NotNull
        public Player getPlayer() { return player; }

        /** The total proceeds of this sell. */
        public double getAmount() { return amount; }

        /**
         * Override the proceeds amount.
         * Values below zero are clamped to zero.
         */
        public void setAmount(double amount) {
            // For example, setAmount(-5) leaves proceeds at 0.0.
            this.amount = (amount < 0) ? 0.0 : amount;
        }

        /**
         * Multiply the current proceeds by {@code multiplier}.
         * Negative multipliers are treated as zero.
         */
        public void multiplyAmount(double multiplier) {
            // Multipliers compound across listeners. For example, 100 × 2.0 and then × 1.5 gives
            // 300. A negative multiplier sets the proceeds to 0.
            this.amount = this.amount * ((multiplier < 0) ? 0.0 : multiplier);
        }

        /**
         * Add a fixed bonus to the proceeds amount.
         * Can be negative (acts as a penalty) but will not go below zero.
         */
        public void addBonus(double bonus) {
            this.amount += bonus;
            // The clamp is applied after the addition. For example, 50 plus a bonus of -80 gives
            // -30, which becomes 0.0.
            if (this.amount < 0) this.amount = 0.0;
        }

        /**
         * An <strong>unmodifiable</strong> view of the individual items included
         * in this sell batch.
         */
        @NotNull
        public List<SellManager.SoldItem> getSoldItems() {
            // The constructor stores the caller's list without copying it, so changes to that list
            // still show through this wrapper.
            return Collections.unmodifiableList(soldItems);
        }

        /**
         * Total number of item units being sold across all entries.
         */
        public int getTotalItemCount() {
            int count = 0;
            for (SellManager.SoldItem item : soldItems) {
                // Sums stack amounts, not entries. For example, stacks of 64 and 32 give 96.
                count += item.item.getAmount();
            }
            return count;
        }

        /**
         * Number of unique item types in this sell batch.
         */
        public int getUniqueItemTypeCount() {
            // Several stacks of the same material count once. For example, two DIAMOND stacks and
            // one IRON_INGOT stack give 2.
            return (int) soldItems.stream()
                    .map(i -> i.item.getType())
                    .distinct()
                    .count();
        }

        // ── Cancellable ──────────────────────────────────────────────────

        @Override
        public boolean isCancelled() { return cancelled; }

        @Override
        public void setCancelled(boolean cancel) { this.cancelled = cancel; }

        // ── Bukkit boilerplate ───────────────────────────────────────────

        @NotNull
        @Override
        public HandlerList getHandlers() { return HANDLERS; }

        @NotNull
        public static HandlerList getHandlerList() { return HANDLERS; }
    }

    // ════════════════════════════════════════════════════════════════════
    // 2. PriceChangeEvent
    // ════════════════════════════════════════════════════════════════════

    /**
     * Fired when an item's sell price is set via the API, permanently or
     * temporarily.
     *
     * <p>Example — log all price changes to the console:
     * <pre>{@code
     * @EventHandler
     * public void onPriceChange(DonutSellEvent.PriceChangeEvent event) {
     *     Bukkit.getLogger().info(event.getMaterial() + " is now $" + event.getNewPrice());
     * }
     * }</pre>
     */
    public static class PriceChangeEvent extends Event {

        private static final HandlerList HANDLERS = new HandlerList();

        private final Material material;
        private final double   newPrice;
        private final boolean  permanent;

        /**
         * Not cancellable. The API fires it after the price has already been stored.
         */
        public PriceChangeEvent(@NotNull Material material, double newPrice, boolean permanent) {
            this.material  = material;
            this.newPrice  = newPrice;
            this.permanent = permanent;
        }

        /** The material whose price changed. */
        @NotNull
        public Material getMaterial() { return material; }

        /** The new per-unit sell price. */
        public double getNewPrice() { return newPrice; }

        /**
         * {@code true} if this is a permanent change;
         * {@code false} if it is a temporary override managed by the API.
         */
        public boolean isPermanent() { return permanent; }

        // ── Bukkit boilerplate ───────────────────────────────────────────

        @NotNull
        @Override
        public HandlerList getHandlers() { return HANDLERS; }

        @NotNull
        public static HandlerList getHandlerList() { return HANDLERS; }
    }

    // ════════════════════════════════════════════════════════════════════
    // 3. BlacklistChangeEvent
    // ════════════════════════════════════════════════════════════════════

    /**
     * Fired when an item is added to or removed from the sell blacklist —
     * whether permanently or temporarily (via API).
     *
     * <p>This event does <em>not</em> fire when a temporary blacklist entry
     * expires; use {@link DonutSellAPI#isBlacklisted(Material)} to check
     * blacklist status at any time.
     */
    public static class BlacklistChangeEvent extends Event {

        private static final HandlerList HANDLERS = new HandlerList();

        private final Material material;
        private final boolean  blacklisted;
        private final boolean  permanent;

        /**
         * The API uses (true, true) for blacklist, (false, true) for unblacklist, (true, false)
         * for a temporary add and (false, false) for an early temporary removal.
         */
        public BlacklistChangeEvent(@NotNull Material material, boolean blacklisted, boolean permanent) {
            this.material    = material;
            this.blacklisted = blacklisted;
            this.permanent   = permanent;
        }

        /** The material that was added to or removed from the blacklist. */
        @NotNull
        public Material getMaterial() { return material; }

        /**
         * {@code true} if the item was added to the blacklist;
         * {@code false} if it was removed.
         */
        public boolean isBlacklisted() { return blacklisted; }

        /**
         * {@code true} if this change is to the permanent blacklist;
         * {@code false} if it is a temporary API-managed entry.
         */
        public boolean isPermanent() { return permanent; }

        // ── Bukkit boilerplate ───────────────────────────────────────────

        @NotNull
        @Override
        public HandlerList getHandlers() { return HANDLERS; }

        @NotNull
        public static HandlerList getHandlerList() { return HANDLERS; }
    }
}
