/*
 * Covers mirroring console output to a webhook, running commands posted in a Discord control
 * channel, and Redactor's scrubbing of secrets. Output lines are batched into code-block posts.
 * The control poller reads one channel through s.discord and only acts on new messages from
 * allowed users that carry the prefix. CONTROL is the config key prefix the control tests share.
 */
package com.valvimex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.valvimex.discord.Redactor;

class ConsoleTest {

    static final String CHANNEL = "555000000000000001";
    static final String OTHER = "555000000000000002";
    static final String CONTROL = "logging.console.control.";

    @Test
    void consoleOutputIsMirroredInCodeBlocksUnderTheLimitWithSecretsRedacted() throws Exception {
        // The bot token is configured so the redactor knows it as a secret to hide.
        try (TestServer s = TestServer.start("logging.console.enabled", true, "webhooks.console", TestServer.HOOK,
                "bot.token", "plain-secret-token-value")) {
            // Each 900-character line prints as 909 with "[Server] ", so two plus a newline come
            // to 1819, past the 1800 a chunk holds.
            String a = "a".repeat(900);
            String b = "b".repeat(900);
            // ANSI colour escapes are stripped, while the plain [5m] text stays.
            s.line("say " + a).line("say " + b).line("say " + "c".repeat(2500))
                    .line("say token plain-secret-token-value hook https://discord.com/api/webhooks/9/xyz")
                    .line("say \u001B[31mred\u001B[0m back in [5m] ok");
            s.awaitPost("[Server] red back in [5m] ok");
            s.awaitPost(a);
            s.awaitPost(b);
            s.awaitPost("[Server] token *** hook ***");
            // A line too long for any chunk is cut to 1800 characters and sent alone.
            assertEquals("```\n[Server] " + "c".repeat(1791) + "```", s.awaitPost("ccc").body().get("content").getAsString());
            for (String c : s.contents()) {
                // Discord caps message content at 2000 characters, so each post must be one whole
                // fenced block within that limit.
                assertTrue(c.startsWith("```\n") && c.endsWith("```") && c.length() <= 2000, c);
                assertFalse(c.contains(a) && c.contains(b), "two 900-character lines can't share a chunk");
                assertFalse(c.contains("plain-secret") || c.contains("/webhooks/9"), c);
            }
        }
    }

    @Test
    void allowedUsersRunPrefixedCommandsFromTheControlChannel() throws Exception {
        TestServer s = new TestServer();
        try (s) {
            s.discord.token("ctl-token", "Control");
            // Posted before enable, and the last assertion shows it never ran.
            s.discord.say(CHANNEL, "42", "Admin", "!say before start");
            s.config(CONTROL + "enabled", true, CONTROL + "bot-token", "ctl-token", CONTROL + "channel-id", CHANNEL,
                    CONTROL + "allowed-users", List.of("42"), CONTROL + "poll-seconds", 2, CONTROL + "command-prefix", "!",
                    "logging.console-audit.enabled", true, "webhooks.console-audit", TestServer.HOOK);
            s.enable();
            // The first poll only notes where the channel is; older messages never run.
            assertTrue(s.discord.await(l -> l.startsWith("GET /api/v10/channels/" + CHANNEL + "/messages?limit=1 -> 200"),
                    TestServer.WAIT_MS));
            // One message is refused for its unlisted user and another for its missing ! prefix,
            // so only the third runs, and the audit names its sender by Discord name and id.
            s.discord.say(CHANNEL, "99", "Mallory", "!say not allowed");
            s.discord.say(CHANNEL, "42", "Admin", "/say no prefix");
            s.discord.say(CHANNEL, "42", "Admin", "!say from discord");
            s.await("[Server] from discord");
            s.awaitPost("⌨ Admin (Discord 42) ran: /say from discord");
            // Commands run in the order posted, so skipped ones would have shown up by now.
            // A reload onto another channel takes a fresh baseline there, so what was posted before never runs.
            s.discord.say(OTHER, "42", "Admin", "!say posted before the switch");
            s.config(CONTROL + "channel-id", OTHER).line("creativelog reload");
            assertTrue(s.discord.await(l -> l.startsWith("GET /api/v10/channels/" + OTHER + "/messages?limit=1 -> 200"),
                    TestServer.WAIT_MS));
            s.discord.say(OTHER, "42", "Admin", "!say after the switch");
            s.await("[Server] after the switch");
            // Only the two messages that were allowed, prefixed and posted after a baseline ran.
            assertEquals(List.of("[Server] from discord", "[Server] after the switch"),
                    s.host.transcript().stream().filter(l -> l.startsWith("[Server]")).toList());
        }
    }

    @Test
    void controlStopsOnARejectedTokenOrAnUnknownChannel() throws Exception {
        TestServer s = new TestServer();
        try (s) {
            s.discord.token("ctl-token", "Control");
            // wrong-token is not the registered ctl-token, so control stops at once and status
            // shows why.
            s.config(CONTROL + "enabled", true, CONTROL + "bot-token", "wrong-token", CONTROL + "channel-id", CHANNEL,
                    CONTROL + "allowed-users", List.of("42"), CONTROL + "poll-seconds", 2);
            s.enable();
            s.await("Console control disabled: the bot token is invalid");
            s.line("creativelog status").await("Console control (inbound): stopped: the bot token is invalid");
            // The token is now right, but nothing was ever posted to CHANNEL in this test, and the
            // reload reports that channel as missing.
            s.config(CONTROL + "bot-token", "ctl-token").line("creativelog reload");
            s.await("Console control disabled: channel id " + CHANNEL + " does not exist");
        }
    }

    @Test
    void redactorScrubsKnownSecretsAndSecretShapes() throws Exception {
        // The configured tokens and webhook URL become secrets to scrub.
        try (TestServer s = TestServer.start("bot.token", "abcdefghijklmnopqrstuvwxyz", CONTROL + "bot-token",
                "abcdefghijklmnop", "webhooks.chat", "https://example.com/hooks/private-0001",
                "webhooks.gamemode", "short-value")) {
            // Longest first, so a secret that contains another goes whole.
            assertEquals("token ***!", Redactor.scrub("token abcdefghijklmnopqrstuvwxyz!"));
            // abcdefghijklmnop is exactly 16 characters, the shortest length still treated as a
            // secret.
            assertEquals("ctl ***.", Redactor.scrub("ctl abcdefghijklmnop."));
            assertEquals("to ***", Redactor.scrub("to https://example.com/hooks/private-0001"));
            // Discord webhook URLs are scrubbed by their shape without being configured, whether
            // on the ptb host, under api/v10 or on discordapp.com. A string in the three-part,
            // dot-separated shape of a bot token is scrubbed the same way.
            assertEquals("url *** and ***", Redactor.scrub("url https://ptb.discord.com/api/v10/webhooks/123/a_B-9"
                    + " and https://discordapp.com/api/webhooks/4/x"));
            assertEquals("bot ***", Redactor.scrub("bot MTIzNDU2Nzg5MDEyMzQ1Njc4OTA.GaBcDe.Zy9XwVu8TsRq7PoNm6LkJi5HgFe4DcBa3"));
            // Values under 16 characters are not secrets to scrub, and a clean line comes back as it was.
            String clean = "short-value is fine.";
            // assertSame requires the very same String back when nothing changed.
            assertSame(clean, Redactor.scrub(clean));
        }
    }
}
