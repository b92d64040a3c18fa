/*
 * Keeps the set of watched players in a concurrent map keyed by UUID, filled from watch.yml by
 * load and written back by save with an explanatory header. Event code looks entries up through
 * get, active or byName, then calls fire. fire checks the entry, the category switch and the
 * entry's send slot, then writes a plain-text copy to the local log and posts to the entry's
 * Discord destination. add and remove change the map and save the whole file straight away, while
 * load first clears the map and then rebuilds it from the file.
 */
package com.valvimex.watch;

import com.valvimex.CreativeLoggerPlugin;
import com.valvimex.discord.DiscordWebhook;
import com.valvimex.log.LogCategory;
import com.valvimex.log.LogLine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Player watch: stores who is watched and which aspects of their activity to log.
 *
 * Storage: watch.yml in the plugin data folder:
 *
 *   watch:
 *     - uuid: "00000000-0000-0000-0000-000000000000"
 *       name: "ExamplePlayer"
 *       enabled: true          # false = kept but not watching
 *       webhook: ""            # empty = webhooks.player-watch
 *       aspects: [commands, chat, blocks]
 *       commands: []           # empty = log EVERY command
 *       blocks: [tnt, "*spawner*"]
 *       items: []              # empty = log no item drops/pickups
 *       alerts: ["*hack*"]
 *       alert-mention: ""      # who gets pinged on alerts, e.g. <@123456789>
 *       expires: 0
 *
 * Watching works even when the matching log category is switched off.
 */
public class WatchManager {

    /**
     * Supplies the data folder, logger, settings and local log that the other methods use.
     */
    private final CreativeLoggerPlugin plugin;
    /**
     * One entry per player UUID, so adding a UUID that is already present replaces its entry.
     */
    private final Map<UUID, WatchEntry> entries = new ConcurrentHashMap<>();

    /**
     * Loading here means the map is filled before any lookup can run.
     */
    public WatchManager(CreativeLoggerPlugin plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        // Clearing first makes a reload drop entries deleted from the file instead of merging them
        // with the old ones.
        entries.clear();
        File file = new File(plugin.getDataFolder(), "watch.yml");
        if (!file.exists()) {
            // Copies the bundled default only when the file is missing, since the false flag
            // forbids overwriting; loading then reads whatever file is now there.
            plugin.saveResource("watch.yml", false);
        }
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        for (Map<?, ?> raw : yml.getMapList("watch")) {
            Object uuidObj = raw.get("uuid");
            // An entry without a uuid key is dropped silently, unlike a malformed UUID, which logs
            // a warning.
            if (uuidObj == null) continue;
            UUID uuid;
            try {
                uuid = UUID.fromString(uuidObj.toString());
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Skipping watch entry with bad UUID: " + uuidObj);
                continue;
            }
            // Falls back to the UUID text, so byName still has a string to compare against.
            String name = raw.get("name") != null ? raw.get("name").toString() : uuid.toString();
            WatchEntry entry = new WatchEntry(uuid, name);
            // Only a real boolean false disables the entry; a missing key or the quoted string
            // "false" leaves it enabled.
            entry.setEnabled(!Boolean.FALSE.equals(raw.get("enabled")));
            entry.setWebhook(str(raw.get("webhook")));
            entry.setAlertMention(str(raw.get("alert-mention")));
            // Only numeric values count, so a quoted number becomes 0.
            entry.setExpires(raw.get("expires") instanceof Number n ? n.longValue() : 0L);

            // "preset" is never saved back, so the file always lists the concrete aspects.
            // An explicit "aspects" list replaces the preset.
            EnumSet<WatchAspect> aspects = WatchAspect.preset(str(raw.get("preset")));
            // A blank or unknown preset yields null and falls back to an empty set.
            if (aspects == null) aspects = EnumSet.noneOf(WatchAspect.class);
            List<String> aspectList = strList(raw.get("aspects"));
            // A non-empty aspects list discards the preset entirely: preset "staff" with aspects
            // [chat] ends up with chat only.
            if (!aspectList.isEmpty()) {
                aspects = EnumSet.noneOf(WatchAspect.class);
                for (String key : aspectList) {
                    // "all" anywhere wins and stops the scan, so [chat, all, bogus] gives every
                    // aspect and logs no warning for "bogus".
                    if (key.equalsIgnoreCase("all")) {
                        aspects = EnumSet.allOf(WatchAspect.class);
                        break;
                    }
                    WatchAspect a = WatchAspect.fromKey(key);
                    if (a != null) aspects.add(a);
                    else plugin.getLogger().warning("Unknown watch aspect '" + key + "' for " + name);
                }
            }
            entry.setAspects(aspects);
            entry.setCommandFilter(strList(raw.get("commands")));
            entry.setBlockFilter(strList(raw.get("blocks")));
            entry.setItemFilter(strList(raw.get("items")));
            entry.setAlertPatterns(strList(raw.get("alerts")));
            // Runs after all four lists are set, in the same order that add follows.
            entry.recompile();
            // With duplicate UUIDs in the file, the later entry replaces the earlier one.
            entries.put(uuid, entry);
        }
    }

