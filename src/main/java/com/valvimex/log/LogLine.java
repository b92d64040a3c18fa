package com.valvimex.log;

import com.valvimex.CreativeLoggerPlugin;
import com.valvimex.discord.DiscordWebhook;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;

/**
 * Builder for a single log message: collect parts, then render as plain text
 * or as a Discord embed.
 */
public final class LogLine {

    private final LogCategory category;
    /**
     * Setting a key again overwrites its value. Null values are stored as "".
     */
    private final Map<String, String> parts = new HashMap<>();

    private LogLine(LogCategory category) {
        this.category = category;
    }

    public static LogLine of(LogCategory category) {
        return new LogLine(category);
    }

    public LogLine set(String key, String value) {
        parts.put(key, value == null ? "" : value);
        return this;
    }

    public LogLine set(String key, int value) {
        return set(key, Integer.toString(value));
    }

    public LogLine location(Location loc) {
        return set("location", formatLocation(loc));
    }

    /** A location as log lines show it, e.g. "[world (10, 64, -3)]". */
    public static String formatLocation(Location loc) {
        // A null location renders as an empty "location" part.
        if (loc == null) return "";
        // %.0f rounds coordinates to whole numbers, e.g. 10.6 becomes 11. requireNonNull throws
        // when the location has no world.
        return "[%s (%.0f, %.0f, %.0f)]".formatted(
                Objects.requireNonNull(loc.getWorld()).getName(),
                loc.getX(), loc.getY(), loc.getZ());
    }

    /** Plain text without an actor. */
    public String render(CreativeLoggerPlugin plugin) {
        return render(plugin, null);
    }

    /** Plain text, rendered through the configured line format. */
    public String render(CreativeLoggerPlugin plugin, UUID actor) {
        fillDefaults(plugin);
        return plugin.getSettings().getLineFormat()
                .renderText(category, parts, actor, plugin.getPlaceholders());
    }

    /** Embed JSON, or null. */
    public String renderEmbedJson(CreativeLoggerPlugin plugin, UUID actor) {
        fillDefaults(plugin);
        return plugin.getSettings().getLineFormat()
                .renderEmbedJson(category, parts, actor, plugin.getPlaceholders());
    }

    private void fillDefaults(CreativeLoggerPlugin plugin) {
        // putIfAbsent lets values the caller set win. The defaults are written into parts and stay
        // there for later renders.
        parts.putIfAbsent("emoji", category.getEmoji());
        parts.putIfAbsent("server", plugin.getSettings().getServerName());
    }

    /**
     * Render and hand to the category's webhook; nothing is sent when the
     * text is empty and there is no embed.
     */
    public void send(CreativeLoggerPlugin plugin, UUID actor) {
        String line = render(plugin, actor);
        String embed = renderEmbedJson(plugin, actor);
        // Nothing is sent when the text is empty and there is no embed; either one alone is enough
        // to send.
        if (line.isEmpty() && embed == null) return;
        DiscordWebhook.send(plugin, category, actor, line, embed);
    }
}
