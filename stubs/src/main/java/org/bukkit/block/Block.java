// Stand-in for Paper's org.bukkit.block.Block (the real paper-api is not on Maven Central).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();
    void setType(Material type);
    Location getLocation();
    World getWorld();
    int getX();
    int getY();
    int getZ();
    /** A snapshot of this block as it is now. */
    BlockState getState();
}
