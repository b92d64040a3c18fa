// Stand-in for Paper's org.bukkit.entity.Item, a dropped item (the real paper-api is not on Maven Central).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
    void setItemStack(ItemStack stack);
}
