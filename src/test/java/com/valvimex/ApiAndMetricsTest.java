/*
 * Tests the public API other plugins use: CreativeLoggerAPI.log with LogEmit lines,
 * PlaceholderRegistry placeholders, and bStats startup. The main test builds real plugin jars for
 * CreativeLogger and an addon and starts Host in a separate JVM whose class path leaves this
 * project's classes to those jars. It feeds Host console lines on standard input, then checks both
 * the webhook posts TestServer received and the daily log file. The smaller tests call
 * PlaceholderRegistry and LogEmit directly.
 */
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import standin.host.Host;
import standin.host.PlayerWorld;

class ApiAndMetricsTest {

    /** A second plugin, which the host loads from its own jar as it would any other plugin's. */
    public static final class ShopAddon extends JavaPlugin implements Listener {
        @Override
        public void onEnable() {
            UUID alex = PlayerWorld.offlineUuid("Alex");
            // Answers [builder] only for connection lines whose actor is Alex's offline-mode UUID,
            // and ? otherwise. The name is registered as Rank while the format refers to {rank}.
            CreativeLoggerAPI.registerPlaceholder("Rank",
                    (cat, actor) -> cat == LogCategory.CONNECTIONS && alex.equals(actor) ? "[builder]" : "?");
            getServer().getPluginManager().registerEvents(this, this);
            // A null key becomes custom, and with no destination the line goes only to the local
            // log, as the file assertion shows.
            CreativeLoggerAPI.log(LogEmit.of(null).message("only in the file"));
            // A blank message, which leaves no trace in either the expected posts or the expected
            // log lines.
            CreativeLoggerAPI.log(LogEmit.of("shop").message(" \n ").destination(TestServer.HOOK));
            // Runs of spaces and newlines collapse, so this posts as 💰 Alex bought a sword. It is
            // logged in onEnable, before any join, hence first among the posts.
            CreativeLoggerAPI.log(LogEmit.of("shop").emoji("💰").message("Alex  bought\n\na sword")
                    .destination(TestServer.HOOK));
        }

        /**
         * LOWEST puts this among the first quit listeners Bukkit calls. The test expects the left
         * line without [builder], so the placeholder must already be gone when that line is
         * formatted. Lower-case rank still removes the Rank registration.
         */
        @EventHandler(priority = EventPriority.LOWEST)
        public void onQuit(PlayerQuitEvent event) {
            CreativeLoggerAPI.unregisterPlaceholder("rank");
        }
    }

    @Test
    void otherPluginsLogLinesAndAddPlaceholders() throws Exception {
        try (TestServer s = new TestServer()) {
            s.config("webhooks.connections", TestServer.HOOK, "logging.connections.enabled", true,
                    "format.connections", "{emoji} {player} {action} {rank}");
            // Both plugins as jars in plugins/; the addon's jar sorts first, so only its depend: enables it second.
            Path classes = Path.of(CreativeLoggerPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Maps each compiled file to its jar entry name, relative to the classes folder with /
            // separators as jar entries need; the TreeMap keeps the entries sorted.
            Map<String, byte[]> logger = new TreeMap<>();
            try (Stream<Path> files = Files.walk(classes)) {
                // The cast lets the stream's iterator drive a for-each loop, so the IOException
                // from readAllBytes can propagate, which a lambda would not allow.
                for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    logger.put(classes.relativize(f).toString().replace(File.separatorChar, '/'), Files.readAllBytes(f));
                }
            }
            jar(new File(s.folder, "plugins/CreativeLogger-1.2.3.jar"), logger);
            // The addon's plugin.yml names ShopAddon as its main class, and its class files are
            // read from the test's own class path.
            Map<String, byte[]> addon = new TreeMap<>(Map.of("plugin.yml", ("name: ShopAddon\nversion: '1.0'\nmain: "
                    + ShopAddon.class.getName() + "\ndepend: [CreativeLogger]\n").getBytes(StandardCharsets.UTF_8)));
            for (Class<?> c : List.of(ShopAddon.class, getClass())) { // the nested class and the class it is named by
                String name = c.getName().replace('.', '/') + ".class";
                addon.put(name, getClass().getResourceAsStream("/" + name).readAllBytes());
            }
            jar(new File(s.folder, "plugins/Addon-1.0.jar"), addon);
            // The host's class path is the test's, less this project's classes, which only the jars hold.
            Path tests = Path.of(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            String hostPath = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                    .filter(e -> !Path.of(e).equals(classes) && !Path.of(e).equals(tests))
                    .collect(Collectors.joining(File.pathSeparator));
            File console = new File(s.folder, "console.txt");
            // Starts a fresh JVM running Host on the server folder, with creativelogger.http set
            // to TestServer's local address. bstats.relocatecheck=false turns off bStats' check
            // that its package was relocated. Output and errors both go to console.txt, which
            // becomes the assertion message below.
            Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dcreativelogger.http=http://127.0.0.1:" + s.port, "-Dbstats.relocatecheck=false",
                    "-cp", hostPath, Host.class.getName(), s.folder.getPath())
                    .redirectErrorStream(true).redirectOutput(console).start();
            try (Writer in = new OutputStreamWriter(host.getOutputStream(), StandardCharsets.UTF_8)) {
                in.write("@Alex join\n");
                in.flush();
                s.awaitPost("🌐 Alex joined (first join!) [builder]");
                in.write("@Alex quit\n");
                in.flush();
                s.awaitPost("🌐 Alex left");
                in.write("stop\n");
            } finally {
                // Gives the host 60 seconds to exit after stop, then kills it so a stuck process
                // can't outlive the test.
                if (!host.waitFor(60, TimeUnit.SECONDS)) host.destroyForcibly();
            }
            assertEquals(List.of("💰 Alex bought a sword", "🌐 Alex joined (first join!) [builder]", "🌐 Alex left"),
                    s.contents(), Files.readString(console.toPath()));
            // Each log line has a 20-character prefix before its [category] tag, and dropping it
            // makes the lines comparable.
            List<String> log = s.read("logs/" + LocalDate.now() + ".log").lines().map(l -> l.substring(20)).toList();
            assertEquals(List.of("[custom] only in the file", "[shop] 💰 Alex bought a sword",
                    "[connections] 🌐 Alex joined (first join!) [builder]", "[connections] 🌐 Alex left"), log);
        }
    }

