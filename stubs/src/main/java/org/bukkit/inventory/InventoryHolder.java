// Stand-in for Paper's org.bukkit.inventory.InventoryHolder (the real paper-api is not on Maven Central).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
