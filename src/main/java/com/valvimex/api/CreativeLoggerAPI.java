package com.valvimex.api;

import com.valvimex.CreativeLoggerPlugin;
import com.valvimex.discord.DiscordWebhook;

/**
 * Public API surface for CreativeLogger: {@link #registerPlaceholder},
 * {@link #unregisterPlaceholder} and {@link #log}.
 *
 * <p>All methods are null-safe — they silently do nothing if no plugin
 * instance is bound. The active instance is bound via {@link #bind}.</p>
 */
public final class CreativeLoggerAPI {

    /**
     * The field is volatile so that a bind from onEnable or onDisable is seen by callers on other
     * threads.
     */
    private static volatile CreativeLoggerPlugin plugin;

    private CreativeLoggerAPI() {
    }

    /** Binds (or clears) the live plugin instance. Called by the plugin's onEnable / onDisable. */
    public static void bind(CreativeLoggerPlugin instance) {
        plugin = instance;
    }

    /** True when a plugin instance is bound. */
    public static boolean isReady() {
        return plugin != null;
    }

    /**
     * Registers a custom placeholder resolver. A null or blank name or a null
     * provider is ignored. Overwrites any existing provider under the same name.
     */
    public static void registerPlaceholder(String name, PlaceholderProvider provider) {
        // The field is copied to a local once, so the null check and the call use the same
        // instance even if bind runs at the same moment.
        CreativeLoggerPlugin p = plugin;
        if (p != null) p.getPlaceholders().register(name, provider);
    }

    /**
     * Removes a previously-registered placeholder. An unknown or null name is
     * a no-op, as is an unbound plugin.
     */
    public static void unregisterPlaceholder(String name) {
        CreativeLoggerPlugin p = plugin;
        if (p != null) p.getPlaceholders().unregister(name);
    }

    /**
     * Emits a log line composed per the given {@link LogEmit}.
     *
     * <p>Composes the line, skips it if empty, writes it to the local log and —
     * for any non-empty destination — posts it via {@link DiscordWebhook#postContent}.
     * An unbound plugin or a null emit drops the call.</p>
     */
    public static void log(LogEmit emit) {
        CreativeLoggerPlugin p = plugin;
        if (p == null || emit == null) return;
        String line = emit.compose();
        // A line that is empty after composing reaches neither the local log nor Discord.
        if (line.isEmpty()) return;
        // The local log is written whenever it exists, even when there is no Discord destination.
        if (p.getLocalLog() != null) p.getLocalLog().write(emit.key(), line);
        String dest = emit.destination();
        // A null or empty destination limits the line to the local log only.
        if (dest != null && !dest.isEmpty()) {
            DiscordWebhook.postContent(p, dest, line, emit.allowMentions());
        }
    }
}
