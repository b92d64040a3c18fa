/*
 * Settings reads config.yml, admins.yml and exempt.yml into fields when it is constructed and
 * again on each reload call, and the getters return those cached values to the rest of the plugin.
 * Each setter updates its field, writes the same key back into the plugin config and saves the
 * file at once. Exemption changes instead rewrite exempt.yml from the in-memory maps. During
 * reload the proxy settings become a Proxy for Discord traffic. When a username is given, a
 * process-wide Authenticator is installed once and reads static fields, so later reloads swap
 * credentials without installing it again.
 */
package com.valvimex.config;

import com.valvimex.CreativeLoggerPlugin;
import com.valvimex.log.LogCategory;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * All plugin configuration and runtime state, backed by config.yml.
 *
 * <p>Covers the per-category webhooks, per-category exemptions, the bot-powered
 * console-control options, and Discord-bot presence options.
 */
public class Settings {

    private final CreativeLoggerPlugin plugin;

    private String serverName;
    /**
     * Final and reused: each reload asks this same instance to load the "format" section rather
     * than creating a new one.
     */
    private final LineFormat lineFormat = new LineFormat();
    private boolean botEnabled;
    private String botToken;
    private boolean presenceEnabled;
    private String presenceStatus;
    private String presenceActivity;
    private String presenceText;
    private boolean welcomeMessage;
    private boolean updateCheck;
    /**
     * Player names read from admins.yml; an empty list makes isConfigAdmin fall back to operator
     * status.
     */
    private List<String> admins;

    /**
     * Reload refills this for every category, storing an empty string where no URL is configured.
     */
    private final Map<LogCategory, String> webhooks = new EnumMap<>(LogCategory.class);
    private final Map<LogCategory, Boolean> enabled = new EnumMap<>(LogCategory.class);

    private List<String> watchedCommands;
    private List<String> consoleIgnored;

    // bot console control
    private boolean consoleControlEnabled;
    private String consoleBotToken;
    private String consoleChannelId;
    private List<String> consoleAllowedUsers;
    /**
     * Reload clamps this to the range 2 to 60 inclusive.
     */
    private int consolePollSeconds;
    private String consoleCommandPrefix;

    // local on-server logging
    private boolean localLogEnabled;
    private int localLogKeepDays;
    private int localLogWarnMb;

    // exemptions: per-player -> exempt categories
    private final Map<UUID, EnumSet<LogCategory>> exempt = new HashMap<>();
    /**
     * Holds the same keys as exempt; the name is a display label, also written to exempt.yml, and
     * defaults to the UUID string.
     */
    private final Map<UUID, String> exemptNames = new HashMap<>();

    // optional SOCKS or HTTP proxy for Discord traffic
    private volatile Proxy proxy = Proxy.NO_PROXY;
    private boolean proxyEnabled;
    private String proxyDescription = "off";

    // held by the authenticator so the proxy can be changed at runtime
    private static volatile PasswordAuthentication proxyCreds;
    /**
     * The host and port that the authenticator compares with each request before handing out
     * proxyCreds; the port is -1 until a username is first configured.
     */
    private static volatile String proxyAuthHost = "";
    private static volatile int proxyAuthPort = -1;
    /**
     * Set once the default Authenticator has been installed and never reset, so later calls only
     * change the static credential fields.
     */
    private static boolean authenticatorInstalled;

    public Settings(CreativeLoggerPlugin plugin) {
        this.plugin = plugin;
        // Loads everything immediately, so a new Settings is usable without a separate reload
        // call.
        reload();
    }

