package com.valvimex.listeners;

import com.valvimex.CreativeLoggerPlugin;
import com.valvimex.custom.CustomLogger;
import com.valvimex.custom.TriggerType;
import com.valvimex.discord.DiscordWebhook;
import com.valvimex.log.LogLine;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Fires the custom loggers of custom-loggers.yml. Runs at HIGH, before the MONITOR listeners, so a
 * logger with {@code cancel: true} stops the action before it is logged or carried out.
 */
public class CustomLoggerListener implements Listener {

    private final CreativeLoggerPlugin plugin;

    public CustomLoggerListener(CreativeLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("command", event.getMessage());
        fire(event, TriggerType.COMMAND, "", event.getMessage(), event.getPlayer(), placeholders);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        block(event, "place", event.getPlayer(), event.getBlock());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        block(event, "break", event.getPlayer(), event.getBlock());
    }

    private void block(Cancellable event, String action, Player player, Block block) {
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("block", block.getType().name());
        placeholders.put("event", action);
        placeholders.put("location", LogLine.formatLocation(block.getLocation()));
        fire(event, TriggerType.BLOCK, action, block.getType().name(), player, placeholders);
    }

    /**
     * Every enabled logger of the trigger whose event (empty for any) and match/exclude hold fires;
     * respect-exempt skips players on the exempt list. The cooldown only holds back the line, so a
     * cancelling logger still cancels while it cools down.
     */
    private void fire(Cancellable event, TriggerType type, String eventName, String value, Player player,
                      Map<String, String> placeholders) {
        for (CustomLogger cl : plugin.getCustomLoggers().all()) {
            if (!cl.isEnabled() || cl.getType() != type) continue;
            if (!cl.getEvent().isEmpty() && !cl.getEvent().equals(eventName)) continue;
            if (!cl.matches(value)) continue;
            if (cl.isRespectExempt() && plugin.getSettings().isExemptListed(player.getUniqueId())) continue;
            if (cl.isCancel()) event.setCancelled(true);
            if (!cl.tryFire()) continue;

            Map<String, String> values = new LinkedHashMap<>();
            values.put("player", player.getName());
            values.putAll(placeholders);
            String line = cl.render(values);
            if (plugin.getLocalLog() != null) plugin.getLocalLog().write(cl.getId(), line);
            DiscordWebhook.postContent(plugin, cl.resolveWebhook(plugin.getSettings()), line, cl.hasMention());
        }
    }
}
