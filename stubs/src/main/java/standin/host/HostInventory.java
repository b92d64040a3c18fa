// Stand-in host (not part of Paper's API): the Inventory implementation (chests, plugin-made
// inventories, the crafting grid) and, as HostInventory.Own, each player's PlayerInventory.
package standin.host;

import java.util.Arrays;
import java.util.HashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Holds the slots in a plain array; addItem and firstEmpty use only the first storage slots (36
 * for a player, all others for the rest), while removeItem searches every slot, armour and off
 * hand included.
 */
class HostInventory implements Inventory {
    private final InventoryType type;
    private final ItemStack[] items;
    private final int storage; // the slots addItem and firstEmpty use
    private final Component title;
    private final InventoryHolder holder;
    private final Location location;

    HostInventory(InventoryType type, int size, Component title, InventoryHolder holder, Location location) {
        this.type = type;
        this.items = new ItemStack[size];
        this.storage = type == InventoryType.PLAYER ? 36 : size;
        this.title = title;
        this.holder = holder;
        this.location = location;
    }

    Component title() { return title; }
    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }
    @Override public void setItem(int index, ItemStack item) { items[index] = item == null || item.isEmpty() ? null : item.clone(); }
    @Override public ItemStack[] getContents() { return items.clone(); }
    @Override public void clear() { Arrays.fill(items, null); }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public Location getLocation() { return location == null ? null : location.clone(); }
    @Override public InventoryType getType() { return type; }
    @Override public String toString() { return "CraftInventory{type=" + type + ",size=" + items.length + "}"; }

    @Override
    public int firstEmpty() {
        for (int slot = 0; slot < storage; slot++) if (items[slot] == null) return slot;
        return -1;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        // A null stack here fails with a NullPointerException from getAmount, unlike Bukkit's
        // inventories, which reject a null ItemStack with an IllegalArgumentException.
        for (int i = 0; i < stacks.length; i++) {
            ItemStack stack = stacks[i];
            int rest = stack.getAmount();
            int max = stack.getMaxStackSize();
            for (int slot = 0; slot < storage && rest > 0; slot++) { // onto stacks of the same item
                ItemStack here = items[slot];
                if (here == null || !here.isSimilar(stack) || here.getAmount() >= max) continue;
                int moved = Math.min(rest, max - here.getAmount());
                here.setAmount(here.getAmount() + moved);
                rest -= moved;
            }
            for (int slot = 0; slot < storage && rest > 0; slot++) { // then into empty slots
                if (items[slot] != null) continue;
                items[slot] = amount(stack, Math.min(rest, max));
                rest -= items[slot].getAmount();
            }
            if (rest > 0) left.put(i, amount(stack, rest));
        }
        return left;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            int rest = stacks[i].getAmount();
            for (int slot = 0; slot < items.length && rest > 0; slot++) {
                ItemStack here = items[slot];
                if (here == null || !here.isSimilar(stacks[i])) continue;
                int taken = Math.min(rest, here.getAmount());
                here.setAmount(here.getAmount() - taken);
                if (here.getAmount() <= 0) items[slot] = null;
                rest -= taken;
            }
            if (rest > 0) left.put(i, amount(stacks[i], rest));
        }
        return left;
    }

    private static ItemStack amount(ItemStack stack, int amount) {
        ItemStack copy = stack.clone();
        copy.setAmount(amount);
        return copy;
    }

    /** A player's own inventory: 36 storage slots (0-8 the hotbar), then 4 armour slots and the off hand. */
    static final class Own extends HostInventory implements PlayerInventory {
        Own(HumanEntity player) {
            super(InventoryType.PLAYER, 41, Component.text("Inventory"), player, null);
        }

        @Override public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }
    }
}
