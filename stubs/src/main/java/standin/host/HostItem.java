// Stand-in host (not part of Paper's API): a dropped item entity (org.bukkit.entity.Item) for the
// drop and pickup actions.
package standin.host;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;

final class HostItem implements Item {
    private final UUID uuid = UUID.randomUUID();
    private Location location;
    private ItemStack stack;

    HostItem(Location location, ItemStack stack) {
        this.location = location.clone();
        this.stack = stack;
    }

    @Override public ItemStack getItemStack() { return stack; }
    @Override public void setItemStack(ItemStack stack) { this.stack = stack; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    /**
     * Always moves the item and returns true, where Paper returns false for an entity that has
     * been removed.
     */
    @Override public boolean teleport(Location to) { location = to.clone(); return true; }
    @Override public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) { return teleport(to); }
    @Override public void sendMessage(String message) { }
    @Override public String getName() { return "Item"; }
    @Override public boolean hasPermission(String name) { return false; }
    @Override public boolean isOp() { return false; }
    @Override public void setOp(boolean value) { }
    @Override public String toString() { return "CraftItem{" + stack + "}"; }
}
