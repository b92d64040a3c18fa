package com.valvimex.discord;

import com.valvimex.CreativeLoggerPlugin;
import com.valvimex.config.Settings;
import com.valvimex.log.LogCategory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.UUID;

/**
 * Builds Discord messages and hands them to the {@link WebhookQueue}. A destination is either a
 * webhook URL or a bare channel id, which is posted to through the bot token. Only
 * {@link #sendSync} and {@link #postContentSyncResult} touch the network on the calling thread.
 */
public final class DiscordWebhook {

    /** Discord's limit on a message's content. */
    private static final int MAX_CONTENT = 2000;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * The outcome of a post made at once. {@code transientFailure} is a 429, a 5xx or a connection
     * failure, which a later try may get through.
     */
    public record PostResult(boolean ok, boolean transientFailure, int status, double retryAfterSeconds) {
    }

    private DiscordWebhook() {
    }

    /** A bare Discord id: digits only, 17 to 20 long. */
    public static boolean isChannelId(String s) {
        return s != null && s.matches("\\d{17,20}");
    }

    /** The text as a JSON string's contents, without the quotes. */
    public static String escape(String s) {
        String quoted = GSON.toJson(s == null ? "" : s);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Logs a line in a category: nothing when the category is off or the actor is exempt from it;
     * the text goes to the local log and, queued, to the category's destination.
     */
    public static void send(CreativeLoggerPlugin plugin, LogCategory category, UUID actor, String text,
                            String embedJson) {
        Settings settings = plugin.getSettings();
        if (!settings.isEnabled(category) || settings.isExempt(actor, category)) return;
        if (plugin.getLocalLog() != null) plugin.getLocalLog().write(category.getKey(), text);
        post(plugin, settings.getWebhook(category), embedJson == null ? text : "", embedJson, false);
    }

    /** Like {@link #send} without an actor, but posted at once on the calling thread. */
    public static void sendSync(CreativeLoggerPlugin plugin, LogCategory category, String text, String embedJson) {
        Settings settings = plugin.getSettings();
        if (settings == null || !settings.isEnabled(category)) return;
        if (plugin.getLocalLog() != null) plugin.getLocalLog().write(category.getKey(), text);
        String json = message(embedJson == null ? text : "", embedJson, false);
        String dest = settings.getWebhook(category);
        if (json != null && !dest.isEmpty()) postNow(plugin, dest, json);
    }

    public static void postContent(CreativeLoggerPlugin plugin, String dest, String content, boolean allowMentions) {
        post(plugin, dest, content, null, allowMentions);
    }

    /** Queues a message; nothing for an empty destination or an empty message. */
    public static void post(CreativeLoggerPlugin plugin, String dest, String content, String embedJson,
                            boolean allowMentions) {
        String json = message(content, embedJson, allowMentions);
        if (dest == null || dest.isEmpty() || json == null) return;
        WebhookQueue queue = plugin.getWebhookQueue();
        if (!isChannelId(dest)) {
            queue.enqueue(dest, json);
            return;
        }
        String token = plugin.getSettings().getBotToken();
        if (token.isEmpty()) {
            queue.recordError(noBotToken(dest));
            return;
        }
        queue.enqueue(channelUrl(dest), json, "Bot " + token);
    }

    /** Posts plain content at once on the calling thread. */
    public static PostResult postContentSyncResult(CreativeLoggerPlugin plugin, String url, String content) {
        String json = message(content, null, false);
        if (json == null) return new PostResult(false, false, 0, -1);
        return postNow(plugin, url, json);
    }

    public static void sendTest(CreativeLoggerPlugin plugin, String dest, LogCategory category) {
        postContent(plugin, dest, "✅ Test message from " + plugin.getSettings().getServerName()
                + " for " + category.getEmoji() + " " + category.getKey() + ".", false);
    }

    public static void sendTestRaw(CreativeLoggerPlugin plugin, String dest, String id) {
        postContent(plugin, dest, "✅ Test message from " + plugin.getSettings().getServerName()
                + " for custom logger " + id + ".", false);
    }

    /** The message JSON, or null when there is neither content nor an embed. */
    private static String message(String content, String embedJson, boolean allowMentions) {
        String text = content == null ? "" : content;
        if (text.length() > MAX_CONTENT) text = text.substring(0, MAX_CONTENT);
        if (text.isEmpty() && embedJson == null) return null;
        JsonObject msg = new JsonObject();
        msg.addProperty("content", text);
        if (embedJson != null) {
            JsonArray embeds = new JsonArray();
            embeds.add(JsonParser.parseString(embedJson));
            msg.add("embeds", embeds);
        }
        if (!allowMentions) {
            JsonObject mentions = new JsonObject();
            mentions.add("parse", new JsonArray());
            msg.add("allowed_mentions", mentions);
        }
        return GSON.toJson(msg);
    }

    private static PostResult postNow(CreativeLoggerPlugin plugin, String dest, String json) {
        WebhookQueue queue = plugin.getWebhookQueue();
        String url = dest;
        String auth = null;
        if (isChannelId(dest)) {
            String token = plugin.getSettings().getBotToken();
            if (token.isEmpty()) {
                queue.recordError(noBotToken(dest));
                return new PostResult(false, false, 0, -1);
            }
            url = channelUrl(dest);
            auth = "Bot " + token;
        }
        try {
            Http.Response res = Http.post(plugin.getSettings(), url, json, auth);
            if (res.ok()) {
                queue.recordSuccess();
                return new PostResult(true, false, res.status(), res.retryAfterSeconds());
            }
            queue.recordError("Webhook error " + res.status() + ": " + res.body());
            return new PostResult(false, res.status() == 429 || res.status() >= 500, res.status(),
                    res.retryAfterSeconds());
        } catch (IOException e) {
            queue.recordError("connection failed: " + e.getMessage());
            return new PostResult(false, true, 0, -1);
        }
    }

    private static String channelUrl(String channelId) {
        return "https://discord.com/api/v10/channels/" + channelId + "/messages";
    }

    private static String noBotToken(String channelId) {
        return "Bot channel " + channelId + " needs the bot (bot.enabled + bot.token in config.yml)";
    }
}