    public void reload() {
        // Rereads config.yml from disk before reading values, so edits made outside the game are
        // picked up.
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();

        this.serverName = config.getString("server-name", "Minecraft Server");
        this.lineFormat.load(config.getConfigurationSection("format"));

        this.botEnabled = config.getBoolean("bot.enabled", false);
        this.botToken = config.getString("bot.token", "");
        this.presenceEnabled = config.getBoolean("bot.presence.enabled", false);
        this.presenceStatus = normalisePresenceStatus(config.getString("bot.presence.status", "online"));
        this.presenceActivity = config.getString("bot.presence.activity", "watching");
        this.presenceText = config.getString("bot.presence.text", "the server");
        this.welcomeMessage = config.getBoolean("welcome-message", true);
        this.updateCheck = config.getBoolean("update-check", true);
        this.admins = loadAdmins();

        // one webhook URL per LogCategory, keyed by the category key.
        ConfigurationSection webhookSection = config.getConfigurationSection("webhooks");
        for (LogCategory cat : LogCategory.values()) {
            // A missing webhooks section and a missing key both yield an empty string.
            String url = webhookSection != null ? webhookSection.getString(cat.getKey(), "") : "";
            webhooks.put(cat, url != null ? url : "");
        }

        ConfigurationSection loggingSection = config.getConfigurationSection("logging");
        for (LogCategory cat : LogCategory.values()) {
            // When the whole logging section is absent, every category is off, CREATIVE included;
            // a missing key falls back to defaultEnabled only when the section exists.
            boolean on = loggingSection != null
                    && loggingSection.getBoolean(cat.getKey() + ".enabled", defaultEnabled(cat));
            enabled.put(cat, on);
        }

        this.watchedCommands = config.getStringList("logging.command-spy.watched");
        this.consoleIgnored = config.getStringList("logging.console.ignored");

        this.consoleControlEnabled = config.getBoolean("logging.console.control.enabled", false);
        this.consoleBotToken = config.getString("logging.console.control.bot-token", "");
        this.consoleChannelId = config.getString("logging.console.control.channel-id", "");
        this.consoleAllowedUsers = config.getStringList("logging.console.control.allowed-users");
        // Clamps the poll interval: a configured 1 becomes 2, 90 becomes 60, and the default 5
        // stays 5.
        this.consolePollSeconds = Math.max(2, Math.min(60,
                config.getInt("logging.console.control.poll-seconds", 5)));
        this.consoleCommandPrefix = config.getString("logging.console.control.command-prefix", "").trim();

        this.localLogEnabled = config.getBoolean("local-log.enabled", true);
        this.localLogKeepDays = config.getInt("local-log.keep-days", 30);
        this.localLogWarnMb = config.getInt("local-log.warn-mb", 500);

        // Runs on every reload, so turning the proxy off in config resets it to NO_PROXY and
        // clears the stored credentials.
        loadProxy(config.getBoolean("proxy.enabled", false),
                config.getString("proxy.type", "SOCKS"),
                config.getString("proxy.host", ""),
                config.getInt("proxy.port", 1080),
                config.getString("proxy.username", ""),
                config.getString("proxy.password", ""));

        // Runs last and clears and rebuilds both exemption maps from exempt.yml.
        loadExempt();
    }

    /** Builds the proxy (NO_PROXY when disabled/host-empty) and wires auth. */
    private void loadProxy(boolean enabled, String type, String host, int port, String user, String pass) {
        // A null or whitespace-only host counts as empty, so a proxy that is enabled but has no
        // host stays off and a warning is logged.
        host = host == null ? "" : host.trim();
        if (!enabled || host.isEmpty()) {
            if (enabled) plugin.getLogger().warning("proxy.enabled is true but proxy.host is empty — proxy stays off.");
            this.proxy = Proxy.NO_PROXY;
            this.proxyEnabled = false;
            this.proxyDescription = "off";
            proxyCreds = null;
            return;
        }
        // Any type other than HTTP, compared without case, yields SOCKS, so an unrecognised value
        // also selects SOCKS.
        Proxy.Type t = "HTTP".equalsIgnoreCase(type) ? Proxy.Type.HTTP : Proxy.Type.SOCKS;
        // Unresolved so DNS goes to the proxy server (no local DNS leak).
        this.proxy = new Proxy(t, InetSocketAddress.createUnresolved(host, port));
        this.proxyEnabled = true;
        // Produces text such as "SOCKS host:1080", which is used in the log line below and
        // returned by getProxyDescription.
        this.proxyDescription = t.name() + " " + host + ":" + port;
        applyProxyAuth(host, port, user, pass, t);
        plugin.getLogger().info("Discord traffic will be routed through " + proxyDescription + ".");
    }

