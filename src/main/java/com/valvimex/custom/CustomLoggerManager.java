/*
 * Loads the custom trigger rules from custom-loggers.yml into an in-memory list and writes enabled
 * and webhook changes back to that same file. reload parses the YAML and rebuilds the list. The
 * loaded YamlConfiguration and File are kept so the setters can update the matching keys and save
 * without reparsing. all returns the live list that reload clears and refills.
 */
package com.valvimex.custom;

import com.valvimex.CreativeLoggerPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class CustomLoggerManager {

    private final CreativeLoggerPlugin plugin;
    private final List<CustomLogger> loggers = new ArrayList<>();
    private File file;
    private YamlConfiguration yml;

    public CustomLoggerManager(CreativeLoggerPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Clearing first means a reload drops rules removed from the file. A missing file is first
     * copied from the bundled default resource.
     */
    public void reload() {
        loggers.clear();
        file = new File(plugin.getDataFolder(), "custom-loggers.yml");
        if (!file.exists()) plugin.saveResource("custom-loggers.yml", false);
        yml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = yml.getConfigurationSection("custom-loggers");
        if (root == null) return;
        for (String id : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(id);
            if (s == null) continue;
            // A rule with no type defaults to command. An unrecognized type is skipped with a
            // warning, and the rest of the load continues.
            TriggerType type = TriggerType.fromKey(s.getString("type", "command"));
            if (type == null) {
                plugin.getLogger().warning("Custom logger '" + id + "' has an unknown trigger type — skipping.");
                continue;
            }
            loggers.add(new CustomLogger(
                    id,
                    s.getBoolean("enabled", true),
                    s.getString("emoji", ""),
                    s.getString("webhook", ""),
                    s.getString("mention", ""),
                    type,
                    s.getString("event", ""),
                    asStringList(s, "match"),
                    asStringList(s, "exclude"),
                    s.getString("message", "{player}"),
                    s.getBoolean("cancel", false),
                    s.getBoolean("respect-exempt", false),
                    s.getInt("cooldown", 0)));
        }
    }

    /**
     * Accepts either a YAML list or a single string, so match: tp* becomes a one-element list. Any
     * other form gives an empty list, which for match means everything matches.
     */
    private static List<String> asStringList(ConfigurationSection s, String key) {
        if (s.isList(key)) return s.getStringList(key);
        if (s.isString(key)) return List.of(s.getString(key));
        return new ArrayList<>();
    }

    public List<CustomLogger> all() {
        return loggers;
    }

    // ---- Write-back: changes apply live and persist to custom-loggers.yml ----

    public CustomLogger byId(String id) {
        for (CustomLogger c : loggers) if (c.getId().equalsIgnoreCase(id)) return c;
        return null;
    }

    public void setEnabled(String id, boolean on) {
        CustomLogger c = byId(id);
        if (c == null) return;
        c.setEnabled(on);
        // The key uses the stored ID, not the argument: byId ignores case, and the YAML path must
        // match the key as it is written in the file.
        yml.set("custom-loggers." + c.getId() + ".enabled", on);
        save();
    }

    public void setWebhook(String id, String url) {
        CustomLogger c = byId(id);
        if (c == null) return;
        c.setWebhook(url);
        yml.set("custom-loggers." + c.getId() + ".webhook", url);
        save();
    }

    /**
     * A failed save is only logged. The in-memory change still applies until the next reload
     * rereads the file.
     */
    private void save() {
        try {
            yml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save custom-loggers.yml: " + e.getMessage());
        }
    }
}
