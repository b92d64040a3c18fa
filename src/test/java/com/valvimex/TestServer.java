package com.valvimex;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.discord.DiscordStandIn;
import standin.host.Host;

/**
 * The plugin as a server owner runs it: enabled by the stand-in host, with the Discord and Modrinth
 * stand-in serving every request it makes.
 */
final class TestServer implements AutoCloseable {

    /** A webhook URL; every request goes to the stand-in, so it is served there as webhook 1/abc. */
    static final String HOOK = "https://discord.com/api/webhooks/1/abc";
    /**
     * Upper bound on every wait here, in milliseconds: a missing line or post fails the test after
     * 15 s.
     */
    static final long WAIT_MS = 15_000;

    final File folder;
    final File data;
    final DiscordStandIn discord;
    final int port;
    Host host;
    CreativeLoggerPlugin plugin;

    TestServer() throws IOException {
        folder = Files.createTempDirectory("creativelogger-test").toFile();
        data = new File(folder, "plugins/CreativeLogger");
        DiscordStandIn started = null;
        int p = 0;
        while (started == null) {
            p = ThreadLocalRandom.current().nextInt(20_000, 60_000);
            try {
                started = DiscordStandIn.start(p);
            } catch (IOException taken) {
                // try another pair of ports
            }
        }
        discord = started;
        port = p;
        // System properties are shared by the whole JVM, so the TestServer created last decides
        // where the plugin sends its requests.
        System.setProperty("creativelogger.http", "http://127.0.0.1:" + port);
        System.setProperty("creativelogger.gateway", "ws://127.0.0.1:" + (port + 1) + "/");
    }

    /** A started server whose config.yml is the bundled one with these path/value pairs set. */
    static TestServer start(Object... config) throws IOException {
        TestServer s = new TestServer();
        s.config(config);
        s.enable();
        return s;
    }

    /** Writes config.yml: the bundled one (or the current file) with these path/value pairs set. */
    TestServer config(Object... pathsAndValues) throws IOException {
        File file = new File(data, "config.yml");
        // An existing file is kept and only the given keys change, so config() can adjust settings
        // again before a restart.
        YamlConfiguration yml = file.exists() ? YamlConfiguration.loadConfiguration(file)
                : YamlConfiguration.loadConfiguration(new InputStreamReader(
                        getClass().getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8));
        // Arguments alternate path, value. An odd count throws ArrayIndexOutOfBoundsException, and
        // a non-String path throws ClassCastException.
        for (int i = 0; i < pathsAndValues.length; i += 2) yml.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        yml.save(file);
        return this;
    }

    /** Writes a file of the plugin's data folder. */
    TestServer write(String name, String text) throws IOException {
        File file = new File(data, name);
        // Creates any missing folders, so a file can be written before the plugin has ever run.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return this;
    }

    String read(String name) throws IOException {
        return Files.readString(new File(data, name).toPath());
    }

    void enable() {
        host = new Host(folder);
        host.start();
        // Enables the plugin on a fresh host each time, so restart() gets a new plugin instance.
        plugin = (CreativeLoggerPlugin) host.load(getClass().getClassLoader());
    }

    /** Stops the server and starts it again on the same folder. */
    void restart() {
        host.stop();
        enable();
    }

    /** One console or player line, as typed into the host. */
    TestServer line(String line) {
        host.line(line);
        return this;
    }

    /** Waits for a console or player line containing the text. */
    String await(String text) {
        return awaitLine(l -> l.contains(text));
    }

    String awaitLine(Predicate<String> match) {
        assertTrue(host.await(match, WAIT_MS), "no such line; transcript:\n" + String.join("\n", host.transcript()));
        // Returns the latest matching line, not the first, because earlier steps may have produced
        // the same text.
        return host.transcript().stream().filter(match).reduce((a, b) -> b).orElseThrow();
    }

    /** Waits for a message posted to Discord whose JSON contains the text. */
    DiscordStandIn.Post awaitPost(String text) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            // Every poll rescans all posts, so a matching post from an earlier step also counts.
            for (DiscordStandIn.Post p : discord.posts()) {
                if (p.body().toString().contains(text)) return p;
            }
            pause();
        }
        // fail always throws; the return only satisfies the compiler.
        return fail("no post with " + text + "; posts: " + discord.posts());
    }

    /** The content of every message posted so far, in order. */
    List<String> contents() {
        // Every post must have a string "content" field; an embed-only post makes this throw.
        return discord.posts().stream().map(p -> p.body().get("content").getAsString()).toList();
    }

    /** What a player was told, in order. */
    List<String> told(String name) {
        String prefix = "[to " + name + "] ";
        return host.transcript().stream().filter(l -> l.startsWith(prefix))
                .map(l -> l.substring(prefix.length())).toList();
    }

    static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than swallowing it; the polling loop keeps going
            // until its deadline.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // host is null when a test has already stopped it.
        if (host != null) host.stop();
        discord.stop();
    }
}
