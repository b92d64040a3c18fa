// Stand-in for Paper's org.bukkit.block.BlockState, a snapshot of a block (the real paper-api is not on Maven Central).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface BlockState {
    Block getBlock();
    Material getType();
    Location getLocation();
}
