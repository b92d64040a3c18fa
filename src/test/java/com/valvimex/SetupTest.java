/*
 * Tests the in-game setup flows. One is the chat panel reached through /creativelog setup
 * <category>, toggle, setwebhook and test. The other is the inventory menu opened by /creativelog
 * setup and driven by "click slot mode" lines. setwebhook arms a chat prompt: the player's next
 * lines are taken as a URL, channel id, "cancel" or "clear" instead of being broadcast, and a bad
 * paste leaves the prompt armed. Changes are saved to config.yml, exempt.yml or watch.yml and
 * checked from disk. The last test checks that admins.yml limits changes to listed admins, even
 * for ops.
 */
package com.valvimex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvimex.log.LogCategory;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class SetupTest {

    private static YamlConfiguration config(TestServer s) {
        // Loads config.yml from disk on each call, so assertions see what was saved rather than
        // in-memory settings.
        return YamlConfiguration.loadConfiguration(new File(s.data, "config.yml"));
    }

    private static boolean told(TestServer s, String name, String line) {
        return s.told(name).contains(line);
    }

    @Test
    void chatPanelTogglesSetsCancelsTestsAndClearsTheWebhook() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.line("op Alex").line("@Alex join").line("@Alex /creativelog setup chat");
            assertTrue(told(s, "Alex",
                    "  💬 chat [OFF] {/creativelog toggle chat}[No Webhook] {/creativelog setwebhook chat}"),
                    s.told("Alex").toString());
            s.line("@Alex /creativelog toggle chat");
            // "cancel" disarms the prompt without a change. The next setwebhook then arms a fresh
            // prompt.
            s.line("@Alex /creativelog setwebhook chat").line("@Alex chat cancel").await("[to Alex]   Cancelled.");
            s.line("@Alex /creativelog setwebhook chat").line("@Alex chat " + TestServer.HOOK);
            s.await("[to Alex]   Webhook set for 💬 chat.");
            // After the paste the panel is shown again, now with the webhook set and a Test
            // button.
            s.await("  💬 chat [ON]  {/creativelog toggle chat}[Webhook ✓] {/creativelog setwebhook chat}"
                    + " [Test] {/creativelog test chat}");
            assertTrue(config(s).getBoolean("logging.chat.enabled"));
            assertEquals(TestServer.HOOK, config(s).getString("webhooks.chat"));
            s.line("@Alex /creativelog test chat");
            s.awaitPost("✅ Test message from Minecraft Server for 💬 chat.");
            // "clear" stores an empty string in config.yml.
            s.line("@Alex /creativelog setwebhook chat").line("@Alex chat clear");
            s.await("Webhook cleared for 💬 chat.");
            assertEquals("", config(s).getString("webhooks.chat"));
            // None of the pasted answers reached public chat.
            assertTrue(s.host.transcript().stream().noneMatch(l -> l.startsWith("<Alex>")), "pastes are not broadcast");
        }
    }

    @Test
    void aWrongPasteIsRefusedAndThePromptStaysArmed() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.line("op Alex").line("@Alex join").line("@Alex /creativelog setwebhook chat");
            // An http URL and a 5-digit number are both refused, and the prompt stays armed for
            // the next line.
            s.line("@Alex chat http://discord.com/api/webhooks/1/abc").line("@Alex chat 12345");
            // An 18-digit id is accepted as a bot channel, with a warning because the bot is off.
            s.line("@Alex chat 123456789012345678").await("Bot channel set for 💬 chat.");
            assertEquals(2, s.told("Alex").stream().filter(l -> l.contains("doesn't look like a Discord")).count());
            s.await("⚠ The Discord bot is off");
            assertEquals("123456789012345678", s.plugin.getSettings().getWebhook(LogCategory.CHAT));
            // Once the prompt is used up, chat broadcasts normally. Only "hello" ever appears as
            // public chat.
            s.line("@Alex chat hello").await("<Alex> hello");
            assertTrue(s.host.transcript().stream().noneMatch(l -> l.startsWith("<Alex> ") && !l.endsWith("hello")));
        }
    }

    @Test
    void setupMenuCategoriesBotPresenceExemptWatchAndCustom() throws Exception {
        try (TestServer s = TestServer.start("webhooks.chat", TestServer.HOOK)) {
            s.line("op Alex").line("@Alex join").line("@Alex /creativelog setup");
            s.await("[Alex sees] CreativeLogger Setup");
            // Slot 12 is chat, shown as gray dye while off.
            s.await("slot 12: GRAY_DYE \"💬 chat\" | OFF / Destination: webhook");
            // A left click toggles logging, a shift click sends a test post, and a right click
            // arms the webhook prompt.
            s.line("@Alex click 12 left").await("slot 12: LIME_DYE \"💬 chat\" | ON");
            assertTrue(s.plugin.getSettings().isEnabled(LogCategory.CHAT));
            s.line("@Alex click 12 shift");
            s.awaitPost("Test message from Minecraft Server for 💬 chat.");
            s.line("@Alex /creativelog setup").line("@Alex click 12 right");
            s.line("@Alex chat https://discord.com/api/webhooks/2/new").await("Webhook set for 💬 chat.");

            s.line("@Alex /creativelog setup").line("@Alex click 45 left");
            // After the left click, the bot item reads enabled but still has no token.
            s.await("slot 45: COMPARATOR \"Discord Bot\" | Enabled: yes / Token: not set");
            s.discord.token("tok", "LoggerBot");
            // A right click arms the token prompt. The "Bot " prefix is stripped, so the token
            // saved is "tok".
            s.line("@Alex click 45 right").line("@Alex chat Bot tok").await("✔ Valid — bot: LoggerBot");
            assertEquals("tok", config(s).getString("bot.token"));
            s.await("Token: set");
            // Slot 46 turns bot presence on, and the endpoint prints that the bot identified with
            // a presence.
            s.line("@Alex click 46");
            assertTrue(config(s).getBoolean("bot.presence.enabled"));
            assertTrue(s.discord.await(l -> l.contains("LoggerBot identified, presence"), TestServer.WAIT_MS),
                    s.discord.printed().toString());

            // Slot 47 opens the exempt panel, where slot 45 asks for a name.
            s.line("@Alex click 47").line("@Alex click 45").line("@Alex chat Bob");
            s.await("[Alex sees] Exempt: Bob");
            // Clicking slot 0 in Bob's panel hides creative for him and saves it to exempt.yml.
            s.line("@Alex click 0").await("slot 0: RED_DYE \"🎁 creative\" | hidden");
            assertTrue(s.read("exempt.yml").contains("creative"));

            s.line("@Alex click 49").line("@Alex click 49").line("@Alex click 48").line("@Alex click 45");
            // The exempt add prompt was used up, so this name answers the watch panel's add
            // prompt.
            s.line("@Alex chat Bob").await("[Alex sees] Watch: Bob");
            s.line("@Alex click 1").await("slot 1: LIME_DYE \"chat\" | watched");
            assertTrue(s.read("watch.yml").contains("- chat"));
            // Slot 46 asks for Bob's own webhook. "nope" is refused and the prompt stays armed for
            // the URL that follows.
            s.line("@Alex click 46").line("@Alex chat nope");
            s.line("@Alex chat https://discordapp.com/api/webhooks/3/bob");
            s.await("[to Alex]   Bob now logs to their own webhook.");
            assertTrue(told(s, "Alex", "  That doesn't look like a Discord webhook URL or channel ID."));
            // A discordapp.com webhook URL is accepted and saved with Bob's watch entry.
            assertTrue(s.read("watch.yml").contains("webhook: https://discordapp.com/api/webhooks/3/bob"));

            s.line("@Alex click 49").line("@Alex click 49").line("@Alex click 49");
            // Three slot-49 clicks from Bob's watch panel end at the Custom Loggers listing.
            s.await("[to Alex]   🧩 Custom Loggers");
            assertTrue(s.host.transcript().stream().noneMatch(l -> l.startsWith("<Alex>")), "pastes are not broadcast");
        }
    }

    @Test
    void aNonAdminOpClickingTheMenuChangesNothing() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.line("op Bob").line("@Bob join").line("@Bob /creativelog setup").await("[Bob sees] CreativeLogger Setup");
            // admins.yml is written after the menu opened. The reload makes Bob, an op who is not
            // listed, a non-admin.
            s.write("admins.yml", "admins: [Alex]\n").line("creativelog reload");
            s.line("@Bob click 12 left").line("@Bob click 45 right");
            assertEquals(2, s.told("Bob").stream().filter(l -> l.contains("Only config admins can change")).count());
            // Both clicks were refused, so chat logging is still off.
            assertFalse(s.plugin.getSettings().isEnabled(LogCategory.CHAT));
            s.line("@Bob chat tok").await("<Bob> tok"); // no token prompt was armed
            s.line("@Bob /creativelog setup");
            // After the reload, the non-admin op cannot even open the setup menu.
            assertTrue(told(s, "Bob", "You don't have permission."), s.told("Bob").toString());
        }
    }
}
