// Stand-in for the Paper server: holds the players, the one plugin it loads, its commands, events, scheduler,
// services and an economy (in place of Vault and an economy plugin). Everything it shows goes to one output.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server {

    private final File directory;
    private final Consumer<String> output;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final CommandMap commandMap = new CommandMap();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final World world = new World("world");
    private final ConsoleCommandSender console = new Console();
    private final BalanceEconomy economy = new BalanceEconomy();
    private JavaPlugin plugin;

    public Server(File directory, Consumer<String> output) {
        this.directory = directory;
        this.output = output;
        Bukkit.setServer(this);
        servicesManager.register(Economy.class, economy, null, ServicePriority.Normal);
    }

    public String getName() { return "StandIn"; }
    public String getVersion() { return "StandIn (MC: 1.21.1)"; }
    public String getBukkitVersion() { return "1.21.1-R0.1-SNAPSHOT"; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public CommandMap getCommandMap() { return commandMap; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public World getWorld() { return world; }
    public Economy getEconomy() { return economy; }

    public void print(String line) { output.accept(line); }

    // ── plugin ────────────────────────────────────────────────────────────────

    /** Loads the plugin whose plugin.yml the class loader holds, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("plugin.yml not found");
            yml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yml);
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(new File(directory, "plugins"), description.getName()), loader);

        description.getCommands().forEach((name, props) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            Object aliases = props == null ? null : props.get("aliases");
            if (aliases instanceof List<?> list) command.setAliases((List<String>) list);
            commandMap.register(description.getName().toLowerCase(), command);
        });
        description.getPermissions().forEach((node, props) ->
            permissionDefaults.put(node, props == null ? "op" : String.valueOf(props.getOrDefault("default", "op"))));

        print("[INFO] Enabling " + description.getName() + " v" + description.getVersion());
        plugin.setEnabled(true);
        return plugin;
    }

    public void disablePlugins() {
        if (plugin == null || !plugin.isEnabled()) return;
        scheduler.cancelTasks(plugin);
        scheduler.awaitAsync();
        print("[INFO] Disabling " + plugin.getName());
        plugin.setEnabled(false);
        pluginManager.unregisterAll();
    }

    public boolean hasDefaultPermission(String node, boolean op) {
        String def = permissionDefaults.getOrDefault(node, "op").toLowerCase();
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            // Only "true", "false", "not op" and "!op" are told apart, and any other value acts as
            // "op", so "notop" counts as op-only here, whereas Bukkit reads it as not-op.
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    public Map<String, String> getPermissionDefaults() { return permissionDefaults; }

    // ── players and inventories ──────────────────────────────────────────────

    public Player join(String name) {
        return players.computeIfAbsent(name, n ->
            new Player(n, UUID.nameUUIDFromBytes(("OfflinePlayer:" + n).getBytes()), this));
    }

    public Player getPlayerExact(String name) { return players.get(name); }

    /**
     * Gives a snapshot copy that later joins do not change, where Paper hands out a live view that
     * cannot be modified.
     */
    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        // No size check is made here, while Bukkit throws IllegalArgumentException unless the size
        // is a multiple of 9 from 9 to 54.
        return new Inventory(holder, size, title);
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (sender == console) print("[server] console issued server command: /" + commandLine);
        if (commandMap.dispatch(sender, commandLine)) return true;
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    public void tick() { scheduler.tick(); }

    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    private final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { print("[console] " + message.replaceAll("§.", "")); }
        @Override public void sendMessage(Component message) { print("[console] " + plain(message)); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String node) { return true; }
        @Override public boolean isOp() { return true; }
    }

    /** Balances by player, as an economy plugin would keep them behind Vault. */
    private static final class BalanceEconomy implements Economy {
        private final Map<UUID, Double> balances = new HashMap<>();

        @Override public synchronized double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }

        @Override public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) return new EconomyResponse(0, getBalance(player), EconomyResponse.ResponseType.FAILURE,
                "Cannot deposit negative funds");
            double balance = balances.merge(player.getUniqueId(), amount, Double::sum);
            return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.SUCCESS, null);
        }
    }
}
