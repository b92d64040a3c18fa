package com.valvimex.discord;

import com.valvimex.CreativeLoggerPlugin;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.function.Consumer;

/** Verifies a bot token against Discord off the main thread. */
public final class BotCheck {

    /** Result of a token check: {@code ok=true} with the bot's username, or an actionable error string. */
    public record Result(boolean ok, String botName, String error) {
    }

    private BotCheck() {
    }

    /**
     * Calls {@code GET /users/@me} with the token on an async thread and delivers the outcome to {@code callback}
     * back on Bukkit's main thread. Reports the bot's username on 200, or a clear reason on auth failure,
     * rate-limiting, an empty token, or a connection error.
     */
    public static void verifyAsync(CreativeLoggerPlugin plugin, String token, Consumer<Result> callback) {
        // The HTTP call runs off the main thread, and the callback is hopped back onto the main
        // thread so it can touch Bukkit state.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            Result result = verify(plugin, token);
            plugin.getServer().getScheduler().runTask(plugin, () -> callback.accept(result));
        });
    }

    private static Result verify(CreativeLoggerPlugin plugin, String token) {
        // A blank token is rejected without any network call.
        if (token == null || token.isBlank()) return new Result(false, null, "no token set");
        try {
            Http.Response res = Http.get(plugin.getSettings(),
                    "https://discord.com/api/v10/users/@me", "Bot " + token.trim(),
                    "CreativeLogger (https://modrinth.com/plugin/creative-logger, 1.2.3)");

            if (res.status() == 200) {
                JsonObject me = JsonParser.parseString(res.body()).getAsJsonObject();
                // A 200 body without a username still counts as success and reports "unknown".
                String name = me.has("username") ? me.get("username").getAsString() : "unknown";
                return new Result(true, name, null);
            }
            if (res.status() == 401)
                return new Result(false, null,
                        "Discord rejected the token (401) — paste the bot token itself, without the \"Bot \" prefix, and regenerate it if unsure");
            if (res.status() == 429) return new Result(false, null, "rate-limited by Discord (429) — try again shortly");
            return new Result(false, null, "Discord returned HTTP " + res.status());
        } catch (Exception e) {
            return new Result(false, null,
                    "could not reach Discord (" + e.getClass().getSimpleName()
                            + ") — check connectivity or the proxy: settings");
        }
    }
}
