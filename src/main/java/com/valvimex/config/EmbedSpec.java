package com.valvimex.config;

import com.valvimex.api.PlaceholderRegistry;
import com.valvimex.discord.DiscordWebhook;
import com.valvimex.log.LogCategory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

/**
 * One category's Discord embed, parsed from an {@code embed} config block. Every
 * field is a {@code {placeholder}} template, resolved only at render time, so the
 * same placeholders as in the plain {@link LineFormat} message work inside an embed.
 *
 * <p>Two renderings: {@link #flatten} for the plain-text channel, and {@link
 * #toJson} for the embed.
 */
final class EmbedSpec {

    // A single embed field: placeholder-template name + value, inline flag.
    private record Field(String name, String value, boolean inline) {
    }

    /**
     * All string fields hold raw placeholder templates and are never null; unset ones are empty
     * strings.
     */
    private final String title;
    private final String description;
    private final String url;
    private final String color;
    private final String authorName;
    private final String authorIcon;
    private final String footerText;
    private final String footerIcon;
    private final String thumbnail;
    private final String image;
    private final boolean timestamp;
    private final List<Field> fields;

    private EmbedSpec(String title, String description, String url, String color,
                      String authorName, String authorIcon, String footerText, String footerIcon,
                      String thumbnail, String image, boolean timestamp, List<Field> fields) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.color = color;
        this.authorName = authorName;
        this.authorIcon = authorIcon;
        this.footerText = footerText;
        this.footerIcon = footerIcon;
        this.thumbnail = thumbnail;
        this.image = image;
        this.timestamp = timestamp;
        this.fields = fields;
    }

    /**
     * Parses an {@code embed} section, or {@code null} if it's absent or sets none of
     * title, description, fields, author, footer, thumbnail or image.
     */
    static EmbedSpec from(ConfigurationSection s) {
        if (s == null) return null;
        String title = s.getString("title", "");
        String description = s.getString("description", "");
        String url = s.getString("url", "");
        String color = s.getString("color", "");

        // author: accept a flat string ("author: Name") or a section
        // ("author: {name: Name, icon: ...}", "icon_url" also accepted).
        String authorName, authorIcon = "";
        // A section takes priority; an "author" string is only read when no section exists at that
        // key.
        if (s.isConfigurationSection("author")) {
            ConfigurationSection a = s.getConfigurationSection("author");
            authorName = a.getString("name", "");
            // "icon" wins over "icon_url" when both are set.
            authorIcon = a.getString("icon", a.getString("icon_url", ""));
        } else {
            authorName = s.getString("author", "");
        }

        // footer: accept a flat string or a section.
        String footerText, footerIcon = "";
        if (s.isConfigurationSection("footer")) {
            ConfigurationSection f = s.getConfigurationSection("footer");
            footerText = f.getString("text", "");
            footerIcon = f.getString("icon", f.getString("icon_url", ""));
        } else {
            footerText = s.getString("footer", "");
        }

        String thumbnail = s.getString("thumbnail", "");
        String image = s.getString("image", "");
        boolean timestamp = s.getBoolean("timestamp", false);

        List<Field> fields = new ArrayList<>();
        // Entries whose name and value are both empty are dropped at load, but may still render
        // empty after substitution, so render time checks again.
        for (Map<?, ?> m : s.getMapList("fields")) {
            String n = str(m.get("name"));
            String v = str(m.get("value"));
            if (n.isEmpty() && v.isEmpty()) continue;
            // Only a real boolean true sets inline; the string "true" or any other value yields
            // false.
            fields.add(new Field(n, v, Boolean.TRUE.equals(m.get("inline"))));
        }

        // url, color, icons and timestamp alone do not count, so a block holding only those parses
        // as no embed and the category falls back to its plain template.
        boolean anything = !title.isEmpty() || !description.isEmpty() || !fields.isEmpty()
                || !authorName.isEmpty() || !footerText.isEmpty()
                || !thumbnail.isEmpty() || !image.isEmpty();
        return anything ? new EmbedSpec(title, description, url, color, authorName, authorIcon,
                footerText, footerIcon, thumbnail, image, timestamp, fields) : null;
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    /**
     * The embed as a single plain-text line (title, description, and each field).
     * Empty pieces are skipped and the rest joined by {@code " | "}.
     */
    String flatten(Map<String, String> parts, LogCategory cat, UUID actor, PlaceholderRegistry reg) {
        List<String> bits = new ArrayList<>();
        add(bits, LineFormat.substitute(title, parts, cat, actor, reg));
        add(bits, LineFormat.substitute(description, parts, cat, actor, reg));
        for (Field f : fields) {
            String n = LineFormat.substitute(f.name(), parts, cat, actor, reg);
            String v = LineFormat.substitute(f.value(), parts, cat, actor, reg);
            if (n.isEmpty() && v.isEmpty()) continue;
            // A field with an empty name renders as its value alone, e.g. name "" and value "5"
            // gives "5".
            bits.add((n.isEmpty() ? "" : n + ": ") + v);
        }
        return String.join(" | ", bits);
    }

    private static void add(List<String> bits, String s) {
        if (!s.isEmpty()) bits.add(s);
    }

    /**
     * Renders the embed as Discord embed JSON (the object inside {@code embeds:[...]}).
     * Only set fields are written; non-http URLs are dropped.
     */
    String toJson(Map<String, String> parts, LogCategory cat, UUID actor, PlaceholderRegistry reg) {
        List<String> members = new ArrayList<>();

        String t = LineFormat.substitute(title, parts, cat, actor, reg);
        if (!t.isEmpty()) members.add(quoted("title", t));

        String d = LineFormat.substitute(description, parts, cat, actor, reg);
        if (!d.isEmpty()) members.add(quoted("description", d));

        String u = LineFormat.substitute(url, parts, cat, actor, reg);
        // URLs are checked after substitution, so a placeholder that resolves to a non-http value
        // drops the member instead of emitting it.
        if (isUrl(u)) members.add(quoted("url", u));

        Integer col = parseColor(LineFormat.substitute(color, parts, cat, actor, reg));
        if (col != null) members.add("\"color\":" + col);

        String an = LineFormat.substitute(authorName, parts, cat, actor, reg);
        if (!an.isEmpty()) {
            String ai = LineFormat.substitute(authorIcon, parts, cat, actor, reg);
            members.add("\"author\":{" + quoted("name", an)
                    + (isUrl(ai) ? "," + quoted("icon_url", ai) : "") + "}");
        }

        if (!fields.isEmpty()) {
            List<String> fs = new ArrayList<>();
            for (Field f : fields) {
                String n = LineFormat.substitute(f.name(), parts, cat, actor, reg);
                String v = LineFormat.substitute(f.value(), parts, cat, actor, reg);
                if (n.isEmpty() && v.isEmpty()) continue;
                // The zero-width space fills the empty side so a field with only a name or only a
                // value is still sent.
                if (n.isEmpty()) n = "\u200B";   // Discord rejects an empty name/value
                if (v.isEmpty()) v = "\u200B";
                fs.add("{" + quoted("name", n) + "," + quoted("value", v)
                        + ",\"inline\":" + f.inline() + "}");
            }
            // If every field rendered empty, no "fields" key is written at all.
            if (!fs.isEmpty()) members.add("\"fields\":[" + String.join(",", fs) + "]");
        }

        String th = LineFormat.substitute(thumbnail, parts, cat, actor, reg);
        if (isUrl(th)) members.add("\"thumbnail\":{" + quoted("url", th) + "}");
        String im = LineFormat.substitute(image, parts, cat, actor, reg);
        if (isUrl(im)) members.add("\"image\":{" + quoted("url", im) + "}");

        String ft = LineFormat.substitute(footerText, parts, cat, actor, reg);
        if (!ft.isEmpty()) {
            String fi = LineFormat.substitute(footerIcon, parts, cat, actor, reg);
            members.add("\"footer\":{" + quoted("text", ft)
                    + (isUrl(fi) ? "," + quoted("icon_url", fi) : "") + "}");
        }

        // Timestamp is taken at render time, not at load, in ISO-8601 UTC form.
        if (timestamp) members.add(quoted("timestamp", Instant.now().toString()));

        // Members are joined without a trailing comma; an embed with nothing rendered becomes
        // "{}".
        return "{" + String.join(",", members) + "}";
    }

    private static String quoted(String key, String value) {
        return "\"" + key + "\":\"" + DiscordWebhook.escape(value) + "\"";
    }

    private static boolean isUrl(String s) {
        if (s == null) return false;
        String t = s.trim().toLowerCase();
        return t.startsWith("http://") || t.startsWith("https://");
    }

    /**
     * Hex ({@code #RRGGBB} / bare {@code RRGGBB}) or decimal colour to the integer
     * Discord wants, or null when unset/unparseable (so {@code color} is omitted).
     */
    private static Integer parseColor(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.isEmpty()) return null;
        try {
            // "#" form accepts any hex length, e.g. "#ff0000" gives 16711680; the bare form
            // requires exactly six hex digits so plain decimals like "255" parse as decimal.
            if (s.startsWith("#")) return Integer.parseInt(s.substring(1), 16);
            if (s.matches("(?i)[0-9a-f]{6}")) return Integer.parseInt(s, 16);
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