    private synchronized void applyProxyAuth(String host, int port, String user, String pass, Proxy.Type t) {
        // A blank username clears the credentials, so the authenticator answers null, but the
        // previous host and port fields are left unchanged.
        if (user == null || user.isBlank()) {
            proxyCreds = null;
            return;
        }
        proxyAuthHost = host;
        proxyAuthPort = port;
        // A null password becomes an empty char array.
        proxyCreds = new PasswordAuthentication(user, pass != null ? pass.toCharArray() : new char[0]);
        if (!authenticatorInstalled) {
            authenticatorInstalled = true;
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    PasswordAuthentication c = proxyCreds;
                    // Hands out credentials only while they are set, and only for the configured
                    // proxy host (compared without case) and port; every other authentication
                    // request gets null.
                    if (c == null || getRequestingHost() == null) return null;
                    if (getRequestingHost().equalsIgnoreCase(proxyAuthHost)
                            && getRequestingPort() == proxyAuthPort) {
                        return c;
                    }
                    return null;
                }
            });
        }
        // Without this, the JDK refuses Basic auth over an HTTPS CONNECT tunnel.
        if (t == Proxy.Type.HTTP) {
            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        }
    }

    // ---- loading -----------------------------------------------------------

    /** admins.yml is standalone: a list of player names under "admins". */
    private List<String> loadAdmins() {
        // If admins.yml is missing, the bundled copy is written out first without overwriting,
        // then read; a missing "admins" key gives an empty list.
        File file = new File(plugin.getDataFolder(), "admins.yml");
        if (!file.exists()) {
            plugin.saveResource("admins.yml", false);
        }
        return YamlConfiguration.loadConfiguration(file).getStringList("admins");
    }

    /** exempt.yml holds the per-player exemptions. */
    private void loadExempt() {
        exempt.clear();
        exemptNames.clear();
        File file = new File(plugin.getDataFolder(), "exempt.yml");
        if (!file.exists()) {
            plugin.saveResource("exempt.yml", false);
        }
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        // Each list entry is a map with uuid, name and categories; an entry without a uuid is
        // skipped silently, and one with an unparsable uuid is skipped with a warning.
        for (Map<?, ?> entry : yml.getMapList("exempt")) {
            Object uuidObj = entry.get("uuid");
            if (uuidObj == null) continue;
            UUID uuid;
            try {
                uuid = UUID.fromString(uuidObj.toString());
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Skipping exempt entry with bad UUID: " + uuidObj);
                continue;
            }
            String name = entry.get("name") != null ? entry.get("name").toString() : uuid.toString();
            EnumSet<LogCategory> cats = EnumSet.noneOf(LogCategory.class);
            Object catObj = entry.get("categories");
            // A categories value that is not a list leaves the set empty, yet the player is still
            // recorded as listed.
            if (catObj instanceof List<?> list) {
                for (Object o : list) {
                    String key = String.valueOf(o);
                    if (key.equalsIgnoreCase("all")) {
                        // "all" anywhere in the list replaces whatever was gathered with every
                        // exemptable category and stops the scan, so a list of a category key
                        // followed by "all" yields the full exemptable set.
                        cats = exemptableSet();
                        break;
                    }
                    LogCategory c = LogCategory.fromKey(key);
                    // Unknown keys and non-exemptable categories are dropped without a warning.
                    if (c != null && c.isExemptable()) cats.add(c);
                }
            }
            // A UUID that is listed twice keeps only its later entry.
            exempt.put(uuid, cats);
            exemptNames.put(uuid, name);
        }
    }

    private void saveExempt() {
        File file = new File(plugin.getDataFolder(), "exempt.yml");
        // Builds a fresh document from the maps, so the whole file is rewritten and any key not
        // produced here is lost; entries follow HashMap iteration order.
        YamlConfiguration yml = new YamlConfiguration();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<UUID, EnumSet<LogCategory>> e : exempt.entrySet()) {
            // LinkedHashMap keeps uuid, name and categories in that order within each written
            // entry.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("uuid", e.getKey().toString());
            m.put("name", exemptNames.getOrDefault(e.getKey(), e.getKey().toString()));
            List<String> cats = new ArrayList<>();
            for (LogCategory c : e.getValue()) cats.add(c.getKey());
            m.put("categories", cats);
            list.add(m);
        }
        yml.set("exempt", list);
        try {
            // A failed save is only logged; the in-memory change stays in effect until the next
            // reload.
            yml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to save exempt.yml: " + ex.getMessage());
        }
    }

    /**
     * Returns a new set on each call, so callers such as setExemptAll can add it to stored sets
     * without sharing one instance.
     */
    private static EnumSet<LogCategory> exemptableSet() {
        EnumSet<LogCategory> set = EnumSet.noneOf(LogCategory.class);
        for (LogCategory c : LogCategory.values()) if (c.isExemptable()) set.add(c);
        return set;
    }

    // ---- runtime mutation (menu) ------------------------------------------

    public void setEnabled(LogCategory cat, boolean on) {
        // Updates the live map and config.yml together; saveConfig runs on every call, so each
        // toggle writes the file.
        enabled.put(cat, on);
        plugin.getConfig().set("logging." + cat.getKey() + ".enabled", on);
        plugin.saveConfig();
    }

    public void setBotEnabled(boolean value) {
        this.botEnabled = value;
        plugin.getConfig().set("bot.enabled", value);
        plugin.saveConfig();
    }

    public void setBotToken(String token) {
        // Null becomes an empty string, and the token is trimmed before it is both stored and
        // saved.
        this.botToken = token == null ? "" : token.trim();
        plugin.getConfig().set("bot.token", botToken);
        plugin.saveConfig();
    }

    public void setWebhook(LogCategory cat, String url) {
        // The URL is stored and saved exactly as given, without trimming.
        webhooks.put(cat, url);
        plugin.getConfig().set("webhooks." + cat.getKey(), url);
        plugin.saveConfig();
    }

    // ---- admins / exemptions ----------------------------------------------

    public boolean isConfigAdmin(Player player) {
        // Names are compared with the player's current name, ignoring case.
        if (admins.isEmpty()) {
            return player.isOp(); // no list configured -> fall back to op
        }
        return admins.stream().anyMatch(n -> n.equalsIgnoreCase(player.getName()));
    }

    public boolean isExempt(UUID uuid, LogCategory cat) {
        // A null UUID is never exempt.
        if (uuid == null) return false;
        EnumSet<LogCategory> cats = exempt.get(uuid);
        return cats != null && cats.contains(cat);
    }

    public boolean isExemptListed(UUID uuid) {
        return exempt.containsKey(uuid);
    }

    public Map<UUID, String> getExemptNames() {
        // Returns the internal map itself, so callers see later changes, and any edit they make
        // skips saveExempt.
        return exemptNames;
    }

    public EnumSet<LogCategory> getExemptCategories(UUID uuid) {
        // Returns the stored set when the player is listed, so changing it alters state; otherwise
        // returns a new empty set that is not stored.
        EnumSet<LogCategory> cats = exempt.get(uuid);
        return cats != null ? cats : EnumSet.noneOf(LogCategory.class);
    }

    public void addExempt(UUID uuid, String name) {
        // putIfAbsent keeps the categories of a player who is already listed; only the name is
        // replaced.
        exempt.putIfAbsent(uuid, EnumSet.noneOf(LogCategory.class));
        exemptNames.put(uuid, name);
        saveExempt();
    }

    public void removeExempt(UUID uuid) {
        exempt.remove(uuid);
        exemptNames.remove(uuid);
        saveExempt();
    }

    public void toggleExemptCategory(UUID uuid, LogCategory cat) {
        // A category that is not exemptable is ignored, and nothing is saved.
        if (!cat.isExemptable()) return;
        EnumSet<LogCategory> cats = exempt.computeIfAbsent(uuid, k -> EnumSet.noneOf(LogCategory.class));
        // add returns false when cat is already present, and it is then removed instead. A player
        // not yet listed is added first, and saveExempt then names them by UUID string.
        if (!cats.add(cat)) cats.remove(cat);
        saveExempt();
    }

    public void setExemptAll(UUID uuid, boolean all) {
        EnumSet<LogCategory> cats = exempt.computeIfAbsent(uuid, k -> EnumSet.noneOf(LogCategory.class));
        // Passing false leaves the player listed with an empty set rather than removing them.
        cats.clear();
        if (all) cats.addAll(exemptableSet());
        saveExempt();
    }

    private static boolean defaultEnabled(LogCategory cat) {
        // Only CREATIVE is on when its enabled key is missing from an existing logging section.
        return cat == LogCategory.CREATIVE;
    }

    // ---- getters -----------------------------------------------------------

    public String getWebhook(LogCategory category) {
        // Reload stores an entry for every category, so this default only covers categories absent
        // from the map.
        return webhooks.getOrDefault(category, "");
    }

    public boolean isEnabled(LogCategory category) {
        // A category with no entry counts as off.
        return enabled.getOrDefault(category, false);
    }

    public String getServerName() { return serverName; }

    public LineFormat getLineFormat() { return lineFormat; }

    /**
     * Returns an empty string whenever the bot switch is off, even if a token is stored;
     * getRawBotToken returns the stored value.
     */
    public String getBotToken() { return botEnabled ? botToken : ""; }

    public boolean isBotEnabled() { return botEnabled; }

    /** True when presence should be applied (master bot switch AND its own flag). */
    public boolean isPresenceEnabled() { return botEnabled && presenceEnabled; }

    /** The raw {@code bot.presence.enabled} flag, regardless of the bot master switch. */
    public boolean isPresenceFlagSet() { return presenceEnabled; }

    public void setPresenceEnabled(boolean value) {
        this.presenceEnabled = value;
        plugin.getConfig().set("bot.presence.enabled", value);
        plugin.saveConfig();
    }
    public String getPresenceStatus() { return presenceStatus; }
    public String getPresenceActivity() { return presenceActivity; }
    public String getPresenceText() { return presenceText; }

    private static String normalisePresenceStatus(String raw) {
        // Trims and lowercases with the root locale, so " DND " gives "dnd", while null, "away" or
        // "busy" all give "online".
        String s = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return switch (s) {
            case "idle", "dnd", "invisible" -> s;
            default -> "online";
        };
    }

    /** Whether a non-empty token is configured, regardless of the bot switch. */
    public boolean hasBotTokenConfigured() { return !botToken.isEmpty(); }

    public boolean isWelcomeMessageEnabled() { return welcomeMessage; }

    public boolean isUpdateCheckEnabled() { return updateCheck; }

    public List<String> getAdmins() { return admins; }

    public List<String> getWatchedCommands() { return watchedCommands; }

    public List<String> getConsoleIgnored() { return consoleIgnored; }

    public boolean isConsoleControlEnabled() { return consoleControlEnabled; }

    /** Token for console control; falls back to the main bot token if blank. */
    public String getConsoleBotToken() {
        // Because getBotToken is empty while the bot is off, a blank console token with a disabled
        // bot gives an empty string.
        return consoleBotToken.isEmpty() ? getBotToken() : consoleBotToken;
    }

    public String getConsoleChannelId() { return consoleChannelId; }

    public List<String> getConsoleAllowedUsers() { return consoleAllowedUsers; }

    public int getConsolePollSeconds() { return consolePollSeconds; }

    public boolean isLocalLogEnabled() { return localLogEnabled; }

    public int getLocalLogKeepDays() { return localLogKeepDays; }

    public int getLocalLogWarnMb() { return localLogWarnMb; }

    /** Configured console command prefix, trimmed; may be empty. */
    public String getConsoleCommandPrefix() { return consoleCommandPrefix; }

    /** Raw bot token, returned even when the bot switch is off. */
    public String getRawBotToken() { return botToken; }

    /** Raw console-control bot token, without the main-token fallback. */
    public String getRawConsoleBotToken() { return consoleBotToken; }

    /** The CONSOLE_AUDIT webhook, else the CONSOLE webhook. */
    public String getConsoleAuditDestination() {
        String own = getWebhook(LogCategory.CONSOLE_AUDIT);
        return own.isEmpty() ? getWebhook(LogCategory.CONSOLE) : own;
    }

    /** Proxy for Discord traffic (NO_PROXY when disabled). */
    public Proxy getProxy() { return proxy; }

    public boolean isProxyEnabled() { return proxyEnabled; }

    /**
     * "off" while the proxy is disabled, otherwise the type, host and port text built by
     * loadProxy.
     */
    public String getProxyDescription() { return proxyDescription; }
}
