// Stand-in for Paper's org.bukkit.plugin.RegisteredServiceProvider.
package org.bukkit.plugin;

/**
 * Unlike Bukkit's class, this one holds no plugin or priority.
 */
public final class RegisteredServiceProvider<T> {
    private final Class<T> service;
    private final T provider;

    public RegisteredServiceProvider(Class<T> service, T provider) {
        this.service = service;
        this.provider = provider;
    }

    public Class<T> getService() { return service; }
    public T getProvider() { return provider; }
}
