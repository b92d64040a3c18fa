/*
 * Holds one configured trigger rule and answers what a caller needs about it: whether a value
 * passes its wildcard include and exclude lists, the message text to send, the destination, and
 * whether the cooldown allows another fire. Wildcards become anchored, case-insensitive regexes
 * once in the constructor, so matching only runs precompiled patterns. Only the enabled flag and
 * webhook have setters. The last-fire time is an atomic so tryFire can be called from several
 * threads.
 */
package com.valvimex.custom;

import com.valvimex.config.Settings;
import com.valvimex.discord.DiscordWebhook;
import com.valvimex.log.LogCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public class CustomLogger {

    private final String id;
    private boolean enabled;
    private final String emoji;
    private String webhook;
    private final String mention;
    private final TriggerType type;
    private final String event;
    private final List<String> match;
    private final List<Pattern> compiled;
    private final List<Pattern> excluded;
    private final String message;
    private final boolean cancel;
    private final boolean respectExempt;
    private final long cooldownMs;

    /** tryFire state: last time this logger fired (epoch ms); 0 = never. */
    private final AtomicLong lastFired = new AtomicLong(0);

    public CustomLogger(String id, boolean enabled, String emoji, String webhook, String mention, TriggerType type,
                        String event, List<String> match, List<String> exclude, String message, boolean cancel,
                        boolean respectExempt, int cooldownSeconds) {
        this.id = id;
        this.enabled = enabled;
        this.emoji = emoji != null ? emoji : "";
        this.webhook = webhook != null ? webhook : "";
        this.mention = mention != null ? mention : "";
        this.type = type;
        // Stored trimmed and lower-cased, so an event value of " PlayerJoin " is kept as
        // "playerjoin".
        this.event = event != null ? event.trim().toLowerCase() : "";
        this.match = match != null ? match : new ArrayList<>();
        this.message = message != null ? message : "{player}";
        this.cancel = cancel;
        this.respectExempt = respectExempt;
        // Negative seconds clamp to zero, which turns the cooldown off. Multiplying by 1000L makes
        // the product a long, so 30 becomes 30000 ms.
        this.cooldownMs = Math.max(0, cooldownSeconds) * 1000L;
        this.compiled = compileAll(this.match);
        this.excluded = compileAll(exclude);
    }

    private static List<Pattern> compileAll(List<String> patterns) {
        List<Pattern> out = new ArrayList<>();
        if (patterns == null) return out;
        for (String p : patterns) {
            // Null and empty entries are skipped, so a list of blanks leaves no patterns at all.
            if (p == null || p.isEmpty()) continue;
            out.add(Pattern.compile(wildcardToRegex(p), Pattern.CASE_INSENSITIVE));
        }
        return out;
    }

    /**
     * True if the value matches no exclude pattern and either there are no include patterns
     * or it matches one of them.
     */
    public boolean matches(String value) {
        // Exclusions win: a value hitting any exclude pattern is rejected even if it also matches
        // an include. With include tp* and exclude tpa*, tpaccept is rejected and tp home passes.
        if (value != null) {
            for (Pattern p : excluded) {
                if (p.matcher(value).matches()) return false;
            }
        }
        // No include patterns means everything matches, even a null value. Once includes are set,
        // null never matches.
        if (compiled.isEmpty()) return true;
        if (value == null) return false;
        for (Pattern p : compiled) {
            if (p.matcher(value).matches()) return true;
        }
        return false;
    }

    /** Builds the Discord message body from the template + an emoji prefix + optional mention. */
    public String render(Map<String, String> placeholders) {
        String text = message;
        // Each entry replaces every {key} occurrence with its value, and a null value becomes
        // empty. Placeholders with no map entry stay in the text as written.
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            text = text.replace("{" + e.getKey() + "}", e.getValue() != null ? e.getValue() : "");
        }
        StringBuilder sb = new StringBuilder();
        // The emoji comes first, then the mention, each followed by a space: emoji :x:, mention
        // @here and text Steve joined give :x: @here Steve joined.
        if (!emoji.isEmpty()) sb.append(emoji).append(' ');
        if (!mention.isEmpty()) sb.append(mention).append(' ');
        sb.append(text);
        return sb.toString();
    }

    /** Resolves this logger's webhook: empty → none; literal URL → itself; channel ID → itself; category key → settings. */
    public String resolveWebhook(Settings settings) {
        if (webhook.isEmpty()) return "";
        // The checks run in this order, so a value starting with http is taken as a URL before the
        // channel ID test. A value that is none of the three, or names an unknown category,
        // resolves to empty.
        if (webhook.startsWith("http")) return webhook;
        if (DiscordWebhook.isChannelId(webhook)) return webhook;
        LogCategory c = LogCategory.fromKey(webhook);
        return c != null ? settings.getWebhook(c) : "";
    }

    /**
     * Atomically records a fire and reports whether it may proceed, enforcing the cooldown.
     * Always true when no cooldown is set. Thread-safe (CAS).
     */
    public boolean tryFire() {
        if (cooldownMs <= 0) return true;
        long now = System.currentTimeMillis();
        long last = lastFired.get();
        // With a 10 s cooldown and lastFired still 0, the first call fires. A call 4000 ms later
        // sees 4000 < 10000 and returns false.
        if (now - last < cooldownMs) return false;
        // If another thread stored a new time between the read and here, the swap fails and this
        // call returns false, so only one of two racing callers fires.
        return lastFired.compareAndSet(last, now);
    }

    /** {@code *} → {@code .*}, {@code ?} → {@code .}, everything else literal; anchored to the whole value. */
    private static String wildcardToRegex(String pattern) {
        StringBuilder sb = new StringBuilder("^");
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            switch (c) {
                case '*' -> sb.append(".*");
                case '?' -> sb.append('.');
                // Regex metacharacters are escaped, so gamemode *.x becomes ^gamemode .*\.x$ and
                // the dot matches only a dot.
                case '.', '(', ')', '[', ']', '{', '}', '+', '^', '$', '|', '\\' -> sb.append('\\').append(c);
                default -> sb.append(c);
            }
        }
        return sb.append('$').toString();
    }

    public String getId() { return id; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean e) { this.enabled = e; }
    public String getEmoji() { return emoji; }
    public String getWebhook() { return webhook; }
    public void setWebhook(String w) { this.webhook = w != null ? w : ""; }
    public boolean hasWebhook() { return !webhook.isEmpty(); }
    public boolean hasMention() { return !mention.isEmpty(); }
    public TriggerType getType() { return type; }
    public String getEvent() { return event; }
    public List<String> getMatch() { return match; }
    public String getMessage() { return message; }
    public boolean isCancel() { return cancel; }
    public boolean isRespectExempt() { return respectExempt; }
}
