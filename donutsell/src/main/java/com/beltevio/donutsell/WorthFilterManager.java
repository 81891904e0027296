/*
 * Reads Worth/Worth-Filter.yml from the plugin data folder into an ordered map from category names
 * to materials, and answers lookups on that map. load() must run before the getters return
 * anything. It copies the bundled default file when the file is missing, overwrites the file with
 * that default if parsing fails, and rebuilds the map from scratch on every call.
 */
package com.beltevio.donutsell;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class WorthFilterManager {

    private final DonutSell plugin;
    private final File filterFile;
    private FileConfiguration filterConfig;
    /**
     * Kept in file order, so getCategoryNames lists categories as they appear in the YAML.
     */
    private final Map<String, List<Material>> categories = new LinkedHashMap<>();

    public WorthFilterManager(DonutSell plugin) {
        this.plugin = plugin;
        this.filterFile = new File(new File(plugin.getDataFolder(), "Worth"), "Worth-Filter.yml");
    }

    public void load() {
        File worthFolder = new File(plugin.getDataFolder(), "Worth");
        // A failure to create the folder is only logged; the steps after it still run.
        if (!worthFolder.exists() && !worthFolder.mkdirs()) {
            plugin.getLogger().warning("Failed to create Worth/ folder.");
        }

        if (!filterFile.exists()) {
            // false keeps any existing file; it is copied only when absent.
            plugin.saveResource("Worth/Worth-Filter.yml", false);
        }

        try {
            filterConfig = new YamlConfiguration();
            filterConfig.load(filterFile);
        } catch (Exception e) {
            // Any load error replaces the file on disk with the bundled default, so the broken
            // contents are overwritten, not kept.
            plugin.getLogger().severe("Worth-Filter.yml is broken, regenerating defaults.");
            plugin.saveResource("Worth/Worth-Filter.yml", true);
            filterConfig = YamlConfiguration.loadConfiguration(filterFile);
        }

        categories.clear();

        // Only top-level keys become categories; a key whose value is not a list yields an empty
        // category.
        for (String categoryKey : filterConfig.getKeys(false)) {
            List<String> materialNames = filterConfig.getStringList(categoryKey);
            List<Material> materials = new ArrayList<>();

            for (String name : materialNames) {
                try {
                    materials.add(Material.valueOf(name.toUpperCase()));
                } catch (IllegalArgumentException e) {
                    // Unknown material names are logged and skipped, while the rest of the
                    // category still loads.
                    plugin.getLogger().warning("Invalid material in Worth-Filter.yml [" + categoryKey + "]: " + name);
                }
            }

            categories.put(categoryKey, materials);
        }

        plugin.getLogger().info("Loaded " + categories.size() + " Worth filter categories.");
    }

    public List<String> getCategoryNames() {
        // Returns a copy, so callers cannot change the stored categories through it.
        return new ArrayList<>(categories.keySet());
    }

    public List<Material> getMaterialsInCategory(String category) {
        if (category == null) {
            return Collections.emptyList();
        }

        // A null or unknown category gives an empty list, not null.
        return categories.getOrDefault(category, Collections.emptyList());
    }

    public boolean hasCategory(String category) {
        return categories.containsKey(category);
    }

    public FileConfiguration getConfig() {
        return filterConfig;
    }

}
