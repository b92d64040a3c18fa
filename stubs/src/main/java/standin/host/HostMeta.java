// Stand-in host (not part of Paper's API): the ItemMeta implementation, and HostMeta.Book the
// EnchantmentStorageMeta one for enchanted books. ItemStack makes them with create(Material).
package standin.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Only a display name, lore and enchantments are held; the rest of Paper's ItemMeta, such as item
 * flags or persistent data, has no state in this stub.
 */
public class HostMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();

    /** A fresh meta for that material: null for air, an EnchantmentStorageMeta for ENCHANTED_BOOK. */
    public static ItemMeta create(Material type) {
        // Every other non-air material gets plain HostMeta, whereas Paper gives many materials a
        // specialised meta such as PotionMeta or SkullMeta.
        return type.isAir() ? null : type == Material.ENCHANTED_BOOK ? new Book() : new HostMeta();
    }

    /** Nothing set: ItemStack keeps no meta then. */
    public boolean isEmpty() { return displayName == null && lore == null && enchants.isEmpty(); }
    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component displayName) { this.displayName = displayName; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    @Override public boolean hasEnchants() { return !enchants.isEmpty(); }
    @Override public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        return add(enchants, ench, level, ignoreLevelRestriction);
    }

    static boolean add(Map<Enchantment, Integer> map, Enchantment ench, int level, boolean ignoreRestriction) {
        if (!ignoreRestriction && (level < 1 || level > ench.getMaxLevel())) return false;
        Integer old = map.put(ench, level);
        return old == null || old != level;
    }

    @Override
    public HostMeta clone() {
        try {
            HostMeta copy = (HostMeta) super.clone();
            copy.lore = lore();
            copy.enchants = getEnchants();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o instanceof HostMeta m
                && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore) && enchants.equals(m.enchants);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, enchants); }

    @Override
    public String toString() {
        return "ItemMeta{name=" + displayName + ", lore=" + lore + ", enchants=" + enchants + "}";
    }

    /** An enchanted book's meta: stored enchantments besides its own. */
    static final class Book extends HostMeta implements EnchantmentStorageMeta {
        private Map<Enchantment, Integer> stored = new LinkedHashMap<>();

        @Override public boolean isEmpty() { return super.isEmpty() && stored.isEmpty(); }
        @Override public boolean hasStoredEnchants() { return !stored.isEmpty(); }
        @Override public Map<Enchantment, Integer> getStoredEnchants() { return new LinkedHashMap<>(stored); }

        @Override
        public boolean addStoredEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
            return add(stored, ench, level, ignoreLevelRestriction);
        }

        @Override
        public Book clone() {
            Book copy = (Book) super.clone();
            copy.stored = getStoredEnchants();
            return copy;
        }

        @Override public boolean equals(Object o) { return super.equals(o) && stored.equals(((Book) o).stored); }
        @Override public int hashCode() { return super.hashCode() * 31 + stored.hashCode(); }
        @Override public String toString() { return super.toString() + "{stored=" + stored + "}"; }
    }
}
