// Stand-in for Paper's org.bukkit.entity.Player (the real paper-api is not on Maven Central).
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    /** Sends the player their command list again (fires PlayerCommandSendEvent). */
    void updateCommands();
    /** Runs a command as this player, without the leading slash. */
    boolean performCommand(String command);
}
