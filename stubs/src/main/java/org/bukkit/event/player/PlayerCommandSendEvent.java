// Stand-in for Paper's org.bukkit.event.player.PlayerCommandSendEvent: the command list sent to a
// player, which handlers may shrink (the real paper-api is not on Maven Central).
package org.bukkit.event.player;

import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerCommandSendEvent extends PlayerEvent {
    private static final HandlerList HANDLER_LIST = new HandlerList();
    private final Collection<String> commands;

    public PlayerCommandSendEvent(Player player, Collection<String> commands) {
        super(player);
        this.commands = commands;
    }

    /** The command names; removing one hides it from the player. */
    public Collection<String> getCommands() { return commands; }
    @Override public HandlerList getHandlers() { return HANDLER_LIST; }
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
