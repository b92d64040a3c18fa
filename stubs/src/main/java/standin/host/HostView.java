// Stand-in host (not part of Paper's API): the InventoryView implementation. Raw slots number the top
// inventory first, then the player's: in a chest view 27-53 are player slots 9-35 and 54-62 the hotbar
// 0-8; in the player's own view (top: the 5-slot crafting grid) 5-8 are armour, 9-35 storage, 36-44
// the hotbar and 45 the off hand, as on Paper.
package standin.host;

import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

final class HostView implements InventoryView {
    private final HostPlayer player;
    private final Inventory top;
    private final Component title;
    private ItemStack cursor = new ItemStack(Material.AIR, 0);

    HostView(HostPlayer player, Inventory top, Component title) {
        this.player = player;
        this.top = top;
        this.title = title;
    }

    /** The player's own view: the crafting grid over their inventory. */
    private boolean own() { return top.getType() == InventoryType.CRAFTING; }
    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return player.getInventory(); }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public Component title() { return title; }
    @Override public ItemStack getCursor() { return cursor; }
    @Override public void setCursor(ItemStack item) { cursor = item == null ? new ItemStack(Material.AIR, 0) : item; }
    @Override public int countSlots() { return top.getSize() + (own() ? 41 : 36); }
    @Override public String toString() { return "CraftInventoryView{type=" + getType() + ",player=" + player.getName() + "}"; }

    @Override
    public InventoryType getType() {
        return own() && player.getGameMode() == GameMode.CREATIVE ? InventoryType.CREATIVE : top.getType();
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int slot = rawSlot - top.getSize();
        if (own()) {
            if (slot < 4) return 39 - slot;
            if (slot > 39) return slot;
            slot -= 4;
        }
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    /** The raw slot of a storage slot (0-35) of the player's inventory. */
    int rawSlotOf(int playerSlot) {
        return top.getSize() + (own() ? 4 : 0) + (playerSlot < 9 ? playerSlot + 27 : playerSlot - 9);
    }

    @Override
    public SlotType getSlotType(int rawSlot) {
        if (getInventory(rawSlot) == null) return SlotType.OUTSIDE;
        if (rawSlot < top.getSize()) return !own() ? SlotType.CONTAINER : rawSlot == 0 ? SlotType.RESULT : SlotType.CRAFTING;
        int slot = convertSlot(rawSlot);
        return slot >= 36 && slot < 40 ? SlotType.ARMOR : slot < 9 ? SlotType.QUICKBAR : SlotType.CONTAINER;
    }

    @Override
    public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }

    @Override
    public void setItem(int rawSlot, ItemStack item) {
        Inventory inv = getInventory(rawSlot);
        // A raw slot with no inventory (OUTSIDE or out of range) loses the item here. Bukkit's
        // InventoryView.setItem drops a non-null item at the player instead.
        if (inv != null) inv.setItem(convertSlot(rawSlot), item);
    }
}
