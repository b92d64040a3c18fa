/*
 * Checks how the plugin treats an existing config.yml on enable and how ConfigUpdater.merge
 * combines two files. A file with an older config-version is backed up word for word to
 * config.yml.bak. It is then replaced by a merge that keeps the admin's values and adds the
 * bundled file's new keys. A file already at the bundled version is left untouched, with no
 * backup. Each start uses a fresh temp folder, and the host is stopped after each test.
 */
package com.valvimex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valvimex.CreativeLoggerPlugin;
import com.valvimex.log.LogCategory;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.host.Host;

class ConfigUpgradeTest {

    private static final String HOOK = "https://discord.com/api/webhooks/1/abc";
    /**
     * Version 0 marks this file as older than the bundled one. Its server name, creative and chat
     * flags and chat webhook are the admin's values the upgrade must keep.
     */
    private static final String OLD = """
            config-version: 0
            server-name: Old SMP
            webhooks:
              chat: %s
            logging:
              creative:
                enabled: false
              chat:
                enabled: true
            """.formatted(HOOK);

    private Host host;
    private File data;

    @AfterEach
    void stop() {
        // host stays null if start failed before creating it.
        if (host != null) host.stop();
    }

    @Test
    void anOlderConfigIsMergedKeepingTheAdminsValues() throws Exception {
        Settings settings = start(OLD).getSettings();
        // The backup is the old file byte for byte.
        assertEquals(OLD, read("config.yml.bak"));
        YamlConfiguration now = YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
        assertEquals(bundled().getInt("config-version"), now.getInt("config-version"));
        // proxy.port is absent from OLD, so its 1080 comes from the bundled file.
        assertEquals(1080, now.getInt("proxy.port"), "a key the old file lacked");
        assertEquals("Old SMP", settings.getServerName());
        assertFalse(settings.isEnabled(LogCategory.CREATIVE));
        assertTrue(settings.isEnabled(LogCategory.CHAT));
        assertEquals(HOOK, settings.getWebhook(LogCategory.CHAT));
    }

    @Test
    void aCurrentConfigIsLeftAsItIs() throws Exception {
        // The comment line lets the check below tell an untouched file from a rewritten one.
        String current = "# mine\nconfig-version: " + bundled().getInt("config-version") + "\nserver-name: Mine\n";
        start(current);
        assertEquals(current, read("config.yml"));
        assertFalse(new File(data, "config.yml.bak").exists());
    }

    @Test
    void mergeKeepsUserValuesAndAddsNewBundledKeys() throws Exception {
        YamlConfiguration user = new YamlConfiguration();
        // The two-space lines continue OLD's logging block, so watched lands at
        // logging.command-spy.watched, while format and extra are top level.
        user.loadFromString(OLD + """
                  command-spy:
                    watched: [tp]
                format:
                  chat: '{player} says {message}'
                extra:
                  note: mine
                """);
        YamlConfiguration merged = new YamlConfiguration();
        // merge returns YAML text, which is parsed again so it can be read back.
        merged.loadFromString(ConfigUpdater.merge(bundled(), user));
        assertEquals("Old SMP", merged.getString("server-name"));
        assertFalse(merged.getBoolean("logging.creative.enabled", true));
        assertEquals(List.of("tp"), merged.getStringList("logging.command-spy.watched"));
        assertEquals(30, merged.getInt("local-log.keep-days"), "new bundled key");
        assertEquals("{player} says {message}", merged.getString("format.chat"));
        assertEquals("mine", merged.getString("extra.note"));
        // The version comes from the bundled file, not from the user's 0.
        assertEquals(bundled().getInt("config-version"), merged.getInt("config-version"));
    }

    private CreativeLoggerPlugin start(String config) throws IOException {
        File folder = Files.createTempDirectory("creativelogger-upgrade").toFile();
        data = new File(folder, "plugins/CreativeLogger");
        data.mkdirs();
        // config.yml is written before the host starts so the plugin finds it on enable.
        Files.writeString(new File(data, "config.yml").toPath(), config);
        host = new Host(folder);
        host.start();
        return (CreativeLoggerPlugin) host.load(getClass().getClassLoader());
    }

    private String read(String name) throws IOException {
        return Files.readString(new File(data, name).toPath());
    }

    private static YamlConfiguration bundled() {
        return YamlConfiguration.loadConfiguration(new InputStreamReader(
                ConfigUpgradeTest.class.getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8));
    }
}
