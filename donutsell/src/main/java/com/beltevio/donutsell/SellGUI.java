/*
 * Shows a chest inventory that a player fills with items, then sells its contents when the confirm
 * button slot is clicked or when the inventory is closed. Sell inventories are recognized by their
 * SellHolder holder, and openSellGUIs marks players whose session has not yet been settled, so a
 * close sells at most once. Each click or drag that misses the button schedules a one-tick
 * refresh, which reprices the contents through SellManager.getSaleValue and redraws the button
 * with the running total. handleSell passes the inventory to SellManager.processInventory and
 * fires a cancellable sell event whose amount listeners may change. It then returns unsold stacks,
 * pays through MoneyUtil, records history and sends the configured feedback.
 */
package com.beltevio.donutsell;

import com.beltevio.donutsell.api.DonutSellEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class SellGUI implements Listener {

    private final DonutSell plugin;
    /**
     * Players with an open, unsettled sell session: added in open and removed in onInventoryClose.
     * Only a successful removal lets the close go on to sell, and isInSellGUI reads this set.
     */
    private final Set<UUID> openSellGUIs = ConcurrentHashMap.newKeySet();
    /**
     * Players with a refresh task pending. add() returns false while one is queued, so several
     * clicks in the same tick cause a single recalculation.
     */
    private final Set<UUID> queuedRefreshes = ConcurrentHashMap.newKeySet();

    /**
     * Registers this object as an event listener, so each extra instance would handle every sell
     * inventory event a second time.
     */
    public SellGUI(DonutSell plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void open(Player player) {
        // Clamped to 2..6 rows: a configured 8 becomes 6 and 1 becomes 2, giving 18 to 54 slots.
        int rows = plugin.getConfig().getInt("sell.rows", 6);
        rows = Math.max(2, Math.min(6, rows));
        String rawTitle = plugin.getConfig().getString("sell.title", "&8Sell");
        // A fresh SellHolder is the only marker the handlers use to tell a sell inventory from any
        // other.
        Inventory inv = Bukkit.createInventory(new SellHolder(), rows * 9, FormatUtil.colorize(rawTitle));

        if (isConfirmButtonEnabled()) {
            // The inventory starts empty, so the button starts at a total of 0.00.
            inv.setItem(getConfirmButtonSlot(rows), buildConfirmButton(0.00));
        }

        player.openInventory(inv);
        // From here on, closing this inventory will sell whatever is left in it.
        openSellGUIs.add(player.getUniqueId());

        if (plugin.getConfig().getBoolean("sell.open-sound.enabled", false)) {
            String sound = plugin.getConfig().getString("sell.open-sound.sound", "");
            if (sound != null && !sound.isEmpty()) {
                playSound(player, sound,
                    (float) plugin.getConfig().getDouble("sell.open-sound.volume", 1.0),
                    (float) plugin.getConfig().getDouble("sell.open-sound.pitch", 1.0));
            }
        }
    }

    /**
     * Builds the button item for a given total. The material comes from config and falls back to
     * lime stained glass pane. The name has [amount] replaced with the formatted total, while lore
     * lines are parsed as written and get no amount.
     */
    private ItemStack buildConfirmButton(double currentTotal) {
        String materialName = plugin.getConfig().getString("sell.confirm-button.material", "LIME_STAINED_GLASS_PANE");
        Material mat;

        try {
            // The name is upper-cased first, so "lime_stained_glass_pane" also resolves; an
            // unknown name makes valueOf throw IllegalArgumentException, which selects the
            // fallback.
            mat = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException ex) {
            mat = Material.LIME_STAINED_GLASS_PANE;
        }

        String nameTemplate = plugin.getConfig().getString("sell.confirm-button.name", "&#00FF00$ &f[amount]");
        // For example, a total of 12.5 becomes the default template with [amount] replaced by
        // FormatUtil.formatMoney(12.5).
        String name = nameTemplate.replace("[amount]", FormatUtil.formatMoney(currentTotal));

        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.displayName(FormatUtil.parseNoItalic(name));

            if (plugin.getConfig().getBoolean("sell.confirm-button.lore.enabled", true)) {
                // The lore list is rebuilt each time the button is drawn; a missing lines key
                // gives an empty lore.
                List<String> loreLines = plugin.getConfig().getStringList("sell.confirm-button.lore.lines");
                List<net.kyori.adventure.text.Component> lore = new ArrayList<>();

                for (String line : loreLines) {
                    lore.add(FormatUtil.parse(line));
                }

                meta.lore(lore);
            }

            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Redraws the button with the current value of every sellable stack; it does nothing while the
     * button is disabled.
     */
    private void refreshConfirmButton(Player player, Inventory inv) {
        if (!isConfirmButtonEnabled()) {
            return;
        }

        // Rows come from the real inventory size, so a 54-slot inventory gives 6 rows, whatever
        // sell.rows says now.
        int rows = inv.getSize() / 9;
        int slot = getConfirmButtonSlot(rows);
        double total = recalculateTotal(player, inv, rows);

        inv.setItem(slot, buildConfirmButton(total));
    }

    /**
     * Inventory events fire before Bukkit applies the click or drag, so the total is recalculated
     * one tick later, when the slots hold their new contents.
     */
    private void queueRefresh(Player player) {
        UUID id = player.getUniqueId();

        // A refresh is already pending for this player; that one will see this change too.
        if (!queuedRefreshes.add(id)) {
            return;
        }

        // Cleared first, so clicks made after this tick can queue a new refresh.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            queuedRefreshes.remove(id);

            // By the next tick the player may have gone offline or switched to another inventory,
            // so both are checked before anything is touched.
            if (!player.isOnline()) {
                return;
            }

            Inventory openTop = player.getOpenInventory().getTopInventory();
            if (openTop == null) {
                return;
            }

            if (!(openTop.getHolder() instanceof SellHolder)) {
                return;
            }

            refreshConfirmButton(player, openTop);
        }, 1L);
    }

    /**
     * Derives the rows from config rather than from an open inventory.
     * SellManager.processInventory uses this form, which matches a given inventory while sell.rows
     * is unchanged since it opened.
     */
    public int getConfirmButtonSlot() {
        int rows = plugin.getConfig().getInt("sell.rows", 6);
        rows = Math.max(2, Math.min(6, rows));
        return getConfirmButtonSlot(rows);
    }

    // -1 while the button is disabled: every slot then takes items to sell
    public int getConfirmButtonSlot(int rows) {
        if (!isConfirmButtonEnabled()) {
            return -1;
        }

        // Slot and row are both 1-based and clamped, the slot to 1..9 and the row to 1..rows. The
        // row defaults to the last row.
        int configSlot = plugin.getConfig().getInt("sell.confirm-button.slot", 9);
        configSlot = Math.max(1, Math.min(9, configSlot));

        int configRow = plugin.getConfig().getInt("sell.confirm-button.row", rows);
        configRow = Math.max(1, Math.min(rows, configRow));

        // Example: with 6 rows, slot 9 and the default row 6, the index is (6-1)*9 + (9-1) = 53,
        // the bottom-right slot.
        return (configRow - 1) * 9 + (configSlot - 1);
    }

    private boolean isConfirmButtonEnabled() {
        return plugin.getConfig().getBoolean("sell.confirm-button.enabled", true);
    }

    public boolean isInSellGUI(java.util.UUID uuid) {
        return openSellGUIs.contains(uuid);
    }

    /**
     * Runs at HIGH priority and acts only when the top inventory of the view is a sell inventory,
     * whichever side was clicked.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory top = e.getView().getTopInventory();
        if (top == null) {
            return;
        }

        if (!(top.getHolder() instanceof SellHolder)) {
            return;
        }

        // Raw slots 0..size-1 belong to the top inventory, so comparing the raw slot matches the
        // button and not the same index in the player's own inventory.
        int slot = e.getRawSlot();
        int invSize = top.getSize();
        int rows = invSize / 9;
        int confirmSlot = getConfirmButtonSlot(rows);

        // The click is cancelled so the button item can never be picked up or replaced.
        if (slot == confirmSlot) {
            e.setCancelled(true);

            if (isConfirmButtonEnabled()) {
                handleSell(player, top, false);
            }

            return;
        }

        // Any other click, including shift-clicks in the player's own inventory that move stacks
        // into the sell inventory, may change the total.
        queueRefresh(player);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory top = e.getView().getTopInventory();
        if (top == null) {
            return;
        }

        if (!(top.getHolder() instanceof SellHolder)) {
            return;
        }

        int rows = top.getSize() / 9;
        int confirmSlot = getConfirmButtonSlot(rows);

        // A drag that covers the button in any of its slots is cancelled as a whole, so no part of
        // it lands.
        if (e.getRawSlots().contains(confirmSlot)) {
            e.setCancelled(true);
            return;
        }

        // Handled like a click, because a drag can spread items over several sell slots.
        queueRefresh(player);
    }

    /**
     * Closing settles the session: it plays the close sound, sends the empty feedback if nothing
     * but the button is left, and otherwise sells the contents.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player player)) {
            return;
        }

        Inventory top = e.getView().getTopInventory();
        if (top == null) {
            return;
        }

        if (!(top.getHolder() instanceof SellHolder)) {
            return;
        }

        UUID id = player.getUniqueId();
        // Drops any pending refresh mark; a task already scheduled finds no sell inventory open
        // and does nothing.
        queuedRefreshes.remove(id);

        // Returns early if the session was already settled, so a second close event for the same
        // player cannot sell again.
        if (!openSellGUIs.remove(id)) {
            return;
        }

        if (plugin.getConfig().getBoolean("sell.close-sound.enabled", false)) {
            String sound = plugin.getConfig().getString("sell.close-sound.sound", "");
            if (sound != null && !sound.isEmpty()) {
                playSound(player, sound,
                    (float) plugin.getConfig().getDouble("sell.close-sound.volume", 1.0),
                    (float) plugin.getConfig().getDouble("sell.close-sound.pitch", 1.0));
            }
        }

        // Scans every slot except the button and stops at the first real stack, so the cost
        // depends on how early the first item sits.
        int rows = top.getSize() / 9;
        int confirmSlot = getConfirmButtonSlot(rows);
        boolean hasItems = false;

        for (int i = 0; i < top.getSize(); i++) {
            if (i == confirmSlot) {
                continue;
            }

            ItemStack item = top.getItem(i);
            if (item != null && item.getType() != Material.AIR) {
                hasItems = true;
                break;
            }
        }

        // An inventory holding only the button, or nothing at all, is reported as empty and not
        // sold.
        if (!hasItems) {
            sendEmptyFeedback(player);
            return;
        }

        handleSell(player, top, true);
    }

    /**
     * Sells the contents of a sell inventory. fromClose is true when called from onInventoryClose:
     * it enables the empty feedback and skips clearing and redrawing, since that inventory is no
     * longer shown.
     */
    private void handleSell(Player player, Inventory inv, boolean fromClose) {
        int rows = inv.getSize() / 9;
        int confirmSlot = getConfirmButtonSlot(rows);

        boolean hasItems = false;

        for (int i = 0; i < inv.getSize(); i++) {
            if (i == confirmSlot) {
                continue;
            }

            ItemStack item = inv.getItem(i);
            if (item != null && item.getType() != Material.AIR) {
                hasItems = true;
                break;
            }
        }

        // A button click on an empty inventory returns silently; only a close gives the empty
        // feedback.
        if (!hasItems) {
            if (fromClose) {
                sendEmptyFeedback(player);
            }

            return;
        }

        // Values every slot except the button; blacklisted and unpriced stacks come back in
        // returnItems as copies.
        SellManager.SellResult result = plugin.getSellManager().processInventory(player, inv);

        // The event carries the computed total and sold items; listeners may cancel the sale or
        // change the amount that is paid.
        DonutSellEvent.SellEvent sellEvent = new DonutSellEvent.SellEvent(player, result.totalMoney, result.soldItems);
        Bukkit.getPluginManager().callEvent(sellEvent);

        // On cancel, every stack except the button goes back to the player unchanged and each slot
        // is emptied, so nothing is paid and nothing is lost.
        if (sellEvent.isCancelled()) {
            for (int i = 0; i < inv.getSize(); i++) {
                ItemStack item = inv.getItem(i);
                if (i == confirmSlot || item == null || item.getType() == Material.AIR) {
                    continue;
                }

                giveOrDrop(player, item);
                inv.setItem(i, null);
            }

            // While the inventory is still shown, the button is reset to 0.00.
            if (!fromClose) {
                inv.setItem(confirmSlot, buildConfirmButton(0.00));
            }

            return;
        }

        // The amount set by listeners, which may differ from result.totalMoney.
        double finalMoney = sellEvent.getAmount();

        int returnCount = 0;
        // Counts items, not stacks: returning 64 dirt and 3 bedrock gives a count of 67.
        for (ItemStack returnItem : result.returnItems) {
            returnCount += returnItem.getAmount();
            giveOrDrop(player, returnItem);
        }

        if (returnCount > 0) {
            sendBlacklistReturnFeedback(player, returnCount);
        }

        // Returned items were handed out as copies, so every slot except the button is emptied
        // here; otherwise those items would stay in the inventory as well.
        if (!fromClose) {
            for (int i = 0; i < inv.getSize(); i++) {
                if (i == confirmSlot) {
                    continue;
                }

                inv.setItem(i, null);
            }

            inv.setItem(confirmSlot, buildConfirmButton(0.00));
        }

        // Nothing is paid, recorded or announced when the amount is zero or negative, as when
        // every stack was returned or a listener set it to 0.
        if (finalMoney <= 0) {
            return;
        }

        // The payment mode comes from the vault-economy and money-give settings.
        boolean useVault = plugin.getConfig().getBoolean("vault-economy", true);
        String moneyCmd = plugin.getConfig().getString("money-give", "");
        MoneyUtil.giveMoney(player, finalMoney, useVault, moneyCmd);

        // History records the sold items from processInventory, not the amount adjusted by
        // listeners.
        if (plugin.getSellHistoryManager() != null && plugin.getSellHistoryManager().isEnabled()) {
            plugin.getSellHistoryManager().recordSale(player.getUniqueId(), result.soldItems);
        }

        sendSellFeedback(player, FormatUtil.formatMoney(finalMoney));
    }

    /**
     * Sums getSaleValue over every slot except the button, so a shulker box counts its own price
     * plus the value of its contents.
     */
    private double recalculateTotal(Player player, Inventory inv, int rows) {
        double total = 0;
        int confirmSlot = getConfirmButtonSlot(rows);

        for (int i = 0; i < inv.getSize(); i++) {
            if (i == confirmSlot) {
                continue;
            }

            ItemStack item = inv.getItem(i);

            if (item == null || item.getType() == Material.AIR) {
                continue;
            }

            // Blacklisted stacks add nothing to the shown total, matching how processInventory
            // returns them.
            if (plugin.getBlacklistManager().isBlacklisted(item.getType())) {
                continue;
            }

            total += plugin.getSellManager().getSaleValue(item, player);
        }

        return total;
    }

    /**
     * Puts a stack in the player's inventory; whatever does not fit is dropped at the player's
     * location.
     */
    private void giveOrDrop(Player player, ItemStack item) {
        if (player == null || item == null) {
            return;
        }

        // addItem returns the leftovers keyed by argument index, and the map is empty when
        // everything fit.
        java.util.HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item);

        for (ItemStack drop : leftover.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), drop);
        }
    }

    /**
     * Chat, action bar and sound are on by default and the title is off; each message has [amount]
     * replaced with the formatted amount.
     */
    private void sendSellFeedback(Player player, String amount) {
        if (plugin.getConfig().getBoolean("sell-message.chat.enabled", true)) {
            String msg = plugin.getConfig().getString("sell-message.chat.message", "&#00FF00$ &f[amount]");

            if (msg != null && !msg.isEmpty()) {
                player.sendMessage(FormatUtil.parse(msg.replace("[amount]", amount)));
            }
        }

        if (plugin.getConfig().getBoolean("sell-message.actionbar.enabled", true)) {
            String msg = plugin.getConfig().getString("sell-message.actionbar.message", "&#00FF00$ &f[amount]");

            if (msg != null && !msg.isEmpty()) {
                player.sendActionBar(FormatUtil.parse(msg.replace("[amount]", amount)));
            }
        }

        // Title times are read in ticks and converted in sendTitle.
        if (plugin.getConfig().getBoolean("sell-message.title.enabled", false)) {
            String t = plugin.getConfig().getString("sell-message.title.title", "&#00FF00$ &f[amount]");
            String s = plugin.getConfig().getString("sell-message.title.subtitle", "");

            int fi = plugin.getConfig().getInt("sell-message.title.fade-in", 10);
            int st = plugin.getConfig().getInt("sell-message.title.stay", 40);
            int fo = plugin.getConfig().getInt("sell-message.title.fade-out", 10);

            sendTitle(player,
                FormatUtil.parse(t.replace("[amount]", amount)),
                FormatUtil.parse(s.replace("[amount]", amount)),
                fi, st, fo);
        }

        if (plugin.getConfig().getBoolean("sell-message.sound.enabled", true)) {
            playSound(player,
                plugin.getConfig().getString("sell-message.sound.sound", "minecraft:entity.player.levelup"),
                (float) plugin.getConfig().getDouble("sell-message.sound.volume", 1.0),
                (float) plugin.getConfig().getDouble("sell-message.sound.pitch", 2.0));
        }
    }

    /**
     * Every channel of the empty feedback is off unless enabled in config.
     */
    private void sendEmptyFeedback(Player player) {
        if (plugin.getConfig().getBoolean("sell-empty.chat.enabled", false)) {
            String msg = plugin.getConfig().getString("sell-empty.chat.message", "&cNo items to sell.");

            if (msg != null && !msg.isEmpty()) {
                player.sendMessage(FormatUtil.parse(msg));
            }
        }

        if (plugin.getConfig().getBoolean("sell-empty.actionbar.enabled", false)) {
            String msg = plugin.getConfig().getString("sell-empty.actionbar.message", "&cNo items to sell.");

            if (msg != null && !msg.isEmpty()) {
                player.sendActionBar(FormatUtil.parse(msg));
            }
        }

        if (plugin.getConfig().getBoolean("sell-empty.title.enabled", false)) {
            String t = plugin.getConfig().getString("sell-empty.title.title", "&cNo Items");
            String s = plugin.getConfig().getString("sell-empty.title.subtitle", "");

            int fi = plugin.getConfig().getInt("sell-empty.title.fade-in", 10);
            int st = plugin.getConfig().getInt("sell-empty.title.stay", 40);
            int fo = plugin.getConfig().getInt("sell-empty.title.fade-out", 10);

            sendTitle(player, FormatUtil.parse(t), FormatUtil.parse(s), fi, st, fo);
        }

        if (plugin.getConfig().getBoolean("sell-empty.sound.enabled", false)) {
            playSound(player,
                plugin.getConfig().getString("sell-empty.sound.sound", "entity.villager.no"),
                (float) plugin.getConfig().getDouble("sell-empty.sound.volume", 1.0),
                (float) plugin.getConfig().getDouble("sell-empty.sound.pitch", 1.0));
        }
    }

    /**
     * Same channels as the sell feedback, with [count] replaced by the total number of returned
     * items.
     */
    private void sendBlacklistReturnFeedback(Player player, int count) {
        String c = String.valueOf(count);

        if (plugin.getConfig().getBoolean("blacklist-return.chat.enabled", false)) {
            String msg = plugin.getConfig().getString("blacklist-return.chat.message",
                "&c[count] blacklisted item(s) returned.");

            if (msg != null && !msg.isEmpty()) {
                player.sendMessage(FormatUtil.parse(msg.replace("[count]", c)));
            }
        }

        if (plugin.getConfig().getBoolean("blacklist-return.actionbar.enabled", false)) {
            String msg = plugin.getConfig().getString("blacklist-return.actionbar.message",
                "&c[count] blacklisted item(s) returned.");

            if (msg != null && !msg.isEmpty()) {
                player.sendActionBar(FormatUtil.parse(msg.replace("[count]", c)));
            }
        }

        if (plugin.getConfig().getBoolean("blacklist-return.title.enabled", false)) {
            String t = plugin.getConfig().getString("blacklist-return.title.title", "&cBlacklisted Items");
            String s = plugin.getConfig().getString("blacklist-return.title.subtitle",
                "&c[count] item(s) returned to your inventory.");

            int fi = plugin.getConfig().getInt("blacklist-return.title.fade-in", 10);
            int st = plugin.getConfig().getInt("blacklist-return.title.stay", 40);
            int fo = plugin.getConfig().getInt("blacklist-return.title.fade-out", 10);

            sendTitle(player,
                FormatUtil.parse(t.replace("[count]", c)),
                FormatUtil.parse(s.replace("[count]", c)),
                fi, st, fo);
        }

        if (plugin.getConfig().getBoolean("blacklist-return.sound.enabled", false)) {
            playSound(player,
                plugin.getConfig().getString("blacklist-return.sound.sound", "entity.villager.no"),
                (float) plugin.getConfig().getDouble("blacklist-return.sound.volume", 1.0),
                (float) plugin.getConfig().getDouble("blacklist-return.sound.pitch", 1.0));
        }
    }

    /**
     * Converts ticks to milliseconds at 50 ms per tick: the defaults 10, 40 and 10 become 500 ms,
     * 2000 ms and 500 ms.
     */
    private void sendTitle(Player player, net.kyori.adventure.text.Component title,
                       net.kyori.adventure.text.Component subtitle, int fadeIn, int stay, int fadeOut) {
        player.showTitle(net.kyori.adventure.title.Title.title(
            title,
            subtitle,
            net.kyori.adventure.title.Title.Times.times(
                java.time.Duration.ofMillis(fadeIn * 50L),
                java.time.Duration.ofMillis(stay  * 50L),
                java.time.Duration.ofMillis(fadeOut * 50L)
            )
        ));
    }

    /**
     * Names are lower-cased before use, so "ENTITY.VILLAGER.NO" works the same as
     * "entity.villager.no".
     */
    private void playSound(Player player, String soundName, float volume, float pitch) {
        if (soundName == null || soundName.isEmpty()) {
            return;
        }

        try {
            // Any exception from the call is ignored, so sound settings cannot abort the feedback
            // or the sale around it.
            player.playSound(player.getLocation(), soundName.toLowerCase(), volume, pitch);
        } catch (Exception ignored) {
        }
    }

    /**
     * Pure type marker: handlers test the holder with instanceof, and getInventory returns null
     * because the holder keeps no inventory.
     */
    public static final class SellHolder implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

}
