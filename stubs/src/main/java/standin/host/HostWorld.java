// Stand-in host (not part of Paper's API): the one World, "world", remembering the blocks that were
// set; every other block is AIR. Its blocks are HostWorld.HostBlock, which is also the BlockState.
package standin.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

final class HostWorld implements World {
    private final String name;
    private final Map<String, Material> blocks = new ConcurrentHashMap<>();

    HostWorld(String name) { this.name = name; }
    @Override public String getName() { return name; }
    @Override public Block getBlockAt(int x, int y, int z) { return new HostBlock(this, x, y, z, null); }
    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    @Override public String toString() { return "CraftWorld{name=" + name + "}"; }

    /** A live block (snapshot null) or a BlockState (the type the block had when it was taken). */
    record HostBlock(HostWorld world, int x, int y, int z, Material snapshot) implements Block, BlockState {
        private String key() { return x + "," + y + "," + z; }
        @Override public Location getLocation() { return new Location(world, x, y, z); }
        @Override public World getWorld() { return world; }
        @Override public int getX() { return x; }
        @Override public int getY() { return y; }
        @Override public int getZ() { return z; }
        @Override public BlockState getState() { return new HostBlock(world, x, y, z, getType()); }
        @Override public Block getBlock() { return new HostBlock(world, x, y, z, null); }

        @Override
        public Material getType() {
            return snapshot != null ? snapshot : world.blocks.getOrDefault(key(), Material.AIR);
        }

        @Override
        public void setType(Material type) {
            // A BlockState (snapshot set) also writes to the world at once and keeps its old type.
            // On Paper a state changes only itself until update().
            if (type.isAir()) world.blocks.remove(key());
            else world.blocks.put(key(), type);
        }

        @Override
        public String toString() {
            return "CraftBlock{world=" + world.name + ",x=" + x + ",y=" + y + ",z=" + z + ",type=" + getType() + "}";
        }
    }
}
