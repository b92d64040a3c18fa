// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: an item's name, lore and enchantments
// (the real paper-api is not on Maven Central).
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    /** The custom name, or null. */
    Component displayName();
    void displayName(Component displayName);
    boolean hasLore();
    /** A copy of the lore lines, or null. */
    List<Component> lore();
    void lore(List<? extends Component> lore);
    boolean hasEnchants();
    /** A copy of the enchantments. */
    Map<Enchantment, Integer> getEnchants();
    /** False when not added (level out of range and not ignored, or already there). */
    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);
    ItemMeta clone();
}
