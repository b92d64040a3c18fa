// Stand-in for Paper's org.bukkit.inventory.Inventory (the real paper-api is not on Maven Central).
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    int getSize();
    /** The item in that slot, or null when empty. */
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    /** A copy of the slots (null for empty ones). */
    ItemStack[] getContents();
    /** Stacks onto matching items, then into empty slots; what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    /** Takes the amounts out; what could not be found, by argument index. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);
    int firstEmpty();
    void clear();
    InventoryHolder getHolder();
    /** The block this inventory belongs to, else null. */
    Location getLocation();
    InventoryType getType();
}
