/*
 * Starts the plugin by building its services in a fixed order, registering its event listeners and
 * command handler, and binding the static API to this instance. Each service is kept in a field
 * and handed to other code through a getter, so a getter returns null until onEnable has assigned
 * that field. On disable, the background services are stopped and a stop event is sent
 * synchronously before the webhook queue and local log are shut down. The API binding is then
 * cleared.
 */
package com.valvimex;

import com.valvimex.api.CreativeLoggerAPI;
import com.valvimex.api.PlaceholderRegistry;
import com.valvimex.commands.ReloadCommand;
import com.valvimex.commands.SetupGui;
import com.valvimex.commands.SetupManager;
import com.valvimex.config.ConfigUpdater;
import com.valvimex.config.Settings;
import com.valvimex.custom.CustomLoggerManager;
import com.valvimex.discord.ConsoleAudit;
import com.valvimex.discord.ConsoleBridge;
import com.valvimex.discord.DiscordWebhook;
import com.valvimex.discord.GatewayPresence;
import com.valvimex.discord.Redactor;
import com.valvimex.discord.WebhookQueue;
import com.valvimex.listeners.ChatListener;
import com.valvimex.listeners.CommandListener;
import com.valvimex.listeners.CommandVisibilityListener;
import com.valvimex.listeners.ConnectionListener;
import com.valvimex.listeners.CreativeListener;
import com.valvimex.listeners.CustomLoggerListener;
import com.valvimex.listeners.GamemodeListener;
import com.valvimex.listeners.WatchListener;
import com.valvimex.log.LocalLog;
import com.valvimex.log.LogCategory;
import com.valvimex.log.LogLine;
import com.valvimex.metrics.Metrics;
import com.valvimex.update.UpdateChecker;
import com.valvimex.watch.WatchManager;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * CreativeLogger entry point. Wires services together and registers listeners.
 */
public final class CreativeLoggerPlugin extends JavaPlugin {

    /** The bStats plugin id for CreativeLogger. */
    private static final int BSTATS_ID = 32359;

    private Settings settings;
    private CustomLoggerManager customLoggers;
    private ConsoleBridge consoleBridge;
    private GatewayPresence gatewayPresence;
    private ConsoleAudit consoleAudit;
    private WebhookQueue webhookQueue;
    private UpdateChecker updateChecker;
    private LocalLog localLog;
    private WatchManager watchManager;
    private SetupGui setupGui;

    /** Live placeholder registry for API-registered providers. */
    private final PlaceholderRegistry placeholders = new PlaceholderRegistry();

    @Override
    public void onEnable() {
        // Bind the public API before anything else.
        CreativeLoggerAPI.bind(this);

        // Write the default config.yml if missing, then bring it up to date.
        saveDefaultConfig();
        // saveDefaultConfig writes config.yml only when it is missing, so the updater always has a
        // file on disk to work on, and Settings is built only after the update.
        ConfigUpdater.update(this);

        this.settings = new Settings(this);

        this.customLoggers = new CustomLoggerManager(this);
        this.webhookQueue = new WebhookQueue(this);
        this.consoleAudit = new ConsoleAudit(this);
        this.localLog = new LocalLog(this);
        this.localLog.start();
        this.watchManager = new WatchManager(this);
        // The webhook queue is created before the local log and watch manager but is started only
        // after both have been built.
        this.webhookQueue.start();
        // Seed the secret-redaction rules.
        Redactor.refresh(this);

        // Setup wizard chat listener + the chat GUI.
        SetupManager setupManager = new SetupManager(this);
        this.setupGui = new SetupGui(this, setupManager);

        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new CreativeListener(this), this);
        pm.registerEvents(new CommandListener(this), this);
        pm.registerEvents(new GamemodeListener(this), this);
        pm.registerEvents(new ConnectionListener(this), this);
        pm.registerEvents(new ChatListener(this), this);
        pm.registerEvents(new CustomLoggerListener(this), this);
        pm.registerEvents(new WatchListener(this), this);
        pm.registerEvents(new CommandVisibilityListener(this), this);
        pm.registerEvents(setupManager, this);
        pm.registerEvents(this.setupGui, this);

