/*
 * Tests the built-in player categories end to end: creative item gains, gamemode changes, joins
 * and leaves, chat, and the notice shown to admins on join. Each test starts a server with that
 * category's webhook set, replays scripted lines and reads results through posts. posts polls
 * until n posts exist or WAIT_MS passes, then returns every content posted, so an unexpected extra
 * post also fails the equality check. click fires an InventoryCreativeEvent directly, for cases
 * the scripted "creative" line doesn't reach.
 */
package com.valvimex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class PlayerLoggingTest {

    @Test
    void creativeItemsAreSummedPerPlayerWithTheirEnchantments() throws Exception {
        try (TestServer s = TestServer.start("webhooks.creative", TestServer.HOOK)) {
            // The two swords, one enchanted and one not, come out as a single ×2 line listing
            // Sharpness 5.
            s.line("@Alex join").line("@Alex gamemode creative")
                    .line("@Alex creative DIAMOND_SWORD sharpness:5").line("@Alex creative DIAMOND_SWORD")
                    .line("@Alex creative ENCHANTED_BOOK mending:1");
            // The two posts may arrive in either order, so they are compared as a set.
            assertEquals(Set.of("🎁 Alex — Diamond Sword ×2 [Sharpness 5]",
                    "🎁 Alex — Enchanted Book ×1 [Mending 1]"), Set.copyOf(posts(s, 2)));
        }
    }

    @Test
    void creativeClicksNetOutAndOnlyGainsInCreativeAreLogged() throws Exception {
        try (TestServer s = TestServer.start("webhooks.creative", TestServer.HOOK)) {
            // A HIGH-priority listener cancels bedrock takes. Bedrock never appearing shows that
            // cancelled creative events are not logged.
            s.plugin.getServer().getPluginManager().registerEvents(new Listener() {
                @EventHandler(priority = EventPriority.HIGH)
                public void restrict(InventoryCreativeEvent e) {
                    if (e.getCursor().getType() == Material.BEDROCK) e.setCancelled(true); // another plugin's block
                }
            }, s.plugin);
            s.line("@Alex join").line("@Alex gamemode creative").line("@Alex creative BEDROCK")
                    .line("@Alex creative STONE 64");
            // Waiting for the stone post first keeps the later posts in a known order.
            s.awaitPost("Stone ×64");
            Player alex = s.host.server().getPlayerExact("Alex");
            // The player gains nothing net, so no post results.
            click(s, alex, new ItemStack(Material.STONE, 64)); // swaps the 64 stone for 64 stone
            s.line("@Alex gamemode survival");
            click(s, alex, new ItemStack(Material.EMERALD, 5)); // not in creative: ignored
            s.line("@Alex gamemode creative").line("@Alex creative DIAMOND");
            s.awaitPost("Diamond ×1");
            // Dirt replaces the stone. Only the 10 dirt gained is posted, not the stone lost.
            click(s, alex, new ItemStack(Material.DIRT, 10)); // the stone lost is not logged
            // An exact list of three proves that no bedrock, emerald or extra stone post slipped
            // in.
            assertEquals(List.of("🎁 Alex — Stone ×64", "🎁 Alex — Diamond ×1", "🎁 Alex — Dirt ×10"),
                    posts(s, 3));
        }
    }

    /** A creative-menu click putting the item into hotbar slot 0 (raw slot 36 of the player's own view). */
    private static void click(TestServer s, Player p, ItemStack item) {
        // The event is fired on the server's main thread, where listeners run, so both the
        // plugin's listener and the cancelling listener see it.
        s.host.onMain(() -> new InventoryCreativeEvent(p.getOpenInventory(), SlotType.QUICKBAR, 36, item).callEvent());
    }

    @Test
    void gamemodeChangeIsPostedFromAndTo() throws Exception {
        try (TestServer s = TestServer.start("webhooks.gamemode", TestServer.HOOK, "logging.gamemode.enabled", true)) {
            s.line("@Alex join").line("@Alex gamemode creative");
            assertEquals(List.of("🎮 Alex — Survival → Creative"), posts(s, 1));
        }
    }

    @Test
    void joinsAndLeavesArePostedWithTheFirstJoinMarked() throws Exception {
        try (TestServer s = TestServer.start("webhooks.connections", TestServer.HOOK,
                "logging.connections.enabled", true)) {
            s.line("@Alex join").line("@Alex quit").line("@Alex join");
            // The second join lacks "(first join!)" because the player has joined before.
            assertEquals(List.of("🌐 Alex joined (first join!)", "🌐 Alex left", "🌐 Alex joined"), posts(s, 3));
        }
    }

    @Test
    void adminIsWarnedOfMissingWebhooksAndDiskUsageOncePerSession() throws Exception {
        try (TestServer s = new TestServer()) {
            // Chat is on with no webhook, and gamemode points at a channel id while the bot is
            // off; both are named in the notice. The disk warning threshold is 1 MB.
            s.config("logging.chat.enabled", true, "logging.gamemode.enabled", true,
                    "webhooks.gamemode", "123456789012345678", "local-log.warn-mb", 1);
            // 2 << 20 is 2,097,152 bytes, reported as 2.0 MB in one file, which is over the 1 MB
            // threshold.
            s.write("logs/old.log", "x".repeat(2 << 20)).enable();
            List<String> notice = List.of("[CreativeLogger] No webhook set for: creative, chat",
                    "[CreativeLogger] Bot channel set but the bot is off (bot.enabled + bot.token in config.yml)"
                            + " for: gamemode",
                    "Run /creativelog setup to configure in-game.",
                    "[CreativeLogger] Local logs are using 2.0 MB (1 files).",
                    "   [Delete old logs] {/creativelog logs purge}  or set local-log.keep-days in config.yml");
            // The op sees the notice once, even after quitting and rejoining, and the non-op Bob
            // sees none.
            s.line("op Alex").line("@Alex join").line("@Bob join").line("@Alex quit").line("@Alex join");
            assertEquals(notice, s.told("Alex"));
            assertTrue(s.told("Bob").isEmpty(), s.told("Bob").toString());
            // A restart starts a new session, so the same notice is shown again, still only once.
            s.restart();
            s.line("@Alex join");
            assertEquals(notice, s.told("Alex"));
        }
    }

    @Test
    void chatLinesArePosted() throws Exception {
        try (TestServer s = TestServer.start("webhooks.chat", TestServer.HOOK, "logging.chat.enabled", true)) {
            s.line("@Alex join").line("@Alex chat hello there");
            assertEquals(List.of("💬 Alex: hello there"), posts(s, 1));
        }
    }

    /** Waits for n messages, then gives the content of every message posted so far. */
    private static List<String> posts(TestServer s, int n) {
        // Deadline for the poll; the loop pauses between checks.
        long end = System.currentTimeMillis() + TestServer.WAIT_MS;
        while (s.discord.posts().size() < n && System.currentTimeMillis() < end) TestServer.pause();
        return s.contents();
    }
}
