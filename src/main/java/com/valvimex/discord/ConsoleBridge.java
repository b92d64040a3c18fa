/*
 * Mirrors server console output to a webhook and runs commands that allowed users post in a chat
 * channel. A log4j appender on the root logger cleans each line and adds it to a shared queue,
 * which an async timer drains into code-block messages, pausing after transient failures. A second
 * async timer polls the channel through the bot API, gated by nextPollAt for the poll interval and
 * backoff. It passes each accepted command to ConsoleAudit and then to the main thread. start
 * attaches the appender and timers, stop removes them and clears the queue, and onReload resets
 * the polling state.
 */
package com.valvimex.discord;

import com.valvimex.CreativeLoggerPlugin;
import com.valvimex.config.Settings;
import com.valvimex.log.LogCategory;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.bukkit.scheduler.BukkitTask;

public class ConsoleBridge {

    /**
     * These strip terminal color escapes and §-prefixed formatting codes, so only plain text
     * reaches the mirror.
     */
    private static final Pattern ANSI = Pattern.compile("\u001B\\[[;\\d]*m");
    private static final Pattern SECTION = Pattern.compile("§.");

    /** Max buffered lines awaiting the mirror; the oldest are dropped past this (e.g. webhook down for a while). */
    private static final int MAX_QUEUE_LINES = 800;
    /** Max characters of console output sent in one webhook message (kept under Discord's 2000-char limit). */
    private static final int MAX_CHUNK_CHARS = 1800;
    /** Max webhook messages sent per drain — bounds burst spam when catching up. */
    private static final int MAX_CHUNKS_PER_RUN = 4;

    private static final int WARN_AFTER_FAILURES = 5;

    /**
     * First retry delay for the control poll; it doubles with each extra consecutive failure until
     * BACKOFF_MAX_MS.
     */
    private static final long BACKOFF_BASE_MS = 3_000;

    private static final long BACKOFF_MAX_MS = 60_000;

    private final CreativeLoggerPlugin plugin;
    private final ConcurrentLinkedDeque<String> queue = new ConcurrentLinkedDeque<>();

    private MirrorAppender appender;
    private BukkitTask mirrorTask;
    private BukkitTask controlTask;

    /** Highest message ID processed. */
    private volatile String lastMessageId;
    /** Next time the control poll is allowed to run (epoch ms); enforces the poll interval and backoff. */
    private long nextPollAt;
    /** Consecutive control-poll failures (network/rate-limit); reset on success. Drives backoff + the operator hint. */
    private int consecutiveFailures;
    /** Whether we already emitted the one-time operator hint for the current failure streak. */
    private boolean warnedAboutFailures;
    /** Set after a fatal misconfig so the poller goes quiet; cleared on {@link #onReload}. */
    private volatile boolean controlDisabled;
    private volatile String controlDisabledReason = "";

    /**
     * Epoch ms before which drainMirror sends nothing, set after a transient webhook failure.
     * Lines keep queueing in the meantime.
     */
    private long mirrorPausedUntil;

