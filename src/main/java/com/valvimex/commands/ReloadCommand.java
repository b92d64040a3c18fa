/*
 * Handles the /creativelog admin command and its tab completion. onCommand first checks the
 * sender's permission and, for players, the config-admin check, then branches on the first
 * argument, compared case-insensitively. Most branches that change state reopen a SetupManager
 * panel afterwards so the player sees the new state, and bad input usually reopens a panel instead
 * of showing an error. sendStatus builds a read-only diagnostic report, handleWatch serves the
 * watch subcommands through WatchManager, and onTabComplete mirrors the same subcommand tree. The
 * only shared state is the plugin and SetupManager references given to the constructor.
 */
package com.valvimex.commands;

import com.valvimex.CreativeLoggerPlugin;
import com.valvimex.config.Settings;
import com.valvimex.custom.CustomLogger;
import com.valvimex.discord.ConsoleBridge;
import com.valvimex.discord.DiscordWebhook;
import com.valvimex.discord.WebhookQueue;
import com.valvimex.log.LocalLog;
import com.valvimex.log.LogCategory;
import com.valvimex.watch.WatchAspect;
import com.valvimex.watch.WatchEntry;
import com.valvimex.watch.WatchManager;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Implements both Bukkit interfaces, so one object runs the command and completes its arguments;
 * it keeps no state of its own beyond the two collaborators.
 */
public class ReloadCommand implements CommandExecutor, TabCompleter {
    /**
     * Every setting, store, queue and bridge is fetched through this reference's getters at the
     * moment it is needed; none of them is cached in this class.
     */
    private final CreativeLoggerPlugin plugin;
    /**
     * Opens the chat and inventory panels and starts the chat-input prompts, such as for webhook
     * URLs and exempt names, that several branches hand off to.
     */
    private final SetupManager setupManager;
    
    public ReloadCommand(CreativeLoggerPlugin plugin, SetupManager setupManager) {
        this.plugin = plugin;
        this.setupManager = setupManager;
    }
    
