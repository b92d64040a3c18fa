/*
 * Tests custom loggers in two ways. End-to-end tests write custom-loggers.yml into a TestServer,
 * replay scripted player lines and wait for the Discord posts those lines cause. Direct tests call
 * matches, tryFire and resolveWebhook on loggers built by the logger helper. The server tests rely
 * on call order: config and files are written before enable(), players join before they act, and
 * each awaitPost blocks until a matching post arrives. Because of that, the later count and
 * transcript checks see a settled state.
 */
package com.valvimex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvimex.config.Settings;
import com.valvimex.custom.CustomLogger;
import com.valvimex.custom.TriggerType;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.host.PlayerWorld;

class CustomLoggerTest {

    /**
     * A full webhook URL used as one logger's own destination. Posts sent to it arrive with the
     * target "webhook 2/own", so they can be told apart from posts to the category hook.
     */
    private static final String OWN = "https://discord.com/api/webhooks/2/own";

    /**
     * Builds a COMMAND logger named "t" in which only the destination, the patterns and the
     * cooldown vary. The resolveWebhook test passes null pattern lists through here, and the
     * constructor accepts them.
     */
    private static CustomLogger logger(String webhook, List<String> match, List<String> exclude, int cooldown) {
        return new CustomLogger("t", true, "", webhook, "", TriggerType.COMMAND, "", match, exclude, "{player}",
                false, false, cooldown);
    }

    @Test
    void loggersFireOnTheirTriggerAndThePanelTogglesSetsAndTests() throws Exception {
        try (TestServer s = new TestServer()) {
            // The tnt logger names the command-spy category as its webhook, so its post goes to
            // that category's hook. The give logger carries its own URL and cancels the commands
            // it matches.
            s.config("webhooks.command-spy", TestServer.HOOK).write("custom-loggers.yml", """
                    custom-loggers:
                      tnt:
                        type: block
                        event: place
                        match: [TNT]
                        message: '{player} placed {block} at {location}'
                        emoji: '💥'
                        webhook: command-spy
                        mention: '<@&5>'
                      give:
                        type: command
                        match: ['/give *']
                        exclude: ['/give * dirt*']
                        message: '{player} ran {command}'
                        webhook: %s
                        cancel: true
                    """.formatted(OWN)).enable();
            s.line("op Alex").line("@Alex join");
            // Breaking TNT must not post, because the logger's event is place. The final count of
            // three relies on this.
            s.line("@Alex break TNT 1 64 1").line("@Alex place TNT 1 64 1");
            var tnt = s.awaitPost("placed");
            assertEquals("webhook 1/abc", tnt.target());
            // The content is built as emoji, then mention, then the message with {player}, {block}
            // and {location} filled in; the location renders as the world name plus block
            // coordinates.
            assertEquals("💥 <@&5> Alex placed TNT at [world (1, 64, 1)]", tnt.body().get("content").getAsString());
            // When a mention is set, the body leaves out allowed_mentions, so Discord's default
            // parsing lets the role ping.
            assertFalse(tnt.body().has("allowed_mentions"), "a mention is allowed to ping");

            // The dirt give hits the exclude pattern, so it neither posts nor is cancelled. The
            // diamond give matches and is both posted and cancelled.
            s.line("@Alex /give Alex dirt 1").line("@Alex /give Alex diamond 1");
            var give = s.awaitPost("ran /give");
            assertEquals("webhook 2/own", give.target());
            assertEquals("Alex ran /give Alex diamond 1", give.body().get("content").getAsString());
            // Seeing the dirt command reach the server proves that excluded commands still run.
            // The diamond command is then checked to be absent from the transcript.
            s.await("issued server command: /give Alex dirt 1");
            assertTrue(s.host.transcript().stream().noneMatch(l -> l.contains("command: /give Alex diamond")),
                    "cancel: true stops the command");

            s.line("@Alex /creativelog custom");
            // The tnt panel line shows emoji, name, type:event and state, followed by three
            // clickable commands in braces. The second argument prints everything the player was
            // told if the line is missing.
            assertTrue(s.told("Alex").contains("  💥 tnt (block:place) [ON]  {/creativelog custom toggle tnt}"
                    + "[Webhook ✓] {/creativelog custom setwebhook tnt} [Test] {/creativelog custom test tnt}"),
                    s.told("Alex").toString());
            s.line("@Alex /creativelog custom toggle tnt");
            // Toggling writes enabled: false to the file on disk. The default of true means a
            // missing key also fails this check.
            assertFalse(YamlConfiguration.loadConfiguration(new File(s.data, "custom-loggers.yml"))
                    .getBoolean("custom-loggers.tnt.enabled", true));
            // This placement happens while the logger is disabled, so it must not post.
            s.line("@Alex place TNT 2 64 2");
            s.line("@Alex /creativelog custom setwebhook tnt");
            // The pasted URL is taken as the answer to the setwebhook prompt and is not sent as
            // chat.
            s.line("@Alex chat https://discord.com/api/webhooks/3/new");
            s.await("[to Alex]   Webhook set for tnt.");
            s.line("@Alex /creativelog custom test tnt");
            // The test post goes to the webhook just set, so setwebhook takes effect without a
            // reload.
            assertEquals("webhook 3/new", s.awaitPost("for custom logger tnt.").target());
            // Not posted: the break (event: place), the excluded /give, the disabled logger's place.
            assertEquals(3, s.contents().size(), s.contents().toString());
        }
    }

