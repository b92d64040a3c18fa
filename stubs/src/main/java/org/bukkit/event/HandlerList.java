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
    private volatile RegisteredListener[] handlers;

    public HandlerList() {
        for (EventPriority p : EventPriority.values()) slots.put(p, new ArrayList<>());
        synchronized (ALL_LISTS) {
            ALL_LISTS.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        slots.get(listener.getPriority()).add(listener);
        handlers = null;
    }

    public synchronized void unregister(Plugin plugin) {
        for (List<RegisteredListener> list : slots.values()) {
            if (list.removeIf(l -> l.getPlugin().equals(plugin))) handlers = null;
        }
    }

    public synchronized void bake() {
        if (handlers != null) return;
        List<RegisteredListener> all = new ArrayList<>();
        for (List<RegisteredListener> list : slots.values()) all.addAll(list);
        handlers = all.toArray(new RegisteredListener[0]);
    }

    /** The handlers, LOWEST to MONITOR, in registration order within a priority. */
    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] h;
        while ((h = handlers) == null) bake();
        return h;
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL_LISTS) {
            for (HandlerList list : ALL_LISTS) list.unregister(plugin);
        }
    }
}
