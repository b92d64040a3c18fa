// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent (the real paper-api is not on Maven Central).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private static final HandlerList HANDLER_LIST = new HandlerList();
    private final InventoryType.SlotType slotType;
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private ItemStack current; // only for a click outside the window
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click,
                               InventoryAction action) {
        super(view);
        this.slotType = type;
        this.rawSlot = slot;
        this.click = click;
        this.action = action;
    }

    public HumanEntity getWhoClicked() { return transaction.getPlayer(); }
    public InventoryType.SlotType getSlotType() { return slotType; }
    public int getRawSlot() { return rawSlot; }
    /** The slot number inside the clicked inventory. */
    public int getSlot() { return transaction.convertSlot(rawSlot); }
    public ClickType getClick() { return click; }
    public InventoryAction getAction() { return action; }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
    /** The inventory clicked in, or null when outside the window. */
    public Inventory getClickedInventory() { return transaction.getInventory(rawSlot); }
    public ItemStack getCursor() { return transaction.getCursor(); }
    public void setCursor(ItemStack stack) { transaction.setCursor(stack); }

    /** The item in the clicked slot, or null. */
    public ItemStack getCurrentItem() {
        return slotType == InventoryType.SlotType.OUTSIDE ? current : transaction.getItem(rawSlot);
    }

    public void setCurrentItem(ItemStack stack) {
        if (slotType == InventoryType.SlotType.OUTSIDE) current = stack;
        else transaction.setItem(rawSlot, stack);
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLER_LIST; }
    public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