    /**
     * Written above the entries on every save so that people editing by hand have the field
     * reference; load never reads it.
     */
    private static final List<String> HEADER = List.of(
        "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557",
        "║        CreativeLogger — Watched Players              ║",
        "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d",
        "",
        "Log EVERYTHING a specific player does — or just the parts you care about.",
        "Watching ignores the exempt list and works even if the matching category is off.",
        "It also needs logging.player-watch.enabled: true in config.yml.",
        "",
        "\u2500\u2500 easiest: manage in-game \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500",
        "  /creativelog watch                  list watched players",
        "  /creativelog watch add <player>     start watching someone",
        "  /creativelog watch <player>         see / toggle what is watched about them",
        "  /creativelog watch remove <player>",
        "(or edit below and run /creativelog reload)",
        "",
        "\u2500\u2500 aspects: what to watch \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500",
        "  commands     every command they run (filtered by \"commands:\" below)",
        "  chat         everything they say",
        "  blocks       blocks placed/broken — ONLY those matching \"blocks:\"",
        "  items        items dropped/picked up — ONLY those matching \"items:\"",
        "  containers   what they take out of / put into chests (one summary per chest)",
        "  creative     items pulled from the creative menu",
        "  gamemode     gamemode changes",
        "  connections  joins and leaves",
        "  deaths       their deaths",
        "  teleports    teleports, including ender pearls",
        "  kills        players they kill",
        "Presets to start from (then toggle aspects on top): commands, staff, everything.",
        "",
        "\u2500\u2500 the two rules that trip people up \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500",
        "  \"commands:\" empty  = log EVERY command (the usual reason to watch someone).",
        "  \"blocks:\"/\"items:\" empty = log NOTHING. They are opt-in filters, on purpose:",
        "                       a watched player mining would otherwise flood Discord.",
        "                       List the materials you care about, e.g. tnt, *spawner*.",
        "",
        "\u2500\u2500 fields on each entry \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500",
        "  enabled        false = keep the entry but stop watching, without deleting it",
        "  webhook        their own webhook URL or channel ID; empty = webhooks.player-watch",
        "  aspects        the list above; use a single \"- all\" for everything",
        "  commands/blocks/items   wildcard filters (see rules above)",
        "  alerts         wildcards checked against chat AND commands; a hit posts a ⚠",
        "                 alert (even if those aspects are off) and is never rate-limited.",
        "                 Anything in \"blocks:\" is also an alert when placed.",
        "  alert-mention  ping on alerts only, e.g. \"<@123456789>\" or \"<@&roleid>\"",
        "  expires        epoch millis; 0 = watch until removed",
        "",
        "Wildcards: * = anything, ? = one character. Not case-sensitive.",
        "An empty list is written as \"watch: []\".");

    /** Writes watch.yml back to disk, with an explanatory header for hand-editing. */
    public void save() {
        // The configuration is built from scratch, so any hand-added key that is not written below
        // is lost on the next save.
        File file = new File(plugin.getDataFolder(), "watch.yml");
        YamlConfiguration yml = new YamlConfiguration();
        yml.options().setHeader(HEADER);
        List<Map<String, Object>> list = new ArrayList<>();
        // Entries come out in the map's iteration order, not in the order they had in the file.
        for (WatchEntry e : entries.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("uuid", e.getUuid().toString());
            m.put("name", e.getName());
            m.put("enabled", e.isEnabled());
            m.put("webhook", e.getWebhook());
            List<String> aspects = new ArrayList<>();
            // Stores the aspect keys, so a hand-written "- all" is saved back as the full concrete
            // list.
            for (WatchAspect a : e.getAspects()) aspects.add(a.getKey());
            m.put("aspects", aspects);
            m.put("commands", e.getCommandFilter());
            m.put("blocks", e.getBlockFilter());
            m.put("items", e.getItemFilter());
            m.put("alerts", e.getAlertPatterns());
            m.put("alert-mention", e.getAlertMention());
            m.put("expires", e.getExpires());
            list.add(m);
        }
        // An empty map writes an empty list, which is the "watch: []" form the header mentions.
        yml.set("watch", list);
        try {
            yml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to save watch.yml: " + ex.getMessage());
        }
    }

