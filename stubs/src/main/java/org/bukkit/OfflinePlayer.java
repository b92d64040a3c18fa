// Stand-in for Paper's org.bukkit.OfflinePlayer (the real paper-api is not on Maven Central).
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean hasPlayedBefore();
    boolean isOnline();
    boolean isOp();
    void setOp(boolean value);
    /** The online player, or null. */
    Player getPlayer();
}
