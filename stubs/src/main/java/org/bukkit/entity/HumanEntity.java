// Stand-in for Paper's org.bukkit.entity.HumanEntity (the real paper-api is not on Maven Central).
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override
    PlayerInventory getInventory();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    /** Opens the inventory (closing the open one first); null when an InventoryOpenEvent cancelled it. */
    InventoryView openInventory(Inventory inventory);
    /** The open view, or the player's own inventory view when nothing else is open. */
    InventoryView getOpenInventory();
    void closeInventory();
}
