/*
 * Runs a sell chest: open() shows an empty inventory of configurable size and records the player's
 * UUID in a concurrent set, and closing that inventory triggers the sale. On close, a recorded
 * UUID is removed and the contents go to the SellManager. Items it hands back are returned to the
 * player, and any that don't fit are dropped at their feet. The earned money is paid through
 * MoneyUtil and the sale is logged in sell history when that is enabled. Feedback goes out over
 * chat, action bar, title and sound channels, each switched on in the plugin config.
 */
package com.beltevio.donutsell;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Its only per-player state is the UUID set; the constructor registers this instance with Bukkit's
 * plugin manager, so building it is enough to start receiving close events.
 */
public final class SellGUI implements Listener {
    private final DonutSell plugin;
    /**
     * Holds players whose current view was created by open(); membership is the only thing that
     * marks a close event as a sale.
     */
    private final Set<UUID> openSellGUIs = ConcurrentHashMap.newKeySet();

    public SellGUI(DonutSell plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void open(Player player) {
        String title = FormatUtil.colorize(plugin.getConfig().getString("sell.title", "&8ᴘʟᴀᴄᴇ ɪᴛᴇᴍꜱ ɪɴ ʜᴇʀᴇ ᴛᴏ ꜱᴇʟʟ"));
        int rows = plugin.getConfig().getInt("sell.rows", 4);
        // Chest inventories hold 9 slots per row up to 6 rows, so rows is clamped to 1..6; e.g. a
        // configured 8 becomes 6, giving size 54.
        if (rows < 1) rows = 1;
        if (rows > 6) rows = 6;
        int size = rows * 9;

        Inventory inv = Bukkit.createInventory(null, size, title);
        player.openInventory(inv);
        // The UUID is added after openInventory because opening a new view closes the current one
        // first. If that was an earlier sell GUI, its close event removes the UUID and sells its
        // contents before the new inventory is tracked.
        openSellGUIs.add(player.getUniqueId());

        if (plugin.getConfig().getBoolean("sell.open-sound.enabled", false)) {
            String soundName = plugin.getConfig().getString("sell.open-sound.sound", "BLOCK_CHEST_OPEN");
            playSound(player, soundName);
        }
    }

    /**
     * True from open() until the close event for that inventory has been handled.
     */
    public boolean isInSellGUI(UUID uuid) {
        return openSellGUIs.contains(uuid);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player player)) return;
        UUID id = player.getUniqueId();

        // remove returns false for closes the class didn't start, so those are ignored, and a
        // repeated close for the same UUID cannot sell twice.
        if (!openSellGUIs.remove(id)) return;