    /**
     * Every path returns true, including failures, so Bukkit never prints the command's own usage
     * text; unknown input reaches the custom usage line at the end instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("creativelog.admin")) {
            sender.sendMessage("§cYou don't have permission.");
            return true;
        }
        // The permission alone isn't enough — mirror the GUI gate so players who
        // aren't config admins can't toggle categories/webhooks via typed commands either.
        if (sender instanceof Player p && !plugin.getSettings().isConfigAdmin(p)) {
            sender.sendMessage("§cYou don't have permission.");
            return true;
        }

        // The || short-circuits, so args[0] is read only when at least one argument exists; no
        // arguments and "setup" both take this branch.
        if (args.length == 0 || args[0].equalsIgnoreCase("setup")) {
            // Console can't open a chest — route it to the text panel like status.
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§7Console can't open the menu — showing the text panel. Use §f/creativelog status§7 for diagnostics.");
                sendStatus(sender);
                return true;
            }
            // "/creativelog setup chat" = the classic chat panel;
            // bare "/creativelog setup" opens the inventory GUI.
            if (args.length >= 2 && args[1].equalsIgnoreCase("chat")) {
                setupManager.openPanel(player);
            } else {
                plugin.getSetupGui().openMain(player);
            }
            return true;
        }
        
        // Settings are reloaded first, then the custom loggers and the watch list; the console
        // bridge and gateway presence are null-checked because the plugin may hold none.
        if (args[0].equalsIgnoreCase("reload")) {
            plugin.getSettings().reload();
            plugin.getCustomLoggers().reload();
            plugin.getWatchManager().load();
            if (plugin.getConsoleBridge() != null) plugin.getConsoleBridge().onReload();
            if (plugin.getGatewayPresence() != null) plugin.getGatewayPresence().restart();
            // updateCommands resends each online player's command list to their client, so
            // client-side command suggestions follow the reloaded config.
            for (Player online : Bukkit.getOnlinePlayers()) online.updateCommands();
            sender.sendMessage("§aCreativeLogger config reloaded.");
            return true;
        }

        if (args[0].equalsIgnoreCase("status")) {
            sendStatus(sender);
            return true;
        }
        
        // The length check is part of the match: "/creativelog toggle" with no category fails here
        // and falls through to the usage line at the end.
        if (args[0].equalsIgnoreCase("toggle") && args.length >= 2) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§cThis command requires a player.");
                return true;
            }
            // A player who fails the config-admin check gets the chat panel instead of an error
            // message.
            if (!plugin.getSettings().isConfigAdmin(player)) { setupManager.openPanel(player); return true; }
            // findCategory returns null for any key that matches no category, so a typo is
            // reported rather than throwing.
            LogCategory cat = findCategory(args[1]);
            if (cat == null) {
                sender.sendMessage("§cUnknown category: " + args[1]);
                return true;
            }
            // Flips the stored flag from its current value, then reopens the panel so the new
            // ON/off state is visible.
            plugin.getSettings().setEnabled(cat, !plugin.getSettings().isEnabled(cat));
            setupManager.openPanel(player);
            return true;
        }
        
        if (args[0].equalsIgnoreCase("setwebhook") && args.length >= 2) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§cThis command requires a player.");
                return true;
            }
            if (!plugin.getSettings().isConfigAdmin(player)) { setupManager.openPanel(player); return true; }
            LogCategory cat = findCategory(args[1]);
            if (cat == null) {
                sender.sendMessage("§cUnknown category: " + args[1]);
                return true;
            }
            // The URL is not taken from the arguments; SetupManager prompts the player for it in
            // chat.
            setupManager.startWebhookInput(player, cat);
            return true;
        }
        
        if (args[0].equalsIgnoreCase("test") && args.length >= 2) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§cThis command requires a player.");
                return true;
            }
            if (!plugin.getSettings().isConfigAdmin(player)) { setupManager.openPanel(player); return true; }
            LogCategory cat = findCategory(args[1]);
            if (cat == null) {
                sender.sendMessage("§cUnknown category: " + args[1]);
                return true;
            }
            // Tell the truth: if the destination is a bot channel and the bot
            // isn't running, the "test" can't have gone anywhere — say so
            // instead of implying success.
            String url = plugin.getSettings().getWebhook(cat);
            // An empty string stands for "no destination". It is checked before the channel-id
            // test so an unset category gets its own message.
            if (url.isEmpty()) {
                player.sendMessage(Component.text("  No webhook set for " + cat.getKey() + ".", NamedTextColor.RED));
                return true;
            }
            // A value that isDiscordWebhook.isChannelId accepts as a raw channel id needs the bot
            // token to post, so with an empty token the test is refused up front instead of being
            // sent nowhere.
            if (DiscordWebhook.isChannelId(url) && plugin.getSettings().getBotToken().isEmpty()) {
                player.sendMessage(Component.text("  " + cat.getKey() + " points at a bot channel, but the bot is off "
                        + "(bot.enabled + bot.token in config.yml).", NamedTextColor.RED));
                return true;
            }
            DiscordWebhook.sendTest(plugin, url, cat);
            // The green confirmation is printed as soon as sendTest returns; it does not wait for
            // any reply from Discord.
            player.sendMessage(Component.text("  Test message sent to ", NamedTextColor.GREEN)
                    .append(Component.text(cat.getEmoji() + " " + cat.getKey() + ".", NamedTextColor.WHITE)));
            return true;
        }
        
        // Unlike toggle and setwebhook, exempt has no length precondition: the bare form opens the
        // exempt panel.
        if (args[0].equalsIgnoreCase("exempt")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§cThis command requires a player.");
                return true;
            }
            if (!plugin.getSettings().isConfigAdmin(player)) { setupManager.openPanel(player); return true; }

            if (args.length == 1) {
                setupManager.openExemptPanel(player);
                return true;
            }

            // Each verb reads a player UUID from args[2] through parseUuid, which yields null when
            // it is missing or malformed. For example, "exempt view abc" gets null and falls back
            // to the list panel.
            switch (args[1].toLowerCase()) {
                case "add" -> setupManager.startExemptNameInput(player);
                case "view" -> {
                    UUID u = parseUuid(args, 2);
                    if (u != null) setupManager.openExemptPlayerPanel(player, u);
                    else setupManager.openExemptPanel(player);
                }
                case "remove" -> {
                    UUID u = parseUuid(args, 2);
                    // A bad UUID changes nothing, but the list panel is still reopened, so the
                    // player gets no error text.
                    if (u != null) plugin.getSettings().removeExempt(u);
                    setupManager.openExemptPanel(player);
                }
                case "toggle" -> {
                    UUID u = parseUuid(args, 2);
                    // The category comes from a fourth argument: "exempt toggle <uuid>
                    // <category>". If either part fails to resolve, nothing changes and the list
                    // panel reopens.
                    LogCategory cat = args.length >= 4 ? findCategory(args[3]) : null;
                    if (u != null && cat != null) {
                        plugin.getSettings().toggleExemptCategory(u, cat);
                        setupManager.openExemptPlayerPanel(player, u);
                    } else setupManager.openExemptPanel(player);
                }
                case "all" -> {
                    UUID u = parseUuid(args, 2);
                    if (u != null) {
                        // "all" passes true and "none" passes false to the same setter; both then
                        // show that player's detail panel.
                        plugin.getSettings().setExemptAll(u, true);
                        setupManager.openExemptPlayerPanel(player, u);
                    } else setupManager.openExemptPanel(player);
                }
                case "none" -> {
                    UUID u = parseUuid(args, 2);
                    if (u != null) {
                        plugin.getSettings().setExemptAll(u, false);
                        setupManager.openExemptPlayerPanel(player, u);
                    } else setupManager.openExemptPanel(player);
                }
                // Unknown verbs, such as a mistyped "remvoe", just reopen the main exempt panel.
                default -> setupManager.openExemptPanel(player);
            }
            return true;
        }
        
        if (args[0].equalsIgnoreCase("custom")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage("§cThis command requires a player.");
                return true;
            }
            if (!plugin.getSettings().isConfigAdmin(player)) { setupManager.openPanel(player); return true; }

            if (args.length == 1) {
                setupManager.openCustomPanel(player);
                return true;
            }
            // The logger id in args[2] is resolved before the verb is looked at, so every verb,
            // including unknown ones, needs a valid id. "custom toggle" with no id finds a null
            // logger and reopens the custom panel.
            String sub = args[1].toLowerCase();
            String id = args.length >= 3 ? args[2] : null;
            CustomLogger cl = id != null ? plugin.getCustomLoggers().byId(id) : null;
            if (cl == null) { setupManager.openCustomPanel(player); return true; }
            switch (sub) {
                case "toggle" -> {
                    // Toggles by id, using the logger's current enabled state read just before the
                    // call.
                    plugin.getCustomLoggers().setEnabled(cl.getId(), !cl.isEnabled());
                    setupManager.openCustomPanel(player);
                }
                case "setwebhook" -> setupManager.startCustomWebhookInput(player, cl.getId());
                case "test" -> {
                    // Send a generic test ping carrying this logger's id.
                    String url = cl.resolveWebhook(plugin.getSettings());
                    if (url.isEmpty()) {
                        player.sendMessage(Component.text(
                                "  No webhook resolved for " + cl.getId()
                                        + " (check its webhook URL or reused category).", NamedTextColor.RED));
                        // break leaves the switch only; control then reaches the shared return
                        // true below it.
                        break;
                    }
                    // Same honesty as the category /creativelog test path.
                    if (DiscordWebhook.isChannelId(url) && plugin.getSettings().getBotToken().isEmpty()) {
                        player.sendMessage(Component.text("  " + cl.getId() + " points at a bot channel, but the bot is off "
                                + "(bot.enabled + bot.token in config.yml).", NamedTextColor.RED));
                        break;
                    }
                    // sendTestRaw takes the logger's id string, since a custom logger has no
                    // LogCategory to pass the way the category test does.
                    DiscordWebhook.sendTestRaw(plugin, url, cl.getId());
                    player.sendMessage(Component.text("  Test message sent to ", NamedTextColor.GREEN)
                            .append(Component.text(cl.getId() + ".", NamedTextColor.WHITE)));
                }
                default -> setupManager.openCustomPanel(player);
            }
            return true;
        }

        // Watch commands need no player and skip the config-admin recheck that the other branches
        // do, so the console can run them too.
        if (args[0].equalsIgnoreCase("watch")) {
            handleWatch(sender, args);
            return true;
        }

        if (args[0].equalsIgnoreCase("logs")) {
            LocalLog log = plugin.getLocalLog();
            // A missing LocalLog object and a missing directory are both treated as local logging
            // being off.
            if (log == null || log.getDirectory() == null) {
                sender.sendMessage("§eLocal logging is not active.");
                return true;
            }
            if (args.length >= 2 && args[1].equalsIgnoreCase("purge")) {
                int keep = plugin.getSettings().getLocalLogKeepDays();
                // keep-days of zero or less means files are kept forever, so purge is refused
                // rather than deleting everything or nothing without a word.
                if (keep <= 0) {
                    sender.sendMessage("§elocal-log.keep-days is 0 (keep forever) — nothing to purge. Set it to e.g. 30 and run this again.");
                    return true;
                }
                // purgeOld returns how many files it deleted, and the size shown after it is read
                // again after the deletion.
                int removed = log.purgeOld();
                sender.sendMessage("§aDeleted " + removed + " log file(s) older than " + keep + " days. Now using " + log.getHumanSize() + ".");
                return true;
            }
            sender.sendMessage("§b— CreativeLogger local logs —");
            sender.sendMessage("§7  folder: §f" + log.getDirectory().getPath());
            sender.sendMessage("§7  size: §f" + log.getHumanSize() + " §7across §f" + log.getFileCount() + " §7file(s)");
            int keep = plugin.getSettings().getLocalLogKeepDays();
            // Shows "forever" for zero or negative values, the same rule the purge branch uses.
            sender.sendMessage("§7  keep-days: §f" + (keep <= 0 ? "forever" : keep));
            if (log.isOverWarnThreshold()) {
                sender.sendMessage("§e  Over the warn-mb threshold — /creativelog logs purge");
            }
            return true;
        }

        // Reached for unknown subcommands and for toggle, setwebhook or test given without a
        // category.
        sender.sendMessage("§eUsage: §f/creativelog [setup|reload|status|exempt|custom|logs|watch]");
        return true;
    }

    /**
     * Diagnostics: per-category wiring (webhook or bot channel), bot / presence
     * state, custom loggers, proxy and the send-queue health. No secrets are printed.
     */
    private void sendStatus(CommandSender sender) {
        Settings s = plugin.getSettings();
        WebhookQueue q = plugin.getWebhookQueue();
        sender.sendMessage("§b— CreativeLogger " + plugin.getPluginMeta().getVersion() + " status —");

        // Readiness here depends only on a non-empty token, not on bot.enabled. The category lines
        // use it to decide whether a channel destination can work.
        boolean botReady = !s.getBotToken().isEmpty();
        sender.sendMessage("§fCategories:");
        for (LogCategory cat : LogCategory.values()) {
            boolean on = s.isEnabled(cat);
            String dest = s.getWebhook(cat);
            String state = on ? "§aON " : "§7off";
            String hook;
            // The first match wins. For example, a channel-id destination with an empty token and
            // bot.enabled off takes the "bot is disabled" line, because botReady is false and
            // isBotEnabled is false. A disabled category with no destination is greyed out rather
            // than flagged red.
            if (dest.isEmpty()) {
                hook = on ? "§cno webhook!" : "§8no webhook";
            } else if (!DiscordWebhook.isChannelId(dest)) {
                hook = "§awebhook ✓";
            } else if (botReady) {
                hook = "§abot channel ✓";
            } else if (!s.isBotEnabled()) {
                hook = "§cbot channel, but the bot is disabled (bot.enabled)!";
            } else {
                hook = "§cbot channel, but bot.token is empty!";
            }
            sender.sendMessage("§7  " + cat.getKey() + ": " + state + " §7— " + hook);
        }

        // Webhooks work without the bot; the token is only needed for raw
        // bot-channel ids.
        String botLine;
        // Disabled is checked first so an unused bot is reported as optional instead of as a
        // missing token.
        if (!s.isBotEnabled()) {
            botLine = "disabled (optional — webhooks don't need it)";
        } else if (!s.hasBotTokenConfigured()) {
            botLine = "§cenabled, but bot.token is empty!";
        } else {
            botLine = "enabled, token set";
        }
        sender.sendMessage("§fBot: §7" + botLine);
        // Presence is independent of posting, so it gets its own line.
        if (s.isPresenceFlagSet()) {
            String presence = plugin.getGatewayPresence() == null
                    ? "off" : plugin.getGatewayPresence().getStatusLine();
            sender.sendMessage("§fBot presence: " + (presence.startsWith("stopped") ? "§c" : "§7") + presence);
        }

        // all() is read twice, once for the total and once for the enabled count.
        int total = plugin.getCustomLoggers().all().size();
        long enabledCount = plugin.getCustomLoggers().all().stream().filter(CustomLogger::isEnabled).count();
        sender.sendMessage("§fCustom loggers: §7" + total + " defined, " + enabledCount + " enabled");
        sender.sendMessage("§fProxy: §7" + s.getProxyDescription());
        String queueLine = q.size() + " pending";
        // The dropped count is added only when it is positive, so a healthy queue shows just "N
        // pending".
        if (q.getDropped() > 0) queueLine += ", " + q.getDropped() + " dropped since start";
        sender.sendMessage("§fSend queue: §7" + queueLine);
        sender.sendMessage("§fLast successful send: §7" + ago(q.getLastSuccessAt()));
        if (q.getLastError() != null) {
            sender.sendMessage("§fLast send error: §c" + q.getLastError() + " §7(" + ago(q.getLastErrorAt()) + ")");
        } else {
            sender.sendMessage("§fLast send error: §7none");
        }
        ConsoleBridge bridge = plugin.getConsoleBridge();
        // Nested ternary: "off" when console control is off in settings; otherwise the stop reason
        // when a bridge exists and reports itself disabled; otherwise "enabled", which also covers
        // a null bridge.
        String control = !s.isConsoleControlEnabled() ? "off" : bridge != null && bridge.isControlDisabled()
                ? "§cstopped: " + bridge.getControlDisabledReason() : "enabled";
        sender.sendMessage("§fConsole control (inbound): §7" + control);
    }

