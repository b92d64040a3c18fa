package com.valvimex.discord;

import com.valvimex.CreativeLoggerPlugin;
import com.valvimex.config.Settings;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the bot's "online" presence by keeping a WebSocket open to Discord's gateway, like a normal
 * bot process would. Webhooks alone always show a bot offline, so this only runs when presence is
 * enabled in the settings.
 *
 * <p>Lean on purpose: it only identifies, heartbeats, and reconnects. It requests zero intents and
 * only looks at READY among the dispatched events. The connection is driven from one worker thread,
 * so it never blocks the game thread.
 */
public class GatewayPresence {

    // Override with -Dcreativelogger.gateway=<wss url> to point at a fake gateway in tests.
    private static String gatewayUrl() {
        // An unset or blank property falls back to the public gateway, so an empty override cannot
        // point the connection nowhere.
        String override = System.getProperty("creativelogger.gateway", "");
        return override.isBlank() ? "wss://gateway.discord.gg/?v=10&encoding=json" : override;
    }

    /**
     * Maps the configured activity word to the gateway's numeric activity type; null, unknown
     * words and mixed case that matches none of the three all fall back to 3.
     */
    private static int activityType(String activity) {
        return switch (activity == null ? "" : activity.toLowerCase(Locale.ROOT)) {
            case "playing" -> 0;
            case "listening" -> 2;
            case "competing" -> 5;
            default -> 3; // watching
        };
    }

    /**
     * Failures count per retry, so at most nine reconnects are scheduled before presence stops for
     * good.
     */
    private static final int MAX_CONSECUTIVE_FAILURES = 10; // give up for real at this point
    /**
     * Counted over a sliding hour in connect, independent of the failure count, so even retries
     * that keep resetting failures are still bounded.
     */
    private static final int MAX_ATTEMPTS_PER_HOUR = 20;    // hard stop on connections/hour
    private static final int STABLE_MINUTES = 10;           // a session this long resets the failure count
    private static final int MIN_BACKOFF_SECONDS = 15;
    private static final int MAX_BACKOFF_SECONDS = 15 * 60;
    private static final int RATE_LIMIT_BACKOFF_SECONDS = 10 * 60;
    /**
     * 10 minutes is 600,000 ms; the long suffix keeps the product from being computed in int.
     */
    private static final long STABLE_MS = STABLE_MINUTES * 60_000L;
    private static final long HOUR_MS = 60 * 60_000L;

    private final CreativeLoggerPlugin plugin;
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Touched only on the worker thread after start, apart from the clear in start, which runs
     * before the scheduler is handed any work.
     */
    private final Deque<Long> attempts = new ArrayDeque<>(); // attempt timestamps, last hour

    // Worker-thread state (except `generation`, which is reset across threads).
    private volatile ScheduledExecutorService scheduler; // created only on the game thread (start)
    private volatile HttpClient client;
    /**
     * Every session captures the value it was started with; bumping it makes all callbacks,
     * heartbeats and retries from older sessions drop out.
     */
    private volatile int generation;
    private volatile WebSocket socket;
    private volatile ScheduledFuture<?> heartbeat;
    private int failures;             // consecutive failures; reset only by a session that lasted STABLE_MINUTES
    private int backoffSeconds = MIN_BACKOFF_SECONDS;
    private long connectedAt;         // when this session got READY (0 = not currently healthy)
    /**
     * Updated from listener threads and read when building heartbeats; -1 means no sequence seen
     * yet, sent as a JSON null.
     */
    private volatile int lastSequence = -1;
    private volatile boolean awaitingAck;
    private volatile String statusLine = "off";

