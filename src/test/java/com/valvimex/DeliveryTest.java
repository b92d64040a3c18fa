/*
 * Tests the webhook delivery queue against s.discord, which records posts, prints each request and
 * can be told to answer with chosen status codes. The tests cover rate-limit waits, server-error
 * retries, dropped posts, bot-token channel posts, truncation, mention control, format templates
 * and proxying. chatServer gives each test a server with chat logging on and a player already
 * joined, so a test only has to send chat lines and await posts. Failed attempts never become
 * posts, so they are observed through the endpoint's printed log via awaitPrinted. Error reports
 * are read through creativelog status or the queue's getLastError.
 */
package com.valvimex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.valvimex.discord.DiscordWebhook;

import standin.discord.DiscordStandIn;

class DeliveryTest {

    /**
     * A destination of this 18-digit shape is treated as a bot channel, not a webhook URL.
     */
    static final String CHANNEL = "123456789012345678";

    /**
     * Extra key/value pairs are applied after the chat defaults, so they can override them. The
     * join comes last because chat lines need a joined player.
     */
    static TestServer chatServer(Object... more) throws Exception {
        TestServer s = new TestServer().config("logging.chat.enabled", true, "webhooks.chat", TestServer.HOOK);
        s.config(more);
        s.enable();
        return s.line("@Alex join");
    }

    void awaitPrinted(TestServer s, String text) {
        // On timeout, the failure message includes everything the endpoint printed.
        assertTrue(s.discord.await(l -> l.contains(text), TestServer.WAIT_MS), "stand-in printed: " + s.discord.printed());
    }

    @Test
    void queuedLinesWaitOutA429RetryAfterAndKeepTheirOrder() throws Exception {
        try (TestServer s = chatServer()) {
            // The next post gets one 429 carrying a Retry-After of 5 seconds.
            s.discord.fail(429, 1, 5);
            s.line("@Alex chat one").line("@Alex chat two").line("@Alex chat three");
            awaitPrinted(s, "-> 429");
            // Timing starts once the 429 has been seen, so the measured gap covers only the wait
            // before the retry.
            long rateLimited = System.currentTimeMillis();
            s.awaitPost("three");
            // Retry-After 5 is honoured: the queue's own 3 s default would have retried a second or more sooner.
            assertTrue(System.currentTimeMillis() - rateLimited >= 4500);
            // The lines arrive in send order, so the rate-limited first line is retried before the
            // lines queued behind it.
            assertEquals(List.of("💬 Alex: one", "💬 Alex: two", "💬 Alex: three"), s.contents());
        }
    }

    @Test
    void serverErrorsAreRetriedAndBadOrHopelessPostsDroppedWithTheErrorInStatus() throws Exception {
        try (TestServer s = chatServer()) {
            // A single 500 with no Retry-After.
            s.discord.fail(500, 1, -1);
            s.line("@Alex chat retried");
            s.awaitPost("retried");
            // The printed 500 proves the first attempt failed and the delivered post is a retry.
            awaitPrinted(s, "-> 500");

            s.discord.fail(400, 1, -1);
            // A 400 is not retried: "rejected" never reaches the contents, and the next line still
            // goes out.
            s.line("@Alex chat rejected").line("@Alex chat after");
            s.awaitPost("after");
            s.line("creativelog status");
            s.await("Last send error: Webhook error 400: ");

            // A message still rate limited at its fifth attempt is given up.
            s.discord.fail(429, 5, 0.01);
            s.line("@Alex chat hopeless").line("@Alex chat last");
            s.awaitPost("last");
            s.line("creativelog status");
            s.await("Last send error: Message dropped after 5 attempts — Discord rate limit (429)");
            // Only the retried and later lines were delivered; the rejected and hopeless ones are
            // absent.
            assertEquals(List.of("💬 Alex: retried", "💬 Alex: after", "💬 Alex: last"), s.contents());
        }
    }