    private static void jar(File file, Map<String, byte[]> entries) throws IOException {
        file.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new JarEntry(e.getKey()));
                out.write(e.getValue());
            }
        }
    }

    @Test
    void registryNormalisesNamesAndSwallowsProviderErrors() {
        PlaceholderRegistry r = new PlaceholderRegistry();
        // A blank name and a null provider are both ignored, so the size stays 0.
        r.register(" ", (cat, actor) -> "blank");
        r.register("none", null);
        assertEquals(0, r.size());
        // Names are trimmed and case-folded, so Rank and rank share one slot and the later
        // provider replaces the earlier. The size is then 1, and RANK resolves to chat, the
        // category's key.
        r.register("Rank ", (cat, actor) -> "old");
        r.register("rank", (cat, actor) -> cat.getKey());
        assertEquals(1, r.size());
        assertEquals("chat", r.resolve("RANK", LogCategory.CHAT, null));
        // A provider that throws resolves to null instead of passing the exception on, and
        // unregistering a null name raises nothing.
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
        // Emoji and message are trimmed, and any run of inner whitespace, tabs and newlines
        // included, shrinks to one space. A blank emoji adds no leading space, and null parts give
        // an empty line. A blank key falls back to custom, and other keys are trimmed.
        assertEquals("💰 a b", LogEmit.of("k").emoji(" 💰 ").message("  a \t b ").compose());
        assertEquals("a b", LogEmit.of("k").message("a\nb").compose());
        assertEquals("a", LogEmit.of("k").emoji("  ").message("a").compose());
        assertEquals("", LogEmit.of("k").emoji(null).message(null).compose());
        assertEquals("custom", LogEmit.of(" ").key());
        assertEquals("chat", LogEmit.of(" chat ").key());
    }

    @Test
    void bStatsStartsForThePlugin() throws Exception {
        try (TestServer s = TestServer.start()) {
            File config = new File(s.folder, "plugins/bStats/config.yml");
            // Enabling the plugin writes bStats' shared config with enabled true, and
            // UUID.fromString throws unless serverUuid is a well-formed UUID.
            assertTrue(config.isFile());
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(config);
            assertTrue(yml.getBoolean("enabled"));
            UUID.fromString(yml.getString("serverUuid"));
        }
        // Once the plugin is disabled, a caller's line is dropped.
        assertFalse(CreativeLoggerAPI.isReady());
        // Logging after disable must not throw, so the test passes when this call returns.
        CreativeLoggerAPI.log(LogEmit.of("shop").message("after stop"));
    }
}
