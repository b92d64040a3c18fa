/*
 * Checks player watching, both end to end and in its parts. The first test enables the plugin with
 * a watch.yml of three players. It then drives a script of console commands and player actions
 * through the host and compares every Discord post, in order. The other tests call WatchEntry and
 * Wildcards directly to cover command, block and item filters, alert patterns, the thirty-a-minute
 * rate limit, expiry, and reading and saving watch.yml. Only the first and last tests start a
 * TestServer.
 */
package com.valvimex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvimex.util.Wildcards;
import com.valvimex.watch.WatchAspect;
import com.valvimex.watch.WatchEntry;
import com.valvimex.watch.WatchManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.host.PlayerWorld;

class WatchTest {

    @Test
    void watchedPlayersAspectsFiltersAlertsDestinationAndExpiry() throws Exception {
        try (TestServer s = new TestServer()) {
            // new TestServer does not enable the plugin, so config.yml and watch.yml are written
            // before enable reads them. Carl has his own webhook, a tnt block filter and an alert
            // pattern with a role mention. Dan watches all aspects with a diamond item filter.
            // Eve's expires of 1 is a millisecond time long past.
            s.config("logging.player-watch.enabled", true, "webhooks.player-watch", TestServer.HOOK)
                    .write("watch.yml", """
                            watch:
                            - {uuid: '%s', name: Carl, webhook: 'https://discord.com/api/webhooks/2/own',
                               aspects: [blocks], blocks: [tnt], alerts: ['*grief*'], alert-mention: '<@&9>'}
                            - {uuid: '%s', name: Dan, aspects: [all], items: [diamond]}
                            - {uuid: '%s', name: Eve, aspects: [all], expires: 1}
                            """.formatted(PlayerWorld.offlineUuid("Carl"), PlayerWorld.offlineUuid("Dan"),
                                    PlayerWorld.offlineUuid("Eve")))
                    .enable();
            s.line("creativelog watch add Bob").line("creativelog watch preset Bob staff");
            s.await("Bob → staff: commands, chat, containers, creative, gamemode");
            // Once chat is ignored, Bob's later chat line posts nothing, while his /help still
            // does.
            s.line("creativelog watch toggle Bob chat").await("Bob — chat: ignored");
            s.line("creativelog watch Bob").await("✘ chat");
            s.line("@Bob join").line("@Carl join");
            s.line("@Bob /help").line("@Bob chat hello");
            // Blocks is not among the five staff aspects, so it is toggled on before Bob places
            // TNT.
            s.line("creativelog watch toggle Bob blocks").line("@Bob place TNT 7 64 7");
            // Carl's DIRT placement posts nothing, and his TNT placement, which his block filter
            // names, posts with his mention.
            s.line("@Carl place DIRT 5 64 5").line("@Carl place TNT 6 64 6");
            // Eve's watch has expired, so neither her join nor her /help is posted.
            s.line("@Eve join").line("@Eve /help");
            // Each of Dan's actions is posted except close and drop DIRT. Putting DIRT into the
            // chest is still posted, and after the teleport every later line keeps the position
            // (9, 70, 9).
            for (String action : new String[] {"join", "chat hi", "gamemode creative", "creative DIAMOND_SWORD",
                    "chest 1 64 1", "put DIRT 3", "close", "drop DIRT", "drop DIAMOND 2", "tp 9 70 9 ENDER_PEARL",
                    "die Carl"}) {
                s.line("@Dan " + action);
            }
            // Carl dying to Dan shows up as Dan's killed Carl line.
            s.line("@Carl die Dan").line("@Dan quit");
            s.line("creativelog watch remove Bob").await("Stopped watching Bob.");
            // After removal, Bob's /list posts nothing. Carl watches only blocks, yet his chat
            // line is posted because it hits his alert pattern, with the mention and the pattern
            // named.
            s.line("@Bob /list").line("@Carl chat lets grief");
            var alert = s.awaitPost("alert: *grief*");
            // The alert goes to Carl's own webhook, which target() reports as webhook 2/own.
            assertEquals("webhook 2/own", alert.target());
            assertFalse(alert.body().has("allowed_mentions"), "an alert may ping");
            String dan = "👁 Dan — ";
            // No Eve lines, no Bob chat or /list, no Carl DIRT and no Dan DIRT drop appear, and
            // only Carl's lines carry <@&9>.
            assertEquals(List.of("👁 Bob — ran /help [world (0, 64, 0)]",
                    "⚠ 👁 Bob — placed Tnt [world (7, 64, 7)]",
                    "<@&9> ⚠ 👁 Carl — placed Tnt [world (6, 64, 6)]",
                    dan + "joined [world (0, 64, 0)]",
                    dan + "said: hi [world (0, 64, 0)]",
                    dan + "changed gamemode: Survival → Creative [world (0, 64, 0)]",
                    dan + "took 1 × Diamond Sword from the creative menu [world (0, 64, 0)]",
                    dan + "chest: put 3 × Dirt [world (1, 64, 1)]",
                    dan + "dropped 2 × Diamond [world (0, 64, 0)]",
                    dan + "threw an ender pearl to [world (9, 70, 9)]",
                    dan + "died (killed by Carl) [world (9, 70, 9)]",
                    dan + "killed Carl [world (9, 70, 9)]",
                    dan + "left [world (9, 70, 9)]",
                    "<@&9> ⚠ 👁 Carl — said: lets grief (alert: *grief*) [world (0, 64, 0)]"), s.contents());
            // Removing Bob also rewrites watch.yml without him.
            assertFalse(s.read("watch.yml").contains("Bob"));
        }
    }