    public ConsoleBridge(CreativeLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Redaction rules are loaded before the appender attaches, since enqueue scrubs every line
        // it accepts.
        Redactor.refresh(plugin);

        appender = new MirrorAppender();
        appender.start();
        ((Logger) LogManager.getRootLogger()).addAppender(appender);

        // Delays and periods are in ticks, at 20 per second. The mirror drains every 3 s after a 3
        // s delay, and the control poll is checked every second after 4 s, with the real poll rate
        // set by nextPollAt.
        mirrorTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::drainMirror, 60L, 60L);
        controlTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::pollControl, 80L, 20L);
    }

    public void stop() {
        if (mirrorTask != null) mirrorTask.cancel();
        if (controlTask != null) controlTask.cancel();
        if (appender != null) {
            try {
                ((Logger) LogManager.getRootLogger()).removeAppender(appender);
                appender.stop();
            } catch (Exception ignored) {
            }
        }
        queue.clear();
    }

    public void onReload() {
        Redactor.refresh(plugin);
        if (controlDisabled) {
            plugin.getLogger().info("Console control re-enabled after reload (was: " + controlDisabledReason + ")");
        }
        controlDisabled = false;
        controlDisabledReason = "";
        // The next poll takes a fresh baseline, as after start, so a changed channel's older messages never run.
        lastMessageId = null;
        consecutiveFailures = 0;
        warnedAboutFailures = false;
        nextPollAt = 0;
    }

    public boolean isControlDisabled() {
        return controlDisabled;
    }

    public String getControlDisabledReason() {
        return controlDisabledReason;
    }

    private void enqueue(String line) {
        if (line == null || line.isBlank()) return;
        // Lines naming the plugin or its webhook errors are dropped, so the mirror's own output
        // and posting errors are not fed back into the queue.
        if (line.contains("CreativeLogger") || line.contains("Discord webhook") || line.contains("Webhook error"))
            return;
        for (String ignore : plugin.getSettings().getConsoleIgnored())
            if (!ignore.isEmpty() && line.contains(ignore)) return;
        // After adding, the oldest lines are polled off until at most MAX_QUEUE_LINES remain.
        queue.add(Redactor.scrub(line));
        while (queue.size() > MAX_QUEUE_LINES) queue.poll();
    }

    private void drainMirror() {
        Settings settings = plugin.getSettings();
        boolean on = settings.isEnabled(LogCategory.CONSOLE);
        String url = settings.getWebhook(LogCategory.CONSOLE);
        // With the console category off or no URL, buffered lines are thrown away, so turning the
        // mirror on later does not post an old backlog.
        if (!on || url.isEmpty()) {
            queue.clear();
            return;
        }
        if (System.currentTimeMillis() < mirrorPausedUntil) return;
        if (queue.isEmpty()) return;

        Redactor.refresh(plugin);

        for (int chunk = 0; chunk < MAX_CHUNKS_PER_RUN && !queue.isEmpty(); chunk++) {
            StringBuilder sb = new StringBuilder();
            while (!queue.isEmpty()) {
                String line = queue.peek();
                // Each line costs its length plus a newline. With 600-char lines, two fit (1202
                // chars), and a third would make 1803, over 1800, so it waits for the next chunk.
                if (sb.length() + line.length() + 1 > MAX_CHUNK_CHARS) break;
                sb.append(queue.poll()).append('\n');
            }

            // An empty chunk means the head line alone is over the limit. It is taken and cut to
            // its first 1800 characters, and the rest is discarded.
            if (sb.length() == 0) {
                String big = queue.poll();
                if (big != null) sb.append(big, 0, Math.min(big.length(), MAX_CHUNK_CHARS));
            }
            String payload = sb.toString();

            DiscordWebhook.PostResult result =
                    DiscordWebhook.postContentSyncResult(plugin, url, "```\n" + payload + "```");
            // Only transient failures are retried. The whole chunk goes back to the queue head as
            // one entry, and the mirror pauses for the reported retry delay on a 429, or 3 s
            // otherwise. Other failures drop the chunk and move on.
            if (!result.ok() && result.transientFailure()) {
                queue.addFirst(payload.stripTrailing());
                long wait = (result.status() == 429 && result.retryAfterSeconds() > 0)
                        ? (long) (result.retryAfterSeconds() * 1000) : BACKOFF_BASE_MS;
                mirrorPausedUntil = System.currentTimeMillis() + wait;
                return;
            }
        }
    }

    private void pollControl() {
        Settings settings = plugin.getSettings();
        if (!settings.isConsoleControlEnabled() || controlDisabled) return;
        String token = settings.getConsoleBotToken();
        String channel = settings.getConsoleChannelId();
        if (token.isEmpty() || channel.isEmpty()) return;

        long now = System.currentTimeMillis();
        if (now < nextPollAt) return;
        // The next slot is reserved before the request, so a slow call still waits the poll
        // interval. onPollFailure replaces it with the backoff delay.
        nextPollAt = now + settings.getConsolePollSeconds() * 1000L;

        try {
            // The first poll only records the newest message ID as a baseline, so messages already
            // in the channel before startup are never executed. An empty channel starts from 0, so
            // its first message runs.
            if (lastMessageId == null) {
                JsonArray latest = fetch(token, channel, "?limit=1");
                lastMessageId = latest != null && latest.size() > 0
                        ? latest.get(0).getAsJsonObject().get("id").getAsString() : "0";
                onPollSuccess();
                return;
            }

            JsonArray msgs = fetch(token, channel, "?after=" + lastMessageId + "&limit=50");
            onPollSuccess();
            if (msgs == null || msgs.size() == 0) return;

            List<JsonObject> ordered = new ArrayList<>();
            // Reversed because the API lists messages newest first, so commands run in the order
            // they were sent.
            for (int i = msgs.size() - 1; i >= 0; i--) ordered.add(msgs.get(i).getAsJsonObject());

            List<String> allowed = settings.getConsoleAllowedUsers();
            String prefix = settings.getConsoleCommandPrefix();

            for (JsonObject m : ordered) {
                String id = m.get("id").getAsString();
                // The cursor advances for every fetched message, even ones skipped below, so none
                // is fetched twice. newer keeps it at the highest ID whatever the order.
                if (newer(id, lastMessageId)) lastMessageId = id;

                // Messages from webhooks or bot accounts never run, and the author's ID must be in
                // the allowed list.
                if (m.has("webhook_id") && !m.get("webhook_id").isJsonNull()) continue;
                JsonObject author = m.getAsJsonObject("author");
                if (author == null) continue;
                if (author.has("bot") && author.get("bot").getAsBoolean()) continue;
                String authorId = author.get("id").getAsString();
                if (!allowed.contains(authorId)) continue;

                String content = m.has("content") && !m.get("content").isJsonNull()
                        ? m.get("content").getAsString().trim() : "";
                if (content.isEmpty()) continue;
                // With a prefix set, only content starting with it counts, and the prefix plus
                // surrounding spaces are removed: prefix ! turns ! say hi into say hi.
                if (!prefix.isEmpty()) {
                    if (!content.startsWith(prefix)) continue;
                    content = content.substring(prefix.length()).trim();
                    if (content.isEmpty()) continue;
                }
                // One leading slash is dropped, as dispatchCommand takes the command line without
                // it.
                if (content.startsWith("/")) content = content.substring(1);

                String actorName = author.has("username") && !author.get("username").isJsonNull()
                        ? author.get("username").getAsString() : "unknown";
                String actor = actorName + " (Discord " + authorId + ")";
                final String command = content;

                // The remote mark is recorded before the command is scheduled, so ConsoleAudit can
                // credit the console line it produces to this user instead of the console.
                plugin.getConsoleAudit().markRemote(command, actor);
                plugin.getConsoleAudit().log(actor, command);

                // dispatchCommand is handed to the main thread through runTask, since this poll
                // runs on an async thread.
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command));
            }
        } catch (ControlConfigException e) {
            // A config error is logged once as severe, and the poller then stays quiet instead of
            // retrying a request that cannot succeed.
            controlDisabled = true;
            controlDisabledReason = e.getMessage();
            plugin.getLogger().severe("Console control disabled: " + e.getMessage()
                    + " — fix config.yml and run /creativelog reload.");
        } catch (Exception e) {
            onPollFailure(e);
        }
    }

    private void onPollSuccess() {
        if (warnedAboutFailures) {
            plugin.getLogger().info("Console control reconnected after " + consecutiveFailures + " failed poll(s).");
        }
        consecutiveFailures = 0;
        warnedAboutFailures = false;
    }

    private void onPollFailure(Exception e) {
        consecutiveFailures++;

        // The shift is capped at 5 and the result at 60 s. Failures 1 to 5 wait 3, 6, 12, 24 and
        // 48 s, and from the sixth on, 96 s is clamped to 60 s.
        long backoff = Math.min(BACKOFF_BASE_MS << Math.min(consecutiveFailures - 1, 5), BACKOFF_MAX_MS);
        nextPollAt = System.currentTimeMillis() + backoff;

        // The warning is logged once per streak, at the fifth failure. onPollSuccess logs the
        // recovery only if this warning was shown.
        if (consecutiveFailures >= WARN_AFTER_FAILURES && !warnedAboutFailures) {
            warnedAboutFailures = true;
            plugin.getLogger().log(Level.WARNING,
                    "Console control cannot reach Discord (" + consecutiveFailures + " attempts): " + e.getMessage()
                            + ". Retrying in the background; no action needed unless this persists.");
        }
    }

    private static final class ControlConfigException extends Exception {
        ControlConfigException(String message) {
            super(message);
        }
    }

    private JsonArray fetch(String token, String channel, String query) throws Exception {
        Http.Response res = Http.get(plugin.getSettings(),
                "https://discord.com/api/v10/channels/" + channel + "/messages" + query,
                "Bot " + token,
                "CreativeLogger (https://modrinth.com/plugin/creative-logger, 1.2.3)");

        int status = res.status();

        // 401, 403 and 404 become ControlConfigException, which turns control off. 429 and any
        // other status throw IllegalStateException, which only triggers backoff.
        if (status == 200) return JsonParser.parseString(res.body()).getAsJsonArray();
        switch (status) {
            case 401 -> throw new ControlConfigException(
                    "the bot token is invalid (logging.console.control.bot-token, or bot.token if that is empty)");
            case 403 -> throw new ControlConfigException(
                    "the bot cannot read channel " + channel + " — invite it to that server, give it View Channel"
                            + " + Read Message History, and enable the Message Content intent");
            case 404 -> throw new ControlConfigException(
                    "channel id " + channel + " does not exist (logging.console.control.channel-id)");
            case 429 -> throw new IllegalStateException("rate limited by Discord");
            default -> throw new IllegalStateException("HTTP " + status + " from Discord");
        }
    }

    private static boolean newer(String a, String b) {
        try {
            // IDs are compared as unsigned 64-bit numbers, not as strings, so 100 is newer than
            // 99. A non-numeric ID never counts as newer.
            return Long.compareUnsigned(Long.parseUnsignedLong(a), Long.parseUnsignedLong(b)) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private final class MirrorAppender extends AbstractAppender {
        private MirrorAppender() {
            super("CreativeLoggerConsoleMirror", null, null, true, Property.EMPTY_ARRAY);
        }

        @Override
        public void append(LogEvent event) {
            // Any exception is swallowed, so a mirror problem never disrupts the logging call that
            // triggered it.
            try {
                String raw = event.getMessage().getFormattedMessage();
                if (raw == null) return;

                String clean = SECTION.matcher(ANSI.matcher(raw).replaceAll("")).replaceAll("");
                String level = event.getLevel().name();
                // WARN and ERROR lines are tagged because the level is otherwise lost. Other
                // levels are sent as plain text.
                if (level.equals("WARN") || level.equals("ERROR")) clean = "[" + level + "] " + clean;
                enqueue(clean);
            } catch (Exception ignored) {
            }
        }
    }
}
