// Stand-in for Paper's org.bukkit.inventory.ItemStack (the real paper-api is not on Maven Central).
package org.bukkit.inventory;

import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import standin.host.HostMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta; // null while it holds nothing

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    /**
     * Only the material's limit counts here; Paper also honours a maximum stack size set on the
     * item's meta.
     */
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }
    public boolean hasItemMeta() { return meta != null; }

    /** A copy of the meta (a fresh one when none is set), or null for air. */
    public ItemMeta getItemMeta() { return meta != null ? meta.clone() : HostMeta.create(type); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type.isAir()) return false;
        meta = itemMeta == null || ((HostMeta) itemMeta).isEmpty() ? null : itemMeta.clone();
        return true;
    }

    /** The enchantments of the meta (not an enchanted book's stored ones). */
    public Map<Enchantment, Integer> getEnchantments() { return meta == null ? Map.of() : meta.getEnchants(); }

    public void addUnsafeEnchantment(Enchantment ench, int level) {
        ItemMeta m = getItemMeta();
        if (m != null && m.addEnchant(ench, level, true)) setItemMeta(m);
    }

    /** The same item apart from the amount. */
    public boolean isSimilar(ItemStack stack) {
        return stack != null && type == stack.type && Objects.equals(meta, stack.meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && amount == s.amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, meta); }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
