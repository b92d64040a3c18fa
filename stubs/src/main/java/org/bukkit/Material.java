// Stand-in for Paper's org.bukkit.Material (the real paper-api is not on Maven Central): a subset of
// the materials, each knowing whether it is a block and its stack size.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(true), CAVE_AIR(true), VOID_AIR(true), STONE(true), DIRT(true), GRASS_BLOCK(true),
    COBBLESTONE(true), OAK_LOG(true), OAK_PLANKS(true), SAND(true), GRAVEL(true), GLASS(true), TNT(true),
    CHEST(true), TRAPPED_CHEST(true), BARREL(true), BEDROCK(true), SPAWNER(true), COMMAND_BLOCK(true),
    SHULKER_BOX(true), OBSERVER(true), HOPPER(true), BEACON(true), BARRIER(true), OBSIDIAN(true),
    IRON_BLOCK(true), GOLD_BLOCK(true), DIAMOND_BLOCK(true), EMERALD_BLOCK(true), NETHERITE_BLOCK(true),
    LIME_WOOL(true), RED_WOOL(true), WHITE_WOOL(true), PLAYER_HEAD(true), COMPARATOR(true),
    REDSTONE_TORCH(true), TORCH(true), OAK_SIGN(true, 16), LIME_STAINED_GLASS_PANE(true),
    GRAY_STAINED_GLASS_PANE(true), BLACK_STAINED_GLASS_PANE(true), WATER(true), LAVA(true), FIRE(true),
    DIAMOND, IRON_INGOT, GOLD_INGOT, NETHERITE_INGOT, EMERALD, COAL, REDSTONE, STICK,
    DIAMOND_SWORD(false, 1), DIAMOND_PICKAXE(false, 1), DIAMOND_AXE(false, 1), NETHERITE_SWORD(false, 1),
    NETHERITE_PICKAXE(false, 1), IRON_SWORD(false, 1), BOW(false, 1), DIAMOND_CHESTPLATE(false, 1),
    ENCHANTED_BOOK(false, 1), BOOK, WRITABLE_BOOK(false, 1), PAPER, ARROW, ENDER_PEARL(false, 16),
    BUCKET(false, 16), LAVA_BUCKET(false, 1), WATER_BUCKET(false, 1), FLINT_AND_STEEL(false, 1),
    GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE, ELYTRA(false, 1), TOTEM_OF_UNDYING(false, 1), LIME_DYE,
    GRAY_DYE, RED_DYE, YELLOW_DYE, NAME_TAG, SPYGLASS(false, 1), CLOCK, COMPASS, MAP, EXPERIENCE_BOTTLE;

    private final boolean block;
    private final int maxStack;

    Material() { this(false, 64); }
    Material(boolean block) { this(block, 64); }

    Material(boolean block, int maxStack) {
        this.block = block;
        this.maxStack = maxStack;
    }

    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }
    public boolean isBlock() { return block; }
    public int getMaxStackSize() { return maxStack; }

    /** By name, ignoring case, with or without "minecraft:" and with spaces for underscores; else null. */
    public static Material matchMaterial(String name) {
        // Only single spaces become underscores and all other characters are kept, unlike Bukkit,
        // which turns each run of whitespace into one underscore and drops non-word characters, so
        // "diamond sword!" gives null here.
        String n = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
