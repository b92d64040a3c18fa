/*
 * Lists the kinds of a watched player's activity that can be reported, each with a lookup key and
 * a description text. fromKey turns one typed word into an aspect. preset turns a bundle name into
 * a set of aspects for assigning at once.
 */
package com.valvimex.watch;

import java.util.EnumSet;
import java.util.Locale;

/**
 * What a watched player's activity is reported on.
 */
public enum WatchAspect {
    COMMANDS("commands", "every command they run (optionally filtered)"),
    CHAT("chat", "everything they say"),
    BLOCKS("blocks", "blocks they place/break — ONLY those in the blocks list"),
    ITEMS("items", "items they drop/pick up — ONLY those in the items list"),
    CONTAINERS("containers", "what they take out of and put into chests"),
    CREATIVE("creative", "items pulled from the creative menu"),
    GAMEMODE("gamemode", "gamemode changes"),
    CONNECTIONS("connections", "joins and leaves"),
    DEATHS("deaths", "their deaths"),
    TELEPORTS("teleports", "teleports (including ender pearls)"),
    KILLS("kills", "players they kill");

    private final String key;
    private final String description;

    WatchAspect(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public String getKey() { return key; }
    public String getDescription() { return description; }

    /**
     * Null-safe; the input is trimmed and matched case-insensitively, so " Chat " finds CHAT.
     */
    public static WatchAspect fromKey(String key) {
        if (key == null) return null;
        for (WatchAspect a : values()) {
            if (a.key.equalsIgnoreCase(key.trim())) return a;
        }
        return null;
    }

    /** Named bundles of aspects. Null for an unknown name. */
    public static EnumSet<WatchAspect> preset(String name) {
        // A null name becomes "" and falls to default, returning null. Each call builds a new
        // mutable EnumSet, so callers may change it. "all" is an alias of "everything" and gives
        // all eleven aspects.
        return switch (name == null ? "" : name.toLowerCase(Locale.ROOT).trim()) {
            case "staff" -> EnumSet.of(COMMANDS, CHAT, GAMEMODE, CREATIVE, CONTAINERS);
            case "commands" -> EnumSet.of(COMMANDS);
            case "everything", "all" -> EnumSet.allOf(WatchAspect.class);
            default -> null;
        };
    }

    /**
     * Hand-written list that omits the "all" alias; keep it in step with the switch cases above.
     */
    public static String presetNames() {
        return "commands, staff, everything";
    }
}
