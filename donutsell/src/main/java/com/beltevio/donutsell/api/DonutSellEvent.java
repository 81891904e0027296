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
 * Container class for all DonutSell Bukkit events.
 *
 * <p>All events extend {@link Event} and follow the standard Bukkit pattern:
 * implement {@link Cancellable} where the operation can be cancelled,
 * and provide a static {@link HandlerList}.</p>
 *
 * <h2>Registering a listener</h2>
 * <pre>{@code
 * @EventHandler
 * public void onDonutSell(DonutSellEvent.SellEvent event) {
 *     // e.g. give a bonus to VIP players
 *     if (event.getPlayer().hasPermission("vip")) {
 *         event.setAmount(event.getAmount() * 1.5);
 *     }
 * }
 * }</pre>
 */
public final class DonutSellEvent {

    // Prevent instantiation — this is a namespace container
    private DonutSellEvent() {}

    // ══════════════════════════════════════════════════════════════════════════
    //  SellEvent
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Cancellable event describing a sale by a player.
     *
     * <p>The {@linkplain #getAmount() amount} is the total currency to be
     * credited to the player. It may be modified by event handlers
     * (e.g. to apply a VIP multiplier); it never drops below 0.</p>
     */
    public static class SellEvent extends Event implements Cancellable {

        /**
         * Each event class holds its own static HandlerList, so listeners registered for one event
         * type never receive another type's events.
         */
        private static final HandlerList HANDLERS = new HandlerList();

        private final Player player;
        /**
         * Only amount and cancelled can change after construction; listeners adjust the sale
         * through these two fields and nothing else.
         */
        private double amount;
        private final List<SellManager.SoldItem> soldItems;
        private boolean cancelled = false;

        /**
         * Constructs a new {@code SellEvent}.
         *
         * @param player     the player selling items
         * @param amount     the pre-calculated sell total
         * @param soldItems  list of every item being sold
         */
        public SellEvent(@NotNull Player player, double amount, @NotNull List<SellManager.SoldItem> soldItems) {
            this.player = player;
            this.amount = amount;
            // The list is stored as passed, not copied; later changes by whoever owns it show
            // through getSoldItems and the counting methods.
            this.soldItems = soldItems;
        }

        /**
         * Returns the player who initiated the sale.
         *
         * @return the selling player
         */
        @NotNull
        public Player getPlayer() {
            return player;
        }

        /**
         * Returns the total currency amount to be credited to the player.
         * This value may be modified by other plugins via {@link #setAmount(double)}
         * or {@link #multiplyAmount(double)}.
         *
         * @return sell amount
         */
        public double getAmount() {
            return amount;
        }

        /**
         * Sets the total currency amount to credit to the player.
         *
         * @param amount new sell amount (negative values become 0)
         */
        public void setAmount(double amount) {
            // Negative input is clamped, e.g. setAmount(-20) leaves the amount at 0.
            this.amount = Math.max(0, amount);
        }

        /**
         * Multiplies the current sell amount by the given factor.
         *
         * @param multiplier multiplication factor (e.g. 1.5 for a 50% bonus; negative values count as 0)
         */
        public void multiplyAmount(double multiplier) {
            // The multiplier is clamped before use, so a negative factor wipes the amount to 0
            // rather than flipping its sign. Example: 100 × 1.5 gives 150; 100 × -2 gives 0. The
            // outer clamp also lifts any amount that was already negative to 0.
            this.amount = Math.max(0, this.amount * Math.max(0, multiplier));
        }

        /**
         * Adds a flat bonus to the sell amount.
         *
         * @param bonus flat currency bonus (negative values reduce the amount, down to 0)
         */
        public void addBonus(double bonus) {
            // Example: an amount of 100 with a bonus of -150 gives 0, not -50.
            this.amount = Math.max(0, this.amount + bonus);
        }

        /**
         * Returns an unmodifiable view of every item being sold.
         *
         * @return list of {@link SellManager.SoldItem} records describing each item stack
         */
        @NotNull
        public List<SellManager.SoldItem> getSoldItems() {
            // Wrapping the list means listeners can read the items but any attempt to add or
            // remove one throws.
            return Collections.unmodifiableList(soldItems);
        }

        /**
         * Returns the total number of individual items (not stacks) being sold,
         * summed across all item stacks.
         *
         * @return total item count
         */
        public int getTotalItemCount() {
            // Counts items, not stacks: stacks of 64 and 32 give 96; an empty list gives 0.
            int count = 0;
            for (SellManager.SoldItem item : soldItems) {
                count += item.item.getAmount();
            }
            return count;
        }

        /**
         * Returns the number of distinct item types (materials) involved in this sale.
         *
         * @return number of distinct materials
         */
        public int getUniqueItemTypeCount() {
            // Stacks are grouped only by material, so two STONE stacks and one DIRT stack give 2.
            // The stream count is a long, narrowed to int here.
            return (int) soldItems.stream()
                    .map(i -> i.item.getType())
                    .distinct()
                    .count();
        }

        // ── Cancellable ───────────────────────────────────────────────────────

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * A later handler can set the flag back to false; whatever value is set last is the one
         * the caller sees.
         */
        @Override
        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        // ── HandlerList boilerplate ───────────────────────────────────────────

        @Override
        @NotNull
        public HandlerList getHandlers() {
            return HANDLERS;
        }

        /**
         * Bukkit finds this static method by reflection when registering listeners; an event class
         * without it cannot be listened to.
         */
        public static HandlerList getHandlerList() {
            return HANDLERS;
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  PriceChangeEvent
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Fired after a material's sell price has been changed.
     *
     * <p>This event is <em>not</em> cancellable; it fires after the change has
     * already been applied.</p>
     */
    public static class PriceChangeEvent extends Event {

        /**
         * Kept separate from SellEvent's list so sell listeners and price listeners stay apart.
         */
        private static final HandlerList HANDLERS = new HandlerList();

        private final Material material;
        private final double newPrice;
        private final boolean permanent;

        /**
         * Constructs a new {@code PriceChangeEvent}.
         *
         * @param material  the material whose price changed
         * @param newPrice  the new price value
         * @param permanent {@code true} for a permanent change;
         *                  {@code false} if it is a temporary in-memory override
         */
        public PriceChangeEvent(@NotNull Material material, double newPrice, boolean permanent) {
            this.material = material;
            this.newPrice = newPrice;
            this.permanent = permanent;
        }

        /**
         * Returns the material whose price was changed.
         *
         * @return the changed material
         */
        @NotNull
        public Material getMaterial() {
            return material;
        }

        /**
         * Returns the new price for this material.
         *
         * @return new price
         */
        public double getNewPrice() {
            return newPrice;
        }

        /**
         * Returns {@code true} if this was a permanent change,
         * {@code false} if it was a temporary in-memory override.
         *
         * @return whether the change is permanent
         */
        public boolean isPermanent() {
            return permanent;
        }

        // ── HandlerList boilerplate ───────────────────────────────────────────

        @Override
        @NotNull
        public HandlerList getHandlers() {
            return HANDLERS;
        }

        /**
         * Required by Bukkit for listener registration, the same as in SellEvent.
         */
        public static HandlerList getHandlerList() {
            return HANDLERS;
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  BlacklistChangeEvent
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Fired after a material is blacklisted or un-blacklisted via {@link DonutSellAPI}.
     *
     * <p>This event is <em>not</em> cancellable.</p>
     */
    public static class BlacklistChangeEvent extends Event {

        /**
         * Kept separate from the other events' lists so blacklist listeners only receive blacklist
         * changes.
         */
        private static final HandlerList HANDLERS = new HandlerList();

        private final Material material;
        private final boolean blacklisted;
        private final boolean permanent;

        /**
         * Constructs a new {@code BlacklistChangeEvent}.
         *
         * @param material    the material whose blacklist status changed
         * @param blacklisted {@code true} if the material is now blacklisted,
         *                    {@code false} if it was just removed from the blacklist
         * @param permanent   {@code true} if this is a permanent change,
         *                    {@code false} for a temporary in-memory override
         */
        public BlacklistChangeEvent(@NotNull Material material, boolean blacklisted, boolean permanent) {
            this.material = material;
            this.blacklisted = blacklisted;
            this.permanent = permanent;
        }

        /**
         * Returns the material whose blacklist status changed.
         *
         * @return the affected material
         */
        @NotNull
        public Material getMaterial() {
            return material;
        }

        /**
         * Returns whether the material is now blacklisted.
         *
         * @return {@code true} if blacklisted, {@code false} if unblacklisted
         */
        public boolean isBlacklisted() {
            return blacklisted;
        }

        /**
         * Returns {@code true} if this was a permanent change.
         *
         * @return whether the change is permanent
         */
        public boolean isPermanent() {
            return permanent;
        }

        // ── HandlerList boilerplate ───────────────────────────────────────────

        @Override
        @NotNull
        public HandlerList getHandlers() {
            return HANDLERS;
        }

        /**
         * Required by Bukkit for listener registration, the same as in SellEvent.
         */
        public static HandlerList getHandlerList() {
            return HANDLERS;
        }
    }
}
