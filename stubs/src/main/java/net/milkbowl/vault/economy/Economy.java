// Stand-in for Vault's net.milkbowl.vault.economy.Economy: the members DonutSell and the stand-in server call.
package net.milkbowl.vault.economy;

import org.bukkit.entity.OfflinePlayer;

public interface Economy {
    double getBalance(OfflinePlayer player);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
