package com.valvimex.config;

import com.valvimex.CreativeLoggerPlugin;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Upgrades the plugin's {@code config.yml} when the bundled default carries a newer
 * {@code config-version}, without overwriting the admin's own settings.
 *
 * <p>The merge strategy:
 * <ul>
 *   <li><b>Bundled first, user on top.</b> Take the bundled config.yml as the base,
 *       then overlay all of the user's existing leaf values onto it. Keys the user
 *       set are preserved, and every new bundled key appears with its default.</li>
 *   <li><b>User-only paths</b> (keys the bundled file doesn't define) are carried
 *       over as well, so nothing the admin wrote is dropped.</li>
 *   <li><b>config-version gating.</b> The merge only runs when the bundled
 *       {@code config-version} is newer than the user's; an already-current file
 *       is never touched.</li>
 * </ul>
 *
 * <p>Before overwriting, the previous file is saved as {@code config.yml.bak}.
 * The new file is written to a temp file first and then moved into place.
 */
public final class ConfigUpdater {

    private ConfigUpdater() {
    }

    /**
     * Upgrades the on-disk config when the bundled version is newer. No-op when
     * there is no config file yet or when the file is already current. Never
     * throws — a failed upgrade only logs a warning and leaves the file as it was.
     */
    public static void update(CreativeLoggerPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "config.yml");
        if (!file.exists()) {
            return; // first start — nothing to upgrade
        }
        try {
            String bundledText = readBundled(plugin);
            String userText = Files.readString(file.toPath(), StandardCharsets.UTF_8);

            YamlConfiguration bundled = new YamlConfiguration();
            bundled.loadFromString(bundledText);
            YamlConfiguration user = new YamlConfiguration();
            user.loadFromString(userText);

            // Both versions default to 0, so a bundled file without the key never triggers a merge
            // against a user file that also lacks it.
            int newVersion = bundled.getInt("config-version", 0);
            int oldVersion = user.getInt("config-version", 0);
            // A missing key counts as version 0.
            if (oldVersion >= newVersion) {
                return;
            }

            // The merge mutates the bundled configuration in place, so it must not be reused after
            // this call.
            String merged = merge(bundled, user);

            // Preserve the previous file before the first byte changes hands.
            Files.copy(file.toPath(), new File(plugin.getDataFolder(), "config.yml.bak").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            // Writing to a sibling temp file and then moving it means a failed write leaves
            // config.yml untouched; a stale config.yml.tmp from a crash is simply overwritten.
            Path tmp = new File(plugin.getDataFolder(), "config.yml.tmp").toPath();
            Files.writeString(tmp, merged, StandardCharsets.UTF_8);
            Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING);

            // Later config reads must see the merged file, not the copy parsed above.
            plugin.reloadConfig();
            plugin.getLogger().info(
                    "config.yml upgraded (v" + oldVersion + " → v" + newVersion
                            + "). All your settings were kept; new options were added "
                            + "with safe defaults. Your previous file is saved as "
                            + "config.yml.bak.");
        } catch (Exception e) {
            // Any failure before the move leaves the original file intact; a failure after the
            // backup copy still leaves config.yml.bak behind.
            plugin.getLogger().warning("Couldn't auto-upgrade config.yml ("
                    + e.getMessage() + ") — keeping your existing file as-is.");
        }
    }

    /**
     * The merge itself: {@code bundled}'s structure, overlaid with every
     * {@code user} leaf value, plus any user-only paths added.
     */
    static String merge(YamlConfiguration bundled, YamlConfiguration user) {
        // Deep key listing yields both section paths and leaf paths; only leaves are copied so
        // whole user sections never replace bundled ones wholesale.
        for (String key : bundled.getKeys(true)) {
            if (key.equals("config-version") || bundled.isConfigurationSection(key)) {
                continue; // version always follows the bundle; sections are implicit
            }
            // A user leaf where the bundle now has a leaf is copied, but if the user has a section
            // at a path that is a leaf in the bundle, the bundled default wins here.
            if (user.isSet(key) && !user.isConfigurationSection(key)) {
                bundled.set(key, user.get(key)); // overlay the admin's value on the new default
            }
        }
        // Second pass runs after the overlay, so any path already set in the bundle is skipped and
        // only keys unknown to the bundle are added.
        for (String key : user.getKeys(true)) {
            if (key.equals("config-version") || user.isConfigurationSection(key)) {
                continue;
            }
            if (!bundled.isSet(key)) {
                bundled.set(key, user.get(key)); // user-only path — never drop admin content
            }
        }
        // Output is the re-serialised bundle, so layout follows the bundled structure rather than
        // the user's original file.
        return bundled.saveToString();
    }

    private static String readBundled(CreativeLoggerPlugin plugin) throws Exception {
        // Closing the stream is handled by try-with-resources even when the resource is absent.
        try (InputStream in = plugin.getResource("config.yml")) {
            if (in == null) {
                throw new IllegalStateException("bundled config.yml missing from jar");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
