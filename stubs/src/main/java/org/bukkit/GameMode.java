// Stand-in for Paper's org.bukkit.GameMode (the real paper-api is not on Maven Central).
package org.bukkit;

public enum GameMode {
    CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR
}
