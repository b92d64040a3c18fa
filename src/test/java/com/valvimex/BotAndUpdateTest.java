/*
 * Tests the Discord bot's gateway presence and the update check. s.discord serves tokens, gateway
 * sessions and a release list, and prints what it handles; awaitPrinted waits on those printed
 * lines. A server built with new is primed through s.discord before enable(), and
 * try-with-resources on the existing variable still closes it.
 */
package com.valvimex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BotAndUpdateTest {

    void awaitPrinted(TestServer s, String text) {
        assertTrue(s.discord.await(l -> l.contains(text), TestServer.WAIT_MS), "stand-in printed: " + s.discord.printed());
    }

    @Test
    void theBotShowsOnlineWithTheConfiguredPresence() throws Exception {
        TestServer s = new TestServer();
        try (s) {
            // Makes bot-token a valid token whose bot is named Logger.
            s.discord.token("bot-token", "Logger");
            s.config("bot.enabled", true, "bot.token", "bot-token", "bot.presence.enabled", true,
                    "bot.presence.status", "dnd", "bot.presence.activity", "playing", "bot.presence.text", "Minecraft");
            s.enable();
            // Activity type 0 is Discord's Playing type, and the status and text come from the
            // presence config.
            awaitPrinted(s, "gateway: Logger identified, presence "
                    + "{\"activities\":[{\"name\":\"Minecraft\",\"type\":0}],\"status\":\"dnd\",\"afk\":false}");
            s.await("Discord bot is online");
            s.line("creativelog status");
            s.await("Bot presence: connected");
        }
    }

    @Test
    void presenceStopsOnARejectedTokenAndStaysOffBehindAProxy() throws Exception {
        try (TestServer s = TestServer.start("bot.enabled", true, "bot.token", "unknown", "bot.presence.enabled", true)) {
            // A connection dropped on the way is retried after 15 to 18 s, so the wait covers one retry.
            long retryMs = 3 * TestServer.WAIT_MS;
            // unknown was never registered, so the gateway closes with 4004 and the plugin reports
            // presence as stopped.
            assertTrue(s.discord.await(l -> l.contains("gateway: unknown token, closing with 4004"), retryMs),
                    "stand-in printed: " + s.discord.printed());
            assertTrue(s.host.await(l -> l.contains("Bot presence stopped: Discord rejected the bot token"), retryMs),
                    "presence " + s.plugin.getGatewayPresence().getStatusLine() + "; " + s.host.transcript());
            s.config("proxy.enabled", true, "proxy.type", "HTTP", "proxy.host", "127.0.0.1", "proxy.port", s.port);
            s.line("creativelog reload");
            s.await("Bot presence is off: a proxy is configured");
        }
    }

    @Test
    void aNewerReleaseIsAnnouncedInTheConsoleAndToAdminsOnJoin() throws Exception {
        TestServer s = new TestServer();
        try (s) {
            // Of three releases the announcement picks 1.2.10, which is newer than 1.2.9 by number
            // though not as text, and the 2.0.0 beta is skipped.
            s.discord.release("1.2.9", "release");
            s.discord.release("1.2.10", "release");
            s.discord.release("2.0.0", "beta");
            s.enable();
            s.await("A new version is available: 1.2.10 (running 1.2.3)");
            // Only Alex is op, so Bob, who is not, must get no notice.
            s.line("op Alex").line("@Alex join").line("@Bob join");
            assertTrue(s.told("Alex").contains("⬆ CreativeLogger 1.2.10 is out (you have 1.2.3)"), s.told("Alex").toString());
            assertTrue(s.told("Bob").stream().noneMatch(l -> l.contains("is out")), s.told("Bob").toString());
        }
    }
}
