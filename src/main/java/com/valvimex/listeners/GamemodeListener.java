package com.valvimex.listeners;

import com.valvimex.CreativeLoggerPlugin;
import com.valvimex.log.LogCategory;
import com.valvimex.log.LogLine;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerGameModeChangeEvent;

public class GamemodeListener implements Listener {

    private final CreativeLoggerPlugin plugin;

    public GamemodeListener(CreativeLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    /** The player still has the old mode while the event runs. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGamemodeChange(PlayerGameModeChangeEvent event) {
        Player player = event.getPlayer();
        LogLine.of(LogCategory.GAMEMODE)
                .set("player", player.getName())
                .set("from", ListenerUtil.prettify(player.getGameMode().name()))
                .set("to", ListenerUtil.prettify(event.getNewGameMode().name()))
                .location(player.getLocation())
                .send(plugin, player.getUniqueId());
    }
}
