// Stand-in for Paper's org.bukkit.enchantments.Enchantment (the real paper-api is not on Maven
// Central): the enchantments are constants found by their key.
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

public abstract class Enchantment {
    /**
     * Holds only the twelve constants below, so getByKey gives null for other vanilla keys such as
     * minecraft:smite, unlike Paper, which knows every vanilla enchantment.
     */
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new HashMap<>();

    public static final Enchantment PROTECTION = of("protection", 4);
    public static final Enchantment SHARPNESS = of("sharpness", 5);
    public static final Enchantment KNOCKBACK = of("knockback", 2);
    public static final Enchantment FIRE_ASPECT = of("fire_aspect", 2);
    public static final Enchantment LOOTING = of("looting", 3);
    public static final Enchantment EFFICIENCY = of("efficiency", 5);
    public static final Enchantment SILK_TOUCH = of("silk_touch", 1);
    public static final Enchantment UNBREAKING = of("unbreaking", 3);
    public static final Enchantment FORTUNE = of("fortune", 3);
    public static final Enchantment POWER = of("power", 5);
    public static final Enchantment INFINITY = of("infinity", 1);
    public static final Enchantment MENDING = of("mending", 1);

    private static Enchantment of(String key, int maxLevel) {
        NamespacedKey nk = NamespacedKey.minecraft(key);
        Enchantment e = new Enchantment() {
            @Override public NamespacedKey getKey() { return nk; }
            @Override public int getMaxLevel() { return maxLevel; }
        };
        BY_KEY.put(nk, e);
        return e;
    }

    public abstract NamespacedKey getKey();
    public abstract int getMaxLevel();

    /** The enchantment with that key, or null. */
    public static Enchantment getByKey(NamespacedKey key) { return BY_KEY.get(key); }
    @Override public String toString() { return "Enchantment[" + getKey() + "]"; }
}
