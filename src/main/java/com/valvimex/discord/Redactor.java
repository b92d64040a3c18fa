package com.valvimex.discord;

import com.valvimex.CreativeLoggerPlugin;
import com.valvimex.config.Settings;
import com.valvimex.custom.CustomLogger;
import com.valvimex.log.LogCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Scrubs secrets out of forwarded console lines before they reach Discord.
 *
 * <p>The console category ships whatever the server's own console prints. So before a console line
 * leaves the server it is checked against every secret the plugin holds (each configured webhook, the
 * bot tokens, and each custom logger's URL), and against the generic shape of webhook URLs and bot
 * tokens, so secrets this install does not know about are caught too.
 */
public final class Redactor {

    /** The scrubbed value. Short so a log line does not grow much. */
    public static final String MASK = "***";

    // Any webhook URL, of any kind. Only tried on lines containing `/webhooks/`, which keeps the cost
    // near zero for the ordinary line that is not talking about a webhook at all.
    private static final Pattern WEBHOOK_URL = Pattern.compile(
            "https?://(?:[\\w-]+\\.)*discord(?:app)?\\.com/api(?:/v\\d+)?/webhooks/\\d+/[\\w-]+",
            Pattern.CASE_INSENSITIVE);

    // The shape of a bot token: base64 user id, timestamp, HMAC, joined by dots.
    private static final Pattern BOT_TOKEN = Pattern.compile(
            "\\b[A-Za-z0-9_-]{20,30}\\.[A-Za-z0-9_-]{5,10}\\.[A-Za-z0-9_-]{25,45}\\b");

    /** Values shorter than this are not scrubbed by value, since replacing them could mangle an unrelated log line. */
    private static final int MIN_SECRET_LENGTH = 16;

    /** Every secret worth scrubbing, longest first, so a token is not half-replaced inside a longer one. */
    private static volatile List<String> knownSecrets = List.of();

    private Redactor() {
    }

    /** Rebuilds the set of secrets to scrub from the current settings and custom loggers. */
    public static void refresh(CreativeLoggerPlugin plugin) {
        // When settings are not loaded yet the previous list is kept unchanged.
        List<String> secrets = new ArrayList<>();
        Settings settings = plugin.getSettings();
        if (settings == null) {
            return;
        }

        for (LogCategory cat : LogCategory.values()) {
            add(secrets, settings.getWebhook(cat));
        }
        add(secrets, settings.getRawBotToken());
        add(secrets, settings.getRawConsoleBotToken());
        if (plugin.getCustomLoggers() != null) {
            for (CustomLogger cl : plugin.getCustomLoggers().all()) {
                add(secrets, cl.getWebhook());
            }
        }

        // Longest first, so the full value is removed before any substring of it is.
        secrets.sort((a, b) -> b.length() - a.length());
        // Published as one immutable list, so scrub on another thread sees either the old set or
        // the new one, never a half-built one.
        knownSecrets = List.copyOf(secrets);
    }

    private static void add(List<String> list, String value) {
        // Duplicates are skipped, so a webhook used for several categories is listed once.
        if (value != null && value.length() >= MIN_SECRET_LENGTH && !list.contains(value)) {
            list.add(value);
        }
    }

    /**
     * Returns the line with secrets replaced by {@link #MASK}. Returns the same instance, untouched, when
     * there was nothing to remove, so the common case allocates nothing.
     */
    public static String scrub(String line) {
        if (line == null || line.isEmpty()) {
            return line;
        }

        String out = line;

        // By value first: these are the secrets this install actually holds.
        for (String secret : knownSecrets) {
            // The contains check keeps the original instance when nothing matches, so no copy is
            // made.
            if (out.contains(secret)) {
                out = out.replace(secret, MASK);
            }
        }

        // Then by shape: a secret this install does not hold still is not allowed to reach Discord.
        // These only run when the line could possibly contain one, so an ordinary line costs an indexOf each.
        if (out.indexOf("/webhooks/") >= 0) {
            out = WEBHOOK_URL.matcher(out).replaceAll(MASK);
        }
        // Every token shape has dots, so a line without one can skip the regex.
        if (out.indexOf('.') >= 0) {
            out = BOT_TOKEN.matcher(out).replaceAll(MASK);
        }

        return out;
    }

    /** True if the line contains something shaped like a webhook URL or a bot token. */
    public static boolean looksSensitive(String line) {
        // Checks the raw line with both patterns, without the cheap pre-filters that scrub uses.
        return line != null
                && (WEBHOOK_URL.matcher(line).find() || BOT_TOKEN.matcher(line).find());
    }
}
