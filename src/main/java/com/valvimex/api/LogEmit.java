package com.valvimex.api;

/**
 * Fluent builder for the data that will be logged when sent; consumed by
 * {@link CreativeLoggerAPI#log}. Each {@link #of} returns a fresh builder.
 *
 * <p>When an emoji is present it is prepended (trimmed) to the message,
 * separated by a single space. Runs of whitespace are collapsed and the result
 * is trimmed.</p>
 */
public final class LogEmit {

    private final String key;
    private String emoji = "";
    private String message = "";
    private String destination = "";
    private boolean allowMentions = false;

    private LogEmit(String key) {
        // A null or blank key falls back to "custom"; any other key is trimmed, so " chat "
        // becomes "chat".
        this.key = key == null || key.isBlank() ? "custom" : key.trim();
    }

    /** Starts a new emission; returns a fluent builder chain. */
    public static LogEmit of(String key) {
        return new LogEmit(key);
    }

    /** Sets the emoji prepended to the message. Null becomes empty. */
    public LogEmit emoji(String emoji) {
        this.emoji = emoji == null ? "" : emoji;
        return this;
    }

    /** Sets the message body. Null becomes empty. */
    public LogEmit message(String message) {
        this.message = message == null ? "" : message;
        return this;
    }

    /** Sets the Discord destination. Null/empty skips Discord. */
    public LogEmit destination(String destination) {
        this.destination = destination == null ? "" : destination;
        return this;
    }

    /** Whether mentions are allowed in the post. Default false. */
    public LogEmit allowMentions(boolean allowMentions) {
        this.allowMentions = allowMentions;
        return this;
    }

    /** The logical channel key used for the local log. */
    public String key() {
        return key;
    }

    /** Raw configured destination, or empty. */
    public String destination() {
        return destination;
    }

    /** Whether mentions are allowed in the post. */
    public boolean allowMentions() {
        return allowMentions;
    }

    /**
     * Composes the final single-line text: {@code [emoji] message}, with the
     * emoji separated by exactly one space when present, whitespace runs
     * collapsed, and surrounding whitespace trimmed.
     */
    public String compose() {
        // A blank emoji adds no prefix, so the result never starts with a stray space.
        String prefix = emoji.isBlank() ? "" : emoji.trim() + " ";
        // Any run of whitespace, a single line break included, becomes one space.
        // For example, emoji " x " with message "a\n\nb" gives "x a b".
        return (prefix + message).replaceAll("\\s+", " ").trim();
    }
}