        // Bukkit returns null when the command is not declared in plugin.yml, so the handler is
        // attached only when the command exists.
        PluginCommand cmd = getCommand("creativelog");
        if (cmd != null) {
            // One handler serves both command execution and tab completion, and it shares the
            // SetupManager that was registered above as a listener.
            ReloadCommand handler = new ReloadCommand(this, setupManager);
            cmd.setExecutor(handler);
            cmd.setTabCompleter(handler);
        }

        // Console→Discord bridge.
        this.consoleBridge = new ConsoleBridge(this);
        this.consoleBridge.start();

        // Discord gateway presence, started once at enable.
        this.gatewayPresence = new GatewayPresence(this);
        this.gatewayPresence.start();

        this.updateChecker = new UpdateChecker(this);
        this.updateChecker.start();

        // bStats anonymous usage metrics.
        startMetrics();

        // The start event is built only after every service, including the started webhook queue,
        // is in place.
        LogLine.of(LogCategory.SERVER)
                .set("action", "Server started")
                .send(this, null);
        getLogger().info("CreativeLogger v" + getPluginMeta().getVersion() + " enabled.");
    }

    @Override
    public void onDisable() {
        // These fields can still be null if onEnable stopped before assigning them, hence each
        // guard.
        if (updateChecker != null) updateChecker.stop();
        if (consoleBridge != null) consoleBridge.stop();
        if (gatewayPresence != null) gatewayPresence.stop();
        // Sent synchronously so the "Server stopped" event goes out while disabling.
        LogLine stopLine = LogLine.of(LogCategory.SERVER).set("action", "Server stopped");
        // This is sent before the webhook queue is stopped, so the stop event does not depend on
        // the async queue.
        DiscordWebhook.sendSync(this, LogCategory.SERVER, stopLine.render(this),
                stopLine.renderEmbedJson(this, null));
        // Stop the async Discord queue so pending events are not lost on disable.
        if (webhookQueue != null) webhookQueue.stop();
        // The local log is stopped after the webhook queue.
        if (localLog != null) localLog.stop();
        // Null the API so external callers log silently rather than touch dead services.
        CreativeLoggerAPI.bind(null);
        getLogger().info("CreativeLogger disabled.");
    }

    /**
     * Starts bStats. Custom charts report how CreativeLogger is configured —
     * which categories are enabled, whether the proxy / bot token / custom
     * loggers are in use.
     */
    private void startMetrics() {
        // The chart suppliers below are lambdas, so they read settings and custom loggers each
        // time metrics are collected, not once at startup.
        Metrics metrics = new Metrics(this, BSTATS_ID);
        metrics.addCustomChart(new Metrics.AdvancedPie("enabled_categories", () -> {
            // Each enabled category is reported with a count of 1, so with two categories enabled
            // the map holds two entries.
            Map<String, Integer> map = new HashMap<>();
            for (LogCategory cat : LogCategory.values()) {
                if (settings.isEnabled(cat)) map.put(cat.getKey(), 1);
            }
            return map;
        }));
        metrics.addCustomChart(new Metrics.SimplePie("proxy_enabled",
                () -> String.valueOf(settings.isProxyEnabled())));
        metrics.addCustomChart(new Metrics.SimplePie("bot_transport",
                () -> String.valueOf(!settings.getBotToken().isEmpty())));
        metrics.addCustomChart(new Metrics.SingleLineChart("custom_loggers",
                () -> customLoggers.all().size()));
    }

    /**
     * This returns null until onEnable has assigned the field, which applies to every service
     * getter below.
     */
    public Settings getSettings() {
        return settings;
    }

    /** The live placeholder registry. */
    public PlaceholderRegistry getPlaceholders() {
        // Unlike the service fields, this registry is created with the plugin object, so it is
        // non-null even before onEnable runs.
        return placeholders;
    }

    public CustomLoggerManager getCustomLoggers() {
        return customLoggers;
    }

    public ConsoleAudit getConsoleAudit() {
        return consoleAudit;
    }

    public LocalLog getLocalLog() {
        return localLog;
    }

    public WatchManager getWatchManager() {
        return watchManager;
    }

    public SetupGui getSetupGui() {
        return setupGui;
    }

    public ConsoleBridge getConsoleBridge() {
        return consoleBridge;
    }

    public GatewayPresence getGatewayPresence() {
        return gatewayPresence;
    }

    public WebhookQueue getWebhookQueue() {
        return webhookQueue;
    }

    public UpdateChecker getUpdateChecker() {
        return updateChecker;
    }
}
