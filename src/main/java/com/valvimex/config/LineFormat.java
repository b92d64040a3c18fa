package com.valvimex.config;

import com.valvimex.api.PlaceholderRegistry;
import com.valvimex.log.LogCategory;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The per-category log-line template engine.
 *
 * <p>Each category has a default template. Admins can override any template
 * in the config section passed to {@link #load}, or give a category a structured
 * {@code embed} block instead.
 *
 * <p>Rendering also resolves any placeholder registered with the public
 * {@link PlaceholderRegistry}, so addons can add their own. Unresolved
 * placeholders are stripped and spacing is tidied.
 */
public class LineFormat {

    /**
     * Categories missing here fall back to "{emoji} {message}" everywhere that reads this map.
     */
    private static final Map<LogCategory, String> DEFAULTS = new EnumMap<>(LogCategory.class);

    static {
        DEFAULTS.put(LogCategory.CREATIVE,        "{emoji} {player} — {item} ×{amount}{enchants}");
        DEFAULTS.put(LogCategory.GIVE_COMMANDS,   "{emoji} {player} — {command}");
        DEFAULTS.put(LogCategory.GAMEMODE,        "{emoji} {player} — {from} → {to}");
        DEFAULTS.put(LogCategory.PUNISHMENTS,     "{emoji} {player} — {command}");
        DEFAULTS.put(LogCategory.OP_CHANGES,      "{emoji} {player} — {command}");
        DEFAULTS.put(LogCategory.COMMAND_SPY,     "{emoji} {player} — {command}");
        DEFAULTS.put(LogCategory.SERVER,          "{emoji} {action}");
        DEFAULTS.put(LogCategory.CONNECTIONS,     "{emoji} {player} {action}");
        DEFAULTS.put(LogCategory.WHITELIST,       "{emoji} {player} — {command}");
        DEFAULTS.put(LogCategory.CONSOLE_AUDIT,   "{emoji} {source} ran: {command}");
        DEFAULTS.put(LogCategory.PLAYER_WATCH,    "{emoji} {player} — {action} {location}");
        DEFAULTS.put(LogCategory.CHAT,            "{emoji} {player}: {message}");
    }

    private final Map<LogCategory, String> overrides = new EnumMap<>(LogCategory.class);

    // Categories that render as an embed, parsed from a structured `<category>.embed`
    // block. A category with a structured section gets no plain-string override.
    private final Map<LogCategory, EmbedSpec> embeds = new EnumMap<>(LogCategory.class);

    // Matches any {placeholder}; used for the resolve-or-strip pass over a template.
    private static final Pattern TOKEN = Pattern.compile("\\{([a-zA-Z_][a-zA-Z0-9_-]*)}");

    /** Reads format overrides and embed blocks from the given config section. */
    void load(ConfigurationSection section) {
        // Clearing first means a reload with a missing section resets every category to its
        // default.
        overrides.clear();
        embeds.clear();
        if (section == null) return;
        for (LogCategory cat : LogCategory.values()) {
            String key = cat.getKey();
            // A category given as a section never gets a string override, even when its embed
            // block parses as null, so it renders with the default template.
            if (section.isConfigurationSection(key)) {
                // Structured section: currently only `embed` is supported.
                ConfigurationSection catSec = section.getConfigurationSection(key);
                ConfigurationSection embedSec = catSec == null ? null : catSec.getConfigurationSection("embed");
                EmbedSpec spec = EmbedSpec.from(embedSec);
                if (spec != null) embeds.put(cat, spec);
            } else {
                String t = section.getString(key);
                // A blank string is ignored so it cannot wipe a category's line.
                if (t != null && !t.isBlank()) overrides.put(cat, t);
            }
        }
    }

    /** True when this category has a structured embed configured. */
    public boolean isEmbed(LogCategory category) {
        return embeds.containsKey(category);
    }

    public String template(LogCategory category) {
        String t = overrides.get(category);
        if (t != null) return t;
        return DEFAULTS.getOrDefault(category, "{emoji} {message}");
    }

    /**
     * True if this category has a custom format or an embed configured. Categories
     * with an embed are always reported as customised.
     */
    public boolean isCustomised(LogCategory category) {
        if (embeds.containsKey(category)) return true;
        String t = overrides.get(category);
        if (t == null) return false;
        String def = DEFAULTS.getOrDefault(category, "{emoji} {message}");
        // A literal-emoji default renders the same emoji, so allow that too.
        String defLiteralEmoji = def.replace("{emoji}", category.getEmoji());
        return !t.equals(def) && !t.equals(defLiteralEmoji);
    }

    /** The category's default template reduced to its words and placeholder tokens (excludes addon ones). */
    public static String placeholdersFor(LogCategory category) {
        String t = DEFAULTS.getOrDefault(category, "{emoji} {message}");
        // Punctuation and symbols collapse to single spaces, e.g. "{emoji} {player} — {command}"
        // becomes "{emoji} {player} {command}".
        return t.replaceAll("[^{}\\w]+", " ").trim();
    }

    /** Renders with no actor/registry. */
    public String render(LogCategory category, Map<String, String> parts) {
        return render(category, parts, null, null);
    }

    /**
     * Renders a log line: substitutes the given parts, resolves any registered
     * {@link PlaceholderRegistry} placeholder (using the category + actor), strips
     * whatever remains unresolved, and cleans up spacing.
     */
    public String render(LogCategory category, Map<String, String> parts, UUID actor, PlaceholderRegistry registry) {
        return substitute(template(category), parts, category, actor, registry);
    }

    /**
     * The plain-text line for a category: the rendered template, or, when the
     * category has a structured embed, the embed flattened to one line.
     */
    public String renderText(LogCategory category, Map<String, String> parts, UUID actor,
                             PlaceholderRegistry registry) {
        EmbedSpec spec = embeds.get(category);
        if (spec == null) {
            return substitute(template(category), parts, category, actor, registry);
        }
        // Structured embed: build the text line from the same parts as the embed,
        // so the two agree.
        return spec.flatten(parts, category, actor, registry);
    }

    /**
     * The structured embed rendered as Discord embed JSON, or {@code null} when the
     * category has no structured embed.
     */
    public String renderEmbedJson(LogCategory category, Map<String, String> parts, UUID actor,
                                  PlaceholderRegistry registry) {
        EmbedSpec spec = embeds.get(category);
        return spec == null ? null : spec.toJson(parts, category, actor, registry);
    }

    static String substitute(String template, Map<String, String> parts, LogCategory category, UUID actor,
                             PlaceholderRegistry registry) {
        if (template == null || template.isEmpty()) return "";

        // One pass over the template's tokens: built-in named/universal parts first, then registered
        // placeholders (built-in + addon); unresolved ones become empty. An inserted value is never
        // scanned again. Values are quoted so '$' and '\' stay literal.
        Matcher m = TOKEN.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // With no registry every token that is not a part resolves to empty, so unknown
            // placeholders never appear in output.
            String val = parts.containsKey(m.group(1)) ? parts.get(m.group(1))
                    : registry == null ? null : registry.resolve(m.group(1), category, actor);
            m.appendReplacement(sb, Matcher.quoteReplacement(val == null ? "" : val));
        }
        m.appendTail(sb);

        // Tidy spacing left behind by stripped/empty tokens.
        return sb.toString().replaceAll("\\s{2,}", " ").trim();
    }
}