        Inventory inv = e.getInventory();
        boolean hasItems = false;
        // getContents may hold null entries for empty slots, so both null and AIR count as empty.
        for (ItemStack item : inv.getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                hasItems = true;
                break;
            }
        }

        // When nothing was placed, SellManager is never called and only the empty feedback is
        // sent.
        if (!hasItems) {
            sendEmptyFeedback(player);
            return;
        }

        SellManager.SellResult result = plugin.getSellManager().processInventory(player, inv);

        // Return blacklisted items — notify player
        int blacklistCount = 0;
        // The count sums stack amounts, not stacks: stacks of 64 and 10 give 74. addItem returns
        // whatever didn't fit in the player's inventory, and that is dropped at their location so
        // returned items are not lost.
        for (ItemStack returnItem : result.returnItems) {
            blacklistCount += returnItem.getAmount();
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(returnItem);
            for (ItemStack drop : leftover.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), drop);
            }
        }

        if (blacklistCount > 0) {
            sendBlacklistReturnFeedback(player, blacklistCount);
        }

        // With no money earned, empty feedback is sent only if nothing was returned either; if
        // items were only returned, the return message stands alone.
        if (result.totalMoney <= 0) {
            if (blacklistCount == 0) sendEmptyFeedback(player);
            return;
        }

        boolean useVault = plugin.getConfig().getBoolean("vault-economy", true);
        String moneyCmd = plugin.getConfig().getString("money-give", "");
        // Payment happens before the history record and the feedback; the money command defaults
        // to an empty string and is passed on unchanged.
        MoneyUtil.giveMoney(player, result.totalMoney, useVault, moneyCmd);

        // Record sale in history
        if (plugin.getSellHistoryManager() != null && plugin.getSellHistoryManager().isEnabled()) {
            plugin.getSellHistoryManager().recordSale(player.getUniqueId(), result.soldItems);
        }

        String formatted = FormatUtil.formatMoney(result.totalMoney);
        sendSellFeedback(player, formatted);
    }

    // --- Feedback with +$ prefix: "&#7AFC00+$[amount]" ---

    private void sendSellFeedback(Player player, String formattedAmount) {
        if (plugin.getConfig().getBoolean("sell-message.chat.enabled", true)) {
            String msg = plugin.getConfig().getString("sell-message.chat.message", "&#7AFC00+$[amount]");
            // A null or empty template skips that channel even when it is enabled.
            if (msg != null && !msg.isEmpty()) player.sendMessage(FormatUtil.colorize(msg.replace("[amount]", formattedAmount)));
        }
        if (plugin.getConfig().getBoolean("sell-message.actionbar.enabled", true)) {
            String msg = plugin.getConfig().getString("sell-message.actionbar.message", "&#7AFC00+$[amount]");
            if (msg != null && !msg.isEmpty()) sendActionBar(player, FormatUtil.colorize(msg.replace("[amount]", formattedAmount)));
        }
        if (plugin.getConfig().getBoolean("sell-message.title.enabled", false)) {
            String titleMsg = plugin.getConfig().getString("sell-message.title.title", "&#7AFC00+$[amount]");
            String subtitleMsg = plugin.getConfig().getString("sell-message.title.subtitle", "");
            int fadeIn = plugin.getConfig().getInt("sell-message.title.fade-in", 10);
            int stay = plugin.getConfig().getInt("sell-message.title.stay", 40);
            int fadeOut = plugin.getConfig().getInt("sell-message.title.fade-out", 10);
            // A missing title or subtitle is sent as an empty string rather than skipping the
            // title.
            String title = titleMsg != null ? FormatUtil.colorize(titleMsg.replace("[amount]", formattedAmount)) : "";
            String subtitle = subtitleMsg != null ? FormatUtil.colorize(subtitleMsg.replace("[amount]", formattedAmount)) : "";
            sendTitle(player, title, subtitle, fadeIn, stay, fadeOut);
        }
        if (plugin.getConfig().getBoolean("sell-message.sound.enabled", true)) {
            String soundName = plugin.getConfig().getString("sell-message.sound.sound", "ENTITY_EXPERIENCE_ORB_PICKUP");
            playSound(player, soundName);
        }
    }

    /**
     * All four channels default to off, so an unconfigured server gives no feedback for an empty
     * sale.
     */
    private void sendEmptyFeedback(Player player) {
        if (plugin.getConfig().getBoolean("sell-empty.chat.enabled", false)) {
            String msg = plugin.getConfig().getString("sell-empty.chat.message", "&cNo items to sell.");
            if (msg != null && !msg.isEmpty()) player.sendMessage(FormatUtil.colorize(msg));
        }
        if (plugin.getConfig().getBoolean("sell-empty.actionbar.enabled", false)) {
            String msg = plugin.getConfig().getString("sell-empty.actionbar.message", "&cNo items to sell.");
            if (msg != null && !msg.isEmpty()) sendActionBar(player, FormatUtil.colorize(msg));
        }
        if (plugin.getConfig().getBoolean("sell-empty.title.enabled", false)) {
            String titleMsg = plugin.getConfig().getString("sell-empty.title.title", "&cNo Items");
            String subtitleMsg = plugin.getConfig().getString("sell-empty.title.subtitle", "");
            int fadeIn = plugin.getConfig().getInt("sell-empty.title.fade-in", 10);
            int stay = plugin.getConfig().getInt("sell-empty.title.stay", 40);
            int fadeOut = plugin.getConfig().getInt("sell-empty.title.fade-out", 10);
            String title = titleMsg != null ? FormatUtil.colorize(titleMsg) : "";
            String subtitle = subtitleMsg != null ? FormatUtil.colorize(subtitleMsg) : "";
            sendTitle(player, title, subtitle, fadeIn, stay, fadeOut);
        }
        if (plugin.getConfig().getBoolean("sell-empty.sound.enabled", false)) {
            String soundName = plugin.getConfig().getString("sell-empty.sound.sound", "ENTITY_VILLAGER_NO");
            playSound(player, soundName);
        }
    }

    /**
     * Only chat, action bar and sound are offered here; [count] becomes the total number of
     * returned items, not the number of stacks.
     */
    private void sendBlacklistReturnFeedback(Player player, int count) {
        String countStr = String.valueOf(count);
        if (plugin.getConfig().getBoolean("blacklist-return.chat.enabled", false)) {
            String msg = plugin.getConfig().getString("blacklist-return.chat.message", "&c[count] blacklisted item(s) returned.");
            if (msg != null && !msg.isEmpty()) player.sendMessage(FormatUtil.colorize(msg.replace("[count]", countStr)));
        }
        if (plugin.getConfig().getBoolean("blacklist-return.actionbar.enabled", false)) {
            String msg = plugin.getConfig().getString("blacklist-return.actionbar.message", "&c[count] blacklisted item(s) returned.");
            if (msg != null && !msg.isEmpty()) sendActionBar(player, FormatUtil.colorize(msg.replace("[count]", countStr)));
        }
        if (plugin.getConfig().getBoolean("blacklist-return.sound.enabled", false)) {
            String soundName = plugin.getConfig().getString("blacklist-return.sound.sound", "ENTITY_VILLAGER_NO");
            playSound(player, soundName);
        }
    }

    private void sendActionBar(Player player, String msg) {
        // Try direct sendActionBar(String) method first
        try {
            // The first attempt looks up a sendActionBar(String) method on the player's runtime
            // class by reflection; if lookup or invocation throws, the method falls through to the
            // next attempt.
            Method m = player.getClass().getMethod("sendActionBar", String.class);
            m.invoke(player, msg);
            return;
        } catch (Exception ignored) {}
        // Spigot BaseComponent fallback
        try {
            // The fallback goes through the BungeeCord chat API, reached via player.spigot(), with
            // all classes loaded by name. If this also fails, the message is silently dropped.
            Class<?> tc = Class.forName("net.md_5.bungee.api.ChatMessageType");
            Class<?> cc = Class.forName("net.md_5.bungee.api.chat.TextComponent");
            Class<?> bc = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
            // ACTION_BAR is an enum constant, read as a static field, hence get(null).
            Object ab = tc.getField("ACTION_BAR").get(null);
            Object comp = cc.getConstructor(String.class).newInstance(msg);
            Object sp = player.getClass().getMethod("spigot").invoke(player);
            sp.getClass().getMethod("sendMessage", tc, bc).invoke(sp, ab, comp);
        } catch (Exception ignored) {}
    }

    /**
     * Timings are in ticks; any exception from the server is swallowed, so a failed title never
     * breaks the sale flow.
     */
    private void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        try {
            player.sendTitle(title != null ? title : "", subtitle != null ? subtitle : "", fadeIn, stay, fadeOut);
        } catch (Exception ignored) {}
    }

    /**
     * The name must match a Sound constant exactly; an unknown name plays ENTITY_PLAYER_LEVELUP
     * instead, always at volume and pitch 1.
     */
    private void playSound(Player player, String soundName) {
        if (soundName == null || soundName.isEmpty()) return;
        try {
            player.playSound(player.getLocation(), Sound.valueOf(soundName), 1f, 1f);
        } catch (IllegalArgumentException ignored) {
            try {
                player.playSound(player.getLocation(), Sound.valueOf("ENTITY_PLAYER_LEVELUP"), 1f, 1f);
            } catch (IllegalArgumentException ignored2) {}
        }
    }
}
