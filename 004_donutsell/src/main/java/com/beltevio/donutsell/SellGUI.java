/*
 * Runs a sell container: open shows an empty chest of configured size and remembers the player,
 * and closing it sells what was left inside. On close, SellManager prices the contents and a
 * DonutSellEvent.SellEvent is fired so listeners can cancel it. Returned items and anything that
 * does not fit go back to the player, money is paid through MoneyUtil, and the sale is optionally
 * recorded in sell history. Configured chat, action bar, title and sound feedback follows. The set
 * of open players is the only state shared between open and the close handler, so a close only
 * triggers a sale after open has run.
 */
package com.beltevio.donutsell;

import com.beltevio.donutsell.api.DonutSellEvent;

import java.time.Duration;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class SellGUI implements Listener {
    private final DonutSell plugin;
    /**
     * Players who got a sell container from open and have not closed one since; a concurrent set
     * allows access from more than one thread.
     */
    private final Set<UUID> openSellGUIs = ConcurrentHashMap.newKeySet();

    public SellGUI(DonutSell plugin) {
        this.plugin = plugin;
        // Registering here makes onInventoryClose live as soon as the object exists, with no
        // separate registration step.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void open(Player player) {
        String rawTitle = plugin.getConfig().getString("sell.title", "&8ᴘʟᴀᴄᴇ ɪᴛᴇᴍꜱ ɪɴ ʜᴇʀᴇ ᴛᴏ ꜱᴇʟʟ");
        int rows = plugin.getConfig().getInt("sell.rows", 4);

        // Rows are clamped to the 1..6 a chest can show: a configured 8 becomes 6, giving 54
        // slots, and 0 becomes 1, giving 9.
        if (rows < 1) rows = 1;
        if (rows > 6) rows = 6;
        int size = rows * 9;

        // No holder is set, so the close handler recognises this inventory only through
        // openSellGUIs, not through its holder.
        Inventory inv = Bukkit.createInventory(null, size, FormatUtil.colorize(rawTitle));
        player.openInventory(inv);
        // The id is added only after openInventory, so a close event raised while the player
        // leaves a previous inventory does not yet find the id.
        openSellGUIs.add(player.getUniqueId());

        if (plugin.getConfig().getBoolean("sell.open-sound.enabled", false)) {
            playSound(player, plugin.getConfig().getString("sell.open-sound.sound", "block.chest.open"));
        }
    }

    public boolean isInSellGUI(UUID uuid) {
        return openSellGUIs.contains(uuid);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        // Close events can come from any HumanEntity; only players are handled.
        if (!(e.getPlayer() instanceof Player player)) {
            return;
        }

        UUID id = player.getUniqueId();

        // remove both checks and clears membership in one step, so each open leads to at most one
        // sale, and players not in the set are ignored. The check is by player only: whichever
        // inventory that player closes next is the one processed.
        if (!openSellGUIs.remove(id)) {
            return;
        }

        Inventory inv = e.getInventory();

        boolean hasItems = false;
        // Looks for any non-air stack; an all-empty container skips pricing and the sell event
        // entirely.
        for (ItemStack item : inv.getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                hasItems = true;
                break;
            }
        }

        if (!hasItems) {
            sendEmptyFeedback(player);
            return;
        }

        // Its totalMoney and soldItems feed the event, and soldItems also feeds sell history.
        SellManager.SellResult result = plugin.getSellManager().processInventory(player, inv);

        DonutSellEvent.SellEvent sellEvent = new DonutSellEvent.SellEvent(player, result.totalMoney, result.soldItems);
        // Fired synchronously, so by the next line every listener has seen it and may have
        // cancelled it.
        Bukkit.getPluginManager().callEvent(sellEvent);

        if (sellEvent.isCancelled()) {
            // On cancel, every non-air stack still in the closed container is handed back, with
            // whatever addItem cannot fit dropped at the player's feet; no money is paid and no
            // history is written.
            for (ItemStack item : inv.getContents()) {
                if (item != null && item.getType() != Material.AIR) {
                    HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item);
                    for (ItemStack drop : leftover.values()) {
                        player.getWorld().dropItemNaturally(player.getLocation(), drop);
                    }
                }
            }
            return;
        }

        // The payout is read back from the event after dispatch rather than taken from
        // result.totalMoney.
        double finalMoney = sellEvent.getAmount();

        // returnCount counts items, not stacks: stacks of 64 and 10 give 74. Each returned stack
        // goes into the player inventory, and any overflow is dropped at their location.
        int returnCount = 0;
        for (ItemStack returnItem : result.returnItems) {
            returnCount += returnItem.getAmount();
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(returnItem);
            for (ItemStack drop : leftover.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), drop);
            }
        }
        if (returnCount > 0) {
            sendBlacklistReturnFeedback(player, returnCount);
        }

        if (finalMoney <= 0) {
            // With nothing to pay, the empty message appears only if nothing came back either,
            // since the return message has already covered returned items.
            if (returnCount == 0) {
                sendEmptyFeedback(player);
            }
            return;
        }

        // vault-economy defaults to true; money-give is handed to MoneyUtil as the command form
        // and defaults to empty.
        boolean useVault = plugin.getConfig().getBoolean("vault-economy", true);
        String moneyCmd = plugin.getConfig().getString("money-give", "");
        MoneyUtil.giveMoney(player, finalMoney, useVault, moneyCmd);

        // History is optional: a null or disabled manager means the sale is not recorded.
        if (plugin.getSellHistoryManager() != null && plugin.getSellHistoryManager().isEnabled()) {
            plugin.getSellHistoryManager().recordSale(player.getUniqueId(), result.soldItems);
        }

        // The amount is formatted once and substituted for every [amount] placeholder in chat,
        // action bar and title texts.
        sendSellFeedback(player, FormatUtil.formatMoney(finalMoney));
    }

    /**
     * Each channel has its own toggle: chat, action bar and sound default to on, title to off. An
     * empty chat or action bar message sends nothing even when enabled.
     */
    private void sendSellFeedback(Player player, String formattedAmount) {
        if (plugin.getConfig().getBoolean("sell-message.chat.enabled", true)) {
            String msg = plugin.getConfig().getString("sell-message.chat.message", "&#7AFC00+$[amount]");
            if (msg != null && !msg.isEmpty()) {
                player.sendMessage(FormatUtil.parse(msg.replace("[amount]", formattedAmount)));
            }
        }

        if (plugin.getConfig().getBoolean("sell-message.actionbar.enabled", true)) {
            String msg = plugin.getConfig().getString("sell-message.actionbar.message", "&#7AFC00+$[amount]");
            if (msg != null && !msg.isEmpty()) {
                player.sendActionBar(FormatUtil.parse(msg.replace("[amount]", formattedAmount)));
            }
        }

        if (plugin.getConfig().getBoolean("sell-message.title.enabled", false)) {
            String titleMsg = plugin.getConfig().getString("sell-message.title.title", "&#7AFC00+$[amount]");
            String subtitleMsg = plugin.getConfig().getString("sell-message.title.subtitle", "");
            int fadeIn = plugin.getConfig().getInt("sell-message.title.fade-in", 10);
            int stay = plugin.getConfig().getInt("sell-message.title.stay", 40);
            int fadeOut = plugin.getConfig().getInt("sell-message.title.fade-out", 10);

            sendTitle(player,
                    FormatUtil.parse(titleMsg.replace("[amount]", formattedAmount)),
                    FormatUtil.parse(subtitleMsg.replace("[amount]", formattedAmount)),
                    fadeIn, stay, fadeOut);
        }

        if (plugin.getConfig().getBoolean("sell-message.sound.enabled", true)) {
            playSound(player, plugin.getConfig().getString("sell-message.sound.sound", "entity.experience_orb.pickup"));
        }
    }

    /**
     * Same channels as the sell feedback, but every one defaults to off and there is no
     * placeholder to fill.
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
            String titleMsg = plugin.getConfig().getString("sell-empty.title.title", "&cNo Items");
            String subtitleMsg = plugin.getConfig().getString("sell-empty.title.subtitle", "");
            int fadeIn = plugin.getConfig().getInt("sell-empty.title.fade-in", 10);
            int stay = plugin.getConfig().getInt("sell-empty.title.stay", 40);
            int fadeOut = plugin.getConfig().getInt("sell-empty.title.fade-out", 10);

            sendTitle(player,
                    FormatUtil.parse(titleMsg),
                    FormatUtil.parse(subtitleMsg),
                    fadeIn, stay, fadeOut);
        }

        if (plugin.getConfig().getBoolean("sell-empty.sound.enabled", false)) {
            playSound(player, plugin.getConfig().getString("sell-empty.sound.sound", "entity.villager.no"));
        }
    }

    /**
     * [count] becomes the item count from onInventoryClose. There is no title channel here, and
     * all channels default to off.
     */
    private void sendBlacklistReturnFeedback(Player player, int count) {
        String countStr = String.valueOf(count);

        if (plugin.getConfig().getBoolean("blacklist-return.chat.enabled", false)) {
            String msg = plugin.getConfig().getString("blacklist-return.chat.message", "&c[count] blacklisted item(s) returned.");
            if (msg != null && !msg.isEmpty()) {
                player.sendMessage(FormatUtil.parse(msg.replace("[count]", countStr)));
            }
        }

        if (plugin.getConfig().getBoolean("blacklist-return.actionbar.enabled", false)) {
            String msg = plugin.getConfig().getString("blacklist-return.actionbar.message", "&c[count] blacklisted item(s) returned.");
            if (msg != null && !msg.isEmpty()) {
                player.sendActionBar(FormatUtil.parse(msg.replace("[count]", countStr)));
            }
        }

        if (plugin.getConfig().getBoolean("blacklist-return.sound.enabled", false)) {
            playSound(player, plugin.getConfig().getString("blacklist-return.sound.sound", "entity.villager.no"));
        }
    }

    /**
     * Config times are in ticks, converted at 50 ms per tick: the defaults 10, 40 and 10 become
     * 500 ms, 2000 ms and 500 ms.
     */
    private void sendTitle(Player player, Component title, Component subtitle, int fadeIn, int stay, int fadeOut) {
        player.showTitle(Title.title(
                title,
                subtitle,
                Title.Times.times(
                        Duration.ofMillis(fadeIn * 50L),
                        Duration.ofMillis(stay * 50L),
                        Duration.ofMillis(fadeOut * 50L)
                )
        ));
    }

    /**
     * Accepts a namespaced key or an enum-style name. The first try lower-cases and turns hyphens
     * into underscores, so "BLOCK.CHEST-OPEN" becomes "block.chest_open". Only if that call throws
     * does the fallback upper-case and turn dots into underscores, so "block.chest.open" becomes
     * "BLOCK_CHEST_OPEN". A name matching no Sound constant is skipped silently, and null or empty
     * plays nothing.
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
}
