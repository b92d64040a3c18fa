package com.valvimex.custom;

import java.util.Locale;

/** What sets a custom logger off, keyed in custom-loggers.yml by its lower-case name. */
public enum TriggerType {
    /** A player's command line, matched whole, e.g. "/give *"; placeholder {command}. */
    COMMAND,
    /**
     * A block placed or broken (event "place" or "break", empty for both), matched on the
     * material, e.g. "TNT"; placeholders {block}, {event} and {location}.
     */
    BLOCK;

    public String getKey() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Ignores case and spaces; null for an unknown key. */
    public static TriggerType fromKey(String key) {
        if (key == null) return null;
        String k = key.replace(" ", "").toLowerCase(Locale.ROOT);
        for (TriggerType t : values()) {
            if (t.getKey().equals(k)) return t;
        }
        return null;
    }
}
