// Stand-in for Paper's org.bukkit.inventory.PlayerInventory (the real paper-api is not on Maven Central).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    @Override
    HumanEntity getHolder();
}
