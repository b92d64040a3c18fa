package com.valvimex.discord;

import com.valvimex.CreativeLoggerPlugin;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.scheduler.BukkitTask;

/**
 * Bounded, in-order queue that sends Discord messages over HTTP, either to a
 * webhook URL or, with an authorization token, to a channel, off the main thread.
 *
 * <p><b>Rate-limit handling:</b> this only ever runs on its async timer, never
 * on the server thread. A 429 parks the head message for {@code Retry-After}
 * and everything queued behind it waits in order.</p>
 */
public class WebhookQueue {

    private final CreativeLoggerPlugin plugin;
    // Overflow drops the oldest lines.
    private static final int MAX_QUEUE = 300;
    /**
     * Counts every send attempt, including 429s; the message is dropped once it reaches this
     * number.
     */
    private static final int MAX_ATTEMPTS = 5;
    // Upper bound on messages sent per timer run.
    private static final int MAX_POSTS_PER_RUN = 5;

    private static final class Pending {
        final String url;
        final String json;
        /** Authorization for a channel post, or null for a plain webhook URL. */
        final String auth;
        int attempts;
        /**
         * Zero until a retry sets it, so a new message is due at once.
         */
        long notBefore; // millis before which this message must not be sent

        Pending(String url, String json, String auth) {
            this.url = url;
            this.json = json;
            this.auth = auth;
        }
    }

    private final Deque<Pending> queue = new ArrayDeque<>();
    /**
     * Keeps a slow timer run from overlapping the next one; the loser of the compareAndSet simply
     * skips that tick.
     */
    private final AtomicBoolean draining = new AtomicBoolean();
    private BukkitTask task;
    /**
     * Only changed under the queue lock but read without it, so getDropped may lag slightly.
     */
    private int dropped;
    private volatile String lastError;
    private volatile long lastErrorAt;
    private volatile long lastSuccessAt;

    public WebhookQueue(CreativeLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // First run after 20 ticks, then every 20 ticks, on a scheduler thread rather than the
        // server thread.
        task = plugin.getServer().getScheduler().runTaskTimerAsynchronously(
                plugin, this::drain, 20L, 20L);
    }

    public void stop() {
        // Cancelling stops future runs; a drain already in progress may still finish its current
        // post.
        if (task != null) task.cancel();
        int left;
        synchronized (queue) {
            left = queue.size();
            queue.clear();
        }
        if (left > 0) {
            plugin.getLogger().warning(left + " queued Discord message(s) dropped on shutdown.");
        }
    }

    /**
     * Queue a message. Safe to call from any thread (it never blocks on the
     * network). Overflow drops the oldest message.
     */
    public void enqueue(String url, String json) {
        enqueue(url, json, null);
    }

    /**
     * Queue a message with an optional authorization token (channel posts).
     * The 429 handling below honors {@code Retry-After} and everything queued
     * behind waits in order.
     */
    public void enqueue(String url, String json, String auth) {
        synchronized (queue) {
            // A while loop rather than an if, so the bound holds even if the queue were somehow
            // over size.
            while (queue.size() >= MAX_QUEUE) {
                queue.pollFirst();
                dropped++;
            }
            queue.addLast(new Pending(url, json, auth));
        }
    }

    /** Drains as much as is currently due. Runs once per second. */
    private void drain() {
        if (!draining.compareAndSet(false, true)) return;
        try {
            for (int i = 0; i < MAX_POSTS_PER_RUN; i++) {
                long now = System.currentTimeMillis();
                Pending p;
                synchronized (queue) {
                    p = queue.peekFirst();
                    // Stopping at a parked head keeps order: nothing behind it may overtake it
                    // while it waits.
                    if (p == null || p.notBefore > now) return;
                    // Removed before the network call so the lock is never held during HTTP.
                    queue.pollFirst();
                }
                if (!attempt(p)) {
                    // Retry later: keep it at the head, honor the wait.
                    synchronized (queue) { queue.addFirst(p); }
                    return;
                }
            }
        } finally {
            draining.set(false);
        }
    }

    /**
     * @return true if the message is done (sent, dropped, or hopeless);
     *         false means it must be retried later.
     */
    private boolean attempt(Pending p) {
        try {
            Http.Response res = Http.post(plugin.getSettings(), p.url, p.json, p.auth);
            if (res.ok()) {
                lastSuccessAt = System.currentTimeMillis();
                return true;
            }
            if (res.status() == 429) {
                // With no usable Retry-After, waits 3 seconds; e.g. 1.5 becomes 1500 ms.
                double wait = res.retryAfterSeconds() > 0 ? res.retryAfterSeconds() : 3.0;
                return retryLater(p, (long) (wait * 1000), "Discord rate limit (429)");
            }
            if (res.status() >= 500) {
                // Server-side hiccup: exponential backoff, independent of Retry-After.
                return retryLater(p, backoff(p.attempts), "Discord error " + res.status());
            }
            // Other 4xx = bad URL/payload; retrying won't help.
            fail("Webhook error " + res.status() + ": " + res.body());
            // Returning true drops the message so a bad payload cannot block the queue forever.
            return true;
        } catch (IOException e) {
            return retryLater(p, backoff(p.attempts), "connection failed: " + e.getMessage());
        }
    }

    private boolean retryLater(Pending p, long delayMs, String reason) {
        p.attempts++;
        // With MAX_ATTEMPTS 5, the fifth failed attempt drops the message instead of scheduling a
        // sixth.
        if (p.attempts >= MAX_ATTEMPTS) {
            fail("Message dropped after " + MAX_ATTEMPTS + " attempts — " + reason);
            return true;
        }
        p.notBefore = System.currentTimeMillis() + delayMs;
        return false;
    }

    private static long backoff(int attempts) {
        // Shift by the count before increment: attempts 0,1,2,3 give 2000, 4000, 8000, 16000 ms;
        // the 60s cap only matters for larger counts.
        return Math.min(2000L << attempts, 60_000L); // 2s, 4s, 8s, 16s…, capped at 60s
    }

    private void fail(String message) {
        lastError = message;
        lastErrorAt = System.currentTimeMillis();
        plugin.getLogger().warning(message);
    }

    /** Record a success made outside this queue in the same health state. */
    void recordSuccess() { lastSuccessAt = System.currentTimeMillis(); }

    /** Record a failure (same state as {@link #fail}, minus the log line). */
    void recordError(String message) { lastError = message; lastErrorAt = System.currentTimeMillis(); }

    public int size() { synchronized (queue) { return queue.size(); } }

    public int getDropped() { return dropped; }

    public String getLastError() { return lastError; }

    public long getLastErrorAt() { return lastErrorAt; }

    public long getLastSuccessAt() { return lastSuccessAt; }
}