    @Test
    void channelIdsPostThroughTheBotToken() throws Exception {
        TestServer s = new TestServer();
        // Closing the already-built server this way shuts it down even when the config or enable
        // step throws.
        try (s) {
            // Registers "bot-token" as a valid token for a bot named Logger before enable, so the
            // bot can log in.
            s.discord.token("bot-token", "Logger");
            s.config("logging.chat.enabled", true, "webhooks.chat", CHANNEL, "bot.enabled", true, "bot.token", "bot-token");
            s.enable();
            s.line("@Alex join").line("@Alex chat via bot");
            DiscordStandIn.Post p = s.awaitPost("via bot");
            // A channel id is posted to the channel endpoint with an Authorization header of "Bot
            // " plus the token.
            assertEquals("channel " + CHANNEL, p.target());
            assertEquals("Bot bot-token", p.auth());
        }
    }

    @Test
    void messagesAreCutToDiscordsLimitAndMentionOnlyWhenAllowed() throws Exception {
        try (TestServer s = chatServer()) {
            DiscordWebhook.postContent(s.plugin, TestServer.HOOK, "x".repeat(2500), false);
            DiscordWebhook.postContent(s.plugin, TestServer.HOOK, "<@42> ping", true);
            JsonObject cut = s.awaitPost("xxx").body();
            // 2500 characters are cut to 2000, Discord's content limit. With mentions off, the
            // body carries an empty parse list so nothing pings.
            assertEquals(2000, cut.get("content").getAsString().length());
            assertEquals("[]", cut.getAsJsonObject("allowed_mentions").get("parse").toString());
            // With mentions allowed, allowed_mentions is left out entirely.
            assertFalse(s.awaitPost("ping").body().has("allowed_mentions"));

            // A channel id with the bot off posts nothing and says why.
            DiscordWebhook.postContent(s.plugin, CHANNEL, "nowhere", false);
            // Nothing is queued, and the reason is kept as the last error.
            assertEquals(0, s.plugin.getWebhookQueue().size());
            assertEquals("Bot channel " + CHANNEL + " needs the bot (bot.enabled + bot.token in config.yml)",
                    s.plugin.getWebhookQueue().getLastError());
        }
    }

    @Test
    void formatTemplatesAndEmbedsShapeThePostedLines() throws Exception {
        // Job 18 end to end; FormatTest (package config) can't reach TestServer.
        try (TestServer s = chatServer("logging.connections.enabled", true, "webhooks.connections", TestServer.HOOK,
                "server-name", "Hub", "format.chat", "{player} said {message} on {server} {nope}",
                "format.connections.embed.title", "{player}", "format.connections.embed.description", "{action}",
                "format.connections.embed.color", "#ff0000", "format.connections.embed.footer", "{server}")) {
            s.line("@Alex chat hi");
            s.awaitPost("said hi");
            // The connections post is found by its title, which the embed template fills with the
            // player name.
            JsonObject embed = s.awaitPost("\"title\":\"Alex\"").body().getAsJsonArray("embeds").get(0).getAsJsonObject();
            assertEquals("joined (first join!)", embed.get("description").getAsString());
            // "#ff0000" is parsed as hex into the integer 16711680.
            assertEquals(0xff0000, embed.get("color").getAsInt());
            assertEquals("Hub", embed.getAsJsonObject("footer").get("text").getAsString());
            assertTrue(s.contents().contains("Alex said hi on Hub"), s.contents().toString());
        }
    }

    @Test
    void discordAndModrinthTrafficGoesThroughTheHttpProxy() throws Exception {
        TestServer s = new TestServer();
        try (s) {
            // The endpoint advertises a release, so the plugin's version check gets a 200 answer.
            s.discord.release("9.9.9", "release");
            // The proxy is the endpoint's own port, so both Discord posts and the Modrinth version
            // check have to pass through it.
            s.config("logging.chat.enabled", true, "webhooks.chat", TestServer.HOOK, "proxy.enabled", true,
                    "proxy.type", "HTTP", "proxy.host", "127.0.0.1", "proxy.port", s.port);
            s.enable();
            s.line("@Alex join").line("@Alex chat proxied");
            assertTrue(s.awaitPost("proxied").viaProxy());
            // The version check's GET is printed as handled through the proxy.
            awaitPrinted(s, "GET /v2/project/creative-logger/version -> 200 (via proxy)");
        }
    }
}
