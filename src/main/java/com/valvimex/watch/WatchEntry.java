package com.valvimex.watch;

import com.valvimex.util.Wildcards;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * One player under surveillance.
 */
public class WatchEntry {

    /**
     * Cap on sends within one 60-second window. Alerts still count toward it.
     */
    private static final int MAX_PER_MINUTE = 30;

    private final UUID uuid;
    private String name;
    private boolean enabled;

    /** Optional dedicated webhook URL; empty when unset. */
    private String webhook;
    private final EnumSet<WatchAspect> aspects;

    /** Wildcard lists — see Wildcards.compile for the syntax. */
    private List<String> commandFilter;
    private List<String> blockFilter;
    private List<String> itemFilter;
    private List<String> alertPatterns;

    /** Optional expiry, epoch millis; 0 = never. */
    private long expires;

    /** Mention string (e.g. "@here") for alert messages. */
    private String alertMention;

    // ── compiled filters and rate-limit state ───────────────
    private List<Pattern> commandRe;
    private List<Pattern> blockRe;
    private List<Pattern> itemRe;
    private List<Pattern> alertRe;
    private long windowStart;
    private int sentThisWindow;
    private int suppressed;

    public WatchEntry(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
        this.enabled = true;
        this.webhook = "";
        this.aspects = EnumSet.noneOf(WatchAspect.class);
        this.commandFilter = new ArrayList<>();
        this.blockFilter = new ArrayList<>();
        this.itemFilter = new ArrayList<>();
        this.alertPatterns = new ArrayList<>();
        this.alertMention = "";
        // Compiles the empty lists so the pattern lists are never null before the first match.
        recompile();
    }

    /** Call after any filter list changes. */
    public final void recompile() {
        commandRe = Wildcards.compile(commandFilter);
        blockRe = Wildcards.compile(blockFilter);
        itemRe = Wildcards.compile(itemFilter);
        alertRe = Wildcards.compile(alertPatterns);
    }

    // ── identity + switches ─────────────────────────────────

    public UUID getUuid() { return uuid; }
    public String getName() { return name; }
    public void setName(String n) { this.name = n; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean e) { this.enabled = e; }
    public String getWebhook() { return webhook; }
    public void setWebhook(String w) { this.webhook = w == null ? "" : w; }
    /**
     * Returns the live set, so changes to it change this entry.
     */
    public EnumSet<WatchAspect> getAspects() { return aspects; }
    public long getExpires() { return expires; }
    public void setExpires(long e) { this.expires = e; }
    public String getAlertMention() { return alertMention; }
    public void setAlertMention(String m) { this.alertMention = m == null ? "" : m; }

    public boolean isExpired() {
        // 0 means never expires. An entry expires only once the current time is past the stored
        // value.
        return expires > 0 && System.currentTimeMillis() > expires;
    }

    public boolean isActive() {
        return enabled && !isExpired();
    }

    // ── aspects ─────────────────────────────────────────────

    public boolean has(WatchAspect aspect) {
        return aspects.contains(aspect);
    }

    public void toggle(WatchAspect aspect) {
        // remove returns false when the aspect is absent, so one call switches it either way.
        if (!aspects.remove(aspect)) aspects.add(aspect);
    }

    /**
     * Refills in place, so the instance returned by getAspects stays the same.
     */
    public void setAspects(EnumSet<WatchAspect> set) {
        aspects.clear();
        aspects.addAll(set);
    }

    // ── filters ─────────────────────────────────────────────

    public boolean matchesCommand(String command) {
        return Wildcards.matchesAny(commandRe, command, true);
    }

    public boolean watchesBlock(String material) {
        return Wildcards.matchesAny(blockRe, material, false);
    }

    public boolean watchesItem(String material) {
        return Wildcards.matchesAny(itemRe, material, false);
    }

    /** The first matching alert pattern in {@code text}, or null. */
    public String alertHit(String text) {
        return Wildcards.firstMatch(alertRe, text);
    }

    public List<String> getCommandFilter() { return commandFilter; }
    public List<String> getBlockFilter() { return blockFilter; }
    public List<String> getItemFilter() { return itemFilter; }
    public List<String> getAlertPatterns() { return alertPatterns; }
    /**
     * These setters do not recompile; call recompile afterwards, or matching keeps using the old
     * patterns.
     */
    public void setCommandFilter(List<String> v) { this.commandFilter = v == null ? new ArrayList<>() : v; }
    public void setBlockFilter(List<String> v) { this.blockFilter = v == null ? new ArrayList<>() : v; }
    public void setItemFilter(List<String> v) { this.itemFilter = v == null ? new ArrayList<>() : v; }
    public void setAlertPatterns(List<String> v) { this.alertPatterns = v == null ? new ArrayList<>() : v; }

    // ── rate limiting ───────────────────────────────────────

    /** Alerts always pass; other events pass up to the per-minute cap, the rest are counted. */
    public synchronized boolean claimSendSlot(boolean isAlert) {
        long now = System.currentTimeMillis();
        // The window runs 60 s from the first event after a reset, not per clock minute. The
        // suppressed count outlives a reset until its note is posted.
        if (now - windowStart > 60_000L) {
            windowStart = now;
            sentThisWindow = 0;
        }
        if (isAlert) {
            // Alerts take slots too, so a burst of alerts can leave no room for normal events in
            // the same window.
            sentThisWindow++;
            return true; // alerts always get through, but still count
        }
        if (sentThisWindow < MAX_PER_MINUTE) {
            sentThisWindow++;
            return true;
        }
        suppressed++;
        return false;
    }

    /** The suppression note for the suppressed events so far, or null. */
    public synchronized String consumeSuppressedNote() {
        if (suppressed <= 0) return null;
        int n = suppressed;
        // Further calls return null until more events are suppressed.
        suppressed = 0;
        return "… " + n + " more event(s) suppressed (rate limit " + MAX_PER_MINUTE + "/min)";
    }
}
