// Stand-in for Paper's org.bukkit.World (the real paper-api is not on Maven Central).
package org.bukkit;

import org.bukkit.block.Block;

public interface World {
    String getName();
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
}
