package com.valvimex.update;

import com.valvimex.CreativeLoggerPlugin;
import com.valvimex.discord.Http;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.scheduler.BukkitTask;

/**
 * Polls the Modrinth versions API on a long schedule and surfaces a console notice when a
 * newer version of the plugin is published.
 */
public class UpdateChecker {

    private static final String API_URL = "https://api.modrinth.com/v2/project/creative-logger/version";
    /**
     * At 20 ticks per second, 6 h × 3600 s × 20 = 432,000 ticks.
     */
    private static final long CHECK_PERIOD_TICKS = 432_000L; // six hours

    private final CreativeLoggerPlugin plugin;
    private BukkitTask task;

    private volatile String latest = "";
    private volatile boolean updateAvailable;
    private String lastAnnounced = "";

    public UpdateChecker(CreativeLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Initial check shortly after startup, then every six hours.
        task = plugin.getServer().getScheduler()
                .runTaskTimerAsynchronously(plugin, this::check, 100L, CHECK_PERIOD_TICKS);
    }

    public void stop() {
        if (task != null) task.cancel();
    }

    public boolean isUpdateAvailable() { return updateAvailable; }

    /** The newest release number, or "" before an update has been found. */
    public String getLatest() { return latest; }

    private void check() {
        if (!plugin.getSettings().isUpdateCheckEnabled()) return;

        String current = plugin.getPluginMeta().getVersion();
        try {
            Http.Response res = Http.get(plugin.getSettings(), API_URL, null,
                    "CreativeLogger/" + current + " (update check; modrinth.com/plugin/creative-logger)");
            // Any non-200 answer leaves the previous latest/updateAvailable state unchanged.
            if (res.status() != 200) return;

            // Scan all entries so ordering can never hide a later version.
            // Skip anything that isn't a release.
            String newest = current;
            // The body must be a JSON array; anything else throws and is swallowed below.
            JsonArray versions = JsonParser.parseString(res.body()).getAsJsonArray();
            for (JsonElement el : versions) {
                JsonObject v = el.getAsJsonObject();
                // Entries without a version number are skipped. An entry with no version_type
                // counts as a release.
                if (!v.has("version_number") || v.get("version_number").isJsonNull()) continue;
                if (v.has("version_type") && !"release".equals(v.get("version_type").getAsString())) continue;

                String number = v.get("version_number").getAsString();
                // newest starts at the running version, so only strictly newer releases replace
                // it.
                if (isNewer(number, newest)) newest = number;
            }

            if (!newest.equals(current) && isNewer(newest, current)) {
                // Stored without its pre-release or build suffix.
                latest = stripSuffix(newest);
                updateAvailable = true;
                // Announce each distinct new version to the console only once.
                if (!latest.equals(lastAnnounced)) {
                    lastAnnounced = latest;
                    plugin.getLogger().info("A new version is available: " + latest
                            + " (running " + current + ") — https://modrinth.com/plugin/creative-logger");
                }
            }
        } catch (Exception ignored) {
            // Update checks are best-effort; a failed check is ignored.
        }
    }

    /**
     * Whether {@code a} is a strictly newer dotted version than {@code b}. Ignores pre-release /
     * build suffixes (anything from a {@code -} or {@code +}). Each dotted segment is compared
     * numerically — deliberately <em>not</em> {@link String#compareTo}, so {@code 1.2.10} is
     * correctly seen as newer than {@code 1.2.9}.
     */
    static boolean isNewer(String a, String b) {
        int[] x = parse(a);
        int[] y = parse(b);
        // The shorter version is padded with zeros, so "1.2" equals "1.2.0" and is not newer.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int xi = i < x.length ? x[i] : 0;
            int yi = i < y.length ? y[i] : 0;
            if (xi != yi) return xi > yi;
        }
        return false;
    }

    private static int[] parse(String version) {
        String[] parts = stripSuffix(version).split("\\.");
        int[] nums = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                // A non-numeric segment counts as 0, so "1.x" parses as [1, 0].
                nums[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException ignored) {
                nums[i] = 0;
            }
        }
        return nums;
    }

    /** Drop any pre-release / build suffix ("-SNAPSHOT", "+5", ...). */
    private static String stripSuffix(String version) {
        // Cuts at whichever of '+' or '-' comes first. For example, "1.2.3-beta+5" becomes
        // "1.2.3".
        int cut = version.length();
        int plus = version.indexOf('+');
        int dash = version.indexOf('-');
        if (plus >= 0) cut = Math.min(cut, plus);
        if (dash >= 0) cut = Math.min(cut, dash);
        return version.substring(0, cut);
    }
}
