/*
 * Removes the creativelog command, in both plain and any namespaced form, from the command list
 * sent to players who are not config admins, so their client does not offer it.
 */
package com.valvimex.listeners;

import com.valvimex.CreativeLoggerPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandSendEvent;

public class CommandVisibilityListener implements Listener {

    private final CreativeLoggerPlugin plugin;

    public CommandVisibilityListener(CreativeLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onCommandSend(PlayerCommandSendEvent event) {
        // Only config admins get /creativelog in their command list and tab-completion.
        if (plugin.getSettings().isConfigAdmin(event.getPlayer())) return;
        // The suffix check catches any namespace, such as "creativelog:creativelog", not only the
        // bare name.
        event.getCommands().removeIf(c -> c.equalsIgnoreCase("creativelog")
                || c.toLowerCase().endsWith(":creativelog"));
    }
}
