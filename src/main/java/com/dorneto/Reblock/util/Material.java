/*
 * Sorts a block state into one of a few Material constants and says whether that category may be
 * replaced. fromBlockState checks for null and for the state's own emptiness test first, then
 * compares the block by reference against particular class_2246 fields, falling back to SOLID.
 */
package com.dorneto.Reblock.util;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2680;

/**
 * 材质类型
 */
public class Material {
    /**
     * The constants carry no data and differ only by identity, so every check on them uses ==.
     */
    public static final Material AIR = new Material();
    public static final Material WATER = new Material();
    public static final Material LAVA = new Material();
    public static final Material PLANT = new Material();
    public static final Material SOLID = new Material();
    public static final Material STONE = new Material();
    
    public static Material fromBlockState(class_2680 state) {
        // A null state is treated the same as air.
        if (state == null) {
            return AIR;
        }
        
        class_2248 block = state.method_26204();
        
        // 空气
        if (state.method_26215()) {
            return AIR;
        }
        
        // 液体
        if (block == class_2246.field_10382) {
            return WATER;
        }
        if (block == class_2246.field_10164) {
            return LAVA;
        }
        
        // 植物
        if (isPlantBlock(block)) {
            return PLANT;
        }
        
        // 默认为固体
        return SOLID;
    }
    
    /**
     * Matches by reference against twelve class_2246 fields; any block not listed here falls
     * through to SOLID in fromBlockState.
     */
    private static boolean isPlantBlock(class_2248 block) {
        return block == class_2246.field_10479 ||
               block == class_2246.field_10112 ||
               block == class_2246.field_10182 ||
               block == class_2246.field_10449 ||
               block == class_2246.field_10394 ||
               block == class_2246.field_10217 ||
               block == class_2246.field_10575 ||
               block == class_2246.field_10276 ||
               block == class_2246.field_10385 ||
               block == class_2246.field_10160 ||
               block == class_2246.field_10428 ||
               block == class_2246.field_10214;
    }
    
    public boolean isReplaceable() {
        // SOLID and STONE are the only constants for which this returns false.
        return this == AIR || this == WATER || this == LAVA || this == PLANT;
    }
}
