/*
 * Logs player joins and quits to the CONNECTIONS category with the player's location. On a config
 * admin's first join this session, it also shows up to three in-game notices: an available update
 * with a download link, enabled categories lacking a destination or bot token, and local log disk
 * usage with a purge button. The notified set is only ever added to here, so an admin who rejoins
 * does not see the notices again while this listener lives. It is a concurrent set, and the notice
 * checks read the plugin's settings, update checker and local log, each of which may be absent.
 */
package com.valvimex.listeners;

import com.valvimex.CreativeLoggerPlugin;
import com.valvimex.config.Settings;
import com.valvimex.discord.DiscordWebhook;
import com.valvimex.log.LocalLog;
import com.valvimex.log.LogCategory;
import com.valvimex.log.LogLine;
import com.valvimex.update.UpdateChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class ConnectionListener implements Listener {

    /** Versions page linked from the update notice. */
    private static final String DOWNLOAD_URL = "https://modrinth.com/plugin/creative-logger/versions";

    private final CreativeLoggerPlugin plugin;
    /** Config admins already shown the join notices this server session. */
    private final Set<UUID> notified = ConcurrentHashMap.newKeySet();

    public ConnectionListener(CreativeLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // hasPlayedBefore is false only on the player's very first join to this server, which adds
        // "(first join!)" to the logged action.
        boolean firstJoin = !player.hasPlayedBefore();

        LogLine.of(LogCategory.CONNECTIONS)
                .set("player", player.getName())
                .set("action", "joined" + (firstJoin ? " (first join!)" : ""))
                .location(player.getLocation())
                .send(plugin, player.getUniqueId());

        // Only config admins see the update/setup/disk notices, once per session.
        if (plugin.getSettings().isConfigAdmin(player) && notified.add(player.getUniqueId())) {
            // notified.add both tests and marks: it returns false if the id is already present.
            // Because it is evaluated after isConfigAdmin, non-admins never enter the set.
            sendUpdateNotice(player);
            warnMissingWebhooks(player);
            warnLogDiskUsage(player);
        }
    }

    private void sendUpdateNotice(Player player) {
        Settings settings = plugin.getSettings();
        UpdateChecker updates = plugin.getUpdateChecker();
        // Returns without a message when update checks are turned off, no checker exists, or it
        // has not found a newer version.
        if (!settings.isUpdateCheckEnabled() || updates == null || !updates.isUpdateAvailable()) return;
        player.sendMessage(Component
                .text("⬆ CreativeLogger ", NamedTextColor.YELLOW)
                .append(Component.text(updates.getLatest(), NamedTextColor.WHITE))
                .append(Component.text(" is out", NamedTextColor.YELLOW))
                .append(Component.text(" (you have " + plugin.getPluginMeta().getVersion() + ")",
                        NamedTextColor.GRAY)));
        // Second line is a clickable link that opens the versions page, with the URL shown on
        // hover.
        player.sendMessage(Component.text("   ", NamedTextColor.GRAY)
                .append(Component.text("[Click here to download]", NamedTextColor.AQUA)
                        .clickEvent(ClickEvent.openUrl(DOWNLOAD_URL))
                        .hoverEvent(HoverEvent.showText(
                                Component.text(DOWNLOAD_URL, NamedTextColor.GRAY)))));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // The location recorded is where the player stood when they left.
        LogLine.of(LogCategory.CONNECTIONS)
                .set("player", event.getPlayer().getName())
                .set("action", "left")
                .location(event.getPlayer().getLocation())
                .send(plugin, event.getPlayer().getUniqueId());
    }

    private void warnLogDiskUsage(Player player) {
        LocalLog log = plugin.getLocalLog();
        // A null log means no local log is available; otherwise the warning appears only once
        // usage is over the configured threshold.
        if (log == null || !log.isOverWarnThreshold()) return;
        player.sendMessage(Component
                .text("[CreativeLogger] Local logs are using ", NamedTextColor.YELLOW)
                .append(Component.text(log.getHumanSize(), NamedTextColor.RED))
                .append(Component.text(" (" + log.getFileCount() + " files).", NamedTextColor.YELLOW)));
        // Clicking runs the purge subcommand as the admin, which per the hover text deletes logs
        // older than local-log.keep-days.
        player.sendMessage(Component.text("   ", NamedTextColor.GRAY)
                .append(Component.text("[Delete old logs]", NamedTextColor.AQUA)
                        .clickEvent(ClickEvent.runCommand("/creativelog logs purge"))
                        .hoverEvent(HoverEvent.showText(
                                Component.text("Delete logs older than local-log.keep-days", NamedTextColor.GRAY))))
                .append(Component.text("  or set local-log.keep-days in config.yml", NamedTextColor.DARK_GRAY)));
    }

    private void warnMissingWebhooks(Player player) {
        Settings s = plugin.getSettings();
        List<String> missing = new ArrayList<>();
        List<String> noToken = new ArrayList<>();
        // Checks every category, but disabled ones are skipped. An enabled category lands in
        // missing when its destination is empty, or in noToken when its destination is a channel
        // id and the bot token is empty.
        for (LogCategory cat : LogCategory.values()) {
            if (!s.isEnabled(cat)) continue;
            String dest = s.getWebhook(cat);
            if (dest.isEmpty()) {
                missing.add(cat.getKey());
            } else if (DiscordWebhook.isChannelId(dest) && s.getBotToken().isEmpty()) {
                // Enabled category routed to a channel, but no bot token is set.
                noToken.add(cat.getKey());
            }
        }
        // With nothing to report, no message is sent at all, including the setup hint below.
        if (missing.isEmpty() && noToken.isEmpty()) return;
        if (!missing.isEmpty()) {
            player.sendMessage(Component
                    .text("[CreativeLogger] No webhook set for: ", NamedTextColor.YELLOW)
                    .append(Component.text(String.join(", ", missing), NamedTextColor.RED)));
        }
        if (!noToken.isEmpty()) {
            player.sendMessage(Component
                    .text("[CreativeLogger] Bot channel set but the bot is off (bot.enabled + bot.token in config.yml) for: ", NamedTextColor.YELLOW)
                    .append(Component.text(String.join(", ", noToken), NamedTextColor.RED)));
        }
        // The setup hint is sent once, after either or both lists.
        player.sendMessage(Component.text("Run /creativelog setup to configure in-game.", NamedTextColor.GRAY));
    }
}