    @Test
    void excludeWinsOverMatchAndWildcardsAreLiteralButForStarAndQuestionMark() {
        // An empty match list lets everything through. Excludes are matched ignoring case, so
        // "/TELL Bob hi" fits "/tell *" and is rejected.
        CustomLogger all = logger("", List.of(), List.of("", "/tell *"), 0);
        assertTrue(all.matches("/anything"), "no match patterns = all");
        assertFalse(all.matches("/TELL Bob hi"), "excludes ignore case");
        // Against "a.b?": "A.bc" matches because case is ignored and ? takes the c. "axbc" fails
        // because the dot is literal. "a.bcd" fails because ? takes exactly one character and the
        // whole input must match.
        CustomLogger cl = logger("", List.of("/give *", "a.b?"), List.of("/give * bedrock"), 0);
        assertTrue(cl.matches("/give Bob diamond"));
        assertFalse(cl.matches("/give Bob bedrock"), "exclude wins");
        assertTrue(cl.matches("A.bc"));
        assertFalse(cl.matches("axbc"), "a dot is literal");
        assertFalse(cl.matches("a.bcd"), "? is one character, anchored");
        // A null command is refused rather than causing an exception.
        assertFalse(cl.matches(null));
        // Every regex metacharacter other than * and ? is taken literally, so this pattern matches
        // only its own text.
        assertTrue(logger("", List.of("x(y)[z]+{1}|$^\\"), List.of(), 0).matches("x(y)[z]+{1}|$^\\"));
    }

    @Test
    void tryFireHoldsBackWithinTheCooldown() {
        CustomLogger none = logger("", List.of(), List.of(), 0);
        // With a cooldown of 0, back-to-back fires both pass.
        assertTrue(none.tryFire() && none.tryFire());
        CustomLogger cooling = logger("", List.of(), List.of(), 60);
        // The first fire passes and starts the cooldown, so an immediate second fire is refused.
        assertTrue(cooling.tryFire());
        assertFalse(cooling.tryFire());
    }

    @Test
    void resolveWebhookTakesAUrlAChannelIdOrACategorysDestination() throws Exception {
        try (TestServer s = TestServer.start("webhooks.chat", TestServer.HOOK)) {
            Settings settings = s.plugin.getSettings();
            // A URL is returned unchanged.
            assertEquals(OWN, logger(OWN, null, null, 0).resolveWebhook(settings));
            // An 18-digit channel id is also returned unchanged, for the bot path.
            assertEquals("123456789012345678", logger("123456789012345678", null, null, 0).resolveWebhook(settings));
            // A category name resolves to that category's configured webhook, and "CHAT" shows the
            // name is matched ignoring case.
            assertEquals(TestServer.HOOK, logger("CHAT", null, null, 0).resolveWebhook(settings));
            // Both an unknown category name and an empty destination resolve to "".
            assertEquals("", logger("no-such-category", null, null, 0).resolveWebhook(settings));
            assertEquals("", logger("", null, null, 0).resolveWebhook(settings));
        }
    }

    @Test
    void respectExemptSkipsExemptPlayersAndCancelHoldsDuringTheCooldown() throws Exception {
        try (TestServer s = new TestServer()) {
            // spy skips exempt players. stop cancels /say and has a 600 cooldown, so its second
            // match falls inside the cooldown.
            s.write("custom-loggers.yml", """
                    custom-loggers:
                      spy:
                        match: ['/me *']
                        message: '{player}: {command}'
                        webhook: %s
                        respect-exempt: true
                      stop:
                        match: ['/say *']
                        message: 'stopped {command}'
                        webhook: %s
                        cancel: true
                        cooldown: 600
                    """.formatted(TestServer.HOOK, TestServer.HOOK))
                    .write("exempt.yml", "exempt: [{uuid: '" + PlayerWorld.offlineUuid("Bob") + "', categories: []}]")
                    .enable();
            s.line("@Alex join").line("@Bob join");
            // Bob's /say one posts and is cancelled. /say two is cancelled without posting because
            // it falls in the cooldown. Bob's /me is skipped as exempt, and Alex's /me posts.
            s.line("@Bob /say one").line("@Bob /say two").line("@Bob /me waves").line("@Alex /me waves");
            s.awaitPost("Alex: /me waves");
            // Exactly two posts arrive, in this order, so no extra post came from the cooled-down
            // or exempt lines.
            assertEquals(List.of("stopped /say one", "Alex: /me waves"), s.contents());
            assertTrue(s.host.transcript().stream().noneMatch(l -> l.contains("server command: /say")),
                    "both /say lines are cancelled, the second while cooling down");
        }
    }
}
