/*
 * Gives each falling pattern a numeric id and a text description; fromId turns a stored id back
 * into a constant.
 */
package com.dorneto.Reblock.data;

public enum FallingPattern {
    RANDOM(0, "随机掉落"),
    TOP_DOWN(1, "从下到上，每层内从外围向中心扩散，稳定生成"),
    BOTTOM_UP(2, "从下到上掉落"),
    LEFT_TO_RIGHT(3, "从左到右掉落"),
    RIGHT_TO_LEFT(4, "从右到左掉落"),
    FRONT_TO_BACK(5, "从前往后掉落"),
    BACK_TO_FRONT(6, "从后往前掉落"),
    WHOLE_BLOCK(7, "整个区块同时掉落"),
    CENTER_OUT(8, "从中心向外掉落");
    
    private final int id;
    private final String description;
    
    FallingPattern(int id, String description) {
        this.id = id;
        this.description = description;
    }
    
    public int getId() {
        return id;
    }
    
    public String getDescription() {
        return description;
    }
    
    /**
     * Scans all constants in order; ids 0 to 8 each match one constant, and any other id, such as
     * -1 or 9, yields the fallback instead of null or an exception.
     */
    public static FallingPattern fromId(int id) {
        for (FallingPattern pattern : values()) {
            if (pattern.id == id) {
                return pattern;
            }
        }
        return RANDOM; // 默认随机掉落
    }
}
