/*
 * Drives a TestServer through console lines and checks chat replies, webhook posts and files on
 * disk. A leading @Name in a line runs the rest of it as that player. The tests cover /creativelog
 * reload and status, the daily local log with its keep-days purge and warn-mb size warning, and
 * how admins.yml limits the command to listed operators. A TestServer built with new lets a test
 * write config and files before enable(), while TestServer.start() enables at once.
 */
package com.valvimex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class AdminCommandsTest {

    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000. oldFile multiplies it by an int day count, which
     * is promoted to long, so 400 days (34,560,000,000 ms) does not overflow.
     */
    private static final long DAY = 86_400_000L;

    @Test
    void reloadAppliesTheEditedConfigAndStatusShowsIt() throws Exception {
        try (TestServer s = TestServer.start()) {
            // With the default config, chat logging is off and has no webhook, and an unknown
            // subcommand answers with the usage line.
            s.line("creativelog status").await("chat: off — no webhook");
            s.line("creativelog nope").await("Usage: /creativelog [setup|reload|status|exempt|custom|logs|watch]");
            // config takes key/value pairs, and the change only takes effect after the reload
            // below, which the second status line proves.
            s.config("logging.chat.enabled", true, "webhooks.chat", TestServer.HOOK);
            s.line("creativelog reload").await("CreativeLogger config reloaded.");
            s.line("creativelog status").awaitLine(l -> l.contains("chat: ON") && l.contains("webhook ✓"));
            s.line("@Alex join").line("@Alex chat after reload");
            s.awaitPost("after reload");
        }
    }

    @Test
    void localLogWritesADayFileAndPurgesByKeepDays() throws Exception {
        try (TestServer s = new TestServer()) {
            s.config("logging.connections.enabled", true, "local-log.keep-days", 30);
            // This file is named after an old date but was last modified now, and it must survive
            // both purges, so age comes from the modification time and not from the file name.
            s.write("logs/2000-01-01.log", "named old, written now\n");
            // At 31 days old against keep-days 30, the purge run at enable removes it before any
            // command is sent.
            oldFile(s, "logs/stale.log", "old\n", 31);
            s.enable();
            assertFalse(new File(s.data, "logs/stale.log").exists(), "purged at start");
            File today = new File(s.data, "logs/" + LocalDate.now() + ".log");
            s.line("@Alex join");
            awaitText(today, "[connections] 🌐 Alex joined (first join!)");

            s.line("creativelog logs").await("keep-days: 30");
            // The two files are today's log and the 2000-01-01 file, since stale.log is already
            // gone.
            s.await("across 2 file(s)");
            // Created after enable, so only the purge command can remove it, and it is the one
            // file past 30 days, hence the count of 1.
            oldFile(s, "logs/older.log", "old\n", 40);
            s.line("creativelog logs purge").await("Deleted 1 log file(s) older than 30 days.");
            assertFalse(new File(s.data, "logs/older.log").exists());
            assertTrue(today.exists() && new File(s.data, "logs/2000-01-01.log").exists());
        }
    }

    @Test
    void keepDaysZeroKeepsEverythingAndWarnMbWarns() throws Exception {
        try (TestServer s = new TestServer()) {
            s.config("local-log.keep-days", 0, "local-log.warn-mb", 1);
            // 2 × 1024 × 1024 one-byte characters make 2 MiB, which is over warn-mb 1, and the
            // file is 400 days old, which keep-days 0 must still keep.
            File big = oldFile(s, "logs/big.log", "x".repeat(2 * 1024 * 1024), 400);
            s.enable();
            s.line("creativelog logs purge").await("keep-days is 0 (keep forever) — nothing to purge");
            s.line("creativelog logs").await("Over the warn-mb threshold");
            s.await("keep-days: forever");
            assertTrue(big.exists());

            // warn-mb 0 switches the size warning off even though the 2 MiB file is still there.
            s.config("local-log.warn-mb", 0).line("creativelog reload");
            assertFalse(s.plugin.getLocalLog().isOverWarnThreshold(), "warn-mb 0 turns the warning off");
        }
    }

    @Test
    void onlyConfigAdminsSeeAndCompleteTheCommand() throws Exception {
        try (TestServer s = new TestServer()) {
            // Alex and Bob both get op, but only Alex is listed in admins.yml, so only he sees,
            // completes and runs /creativelog. Watching Steve gives the later watch remove
            // completion something to offer.
            s.write("admins.yml", "admins: [Alex]\n").enable();
            s.line("op Alex").line("op Bob").line("@Alex join").line("@Bob join");
            s.line("@Alex /creativelog watch add Steve").line("@Alex commands").line("@Bob commands");
            assertTrue(s.await("[commands Alex]").contains("creativelog"));
            assertFalse(s.await("[commands Bob]").contains("creativelog"));

            s.line("@Alex tab /creativelog s").line("@Alex tab /creativelog logs p")
                    .line("@Alex tab /creativelog watch remove S").line("@Alex tab /creativelog watch toggle Steve c")
                    .line("@Alex tab /creativelog watch preset Steve s").line("@Bob tab /creativelog s")
                    .line("@Alex tab /creativelog watch add ");
            // Each completion prints as [tab Name] with its offers joined by commas, in the order
            // the lines were sent, so positions in this list match the lines above.
            List<String> tabs = s.host.transcript().stream().filter(l -> l.startsWith("[tab ")).toList();
            assertEquals(List.of("[tab Alex] setup, reload, status, exempt, custom, logs, watch",
                    "[tab Alex] purge", "[tab Alex] Steve"), tabs.subList(0, 3));
            assertTrue(tabs.get(3).contains("commands, chat, blocks"), tabs.get(3));
            assertEquals(List.of("[tab Alex] commands, staff, everything", "[tab Bob] "), tabs.subList(4, 6));
            // Steve is watched but offline, and add completes only online players.
            assertEquals("[tab Alex] Alex, Bob", tabs.get(6), "add offers online players, not the watched");
        }
    }

    @Test
    void creativelogRefusesNonOpsAndOpsMissingFromAdminsYml() throws Exception {
        try (TestServer s = new TestServer()) {
            s.write("admins.yml", "admins: [Alex]\n").enable();
            // Carol is neither op nor listed, and Bob is op but not listed. Each refused command
            // gives one permission line, so Bob gets two.
            s.line("op Alex").line("op Bob").line("@Alex join").line("@Bob join").line("@Carol join");
            s.line("@Carol /creativelog status").line("@Bob /creativelog status").line("@Bob /creativelog reload");
            s.line("@Alex /creativelog status");
            assertEquals(List.of("You don't have permission."), s.told("Carol"));
            assertEquals(List.of("You don't have permission.", "You don't have permission."), s.told("Bob"));
            assertTrue(s.told("Alex").stream().anyMatch(l -> l.contains("status —")), s.told("Alex").toString());
        }
    }

    private static File oldFile(TestServer s, String name, String text, int days) throws Exception {
        s.write(name, text);
        File f = new File(s.data, name);
        // Backdates the modification time by whole days, which is what both purges measure.
        f.setLastModified(System.currentTimeMillis() - days * DAY);
        return f;
    }

    /**
     * Polls the file, pausing between reads, until it holds the text, and fails once WAIT_MS has
     * passed.
     */
    private static void awaitText(File file, String text) throws Exception {
        long end = System.currentTimeMillis() + TestServer.WAIT_MS;
        while (!(file.exists() && Files.readString(file.toPath()).contains(text))) {
            assertTrue(System.currentTimeMillis() < end, file + " has no " + text);
            TestServer.pause();
        }
    }
}