    @Test
    void filtersCommandsEmptyMeansAllBlocksAndItemsEmptyMeansNoneAlertsGiveThePattern() {
        // An entry with no lists matches every command, no block, no item and no alert.
        WatchEntry e = new WatchEntry(UUID.randomUUID(), "Bob");
        assertTrue(e.matchesCommand("/anything"));
        assertFalse(e.watchesBlock("TNT"));
        assertFalse(e.watchesItem("TNT"));
        assertNull(e.alertHit("hack"));
        e.setCommandFilter(List.of("/give *"));
        e.setBlockFilter(List.of("*_ore"));
        e.setAlertPatterns(List.of("*x-ray*", "*h?ck*"));
        e.recompile();
        // Matching ignores case, so /GIVE Bob tnt fits /give *.
        assertTrue(e.matchesCommand("/GIVE Bob tnt"));
        assertFalse(e.matchesCommand("/tp Bob"));
        assertTrue(e.watchesBlock("DIAMOND_ORE"));
        // The item list is still empty, so an ore counts only as a block.
        assertFalse(e.watchesItem("DIAMOND_ORE"));
        // Only *h?ck* fits, with ? taking one character, and it comes back as written.
        assertEquals("*h?ck*", e.alertHit("my HACK client"));
        assertEquals("*x-ray*", e.alertHit("x-ray on"));
        // The hyphen is literal, so x ray on matches neither pattern.
        assertNull(e.alertHit("x ray on"));
    }

    @Test
    void wildcardsMatchWholeValuesIgnoringCaseAndGiveBackThePatternAsWritten() {
        // null and the blank entry are dropped and " a.b* " is trimmed, leaving a.b*, [x]?, *😀*
        // and * in that order.
        var p = Wildcards.compile(Arrays.asList(null, " ", " a.b* ", "[x]?", "*😀*", "*"));
        assertEquals(4, p.size());
        // firstMatch tries the patterns in order: a.b* and [x]? fail on hi 😀!, so the emoji
        // pattern is returned.
        assertEquals("*😀*", Wildcards.firstMatch(p, "hi 😀!"));
        assertEquals("a.b*", Wildcards.firstMatch(p, "A.Bcd"));
        // The brackets are literal and ? takes the 1.
        assertEquals("[x]?", Wildcards.firstMatch(p, "[X]1"));
        // Only * fits, and it spans the newline.
        assertEquals("*", Wildcards.firstMatch(p, "axb\nmore"));
        assertNull(Wildcards.firstMatch(p, null));
        // The dot is literal, so a.b misses axb, and a non-empty list that misses gives false
        // whatever the last argument is.
        assertFalse(Wildcards.matchesAny(Wildcards.compile(List.of("a.b")), "axb", true));
        // compile(null) gives an empty list, and for an empty list matchesAny returns its last
        // argument.
        assertTrue(Wildcards.matchesAny(Wildcards.compile(null), "x", true));
        assertFalse(Wildcards.matchesAny(List.of(), "x", false));
    }

