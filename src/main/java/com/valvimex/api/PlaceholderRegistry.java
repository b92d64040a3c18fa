package com.valvimex.api;

import com.valvimex.log.LogCategory;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe map of placeholder name (lowercase, trimmed) → {@link PlaceholderProvider}.
 *
 * <p>Exposed through {@link com.valvimex.CreativeLoggerPlugin#getPlaceholders()}.</p>
 */
public final class PlaceholderRegistry {

    /**
     * A ConcurrentHashMap lets API callers register or remove providers while resolution reads the
     * map on other threads.
     */
    private final Map<String, PlaceholderProvider> providers = new ConcurrentHashMap<>();

    /**
     * Registers (or swaps) a provider under {@code name}, normalised to lowercase.
     * A {@code null} provider or a null/blank name is ignored. Overwrites any existing provider.
     */
    public void register(String name, PlaceholderProvider provider) {
        if (name == null || provider == null || name.isBlank()) return;
        // Names are normalised, so "Foo " and "foo" refer to the same entry, and the later
        // register replaces the earlier one.
        providers.put(normalize(name), provider);
    }

    /** Removes a provider by name. No-op for unknown names or {@code null}. */
    public void unregister(String name) {
        if (name == null) return;
        providers.remove(normalize(name));
    }

    /** Whether a provider is currently registered under {@code name}. */
    public boolean has(String name) {
        return name != null && providers.containsKey(normalize(name));
    }

    /** Number of registered providers. */
    public int size() {
        return providers.size();
    }

    /**
     * Resolves a registered placeholder. Returns {@code null} if the name is
     * absent. Invocation is wrapped in {@code Throwable} — a buggy provider
     * cannot crash the logging pipeline and simply yields {@code null}.
     */
    public String resolve(String name, LogCategory category, UUID actor) {
        // Unlike the other methods, this one has no null check on the name, so a null name throws
        // from normalize.
        PlaceholderProvider p = providers.get(normalize(name));
        if (p == null) return null;
        try {
            return p.resolve(category, actor);
        } catch (Throwable t) {
            return null;
        }
    }

    private static String normalize(String name) {
        // Locale.ROOT keeps lowercasing the same whatever the default locale is.
        return name.toLowerCase(Locale.ROOT).trim();
    }
}
