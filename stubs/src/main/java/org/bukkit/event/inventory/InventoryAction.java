// Stand-in for Paper's org.bukkit.event.inventory.InventoryAction (the real paper-api is not on Maven Central).
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_SOME, PICKUP_HALF, PICKUP_ONE, PLACE_ALL, PLACE_SOME, PLACE_ONE,
    SWAP_WITH_CURSOR, DROP_ALL_CURSOR, DROP_ONE_CURSOR, MOVE_TO_OTHER_INVENTORY, HOTBAR_SWAP, UNKNOWN
}
