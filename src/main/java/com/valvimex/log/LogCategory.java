/*
 * Defines the fixed set of log categories. Each carries a lowercase config key, an emoji that
 * LogLine uses as the default emoji part, and a flag telling whether the category can be exempted.
 * fromKey maps configured text back to a constant.
 */
package com.valvimex.log;

public enum LogCategory {
    CREATIVE("creative", "🎁", true),
    GIVE_COMMANDS("give-commands", "📦", true),
    GAMEMODE("gamemode", "🎮", true),
    PUNISHMENTS("punishments", "🔨", true),
    OP_CHANGES("op-changes", "⭐", true),
    COMMAND_SPY("command-spy", "🔍", true),
    SERVER("server", "🖥️", false),
    CONNECTIONS("connections", "🌐", true),
    WHITELIST("whitelist", "📋", true),
    CONSOLE("console", "📟", false),
    CONSOLE_AUDIT("console-audit", "⌨", false),
    PLAYER_WATCH("player-watch", "👁", false),
    CHAT("chat", "💬", true);

    private final String key;
    private final String emoji;
    private final boolean exemptable;

    LogCategory(String key, String emoji, boolean exemptable) {
        this.key = key;
        this.emoji = emoji;
        this.exemptable = exemptable;
    }

    public String getKey() { return key; }
    public String getEmoji() { return emoji; }
    public boolean isExemptable() { return exemptable; }

    /**
     * Matches keys case-insensitively. An unknown or null key yields null, since
     * equalsIgnoreCase(null) is false, so callers must check the result.
     */
    public static LogCategory fromKey(String key) {
        for (LogCategory c : values()) {
            if (c.key.equalsIgnoreCase(key)) return c;
        }
        return null;
    }
}
