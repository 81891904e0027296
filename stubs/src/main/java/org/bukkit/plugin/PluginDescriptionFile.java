// Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile: what plugin.yml says.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PluginDescriptionFile {
    private final Map<String, Object> yml;

    public PluginDescriptionFile(Map<String, Object> yml) { this.yml = yml; }

    /**
     * A missing key gives the text "null" here, whereas Paper rejects a plugin.yml that lacks a
     * name, version or main.
     */
    public String getName() { return String.valueOf(yml.get("name")); }
    public String getVersion() { return String.valueOf(yml.get("version")); }
    public String getMain() { return String.valueOf(yml.get("main")); }

    public Map<String, Map<String, Object>> getCommands() { return section("commands"); }
    public Map<String, Map<String, Object>> getPermissions() { return section("permissions"); }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> section(String key) {
        Object value = yml.get(key);
        return value instanceof Map ? (Map<String, Map<String, Object>>) value : new LinkedHashMap<>();
    }
}