    @Test
    void rateLimitPassesThirtyAMinuteAlertsAlwaysAndNotesTheSuppressed() throws Exception {
        WatchEntry e = new WatchEntry(UUID.randomUUID(), "Bob");
        assertNull(e.consumeSuppressedNote());
        // Thirty non-alert sends fill the window, and the next two are refused and counted.
        for (int i = 0; i < 30; i++) assertTrue(e.claimSendSlot(false), "send " + (i + 1));
        assertFalse(e.claimSendSlot(false));
        assertFalse(e.claimSendSlot(false));
        // The alert passes the full window and is not counted, so the note says 2.
        assertTrue(e.claimSendSlot(true), "alerts always get through");
        assertEquals("… 2 more event(s) suppressed (rate limit 30/min)", e.consumeSuppressedNote());
        assertNull(e.consumeSuppressedNote(), "reported once");
        // These three are counted from zero again, because taking the note cleared the count.
        for (int i = 0; i < 3; i++) assertFalse(e.claimSendSlot(false));
        // A new window: the held-back count waits for the next send's note.
        Field windowStart = WatchEntry.class.getDeclaredField("windowStart");
        windowStart.setAccessible(true);
        // Moving windowStart back 61 seconds puts it past the one-minute window, so the next claim
        // opens a new one and passes.
        windowStart.setLong(e, System.currentTimeMillis() - 61_000);
        assertTrue(e.claimSendSlot(false));
        assertEquals("… 3 more event(s) suppressed (rate limit 30/min)", e.consumeSuppressedNote());
    }

    @Test
    void expiryZeroIsNeverAPastTimeEndsTheWatch() {
        WatchEntry e = new WatchEntry(UUID.randomUUID(), "Bob");
        // An expires of 0 means the watch has no end.
        assertFalse(e.isExpired());
        e.setExpires(System.currentTimeMillis() + 60_000);
        assertFalse(e.isExpired());
        e.setExpires(System.currentTimeMillis() - 1);
        assertTrue(e.isExpired());
        assertFalse(e.isActive());
    }

    @Test
    void watchYmlRoundTripsAspectsAllAndPresets() throws Exception {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();
        try (TestServer s = new TestServer()) {
            // A lists chat and all, and all stands for every aspect; its webhook is a bare number
            // kept as text. C's explicit list wins over its preset and drops bogus, leaving only
            // kills. D's uuid cannot be parsed, so D is skipped.
            s.write("watch.yml", """
                    watch:
                    - {uuid: '%s', name: A, aspects: [chat, all], enabled: false, webhook: '123456789012345678',
                       commands: ['/give *'], blocks: [tnt], items: [diamond], alerts: ['*hack*'],
                       alert-mention: '<@1>', expires: 42}
                    - {uuid: '%s', name: B, preset: staff}
                    - {uuid: '%s', name: C, preset: staff, aspects: [kills, bogus]}
                    - {uuid: nope, name: D}
                    """.formatted(a, b, c)).enable();
            WatchManager w = s.plugin.getWatchManager();
            // save writes out aspect lists instead of preset names, and load reads the file back,
            // so the checks below see the round trip.
            w.save();
            assertFalse(s.read("watch.yml").contains("preset:"));
            w.load();
            assertEquals(3, w.all().size());
            WatchEntry ea = w.get(a);
            assertEquals(EnumSet.allOf(WatchAspect.class), ea.getAspects());
            assertFalse(ea.isEnabled());
            assertEquals(List.of("123456789012345678", "/give *", "tnt", "diamond", "*hack*", "<@1>", "42"),
                    List.of(ea.getWebhook(), ea.getCommandFilter().get(0), ea.getBlockFilter().get(0),
                            ea.getItemFilter().get(0), ea.getAlertPatterns().get(0), ea.getAlertMention(),
                            String.valueOf(ea.getExpires())));
            // diamond matches DIAMOND here without any recompile call.
            assertTrue(ea.watchesItem("DIAMOND"), "filters are compiled on load");
            assertEquals(WatchAspect.preset("staff"), w.get(b).getAspects());
            assertEquals(EnumSet.of(WatchAspect.KILLS), w.get(c).getAspects());
        }
    }
}
