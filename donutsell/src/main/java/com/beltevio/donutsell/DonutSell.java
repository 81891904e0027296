/*
 * Plugin entry point that builds each manager, screen and command handler on enable and hands them
 * out through getters. The price, blacklist, worth-filter and sell-history managers load their
 * files before the screens and commands that read them are created, and the API object comes last.
 * reload rereads the main config and the price, blacklist, worth-filter and worth files, then
 * rebuilds the worth screen's cached entries. It also resolves a player's sell multiplier, taking
 * the highest granted permission node and falling back to the configured value.
 */
package com.beltevio.donutsell;

import com.beltevio.donutsell.api.DonutSellAPI;
import com.beltevio.donutsell.commands.DonutSellCommand;
import com.beltevio.donutsell.commands.SellCommand;
import com.beltevio.donutsell.commands.SellHistoryCommand;
import com.beltevio.donutsell.commands.WorthCommand;

import java.io.File;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.java.JavaPlugin;

public final class DonutSell extends JavaPlugin {

    /**
     * Permission prefix; the rest of the node is parsed as the multiplier, e.g.
     * donutsell.multiplier.1.5 gives 1.5.
     */
    private static final String MULTIPLIER_PERMISSION = "donutsell.multiplier.";

    private PriceManager       priceManager;
    private BlacklistManager   blacklistManager;
    private WorthFilterManager worthFilterManager;
    private SellManager        sellManager;
    private SellGUI            sellGUI;
    private WorthGUI           worthGUI;
    private SellHistoryManager sellHistoryManager;
    private SellHistoryGUI     sellHistoryGUI;
    private DonutSellAPI       api;
    private FileConfiguration  worthConfig;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if none exists, before anything reads getConfig.
        saveDefaultConfig();
        loadWorthConfig();

        priceManager = new PriceManager(this);
        priceManager.load();
        blacklistManager = new BlacklistManager(this);
        blacklistManager.load();
        worthFilterManager = new WorthFilterManager(this);
        worthFilterManager.load();
        sellManager = new SellManager(this);
        sellHistoryManager = new SellHistoryManager(this);
        // History must be loaded before registerSellHistoryCommand, which reads the command name
        // and aliases from it.
        sellHistoryManager.load();

        // The screens register themselves as listeners
        sellGUI = new SellGUI(this);
        worthGUI = new WorthGUI(this);
        sellHistoryGUI = new SellHistoryGUI(this);

        registerCommand("sell", new SellCommand(this));
        registerCommand("worth", new WorthCommand(this));
        registerCommand("donutsell", new DonutSellCommand(this));
        registerSellHistoryCommand();

        api = new DonutSellAPI(this);
    }

    @Override
    public void onDisable() {
        // Null checks cover a disable that follows an onEnable which stopped before these fields
        // were set.
        if (api != null) api.shutdown();
        if (sellHistoryManager != null) sellHistoryManager.closeDatabase();
    }

    public void reload() {
        reloadConfig();
        priceManager.load();
        blacklistManager.load();
        worthFilterManager.load();
        loadWorthConfig();
        // Runs after loadWorthConfig, so the cached entries come from the freshly read worth file.
        // Sell history settings are not reread here, and its command is only registered in
        // onEnable.
        worthGUI.cacheEntries();
    }

    private void loadWorthConfig() {
        File worthFile = new File(new File(getDataFolder(), "Worth"), "config.yml");
        // Copies the bundled default only when missing, so an edited Worth/config.yml is never
        // overwritten.
        if (!worthFile.exists()) saveResource("Worth/config.yml", false);
        worthConfig = YamlConfiguration.loadConfiguration(worthFile);
    }

    /**
     * The intersection bound makes the compiler require a single object that both executes and
     * tab-completes.
     */
    private <T extends CommandExecutor & TabCompleter> void registerCommand(String name, T handler) {
        PluginCommand command = getCommand(name);
        // A name absent from plugin.yml is logged and skipped; the other commands still register.
        if (command == null) {
            getLogger().severe("Command /" + name + " is missing from plugin.yml.");
            return;
        }
        command.setExecutor(handler);
        command.setTabCompleter(handler);
    }

    // The sell history command takes its name and aliases from SellHistory/config.yml
    private void registerSellHistoryCommand() {
        SellHistoryCommand handler = new SellHistoryCommand(this);
        String name = sellHistoryManager.getCommand();
        // The name is read from the sell history settings at enable time, so the command is built
        // here instead of being looked up with getCommand.
        Command command = new Command(name, "View your sell history", "/" + name, sellHistoryManager.getAliases()) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                return handler.onCommand(sender, this, label, args);
            }

            @Override
            public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                return handler.onTabComplete(sender, this, alias, args);
            }
        };
        // The lowercased plugin name is the fallback prefix, so the command also answers as
        // prefix:name if another plugin holds the plain name.
        getServer().getCommandMap().register(getName().toLowerCase(), command);
    }

    // ── Multipliers ───────────────────────────────────────────────────────────

    /**
     * The player's highest donutsell.multiplier.<x> permission, else the configured prices-multiplier.
     */
    public double getPlayerMultiplier(Player player) {
        // Starts at 0, so a player with no usable node falls through to the config value. With
        // donutsell.multiplier.1.5 and donutsell.multiplier.2 granted, best ends at 2.0; with only
        // donutsell.multiplier.abc, parsing fails, best stays 0 and the config value is returned.
        double best = 0;
        if (player != null) {
            for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
                String node = info.getPermission().toLowerCase();
                // Permissions granted as false are skipped, as are unrelated nodes; lowercasing
                // makes the prefix match regardless of case.
                if (!info.getValue() || !node.startsWith(MULTIPLIER_PERMISSION)) continue;
                try {
                    best = Math.max(best, Double.parseDouble(node.substring(MULTIPLIER_PERMISSION.length())));
                } catch (NumberFormatException ignored) {}
            }
        }
        // Zero or negative nodes never win, because only a positive best replaces the config
        // value.
        return best > 0 ? best : getPriceMultiplier();
    }

    public double getPriceMultiplier() {
        // Falls back to 1.0 when the key is absent.
        return getConfig().getDouble("prices-multiplier", 1.0);
    }

    public void setPriceMultiplier(double multiplier) {
        getConfig().set("prices-multiplier", multiplier);
        // Saved to disk immediately, so the new default survives a restart.
        saveConfig();
    }

    // ── Getters ───────────────────────────────────────────────────────────────

    public String getServerVersion() {
        // Keeps only the part of the Bukkit version before the first hyphen, so 1.21.1-R0.1
        // becomes 1.21.1.
        return getServer().getName() + " " + getServer().getBukkitVersion().split("-")[0];
    }

    public String getSellCommandName()                { return "sell"; }
    public PriceManager getPriceManager()             { return priceManager; }
    public BlacklistManager getBlacklistManager()     { return blacklistManager; }
    public WorthFilterManager getWorthFilterManager() { return worthFilterManager; }
    public FileConfiguration getWorthConfig()         { return worthConfig; }
    public SellManager getSellManager()               { return sellManager; }
    public SellGUI getSellGUI()                       { return sellGUI; }
    public WorthGUI getWorthGUI()                     { return worthGUI; }
    public SellHistoryManager getSellHistoryManager() { return sellHistoryManager; }
    public SellHistoryGUI getSellHistoryGUI()         { return sellHistoryGUI; }
}
