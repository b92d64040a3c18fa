// Stand-in for Paper's org.bukkit.inventory.InventoryView, the window a player has open: its top
// inventory and the player's own below (the real paper-api is not on Maven Central).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    int OUTSIDE = -999;
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    InventoryType getType();
    Component title();
    /** The inventory a raw slot is in, or null for OUTSIDE. */
    Inventory getInventory(int rawSlot);
    /** The slot number inside getInventory(rawSlot). */
    int convertSlot(int rawSlot);
    InventoryType.SlotType getSlotType(int rawSlot);
    ItemStack getItem(int rawSlot);
    void setItem(int rawSlot, ItemStack item);
    ItemStack getCursor();
    void setCursor(ItemStack item);
    int countSlots();
}
