// Stand-in for Discord's HTTP API and gateway and Modrinth's version API (not the real services): webhooks, bot channel messages, users/@me, project versions, a gateway that answers HELLO/READY/heartbeats, injected failures and proxy-style requests; driven from standard input or in-process by tests.
package standin.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class DiscordStandIn {
    public record Post(String target, JsonObject body, boolean viaProxy, String auth) {}

    private record Reply(int status, String json, String note, String retryAfter) {}

    /**
     * Only the unversioned webhook path matches, so a webhook URL under /api/v10/, which Discord
     * also accepts, gets 404 here.
     */
    private static final Pattern WEBHOOK = Pattern.compile("/api/webhooks/([^/]+)/([^/]+)");
    private static final Pattern CHANNEL = Pattern.compile("/api/v10/channels/([^/]+)/messages");
    private static final Pattern VERSIONS = Pattern.compile("/v2/project/([^/]+)/version");

    private final Map<String, String[]> bots = new HashMap<>(); // token -> {user id, name}
    private final Map<String, List<JsonObject>> channels = new HashMap<>(); // oldest first
    private final List<Post> posts = new ArrayList<>();
    private final List<JsonObject> versions = new ArrayList<>(); // newest first
    private final List<String> printed = new ArrayList<>();
    private long nextId = 1300000000000000000L;
    private long nextBotId = 1100000000000000001L;
    private int failStatus;
    private int failCount;
    private double failRetry = -1;
    private HttpServer http;
    private ExecutorService pool;
    private Gateway gateway;

    private DiscordStandIn() {}

    public static DiscordStandIn start(int port) throws IOException {
        DiscordStandIn s = new DiscordStandIn();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "discord-standin-http");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.start();
        s.gateway = s.new Gateway(port + 1);
        s.gateway.start();
        try {
            if (!s.gateway.started.await(10, TimeUnit.SECONDS)) {
                s.gateway.failure = new IOException("timed out");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            s.gateway.failure = e;
        }
        if (s.gateway.failure != null) {
            s.stop();
            throw new IOException("gateway on port " + (port + 1) + ": " + s.gateway.failure, s.gateway.failure);
        }
        return s;
    }

    public void stop() {
        http.stop(0);
        pool.shutdown();
        try {
            gateway.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void token(String token, String botName) {
        String[] old = bots.get(token);
        String id = old != null ? old[0] : Long.toUnsignedString(nextBotId++);
        bots.put(token, new String[] {id, botName});
        print("token: " + botName + " (id " + id + ")");
    }

    public synchronized void say(String channelId, String userId, String username, String text) {
        JsonObject m = message(channelId, text, new JsonArray(), userId, username, false);
        print("say: " + username + " in channel " + channelId + ": " + text + " (id " + m.get("id").getAsString() + ")");
    }

    public synchronized void release(String version, String type) {
        JsonObject v = new JsonObject();
        v.addProperty("version_number", version);
        v.addProperty("version_type", type == null || type.isBlank() ? "release" : type);
        v.addProperty("date_published", Instant.now().toString());
        versions.add(0, v);
        print("release: " + v);
    }

    public synchronized void fail(int status, int count, double retryAfterSeconds) {
        failStatus = status;
        failCount = count;
        failRetry = retryAfterSeconds;
        print("fail: next " + count + " POST(s) get " + status
                + (retryAfterSeconds < 0 ? "" : ", Retry-After " + number(retryAfterSeconds)));
    }

    public synchronized List<Post> posts() {
        return List.copyOf(posts);
    }

    public synchronized List<String> printed() {
        return List.copyOf(printed);
    }

    public synchronized boolean await(Predicate<String> printedLine, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        int checked = 0;
        while (true) {
            for (; checked < printed.size(); checked++) {
                if (printedLine.test(printed.get(checked))) {
                    return true;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        DiscordStandIn s = start(port);
        s.print("listening: http://127.0.0.1:" + port + "/ and gateway ws://127.0.0.1:" + (port + 1) + "/");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (s.command(line.trim())) {
                s.stop();
                System.exit(0);
            }
        }
        Thread.sleep(Long.MAX_VALUE); // keep serving after end of input
    }

    private boolean command(String line) {
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "token" -> token(w[1], line.split("\\s+", 3)[2]);
                case "say" -> say(w[1], w[2], w[3], line.split("\\s+", 5)[4]);
                case "release" -> release(w[1], w.length > 2 ? w[2] : "release");
                case "fail" -> fail(Integer.parseInt(w[1]), Integer.parseInt(w[2]),
                        w.length > 3 ? Double.parseDouble(w[3]) : -1);
                case "stop" -> {
                    return true;
                }
                default -> print("unknown command: " + line);
            }
        } catch (RuntimeException e) {
            print("bad command: " + line + " (" + e + ")");
        }
        return false;
    }

    private synchronized void print(String line) {
        printed.add(line);
        System.out.println(line);
        System.out.flush();
        notifyAll();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            boolean proxy = uri.isAbsolute();
            String method = ex.getRequestMethod();
            String query = uri.getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            Reply r;
            try {
                r = route(method, uri.getRawPath(), query, body, ex.getRequestHeaders().getFirst("Authorization"), proxy);
            } catch (NumberFormatException e) {
                r = new Reply(400, error("Invalid Form Body", 50035), "rejected: " + e.getMessage(), null);
            } catch (RuntimeException e) {
                r = new Reply(500, error("500: Internal Server Error", 0), "error: " + e, null);
            }
            print(method + " " + uri.getRawPath() + (query == null ? "" : "?" + query) + " -> " + r.status
                    + (proxy ? " (via proxy)" : "") + (r.note == null ? "" : " " + r.note));
            // Only an injected failure sets Retry-After; no X-RateLimit headers are ever sent,
            // unlike Discord.
            if (r.retryAfter != null) {
                ex.getResponseHeaders().set("Retry-After", r.retryAfter);
            }
            if (r.json == null) {
                ex.sendResponseHeaders(r.status, -1);
            } else {
                byte[] out = r.json.getBytes(UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(r.status, out.length);
                ex.getResponseBody().write(out);
            }
        } finally {
            ex.close();
        }
    }

    private synchronized Reply route(String method, String path, String query, String body, String auth, boolean proxy) {
        boolean post = method.equals("POST");
        boolean get = method.equals("GET");
        Matcher wh = WEBHOOK.matcher(path);
        Matcher ch = CHANNEL.matcher(path);
        boolean isWebhook = wh.matches();
        boolean isChannel = ch.matches();
        if (post && (isWebhook || isChannel) && failCount > 0) {
            failCount--;
            JsonObject e = new JsonObject();
            if (failStatus == 429) {
                e.addProperty("message", "You are being rate limited.");
                e.addProperty("retry_after", Math.max(failRetry, 0));
                e.addProperty("global", false);
            } else {
                e.addProperty("message", failStatus + ": stand-in failure");
                e.addProperty("code", 0);
            }
            return new Reply(failStatus, e.toString(), "failed (injected, " + failCount + " left)",
                    failRetry < 0 ? null : number(failRetry));
        }
        // Any webhook id and token are accepted and nothing is stored in a channel; Discord
        // rejects an unknown webhook with 404 and answers ?wait=true with 200 and the message,
        // where this always gives 204 with no body.
        if (post && isWebhook) {
            JsonObject o = object(body);
            Reply bad = check(o);
            if (bad != null) {
                return bad;
            }
            posts.add(new Post("webhook " + wh.group(1) + "/" + wh.group(2), o, proxy, auth));
            return new Reply(204, null, o.toString(), null);
        }
        // The user object carries only id, username and bot, far fewer fields than Discord's.
        if (path.equals("/api/v10/users/@me") && get) {
            String[] bot = bot(auth);
            return bot == null ? unauthorized() : new Reply(200, user(bot[0], bot[1], true).toString(), bot[1], null);
        }
        // Any channel id is accepted with no existence or permission check, where Discord would
        // answer 404 or 403.
        if (post && isChannel) {
            String[] bot = bot(auth);
            if (bot == null) {
                return unauthorized();
            }
            JsonObject o = object(body);
            Reply bad = check(o);
            if (bad != null) {
                return bad;
            }
            JsonArray embeds = o.get("embeds") instanceof JsonArray a ? a.deepCopy() : new JsonArray();
            JsonObject m = message(ch.group(1), content(o), embeds, bot[0], bot[1], true);
            posts.add(new Post("channel " + ch.group(1), o, proxy, auth));
            return new Reply(200, m.toString(), "as " + bot[1] + " " + o, null);
        }
        if (get && isChannel) {
            if (bot(auth) == null) {
                return unauthorized();
            }
            // A channel exists here only once say or a post has put a message in it; until then a
            // read gets 404.
            List<JsonObject> list = channels.get(ch.group(1));
            if (list == null) {
                return new Reply(404, error("Unknown Channel", 10003), null, null);
            }
            Map<String, String> q = query(query);
            // No range check on limit: Discord accepts only 1 to 100, while here 0 or less gives
            // an empty list and more than 100 is used as is; before and around are ignored.
            int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 50;
            List<JsonObject> picked = list;
            if (q.containsKey("after")) { // like Discord: the messages right after `after`
                long after = Long.parseUnsignedLong(q.get("after"));
                picked = list.stream()
                        .filter(m -> Long.compareUnsigned(Long.parseUnsignedLong(m.get("id").getAsString()), after) > 0)
                        .limit(Math.max(limit, 0)).toList();
            }
            JsonArray out = new JsonArray();
            for (int i = picked.size() - 1; i >= 0 && out.size() < limit; i--) {
                out.add(picked.get(i));
            }
            return new Reply(200, out.toString(), out.size() + " message(s)", null);
        }
        // Any project id gets the same list, query filters such as loaders and game_versions are
        // ignored, and each entry holds only version_number, version_type and date_published, far
        // fewer fields than Modrinth returns.
        if (get && VERSIONS.matcher(path).matches()) {
            JsonArray out = new JsonArray();
            versions.forEach(out::add);
            return new Reply(200, out.toString(), out.size() + " version(s)", null);
        }
        return new Reply(404, error("404: Not Found", 0), null, null);
    }

    private JsonObject message(String channel, String content, JsonArray embeds, String userId, String username, boolean bot) {
        JsonObject m = new JsonObject();
        m.addProperty("id", Long.toUnsignedString(nextId++));
        m.addProperty("channel_id", channel);
        m.addProperty("content", content);
        m.add("embeds", embeds);
        m.add("author", user(userId, username, bot));
        m.addProperty("timestamp", Instant.now().toString());
        channels.computeIfAbsent(channel, k -> new ArrayList<>()).add(m);
        return m;
    }

    private static JsonObject user(String id, String username, boolean bot) {
        JsonObject u = new JsonObject();
        u.addProperty("id", id);
        u.addProperty("username", username);
        if (bot) {
            u.addProperty("bot", true);
        }
        return u;
    }

    private String[] bot(String auth) {
        return auth != null && auth.startsWith("Bot ") ? bots.get(auth.substring(4).trim()) : null;
    }

    private static Reply check(JsonObject o) {
        if (o == null) {
            return new Reply(400, error("Cannot send an empty message", 50006), "rejected: not a JSON object", null);
        }
        String content = content(o);
        boolean hasEmbeds = o.get("embeds") instanceof JsonArray a && !a.isEmpty();
        // Only content and embeds count; Discord also accepts a message carrying just attachments,
        // stickers, components or a poll, which this rejects as empty.
        if (content.isEmpty() && !hasEmbeds) {
            return new Reply(400, error("Cannot send an empty message", 50006), "rejected: empty " + o, null);
        }
        if (content.codePointCount(0, content.length()) > 2000) {
            return new Reply(400, error("Invalid Form Body: content must be 2000 or fewer in length.", 50035),
                    "rejected: content over 2000 characters", null);
        }
        return null;
    }

    private static String content(JsonObject o) {
        return o.get("content") instanceof JsonElement e && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static JsonObject object(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static Map<String, String> query(String query) {
        Map<String, String> q = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        }
        return q;
    }

    private static Reply unauthorized() {
        return new Reply(401, error("401: Unauthorized", 0), null, null);
    }

    private static String error(String message, int code) {
        JsonObject e = new JsonObject();
        e.addProperty("message", message);
        e.addProperty("code", code);
        return e.toString();
    }

    private static String number(double d) {
        return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
    }

    private void gatewayMessage(WebSocket conn, String text) {
        JsonObject o = object(text);
        int op = o != null && o.get("op") instanceof JsonElement e && e.isJsonPrimitive() ? e.getAsInt() : -1;
        JsonObject d = o != null && o.get("d") instanceof JsonObject x ? x : new JsonObject();
        String name = conn.getAttachment() instanceof String n ? n : "(not identified)";
        if (op == 1) {
            print("gateway: " + name + " heartbeat");
            conn.send("{\"op\":11}");
        } else if (op == 2) {
            String token = d.get("token") instanceof JsonElement t && t.isJsonPrimitive() ? t.getAsString() : "";
            String[] bot;
            synchronized (this) {
                bot = bots.get(token.startsWith("Bot ") ? token.substring(4) : token);
            }
            if (bot == null) {
                print("gateway: unknown token, closing with 4004");
                conn.close(4004, "Authentication failed.");
                return;
            }
            conn.setAttachment(bot[1]);
            print("gateway: " + bot[1] + " identified, presence " + d.get("presence"));
            JsonObject ready = new JsonObject();
            ready.addProperty("v", 10);
            ready.add("user", user(bot[0], bot[1], true));
            ready.addProperty("session_id", UUID.randomUUID().toString().replace("-", ""));
            JsonObject msg = new JsonObject();
            msg.addProperty("op", 0);
            msg.addProperty("t", "READY");
            // Sequence 1 is fixed since READY is the only dispatch ever sent; no MESSAGE_CREATE or
            // other events follow, and READY holds only v, user and session_id.
            msg.addProperty("s", 1);
            msg.add("d", ready);
            conn.send(msg.toString());
        } else {
            // Other opcodes, such as resume (6), are only printed and never answered, where
            // Discord would reply with RESUMED or an invalid session.
            print("gateway: " + name + " op " + op + " " + (o != null && o.has("d") ? o.get("d") : text));
        }
    }

    private final class Gateway extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Gateway(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            print("gateway: connect " + handshake.getResourceDescriptor());
            conn.send("{\"op\":10,\"d\":{\"heartbeat_interval\":41250}}");
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            gatewayMessage(conn, message);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            String name = conn.getAttachment() instanceof String n ? n + " " : "";
            print("gateway: " + name + "closed " + code + (reason == null || reason.isEmpty() ? "" : " " + reason));
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                failure = ex;
                started.countDown();
            } else {
                print("gateway: error " + ex);
            }
        }
    }
}
