// Stand-in for Paper's org.bukkit.event.HandlerList: one event class's registered handlers, in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL_LISTS = new ArrayList<>();

    private final EnumMap<EventPriority, List<RegisteredListener>> slots = new EnumMap<>(EventPriority.class);
    private RegisteredListener[] handlers;

    public HandlerList() {
        for (EventPriority p : EventPriority.values()) slots.put(p, new ArrayList<>());
        synchronized (ALL_LISTS) {
            ALL_LISTS.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        // Adds a listener again without a check in this stub, unlike Bukkit, which throws
        // IllegalStateException when it is already in that priority slot.
        slots.get(listener.getPriority()).add(listener);
        handlers = null;
    }

    public synchronized void unregister(Plugin plugin) {
        for (List<RegisteredListener> list : slots.values()) {
            if (list.removeIf(l -> l.getPlugin().equals(plugin))) handlers = null;
        }
    }

    /** The handlers, LOWEST to MONITOR, in registration order within a priority. */
    public synchronized RegisteredListener[] getRegisteredListeners() {
        if (handlers == null) handlers = slots.values().stream().flatMap(List::stream).toArray(RegisteredListener[]::new);
        return handlers;
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL_LISTS) {
            for (HandlerList list : ALL_LISTS) list.unregister(plugin);
        }
    }
}
