/*
 * Keeps the set of materials that may not be sold, plus a switch that turns the whole check off,
 * both mirrored in blacklist.yml. load must run before anything else, because it creates the
 * configuration object that every later save writes through. Each change made with blacklist,
 * unblacklist or setSystemEnabled is written to disk at once, so it survives a restart.
 */
package com.beltevio.donutsell;

import com.beltevio.donutsell.api.DonutSellAPI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class BlacklistManager {

    private final DonutSell plugin;
    private final File blacklistFile;
    private FileConfiguration blacklistConfig;

    /**
     * A concurrent set, so lookups and changes from different threads need no extra locking.
     */
    private final Set<Material> blacklisted = ConcurrentHashMap.newKeySet();
    private volatile boolean systemEnabled = true;

    public BlacklistManager(DonutSell plugin) {
        this.plugin = plugin;
        this.blacklistFile = new File(plugin.getDataFolder(), "blacklist.yml");
    }

    public void load() {
        if (!blacklistFile.exists()) plugin.saveResource("blacklist.yml", false);
        blacklistConfig = YamlConfiguration.loadConfiguration(blacklistFile);

        systemEnabled = blacklistConfig.getBoolean("enabled", true);
        // Cleared before refilling, so a name deleted from the file stops being blacklisted after
        // a reload.
        blacklisted.clear();

        for (String name : blacklistConfig.getStringList("items")) {
            try {
                // Upper-cased first, so "diamond" in the file matches DIAMOND; unknown names are
                // logged and skipped rather than failing the load.
                blacklisted.add(Material.valueOf(name.toUpperCase()));
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Invalid material in blacklist.yml: " + name);
            }
        }
        plugin.getLogger().info("Loaded " + blacklisted.size() + " blacklisted items.");
    }

    // Blacklisted while the system is enabled: permanently, or temporarily through the API
    public boolean isBlacklisted(Material material) {
        // With the switch off even permanent entries are ignored; the API instance may also be
        // null, hence the check below.
        if (!systemEnabled) return false;
        if (blacklisted.contains(material)) return true;
        DonutSellAPI api = DonutSellAPI.getInstance();
        return api != null && api.isTemporarilyBlacklisted(material);
    }

    public boolean isPermanentlyBlacklisted(Material material) {
        return blacklisted.contains(material);
    }

    public boolean blacklist(Material material) {
        // Returns false and skips the save when nothing changed; unblacklist does the same for an
        // absent material.
        if (!blacklisted.add(material)) return false;
        save();
        return true;
    }

    public boolean unblacklist(Material material) {
        if (!blacklisted.remove(material)) return false;
        save();
        return true;
    }

    public void setSystemEnabled(boolean enabled) {
        systemEnabled = enabled;
        save();
    }

    public Set<Material> getBlacklistedItems() {
        // A read-only view over the live set, so callers see later changes but cannot modify it.
        return Collections.unmodifiableSet(blacklisted);
    }

    private void save() {
        List<String> names = new ArrayList<>();
        for (Material material : blacklisted) names.add(material.name());
        // Sorted, so the items list in the file is alphabetical rather than in hash order.
        Collections.sort(names);
        blacklistConfig.set("enabled", systemEnabled);
        blacklistConfig.set("items", names);
        try {
            blacklistConfig.save(blacklistFile);
        } catch (IOException e) {
            // A failed write is only logged; the change stays in memory.
            plugin.getLogger().warning("Failed to save blacklist.yml: " + e.getMessage());
        }
    }
}
