package com.valvimex.discord;

import com.valvimex.CreativeLoggerPlugin;
import com.valvimex.config.Settings;
import com.valvimex.log.LogCategory;
import com.valvimex.log.LogLine;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

public class ConsoleAudit {

    /** How long a polled command stays claimable before it reads as a direct console command. */
    private static final long CLAIM_WINDOW_MS = 5_000;

    private final CreativeLoggerPlugin plugin;

    private record Pending(String command, String actor, long at) {
    }

    /** Remote commands queued by {@link ConsoleBridge} that will show up in the console log next. */
    private final ConcurrentLinkedDeque<Pending> pending = new ConcurrentLinkedDeque<>();

    public ConsoleAudit(CreativeLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    private static String normalize(String command) {
        // Leading slashes are stripped so "/say hi", "//say hi" and "say hi" all pair up as the
        // same command.
        return command == null ? "" : command.trim().replaceFirst("^/+", "");
    }

    /**
     * Called by {@link ConsoleBridge} just before it dispatches a polled command, so the attribution survives
     * the dispatch → log-line gap.
     */
    public void markRemote(String command, String actor) {
        // Stale entries are purged on every add and claim, so the deque only holds commands from
        // the last five seconds.
        expire();
        pending.addLast(new Pending(normalize(command), actor, System.currentTimeMillis()));
    }

    /**
     * Claims the remote actor for an incoming console command, or null if it didn't come through this bridge.
     * Consume-once: the first matching log line claims it, so a duplicate can only read as the console itself.
     */
    public String consumeRemote(String command) {
        expire();
        String key = normalize(command);
        Iterator<Pending> it = pending.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            // Matching is exact after normalize and takes the oldest entry first, so two queued
            // identical commands are claimed in order.
            if (p.command().equals(key)) {
                it.remove();
                return p.actor();
            }
        }
        return null;
    }

    private void expire() {
        long cutoff = System.currentTimeMillis() - CLAIM_WINDOW_MS;
        // Entries older than the window are dropped, so a log line arriving after five seconds is
        // attributed to the console itself.
        pending.removeIf(p -> p.at() < cutoff);
    }

    public void log(String actor, String command) {
        Settings settings = plugin.getSettings();
        if (!settings.isEnabled(LogCategory.CONSOLE_AUDIT)) return;

        LogLine ll = LogLine.of(LogCategory.CONSOLE_AUDIT)
                .set("source", actor)
                .set("command", Redactor.scrub(normalizeForDisplay(command)));

        String line = ll.render(plugin);
        String embedJson = ll.renderEmbedJson(plugin, null);

        if (plugin.getLocalLog() != null) plugin.getLocalLog().write(LogCategory.CONSOLE_AUDIT.getKey(), line);

        String dest = settings.getConsoleAuditDestination();
        if (dest == null || dest.isEmpty()) return;
        // The plain line is sent only when there is no embed, so a message never carries both.
        DiscordWebhook.post(plugin, dest, embedJson == null ? line : "", embedJson, false);
    }

    private static String normalizeForDisplay(String command) {
        String c = normalize(command);
        // An empty command stays empty rather than turning into a lone "/".
        return c.isEmpty() ? c : "/" + c;
    }
}