    /**
     * Formats elapsed time with whole units cut down, not rounded. For example, 90 seconds gives
     * "1m ago" and 5400 seconds gives "1h ago"; a timestamp of zero or less means "never".
     */
    private static String ago(long timestamp) {
        if (timestamp <= 0) return "never";
        long secs = (System.currentTimeMillis() - timestamp) / 1000;
        if (secs < 60) return secs + "s ago";
        if (secs < 3600) return (secs / 60) + "m ago";
        return (secs / 3600) + "h ago";
    }

    /**
     * Linear scan over every category, with the key compared ignoring case; returns the first
     * match, or null when none matches.
     */
    private static LogCategory findCategory(String key) {
        for (LogCategory cat : LogCategory.values()) {
            if (cat.getKey().equalsIgnoreCase(key)) return cat;
        }
        return null;
    }
    
    /**
     * Returns null both when the index is past the end of args and when UUID.fromString rejects
     * the text, so callers treat a missing UUID and a malformed one the same way.
     */
    private static UUID parseUuid(String[] args, int idx) {
        if (args.length <= idx) return null;
        try {
            return UUID.fromString(args[idx]);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * /creativelog watch ...
     *   (no args)                       → list everyone watched
     *   <player>                        → show that player's aspects
     *   add <player> [preset]           → start watching (default preset: commands)
     *   remove <player>                 → stop watching
     *   preset <player> <preset>        → reset to a preset
     *   toggle <player> <aspect>        → flip one aspect
     */
    private void handleWatch(CommandSender sender, String[] args) {
        // All watch state lives in WatchManager. The preset and toggle branches change an entry in
        // place and then call save() to persist it.
        WatchManager watch = plugin.getWatchManager();

        if (args.length == 1) {
            if (watch.isEmpty()) {
                sender.sendMessage("§7No players are being watched. §f/creativelog watch add <player>");
                return;
            }
            sender.sendMessage("§b— Watched players —");
            for (WatchEntry e : watch.all()) {
                String aspects = e.getAspects().isEmpty() ? "nothing"
                        : e.getAspects().stream().map(WatchAspect::getKey).collect(Collectors.joining(", "));
                // A green filled dot marks an active entry and a grey hollow one an inactive
                // entry; expired entries are still listed, with a marker.
                sender.sendMessage("§7  " + (e.isActive() ? "§a●" : "§8○") + " §f" + e.getName()
                        + " §7— " + aspects + (e.isExpired() ? " §8(expired)" : ""));
            }
            // The list is shown even when player-watch is disabled, followed by a warning that
            // nothing is being logged.
            if (!plugin.getSettings().isEnabled(LogCategory.PLAYER_WATCH)) {
                sender.sendMessage("§e  player-watch is OFF — nothing is being logged. Enable it in config.yml or /creativelog setup.");
            }
            return;
        }

        String sub = args[1].toLowerCase();
        if (sub.equals("add") && args.length >= 3) {
            String name = args[2];
            // The preset defaults to "commands" and is checked before the player lookup, so a bad
            // preset name fails without resolving anyone.
            String preset = args.length >= 4 ? args[3] : "commands";
            if (WatchAspect.preset(preset) == null) {
                sender.sendMessage("§cUnknown preset '" + preset + "'. Use: " + WatchAspect.presetNames());
                return;
            }
            // The entry uses the server's known name when there is one and falls back to the name
            // as typed.
            OfflinePlayer target = Bukkit.getOfflinePlayer(name);
            if (target.getUniqueId() == null) {
                sender.sendMessage("§cCould not resolve player '" + name + "'.");
                return;
            }
            WatchEntry entry = watch.add(target.getUniqueId(),
                    target.getName() != null ? target.getName() : name, preset);
            sender.sendMessage("§aNow watching §f" + entry.getName() + "§a (" + preset + "): §7"
                    + entry.getAspects().stream().map(WatchAspect::getKey).collect(Collectors.joining(", ")));
            if (!plugin.getSettings().isEnabled(LogCategory.PLAYER_WATCH)) {
                sender.sendMessage("§ePlayer-watch is currently OFF — turn it on to actually log.");
            }
            return;
        }

        if (sub.equals("remove") && args.length >= 3) {
            WatchEntry entry = watch.byName(args[2]);
            // A false result from remove is reported the same way as a name that is not on the
            // watch list.
            if (entry == null || !watch.remove(entry.getUuid())) {
                sender.sendMessage("§c" + args[2] + " is not being watched.");
                return;
            }
            sender.sendMessage("§aStopped watching §f" + entry.getName() + "§a.");
            return;
        }

        if (sub.equals("preset") && args.length >= 4) {
            WatchEntry entry = watch.byName(args[2]);
            if (entry == null) { sender.sendMessage("§c" + args[2] + " is not being watched."); return; }
            EnumSet<WatchAspect> set = WatchAspect.preset(args[3]);
            if (set == null) { sender.sendMessage("§cUnknown preset. Use: " + WatchAspect.presetNames()); return; }
            // The entry is changed in memory first, and save() then writes it out; without the
            // save the change would be held only in memory.
            entry.setAspects(set);
            watch.save();
            sender.sendMessage("§a" + entry.getName() + " → " + args[3] + ": §7"
                    + set.stream().map(WatchAspect::getKey).collect(Collectors.joining(", ")));
            return;
        }

        if (sub.equals("toggle") && args.length >= 4) {
            WatchEntry entry = watch.byName(args[2]);
            if (entry == null) { sender.sendMessage("§c" + args[2] + " is not being watched."); return; }
            WatchAspect aspect = WatchAspect.fromKey(args[3]);
            if (aspect == null) { sender.sendMessage("§cUnknown aspect '" + args[3] + "'."); return; }
            // The reply reads the aspect back through has() after toggling, so it reports the
            // resulting state rather than guessing it.
            entry.toggle(aspect);
            watch.save();
            sender.sendMessage("§a" + entry.getName() + " — " + aspect.getKey() + ": "
                    + (entry.has(aspect) ? "§aWATCHED" : "§7ignored"));
            return;
        }

        // Fallback: treat the arg as a player name to inspect.
        WatchEntry entry = watch.byName(args[1]);
        if (entry != null) {
            sender.sendMessage("§b— Watching " + entry.getName() + " —");
            for (WatchAspect a : WatchAspect.values()) {
                sender.sendMessage("§7  " + (entry.has(a) ? "§a✔" : "§8✘") + " §f" + a.getKey()
                        + " §8— " + a.getDescription());
            }
            // An empty per-entry webhook means the entry posts to the shared player-watch
            // destination.
            sender.sendMessage("§7  destination: §f" + (entry.getWebhook().isEmpty() ? "(shared player-watch)" : "own"));
            if (!entry.getAlertPatterns().isEmpty()) {
                sender.sendMessage("§7  alerts: §f" + String.join(", ", entry.getAlertPatterns()));
            }
            return;
        }

        sender.sendMessage("§eUsage: §f/creativelog watch [add <player> [preset]|remove <player>|preset <player> <preset>|toggle <player> <aspect>]");
        sender.sendMessage("§7Presets: " + WatchAspect.presetNames());
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Hide the command from non-admins entirely — listing subcommands to
        // someone who can't run any of them is just noise.
        if (sender instanceof Player p && !plugin.getSettings().isConfigAdmin(p)) {
            return List.of();
        }
        if (args.length == 1) {
            return List.of("setup", "reload", "status", "exempt", "custom", "logs", "watch");
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("logs")) {
            return List.of("purge");
        }
        // The watch branches are checked before custom and can return early. Arguments that match
        // none of them drop through to the checks below.
        if (args[0].equalsIgnoreCase("watch")) {
            if (args.length == 2) {
                return List.of("add", "remove", "preset", "toggle");
            }
            // add suggests online players because the target is not on the watch list yet.
            if (args.length == 3 && args[1].equalsIgnoreCase("add")) {
                return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
            }
            // For every other watch verb at this position, including unknown ones, the names
            // already on the watch list are suggested.
            if (args.length == 3) {
                return plugin.getWatchManager().all().stream().map(WatchEntry::getName).toList();
            }
            if (args.length == 4 && args[1].equalsIgnoreCase("toggle")) {
                return Arrays.stream(WatchAspect.values()).map(WatchAspect::getKey).toList();
            }
            if (args.length == 4 && args[1].equalsIgnoreCase("preset")) {
                // These preset names are a fixed list here; they are not read from WatchAspect.
                return List.of("commands", "staff", "everything");
            }
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("custom")) {
            return List.of("toggle", "setwebhook", "test");
        }
        // The third argument for custom is the logger id, which onCommand resolves through byId
        // before acting on the verb.
        if (args.length == 3 && args[0].equalsIgnoreCase("custom")) {
            return plugin.getCustomLoggers().all().stream().map(CustomLogger::getId).toList();
        }
        // Empty means no suggestions; returning null would make Bukkit suggest player names
        // instead.
        return List.of();
    }
}
