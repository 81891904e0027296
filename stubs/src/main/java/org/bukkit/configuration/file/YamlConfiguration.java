// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration, through SnakeYAML. As in Bukkit, a
// loaded key with the path separator makes nested sections, and an ItemStack is written as a map marked "==".
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    private static final String ITEM_STACK = "org.bukkit.inventory.ItemStack";

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
        } catch (IOException e) {
            if (Bukkit.getServer() != null) Bukkit.getServer().print("[SEVERE] Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(4096);
        options.setAllowUnicode(true);
        return new Yaml(options);
    }

    @Override
    public void loadFromString(String contents) throws IOException {
        Object data;
        try {
            data = yaml().load(contents);
        } catch (YAMLException e) {
            throw new IOException(e.getMessage(), e);
        }
        map.clear();
        if (data == null) return;
        if (!(data instanceof Map<?, ?> top)) throw new IOException("Top level is not a Map.");
        fill(this, top);
    }

    private static void fill(ConfigurationSection section, Map<?, ?> input) {
        input.forEach((key, value) -> {
            if (value instanceof Map<?, ?> child && !child.containsKey("=="))
                fill(section.createSection(key.toString()), child);
            else
                section.set(key.toString(), fromYaml(value));
        });
    }

    @SuppressWarnings("unchecked")
    private static Object fromYaml(Object value) {
        // Only ItemStack maps become objects again, and a map marked "==" with any other class
        // stays a plain map, whereas Bukkit deserializes any registered ConfigurationSerializable.
        if (value instanceof Map<?, ?> m && ITEM_STACK.equals(m.get("=="))) return ItemStack.deserialize((Map<String, Object>) m);
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(fromYaml(o));
            return out;
        }
        return value;
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) out.put(key, toYaml(section.get(key)));
            return out;
        }
        // Only ItemStack gets the "==" form, and other objects reach SnakeYAML as they are,
        // whereas Bukkit serializes any ConfigurationSerializable this way.
        if (value instanceof ItemStack item) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("==", ITEM_STACK);
            out.putAll(item.serialize());
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(toYaml(o));
            return out;
        }
        return value;
    }

    @Override
    public String saveToString() {
        Map<?, ?> tree = (Map<?, ?>) toYaml(this);
        return tree.isEmpty() ? "" : yaml().dump(tree);
    }
}
