/* Stand-in for the Paper/Bukkit API: plugins, permission defaults and event dispatch. */
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEvent;

public final class PluginManager {

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, Boolean> permissionDefaults = new ConcurrentHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void registerPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void addPermission(String node, boolean byDefault) {
        permissionDefaults.put(node, byDefault);
    }

    /** What a player who was not given the node has; unregistered nodes are denied. */
    public boolean permissionDefault(String node) {
        return permissionDefaults.getOrDefault(node, false);
    }

    public void registerEvents(Listener listener, Plugin owner) {
        listeners.add(listener);
    }

    /** Hands the event to every registered {@code @EventHandler} method that takes its type. */
    public void callEvent(PlayerEvent event) {
        for (Listener listener : listeners) {
            for (Method m : listener.getClass().getMethods()) {
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
