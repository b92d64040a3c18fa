// Stand-in for Paper's org.bukkit.event.player.PlayerCommandPreprocessEvent: a command line a player
// typed, before it runs (the real paper-api is not on Maven Central).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLER_LIST = new HandlerList();
    private String message;
    private boolean cancelled;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    /** The command line, with its leading slash. */
    public String getMessage() { return message; }
    /**
     * Takes null or empty here; Bukkit throws IllegalArgumentException.
     */
    public void setMessage(String command) { message = command; }
    public void setPlayer(Player player) { this.player = player; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLER_LIST; }
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
