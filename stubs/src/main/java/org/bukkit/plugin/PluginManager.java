// Stand-in for Paper's org.bukkit.plugin.PluginManager: calls each @EventHandler method whose parameter
// takes the event, by priority, skipping cancelled events where the handler ignores them.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class PluginManager {

    private record Handler(Listener listener, Method method, EventHandler annotation, Plugin plugin) {}

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, whereas Bukkit also registers non-public
        // @EventHandler methods declared in the listener's own class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(listener, method, annotation, plugin));
        }
        handlers.sort(Comparator.comparing(h -> h.annotation().priority()));
    }

    public void unregisterAll() { handlers.clear(); }

    /**
     * No thread check is made here, whereas Paper throws when a synchronous event is called off
     * the main thread.
     */
    public void callEvent(Event event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.annotation().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                Bukkit.getServer().print("[SEVERE] Could not pass event " + event.getEventName() + " to "
                    + (handler.plugin() == null ? "a listener" : handler.plugin().getName()) + ": " + cause);
                for (StackTraceElement el : cause.getStackTrace()) Bukkit.getServer().print("        at " + el);
            }
        }
    }
}
