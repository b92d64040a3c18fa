// Stand-in for Paper's org.bukkit.event.inventory.InventoryCreativeEvent: a slot set from the creative
// menu (the real paper-api is not on Maven Central). It has no handler list of its own.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryCreativeEvent extends InventoryClickEvent {
    private ItemStack item;

    public InventoryCreativeEvent(InventoryView what, InventoryType.SlotType type, int slot, ItemStack newItem) {
        super(what, type, slot, ClickType.CREATIVE, InventoryAction.PLACE_ALL);
        this.item = newItem;
    }

    /** The item being put in the slot. */
    @Override public ItemStack getCursor() { return item; }
    @Override public void setCursor(ItemStack item) { this.item = item; }
}