    /**
     * Turns missing values into "", so webhook and alert-mention loaded from the file are never
     * null.
     */
    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    /**
     * A scalar such as blocks: tnt is not a list and yields an empty list; null items are skipped
     * and other items go through toString, so 5 becomes "5".
     */
    private static List<String> strList(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) {
            for (Object item : l) if (item != null) out.add(item.toString());
        }
        return out;
    }

    public WatchEntry get(UUID uuid) {
        // The null guard is needed because ConcurrentHashMap.get throws on a null key.
        return uuid == null ? null : entries.get(uuid);
    }

    /** The watch for this UUID if it is active right now, else null. */
    public WatchEntry active(UUID uuid) {
        WatchEntry e = get(uuid);
        // Returns an entry only if it exists and isActive reports it active right now, so callers
        // get one null check.
        return e != null && e.isActive() ? e : null;
    }

    /**
     * A linear, case-insensitive scan that returns the first match if names repeat; a null name
     * never matches and yields null.
     */
    public WatchEntry byName(String name) {
        for (WatchEntry e : entries.values()) {
            if (e.getName().equalsIgnoreCase(name)) return e;
        }
        return null;
    }

    public List<WatchEntry> all() {
        // A snapshot copy, so callers can iterate it or change it without touching the live map.
        return new ArrayList<>(entries.values());
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** Add (or replace) a watch entry, then persist it. */
    public WatchEntry add(UUID uuid, String name, String preset) {
        // A fresh entry replaces any existing one for this UUID, which discards its webhook,
        // alerts and filters.
        WatchEntry entry = new WatchEntry(uuid, name);
        EnumSet<WatchAspect> aspects = WatchAspect.preset(preset);
        // An unknown preset falls back to commands only.
        entry.setAspects(aspects != null ? aspects : EnumSet.of(WatchAspect.COMMANDS));
        // Default block filter: a few notable blocks only.
        entry.setBlockFilter(new ArrayList<>(List.of("tnt", "*command_block*", "*spawner*", "*shulker_box*")));
        entry.recompile();
        entries.put(uuid, entry);
        save();
        return entry;
    }

    public boolean remove(UUID uuid) {
        // The file is rewritten only when an entry was actually removed.
        boolean removed = entries.remove(uuid) != null;
        if (removed) save();
        return removed;
    }

    /** Where this watch reports to; the per-entry webhook overrides the shared one. */
    public String destinationFor(WatchEntry entry) {
        // A null or empty per-entry value falls through to the shared player-watch webhook, which
        // may itself be empty; fire checks for that.
        String own = entry.getWebhook();
        if (own != null && !own.isEmpty()) return own;
        return plugin.getSettings().getWebhook(LogCategory.PLAYER_WATCH);
    }

    /**
     * Sends one watch line. {@code location} may be empty when the action has no
     * place to point at (a chat line, for instance).
     */
    public void fire(WatchEntry entry, String action, String location) {
        fire(entry, action, location, false);
    }

    /**
     * @param important {@code true} for an alert. Alerts carry the entry's
     *        alert-mention and are passed to the send-slot check as alerts.
     */
    public void fire(WatchEntry entry, String action, String location, boolean important) {
        // The cheap checks run first, so a send slot is claimed only once the line will really be
        // written.
        if (entry == null || !entry.isActive()) return;
        if (!plugin.getSettings().isEnabled(LogCategory.PLAYER_WATCH)) return;
        if (!entry.claimSendSlot(important)) return;

        LogLine ll = line(entry, action, location);
        String body = ll.render(plugin, entry.getUuid());
        String embedJson = ll.renderEmbedJson(plugin, entry.getUuid());
        // A mention is added only for an alert on an entry whose alert-mention is set.
        boolean withMention = important && !entry.getAlertMention().isEmpty();
        // Worked cases: an alert with mention "<@1>" gives "<@1> ⚠"; an alert without a mention
        // gives "⚠"; a normal line gives "" after trim.
        String prefix = ((withMention ? entry.getAlertMention() + " " : "")
                + (important ? "⚠ " : "")).trim();

        // Any run of two or more whitespace characters becomes one space, which tidies gaps such
        // as those left by an empty location.
        String localText = ((prefix.isEmpty() ? "" : prefix + " ") + body)
                .replaceAll("\\s{2,}", " ").trim();
        if (plugin.getLocalLog() != null) {
            // Local file copy — always plain text.
            plugin.getLocalLog().write(LogCategory.PLAYER_WATCH.getKey(), localText);
        }
        String dest = destinationFor(entry);
        // With no destination the line goes only to the local log, and the suppressed note is not
        // consumed, so it stays pending.
        if (dest != null && !dest.isEmpty()) {
            // Plain text when there is no embed, otherwise the prefix plus the embed.
            if (embedJson == null) {
                DiscordWebhook.post(plugin, dest, localText, null, withMention);
            } else {
                // The prefix goes in the message content next to the embed, so the mention sits
                // outside the embed itself.
                DiscordWebhook.post(plugin, dest, prefix, embedJson, withMention);
            }
            // Follow up with a note about suppressed messages, if there is one.
            String note = entry.consumeSuppressedNote();
            // The note never carries a mention; like the main line, it falls back to plain
            // rendered text when no embed JSON is produced.
            if (note != null) {
                LogLine nl = line(entry, note, "");
                String noteEmbed = nl.renderEmbedJson(plugin, entry.getUuid());
                DiscordWebhook.post(plugin, dest,
                        noteEmbed == null ? nl.render(plugin, entry.getUuid()) : "",
                        noteEmbed, false);
            }
        }
    }

    /**
     * Fills the three placeholders that a player-watch log line uses; fire calls it for both the
     * main line and the note.
     */
    private LogLine line(WatchEntry entry, String action, String location) {
        return LogLine.of(LogCategory.PLAYER_WATCH)
                .set("player", entry.getName())
                .set("action", action)
                .set("location", location);
    }
}