    public GatewayPresence(CreativeLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    /** A one-line, present-tense description of the connection, for {@code /creativelog status}. */
    public String getStatusLine() {
        return statusLine;
    }

    /** Starts the connection if enabled. Safe to call more than once; the second call is a no-op. */
    public void start() {
        Settings s = plugin.getSettings();
        // Presence needs both a token and the toggle; otherwise the status says off and nothing is
        // created.
        if (s.getBotToken().isEmpty() || !s.isPresenceEnabled()) {
            statusLine = "off";
            return;
        }
        if (s.getProxy() != Proxy.NO_PROXY) {
            // The gateway connection cannot go through the configured proxy, so it stays off instead of
            // connecting directly while everything else goes through the proxy.
            plugin.getLogger().info("Bot presence is off: a proxy is configured, and the gateway connection cannot use it. Logging over the proxy is unaffected.");
            statusLine = "off (a proxy is configured)";
            return;
        }
        // Only the first caller past this point builds a scheduler; a second start while running
        // returns here.
        if (!running.compareAndSet(false, true)) return;

        // A scheduler left from an earlier run is discarded so the new run gets its own thread.
        shutdownScheduler(); // a stopped scheduler cannot be restarted, so make a fresh one each start
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "CreativeLogger-Presence");
            // Daemon, so a forgotten presence thread never keeps the JVM alive on shutdown.
            t.setDaemon(true);
            return t;
        });
        // Counters reset here rather than in stop so a give-up followed by reload begins from a
        // clean backoff.
        failures = 0;
        backoffSeconds = MIN_BACKOFF_SECONDS;
        connectedAt = 0;
        attempts.clear();
        statusLine = "connecting";
        onScheduler(this::connect);
    }

    /** Stops reconnecting and closes the socket. Leaves webhooks untouched. */
    public void stop() {
        running.set(false);
        // Bumped before the socket is closed, so the close callback it triggers is treated as
        // stale and does not schedule a retry.
        generation++;
        statusLine = "off";
        cancelHeartbeat();
        closeSocket(true);
        shutdownScheduler();
        shutdownClient();
    }

    /** Stop (if running) then start again with fresh settings. */
    public void restart() {
        stop();
        start();
    }

    /** Runs work on the presence worker thread. No-op if the presence system is not running. */
    private void onScheduler(Runnable task) {
        ScheduledExecutorService s = scheduler;
        if (s == null) return;
        try {
            s.execute(task);
        } catch (Exception ignored) {
            // The scheduler was shut down between the null check and the execute call. Harmless.
        }
    }

    // ---- connection ----

    private void connect() {
        // A reconnect scheduled before stop or give-up can still fire; it does nothing once
        // running is false.
        if (!running.get()) return;

        // Hard cap on connection attempts per hour, as a safety net for any retry loop bug.
        long now = System.currentTimeMillis();
        // Timestamps older than an hour fall off the front; the deque is in time order because
        // only this method appends.
        while (!attempts.isEmpty() && now - attempts.peekFirst() > HOUR_MS) {
            attempts.pollFirst();
        }
        if (attempts.size() >= MAX_ATTEMPTS_PER_HOUR) {
            giveUp("more than " + MAX_ATTEMPTS_PER_HOUR + " connection attempts in an hour");
            return;
        }
        attempts.addLast(now);

        // Each attempt gets a new generation, so a late result from an earlier buildAsync is
        // aborted instead of adopted.
        final int gen = ++generation;
        HttpClient c = httpClient();
        if (c == null) {
            retry(gen, "could not create an HTTP client", 0);
            return;
        }

        statusLine = "connecting";
        try {
            c.newWebSocketBuilder()
                    .connectTimeout(Duration.ofSeconds(15))
                    .buildAsync(URI.create(gatewayUrl()), new Handler(gen))
                    .whenComplete((ws, err) -> {
                        if (err != null) {
                            // Report the underlying cause so the failure can be told apart, and retry.
                            retry(gen, "connect failed: " + rootCause(err), 0);
                            return;
                        }
                        // Keep the socket on the worker thread, unless this session was already replaced.
                        onScheduler(() -> {
                            // The open may finish after a retry or stop moved on; such a socket is
                            // closed rather than stored.
                            if (gen != generation || !running.get()) {
                                abort(ws);
                            } else {
                                socket = ws;
                            }
                        });
                    });
        } catch (Exception e) {
            retry(gen, "connect threw " + e.getClass().getSimpleName(), 0);
        }
    }

    /**
     * The HTTP client used to open the gateway connection, created lazily and reused across reconnects.
     * With a proxy configured, {@link #start} never calls this at all: the gateway connection is off.
     */
    private HttpClient httpClient() {
        // Reused across reconnects so each retry does not spin up new selector threads; stop and
        // give-up null it to force a fresh one.
        if (client != null) return client;
        try {
            client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        } catch (Exception e) {
            return null;
        }
        return client;
    }

    /** Schedules a reconnect with exponential backoff (with jitter), or gives up after too many failures. */
    private void retry(int gen, String why, int minBackoffSeconds) {
        onScheduler(() -> {
            // Several failure signals for one session (error, close, missed ACK) all funnel here;
            // only the first still matches the generation, so one drop schedules one reconnect.
            if (gen != generation || !running.get()) return;
            // Bumped before anything else so the heartbeat and listener of the dead session stop
            // acting immediately.
            generation++; // invalidate this session's socket and heartbeat
            cancelHeartbeat();
            closeSocket(false);

            // Only a session that held READY for a while counts as healthy enough to forgive the failures
            // so far. A connection that dies right after READY never resets the counter, so it still
            // trips the give-up cap.
            boolean wasHealthy = connectedAt > 0 && System.currentTimeMillis() - connectedAt >= STABLE_MS;
            connectedAt = 0;
            if (wasHealthy) {
                failures = 0;
                backoffSeconds = MIN_BACKOFF_SECONDS;
            }

            failures++;
            if (failures >= MAX_CONSECUTIVE_FAILURES) {
                giveUp(why);
                return;
            }
            // A rate-limit close passes 600 here, lifting the delay above the normal schedule
            // without lowering a larger current backoff.
            int base = Math.max(backoffSeconds, minBackoffSeconds);
            // Example: base 60 adds 0 to 14 seconds; base 15 adds 0 to 2. The max keeps nextInt
            // from getting 0 for small bases.
            int delay = base + ThreadLocalRandom.current().nextInt(Math.max(1, base / 4)); // add up to 25% jitter
            // Doubles from the base just used: 15, 30, 60 ... capped at 900 seconds.
            backoffSeconds = Math.min(base * 2, MAX_BACKOFF_SECONDS);
            statusLine = "reconnecting in " + delay + "s";
            plugin.getLogger().fine("Presence gateway reconnecting in " + delay + "s (" + why + ")");
            ScheduledExecutorService s = scheduler;
            if (s == null) return; // already stopped
            try {
                s.schedule(this::connect, delay, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // The scheduler shut down between the null check and the schedule call.
            }
        });
    }

    /** Gives up completely and tells the admin how to re-enable it. Webhooks are unaffected. */
    private void giveUp(String why) {
        // Only one of giveUp or fatal ever runs per start; a later call finds running already
        // false.
        if (!running.compareAndSet(true, false)) return;
        cancelHeartbeat();
        closeSocket(false);
        shutdownClient();
        // The scheduler is left in place; with running false every queued task returns at once,
        // and the next start replaces it.
        statusLine = "stopped — " + why;
        plugin.getLogger().warning("Bot presence gave up: " + why
                + ". The bot will show offline; webhook logging and bot channels are unaffected."
                + " Fix the cause and run /creativelog reload to try again.");
    }

    /** Gives up completely because reconnecting can never help (a rejected token, a refused connection). */
    private void fatal(String message) {
        if (!running.compareAndSet(true, false)) return;
        cancelHeartbeat();
        closeSocket(false);
        shutdownClient();
        statusLine = "stopped — " + message;
        plugin.getLogger().warning("Bot presence stopped: " + message
                + " Presence is off; webhook logging and bot channels are unaffected. Run /creativelog reload once it is fixed.");
    }

    private void cancelHeartbeat() {
        ScheduledFuture<?> h = heartbeat;
        heartbeat = null;
        if (h != null) h.cancel(false);
    }

    private void closeSocket(boolean graceful) {
        WebSocket s = socket;
        // Cleared before closing so no other path can act on the same socket twice.
        socket = null;
        if (s == null) return;
        if (graceful) {
            try {
                s.sendClose(WebSocket.NORMAL_CLOSURE, "shutting down");
            } catch (Exception ignored) {
                // Already closed. Nothing to send.
            }
        }
        abort(s);
    }

    /** Invalidates a session: close it now, then discard anything the server sends (a late READY, for example). */
    private static void abort(WebSocket s) {
        try {
            s.abort();
        } catch (Exception ignored) {
            // Already closed. Harmless.
        }
    }

    private void shutdownScheduler() {
        ScheduledExecutorService s = scheduler;
        scheduler = null;
        if (s != null) s.shutdownNow();
    }

    /** Frees the HTTP client's selector and receiver threads instead of waiting out the idle timeout. */
    private void shutdownClient() {
        HttpClient c = client;
        client = null;
        if (c == null) return;
        try {
            c.shutdownNow();
        } catch (Exception ignored) {
            // Already shut down.
        }
    }

    /** The first real cause at the bottom of a connect failure, not the generic "ExecutionException" wrapper. */
    private static String rootCause(Throwable t) {
        Throwable cur = t;
        while (cur.getCause() != null && cur.getCause() != cur) cur = cur.getCause();
        String msg = cur.getMessage();
        return cur.getClass().getSimpleName() + (msg == null || msg.isBlank() ? "" : ": " + msg);
    }

    // ---- one live connection ----

    private class Handler implements WebSocket.Listener {
        private final int gen;
        private final StringBuilder buffer = new StringBuilder();

        Handler(int gen) {
            this.gen = gen;
        }

        /** True, and silently closed, if this callback is for a session we have already given up on. */
        private boolean stale(WebSocket ws) {
            if (gen == generation && running.get()) return false;
            // Discards this listener's messages once its session is over, e.g. a late READY after
            // a retry.
            abort(ws); // invalidates this socket; we never touch it again, so its messages cannot reach us
            return true;
        }

        @Override
        public void onOpen(WebSocket ws) {
            // The listener receives nothing until it requests; each onText asks for exactly one
            // more.
            ws.request(1); // open the flow one message at a time; onText re-arms it below
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            if (stale(ws)) return null;
            // A message can arrive in several fragments; they are joined until the last one.
            buffer.append(data);
            if (last) {
                String json = buffer.toString();
                buffer.setLength(0);
                try {
                    handle(ws, JsonParser.parseString(json).getAsJsonObject());
                } catch (Exception ignored) {
                    // A message we cannot parse is skipped, not treated as fatal.
                }
            }
            // Re-armed even after an unparseable message, otherwise the flow would stall.
            ws.request(1); // ask for the next message
            return null;
        }

        private void handle(WebSocket ws, JsonObject msg) {
            // A message without op gets -1 and falls to the ignore branch.
            int op = msg.has("op") && !msg.get("op").isJsonNull() ? msg.get("op").getAsInt() : -1;
            if (msg.has("s") && !msg.get("s").isJsonNull()) {
                // Every message carrying a sequence updates it, so the next heartbeat reports the
                // latest one.
                lastSequence = msg.get("s").getAsInt();
            }
            switch (op) {
                case 10 -> { // HELLO: the gateway tells us how often to heartbeat, then we identify
                    long interval = msg.getAsJsonObject("d").get("heartbeat_interval").getAsLong();
                    // The heartbeat loop is set up on the worker thread, while identify is sent
                    // straight from the listener thread.
                    onScheduler(() -> {
                        if (gen != generation || !running.get()) return;
                        startHeartbeat(ws, gen, interval);
                    });
                    identify(ws, gen);
                }
                case 11 -> awaitingAck = false; // heartbeat acknowledged
                case 1 -> { // the gateway asked for an immediate heartbeat
                    // Set first so the periodic heartbeat sees an outstanding ACK if none arrives.
                    awaitingAck = true;
                    send(ws, gen, heartbeatPayload());
                }
                case 0 -> { // DISPATCH: we request no intents, but count READY to mark the session healthy
                    String type = msg.has("t") && !msg.get("t").isJsonNull() ? msg.get("t").getAsString() : "";
                    if ("READY".equals(type)) {
                        onScheduler(() -> {
                            if (gen != generation || !running.get()) return;
                            connectedAt = System.currentTimeMillis();
                            statusLine = "connected";
                            plugin.getLogger().info("Discord bot is online (presence connected).");
                        });
                    }
                }
                case 7, 9 -> retry(gen, op == 7 ? "gateway asked us to reconnect" : "session invalidated", 0);
                default -> { /* ignore anything else */ }
            }
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            // A close on a replaced or stopped session is ignored, including the one stop itself
            // causes.
            if (gen != generation || !running.get()) return null;
            String detail = (reason == null || reason.isBlank()) ? "" : ": " + reason;
            switch (statusCode) {
                // Reconnecting can never help from these, so stop instead of retrying forever.
                case 4004 -> fatal("Discord rejected the bot token (bot.token). Check it is the bot token"
                        + " from the Bot tab, and that it has not been regenerated.");
                case 4010, 4011, 4012, 4013, 4014 -> fatal("Discord refused the gateway connection (close code "
                        + statusCode + detail + ").");
                // Rate limits: back off far longer than the normal schedule.
                case 4008, 4009 -> retry(gen, "Discord is rate-limiting the gateway (close " + statusCode + detail + ")",
                        RATE_LIMIT_BACKOFF_SECONDS);
                default -> retry(gen, "closed " + statusCode + detail, 0);
            }
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            retry(gen, "error " + rootCause(error), 0);
        }
    }

    // ---- gateway ops ----

    private void identify(WebSocket ws, int gen) {
        Settings s = plugin.getSettings();

        String text = s.getPresenceText();
        String status = s.getPresenceStatus(); // online | idle | dnd | invisible
        JsonObject activity = new JsonObject();
        activity.addProperty("name", text);
        activity.addProperty("type", activityType(s.getPresenceActivity()));

        JsonArray activities = new JsonArray();
        // A blank text sends an empty activity list rather than an activity with an empty name.
        if (!text.isBlank()) activities.add(activity);

        JsonObject presence = new JsonObject();
        presence.add("activities", activities);
        presence.addProperty("status", status);
        presence.addProperty("afk", false);

        JsonObject properties = new JsonObject();
        // The os name from the JVM, or "linux" when that property is unset.
        properties.addProperty("os", System.getProperty("os.name", "linux"));
        properties.addProperty("browser", "CreativeLogger");
        properties.addProperty("device", "CreativeLogger");

        JsonObject d = new JsonObject();
        d.addProperty("token", s.getBotToken());
        d.addProperty("intents", 0); // no intents at all: no events beyond the basics are needed
        d.add("properties", properties);
        d.add("presence", presence);

        JsonObject identify = new JsonObject();
        identify.addProperty("op", 2);
        identify.add("d", d);
        send(ws, gen, identify.toString());
    }

    private void startHeartbeat(WebSocket ws, int gen, long intervalMs) {
        cancelHeartbeat(); // a HELLO can in principle arrive twice; make sure only one loop runs
        ScheduledExecutorService s = scheduler;
        if (s == null) return; // already stopped
        awaitingAck = false;
        // The first beat waits a random 10% to 90% of the interval; e.g. 41,250 ms gives 4,125 to
        // 37,125 ms.
        long first = (long) (intervalMs * ThreadLocalRandom.current().nextDouble(0.1, 0.9));
        try {
            heartbeat = s.scheduleAtFixedRate(() -> {
                if (gen != generation || !running.get()) {
                    cancelHeartbeat();
                    return;
                }
                // An ACK still outstanding at the next tick means one full interval passed without
                // a reply.
                if (awaitingAck) {
                    // The previous heartbeat was never acknowledged, so the connection is dead.
                    retry(gen, "no heartbeat ACK", 0);
                    return;
                }
                awaitingAck = true;
                send(ws, gen, heartbeatPayload());
            }, first, intervalMs, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
            // The scheduler shut down between the null check and the schedule call.
        }
    }

    private String heartbeatPayload() {
        JsonObject hb = new JsonObject();
        hb.addProperty("op", 1);
        // Before any sequence is known the payload carries d as null instead of a number.
        if (lastSequence >= 0) hb.addProperty("d", lastSequence);
        else hb.add("d", null);
        return hb.toString();
    }

    private void send(WebSocket ws, int gen, String json) {
        try {
            ws.sendText(json, true);
        } catch (Exception e) {
            // A failed send reconnects through retry, which ignores it if the session already
            // changed.
            retry(gen, "send failed: " + e.getClass().getSimpleName(), 0);
        }
    }
}
