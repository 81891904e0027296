// Stand-in for Paper's org.bukkit.plugin.ServicesManager: one provider per service, the highest priority kept.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

public final class ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> providers = new HashMap<>();
    private final Map<Class<?>, ServicePriority> priorities = new HashMap<>();

    /**
     * Ignores the plugin and drops lower-priority providers; Bukkit keeps each registration with
     * its plugin.
     */
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        ServicePriority current = priorities.get(service);
        if (current != null && current.compareTo(priority) > 0) return;
        providers.put(service, new RegisteredServiceProvider<>(service, provider));
        priorities.put(service, priority);
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.get(service);
    }
}
