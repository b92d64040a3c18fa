// Stand-in for Paper's io.papermc.paper.event.player.AsyncChatEvent, a chat message, fired off the main
// thread (the real paper-api is not on Maven Central). Paper's AbstractChatEvent, chat renderer and signed
// message are left out; the message goes to viewers() as "<NAME> message".
package io.papermc.paper.event.player;

import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLER_LIST = new HandlerList();
    private final Set<Audience> viewers;
    private final Component originalMessage;
    private Component message;
    private boolean cancelled;

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, Component message,
                          Component originalMessage) {
        super(player, async);
        this.viewers = viewers;
        this.message = message;
        this.originalMessage = originalMessage;
    }

    /** Who will see the message (mutable). */
    public final Set<Audience> viewers() { return viewers; }
    public final Component message() { return message; }
    public final void message(Component message) { this.message = message; }
    public final Component originalMessage() { return originalMessage; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLER_LIST; }
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
