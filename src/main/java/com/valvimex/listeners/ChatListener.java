package com.valvimex.listeners;

import com.valvimex.CreativeLoggerPlugin;
import com.valvimex.log.LogCategory;
import com.valvimex.log.LogLine;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class ChatListener implements Listener {

    private final CreativeLoggerPlugin plugin;

    public ChatListener(CreativeLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    /** Cancelled chat, such as a webhook or token pasted into a setup prompt, is never logged. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        LogLine.of(LogCategory.CHAT)
                .set("player", player.getName())
                .set("message", PlainTextComponentSerializer.plainText().serialize(event.message()))
                .send(plugin, player.getUniqueId());
    }
}
