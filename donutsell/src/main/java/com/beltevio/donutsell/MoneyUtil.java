package com.beltevio.donutsell;

import java.util.Locale;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class MoneyUtil {

    private MoneyUtil() {}

    /**
     * Pays a player: through Vault's economy when useVault is set and one is registered,
     * else the console runs moneyCmd with [player] and [amount] filled in.
     */
    public static void giveMoney(Player player, double amount, boolean useVault, String moneyCmd) {
        if (useVault) {
            RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
            if (rsp != null) {
                rsp.getProvider().depositPlayer(player, amount);
                return;
            }
        }

        // With no usable economy and an empty command, nothing is paid.
        if (moneyCmd == null || moneyCmd.isEmpty()) return;

        String command = moneyCmd
                .replace("[player]", player.getName())
                .replace("[amount]", String.format(Locale.ROOT, "%.2f", amount));
        // The leading slash is stripped because a console dispatch takes the command without it.
        if (command.startsWith("/")) command = command.substring(1);
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
    }
}
