// Stand-in for Paper's org.bukkit.inventory.meta.EnchantmentStorageMeta, an enchanted book's stored
// enchantments (the real paper-api is not on Maven Central).
package org.bukkit.inventory.meta;

import java.util.Map;
import org.bukkit.enchantments.Enchantment;

public interface EnchantmentStorageMeta extends ItemMeta {
    boolean hasStoredEnchants();
    /** A copy of the stored enchantments. */
    Map<Enchantment, Integer> getStoredEnchants();
    boolean addStoredEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);
    @Override
    EnchantmentStorageMeta clone();
}
