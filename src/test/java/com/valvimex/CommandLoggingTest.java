/*
 * Checks which commands reach the webhooks and how each is written, for players, the console and
 * RCON. logged builds TestServer.start's key/value config pairs: the command-spy watch list plus,
 * for each named category, a webhook at TestServer.HOOK and its enabled flag. Each test awaits its
 * last expected post, then compares every post so far in order.
 */
package com.valvimex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CommandLoggingTest {

    @Test
    void commandsArePostedForPlayersConsoleAndRcon() throws Exception {
        try (TestServer s = TestServer.start(logged(List.of("tp"),
                "give-commands", "op-changes", "punishments", "whitelist", "command-spy"))) {
            // op Alex and the rcon lines come from no player and appear as Console, and each
            // category has its own emoji.
            s.line("@Alex join").line("@Alex /give Alex diamond 5").line("op Alex").line("rcon ban Bob griefing")
                    .line("@Alex /whitelist add Bob").line("rcon whitelist remove Bob").line("@Alex /tp 1 2 3");
            s.awaitPost("/tp 1 2 3");
            assertEquals(List.of("📦 Alex — /give Alex diamond 5", "⭐ Console — /op Alex",
                    "🔨 Console — /ban Bob griefing", "📋 Alex — /whitelist add Bob",
                    "📋 Console — /whitelist remove Bob", "🔍 Alex — /tp 1 2 3"), s.contents());
        }
    }

    @Test
    void consoleAndRconCommandsAreAudited() throws Exception {
        try (TestServer s = TestServer.start(logged(List.of(), "console-audit"))) {
            // The player's /list is not audited, only console and RCON input, and each shows with
            // a leading slash.
            s.line("@Alex join").line("@Alex /list").line("say hello").line("rcon list");
            s.awaitPost("[RCON Rcon]");
            assertEquals(List.of("⌨ [server console] ran: /say hello", "⌨ [RCON Rcon] ran: /list"), s.contents());
        }
    }

    @Test
    void auditWithoutItsOwnWebhookGoesToTheConsoleWebhook() throws Exception {
        try (TestServer s = TestServer.start("logging.console-audit.enabled", true,
                "webhooks.console", "https://discord.com/api/webhooks/2/def")) {
            s.line("say hello");
            assertEquals("webhook 2/def", s.awaitPost("/say hello").target());
        }
    }

    @Test
    void commandMatchingRules() throws Exception {
        try (TestServer s = TestServer.start(logged(List.of("/TP", "msg"),
                "give-commands", "punishments", "whitelist", "command-spy"))) {
            s.line("@Alex join");
            // Matching goes by whole command name, ignoring case and the slash: /giveall, /tpa and
            // /msgs miss, while watched /TP and msg match /tp and /Msg. Whitelist lines log for
            // add in any case but not for list or on. /banlist is no punishment, while /ban-ip,
            // /tempmute and /unwarn are.
            for (String c : List.of("/GIVE Alex stone", "/giveall", "/tpa Bob", "/tp", "/Msg Bob hi", "/msgs",
                    "/whitelist list", "/whitelist on", "/banlist", "/ban-ip 1.2.3.4", "/tempmute Bob 5m",
                    "/unwarn Bob", "/whitelist ADD Carl")) {
                s.line("@Alex " + c);
            }
            s.awaitPost("ADD Carl");
            assertEquals(List.of("📦 Alex — /GIVE Alex stone", "🔍 Alex — /tp", "🔍 Alex — /Msg Bob hi",
                    "🔨 Alex — /ban-ip 1.2.3.4", "🔨 Alex — /tempmute Bob 5m", "🔨 Alex — /unwarn Bob",
                    "📋 Alex — /whitelist ADD Carl"), s.contents());
        }
    }

    /** Config pairs: these categories on and posting to the stand-in, and the command-spy list. */
    private static Object[] logged(List<String> watched, String... categories) {
        List<Object> pairs = new ArrayList<>(List.of("logging.command-spy.watched", watched));
        for (String c : categories) {
            pairs.addAll(List.of("webhooks." + c, TestServer.HOOK, "logging." + c + ".enabled", true));
        }
        return pairs.toArray();
    }
}
