/*
 * Tests per-player exemptions, which stop logging of chosen categories for a player. They are
 * managed in game through /creativelog exempt, stored in exempt.yml and read back with
 * Settings.getExemptCategories and getExemptNames. The first test drives the panel: add arms a
 * chat prompt for a username, toggle, all and none edit the set, view reopens the player panel,
 * and remove drops the player. The second test writes exempt.yml before enable to check parsing:
 * unknown and non-exemptable names are dropped, "all" expands, and a bad UUID is skipped with a
 * log line. It also checks that edits survive a restart.
 */
package com.valvimex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvimex.config.Settings;
import com.valvimex.log.LogCategory;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.host.PlayerWorld;

class ExemptionTest {

    /**
     * Offline-mode UUIDs derived from the names, matching the ids the server gives these players.
     */
    private static final UUID BOB = PlayerWorld.offlineUuid("Bob");
    private static final UUID CARL = PlayerWorld.offlineUuid("Carl");

    @Test
    void exemptPlayerIsNotLoggedInTheCategoriesChosenForHim() throws Exception {
        try (TestServer s = TestServer.start("webhooks.chat", TestServer.HOOK, "logging.chat.enabled", true,
                "webhooks.gamemode", TestServer.HOOK, "logging.gamemode.enabled", true)) {
            String cmd = "@Alex /creativelog exempt ";
            // Bob joins first, so the username typed at the add prompt names an online player.
            s.line("op Alex").line("@Alex join").line("@Bob join").line(cmd + "add");
            s.await("[to Alex]   Type the username of the player to exempt in chat:");
            s.line("@Alex chat Bob");
            s.await("[Alex sees] Exempt: Bob");
            s.line(cmd + "toggle " + BOB + " chat");
            s.await("💬 chat [HIDDEN] {/creativelog exempt toggle " + BOB + " chat}");
            // Only chat is exempt for Bob, so his chat is hidden while his gamemode change still
            // posts.
            s.line("@Bob chat hidden").line("@Bob gamemode creative").line("@Alex chat shown");
            s.awaitPost("Alex: shown");
            // The list is exactly these two, so Bob's chat line was not posted at all.
            assertEquals(List.of("🎮 Bob — Survival → Creative", "💬 Alex: shown"), s.contents());

            // The overview is listed before "all" runs, which is why it reports one hidden
            // category. "all" then marks every category hidden, gamemode included.
            s.line(cmd).line(cmd + "view " + BOB).line(cmd + "all " + BOB);
            s.await("Bob (1 hidden) [Edit] {/creativelog exempt view " + BOB + "}");
            s.await("🎮 gamemode [HIDDEN]");
            // The player panel was shown after toggle, view and all.
            assertEquals(3, s.told("Alex").stream().filter(l -> l.endsWith("🚫 Exempt: Bob")).count());
            s.line(cmd + "none " + BOB);
            // none empties the set, but Bob stays listed until remove.
            assertTrue(s.plugin.getSettings().getExemptCategories(BOB).isEmpty());
            s.line(cmd + "remove " + BOB);
            s.await("(no players exempt yet)");
            assertEquals(Map.of(), s.plugin.getSettings().getExemptNames());
        }
    }

    @Test
    void exemptionsSkipOtherCategoriesTakeAllAndSurviveARestart() throws Exception {
        try (TestServer s = new TestServer()) {
            // Bob's "server" is not exemptable and "nonsense" is unknown, so only chat survives.
            // Carl's "all" covers chat as well. Dan's UUID cannot be parsed.
            s.write("exempt.yml", """
                    exempt:
                    - {uuid: %s, name: Bob, categories: [server, chat, nonsense]}
                    - {uuid: %s, name: Carl, categories: [chat, all]}
                    - {uuid: not-a-uuid, name: Dan, categories: [chat]}
                    """.formatted(BOB, CARL));
            s.enable();
            s.await("Skipping exempt entry with bad UUID: not-a-uuid");
            // The exemptable set is every category except SERVER, CONSOLE, CONSOLE_AUDIT and
            // PLAYER_WATCH.
            EnumSet<LogCategory> exemptable = EnumSet.complementOf(EnumSet.of(LogCategory.SERVER,
                    LogCategory.CONSOLE, LogCategory.CONSOLE_AUDIT, LogCategory.PLAYER_WATCH));
            Settings settings = s.plugin.getSettings();
            assertEquals(EnumSet.of(LogCategory.CHAT), settings.getExemptCategories(BOB));
            assertEquals(exemptable, settings.getExemptCategories(CARL));

            // Toggling console has no effect because it is not exemptable. Toggling gamemode adds
            // it.
            s.line("op Alex").line("@Alex join").line("@Alex /creativelog exempt toggle " + BOB + " console")
                    .line("@Alex /creativelog exempt toggle " + BOB + " gamemode");
            assertEquals(EnumSet.of(LogCategory.CHAT, LogCategory.GAMEMODE), settings.getExemptCategories(BOB));
            // The restart reloads from exempt.yml, so matching sets afterwards prove the toggles
            // were saved.
            s.restart();
            settings = s.plugin.getSettings();
            assertEquals(EnumSet.of(LogCategory.CHAT, LogCategory.GAMEMODE), settings.getExemptCategories(BOB));
            assertEquals(exemptable, settings.getExemptCategories(CARL));
            // Names are kept from the file; Dan is missing because his entry was skipped.
            assertEquals(Map.of(BOB, "Bob", CARL, "Carl"), settings.getExemptNames());
        }
    }
}
