// Stand-in for the Paper API: finds listeners' handlers and calls them in priority order.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {

    private record Handler(Listener listener, Method method, EventHandler annotation) {}

    private final List<Handler> handlers = new ArrayList<>();

    /**
     * The plugin argument is ignored; Bukkit throws if that plugin is not enabled.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler a = m.getAnnotation(EventHandler.class);
            if (a != null) {
                m.setAccessible(true);
                handlers.add(new Handler(listener, m, a));
            }
        }
    }

    public void callEvent(Event event) {
        List<Handler> matching = handlers.stream()
                .filter(h -> h.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(h -> h.annotation().priority()))
                .toList();
        for (Handler h : matching) {
            if (h.annotation().ignoreCancelled() && event.isCancelled()) {
                continue;
            }
            try {
                h.method().invoke(h.listener(), event);
            } catch (ReflectiveOperationException e) {
                // A failing handler stops the dispatch here; Bukkit logs the error and calls the
                // remaining handlers.
                throw new IllegalStateException(e);
            }
        }
    }

    public void clear() {
        handlers.clear();
    }
}
