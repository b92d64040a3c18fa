package com.valvimex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvimex.api.CreativeLoggerAPI;
import com.valvimex.api.LogEmit;
import com.valvimex.api.PlaceholderRegistry;
import com.valvimex.log.LogCategory;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.host.PlayerWorld;

class ApiAndMetricsTest {

    @Test
    void otherPluginsLogLinesAndAddPlaceholders() throws Exception {
        try (TestServer s = TestServer.start("webhooks.connections", TestServer.HOOK,
                "logging.connections.enabled", true, "format.connections", "{emoji} {player} {action} {rank}")) {
            UUID alex = PlayerWorld.offlineUuid("Alex");
            CreativeLoggerAPI.registerPlaceholder("Rank",
                    (cat, actor) -> cat == LogCategory.CONNECTIONS && alex.equals(actor) ? "[builder]" : "?");
            s.line("@Alex join");
            s.awaitPost("🌐 Alex joined (first join!) [builder]");
            CreativeLoggerAPI.unregisterPlaceholder("rank");
            s.line("@Alex quit");

            CreativeLoggerAPI.log(LogEmit.of(null).message("only in the file"));
            CreativeLoggerAPI.log(LogEmit.of("shop").message(" \n ").destination(TestServer.HOOK));
            CreativeLoggerAPI.log(LogEmit.of("shop").emoji("💰").message("Alex  bought\n\na sword")
                    .destination(TestServer.HOOK));
            s.awaitPost("💰 Alex bought a sword");
            assertEquals(List.of("🌐 Alex joined (first join!) [builder]", "🌐 Alex left", "💰 Alex bought a sword"),
                    s.contents());
            s.host.stop();
            List<String> log = s.read("logs/" + LocalDate.now() + ".log").lines().map(l -> l.substring(20)).toList();
            assertEquals(List.of("[connections] 🌐 Alex joined (first join!) [builder]", "[connections] 🌐 Alex left",
                    "[custom] only in the file", "[shop] 💰 Alex bought a sword"), log);
            assertFalse(CreativeLoggerAPI.isReady());
            CreativeLoggerAPI.log(LogEmit.of("shop").message("after stop"));
        }
    }

    @Test
    void registryNormalisesNamesAndSwallowsProviderErrors() {
        PlaceholderRegistry r = new PlaceholderRegistry();
        r.register(" ", (cat, actor) -> "blank");
        r.register("none", null);
        assertEquals(0, r.size());
        r.register("Rank ", (cat, actor) -> "old");
        r.register("rank", (cat, actor) -> cat.getKey());
        assertEquals(1, r.size());
        assertEquals("chat", r.resolve("RANK", LogCategory.CHAT, null));
        r.register("boom", (cat, actor) -> {
            throw new IllegalStateException("addon bug");
        });
        assertNull(r.resolve("boom", LogCategory.CHAT, null));
        r.unregister(" RANK");
        r.unregister(null);
        assertNull(r.resolve("rank", LogCategory.CHAT, null));
    }

    @Test
    void logEmitComposesOneTidyLine() {
        assertEquals("💰 a b", LogEmit.of("k").emoji(" 💰 ").message("  a \t b ").compose());
        assertEquals("a", LogEmit.of("k").emoji("  ").message("a").compose());
        assertEquals("", LogEmit.of("k").emoji(null).message(null).compose());
        assertEquals("custom", LogEmit.of(" ").key());
        assertEquals("chat", LogEmit.of(" chat ").key());
    }

    @Test
    void bStatsStartsForThePlugin() throws Exception {
        try (TestServer s = TestServer.start()) {
            File config = new File(s.folder, "plugins/bStats/config.yml");
            assertTrue(config.isFile());
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(config);
            assertTrue(yml.getBoolean("enabled"));
            UUID.fromString(yml.getString("serverUuid"));
        }
    }
}
