// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection: a tree of values addressed by
// paths split at the root's path separator (a dot unless its options say another), as Bukkit's MemorySection keeps them.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.inventory.ItemStack;

public class ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected final ConfigurationOptions options;   // the root's, shared by its sections

    public ConfigurationSection() { this(new ConfigurationOptions()); }

    private ConfigurationSection(ConfigurationOptions options) { this.options = options; }

    private String[] nodes(String path) {
        return path.split(Pattern.quote(String.valueOf(options.pathSeparator())));
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section)
                for (String child : section.getKeys(true)) keys.add(key + options.pathSeparator() + child);
        });
        return keys;
    }

    public Object get(String path) { return get(path, null); }

    /**
     * An empty path looks up the key "" and so gives def, where Bukkit's MemorySection returns the
     * section itself.
     */
    public Object get(String path, Object def) {
        ConfigurationSection section = this;
        String[] nodes = nodes(path);
        for (int i = 0; i < nodes.length - 1; i++) {
            if (!(section.map.get(nodes[i]) instanceof ConfigurationSection child)) return def;
            section = child;
        }
        Object value = section.map.get(nodes[nodes.length - 1]);
        return value != null ? value : def;
    }

    public void set(String path, Object value) {
        ConfigurationSection section = this;
        // An empty path stores its value under the key "" here, whereas Bukkit's set throws
        // IllegalArgumentException for it.
        String[] nodes = nodes(path);
        for (int i = 0; i < nodes.length - 1; i++) {
            Object child = section.map.get(nodes[i]);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) return;
                child = new ConfigurationSection(options);
                section.map.put(nodes[i], child);
            }
            section = (ConfigurationSection) child;
        }
        if (value == null) section.map.remove(nodes[nodes.length - 1]);
        else section.map.put(nodes[nodes.length - 1], value);
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection(options);
        set(path, section);
        return section;
    }

    public boolean contains(String path) { return get(path) != null; }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path) { return getDouble(path, 0.0); }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) { return getBoolean(path, false); }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list)
            for (Object o : list) if (o != null && !(o instanceof Map || o instanceof List)) result.add(o.toString());
        return result;
    }

    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }

    @Override public String toString() { return "ConfigurationSection" + map.keySet(); }
}
