// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Blocks: the ones the mod names plus a handful of common building blocks; class_7923 registers them. */
public class class_2246 {
    /** Path to block, in registration order. */
    static final Map<String, class_2248> ALL = new LinkedHashMap<>();

    public static final class_2248 field_10124 = add("air");
    public static final class_2248 field_10340 = add("stone");
    public static final class_2248 field_10382 = add("water");
    public static final class_2248 field_10164 = add("lava");
    public static final class_2248 field_10479 = add("grass");
    public static final class_2248 field_10112 = add("fern");
    public static final class_2248 field_10214 = add("tall_grass");
    public static final class_2248 field_10182 = add("dandelion");
    public static final class_2248 field_10449 = add("poppy");
    public static final class_2248 field_10428 = add("dead_bush");
    public static final class_2248 field_10394 = add("oak_sapling");
    public static final class_2248 field_10217 = add("spruce_sapling");
    public static final class_2248 field_10575 = add("birch_sapling");
    public static final class_2248 field_10276 = add("jungle_sapling");
    public static final class_2248 field_10385 = add("acacia_sapling");
    public static final class_2248 field_10160 = add("dark_oak_sapling");

    static {
        for (String path : List.of("granite", "diorite", "andesite", "polished_andesite", "cobblestone",
                "mossy_cobblestone", "stone_bricks", "bricks", "dirt", "grass_block", "sand", "red_sand",
                "gravel", "clay", "oak_planks", "spruce_planks", "birch_planks", "glass", "white_wool",
                "red_wool", "blue_wool", "gold_block", "iron_block", "diamond_block", "emerald_block",
                "glowstone", "sandstone", "obsidian", "bedrock", "snow_block", "ice", "terracotta",
                "command_block")) {
            add(path);
        }
        // Axis values are plain strings here, whereas the game's logs use an enum property of the
        // three axes.
        class_2769<String> axis = new class_2769<>("axis", List.of("x", "y", "z"));
        for (String path : List.of("oak_log", "spruce_log", "birch_log")) {
            add(path, axis);
        }
    }

    private static class_2248 add(String path, class_2769<?>... properties) {
        // Each block gets default settings and is only stored in the map, whereas the game gives
        // blocks their own settings and registers each at once.
        class_2248 block = new class_2248(new class_4970.class_2251(), properties);
        ALL.put(path, block);
        return block;
    }
}
