/*
 * Same id lookup as the falling patterns but without descriptions; ids run 0 to 7, and id 7 here
 * is CENTER_OUT while in FallingPattern it is WHOLE_BLOCK, so ids are not interchangeable between
 * the two.
 */
package com.dorneto.Reblock.data;

public enum SpreadPattern {
    RANDOM(0),              // 随机
    TOP_DOWN(1),            // 从上向下
    BOTTOM_UP(2),           // 从下向上
    LEFT_TO_RIGHT(3),       // 从左向右
    RIGHT_TO_LEFT(4),       // 从右向左
    FRONT_TO_BACK(5),       // 从前向后
    BACK_TO_FRONT(6),       // 从后向前
    CENTER_OUT(7);          // 从中心向外
    
    private final int id;
    
    SpreadPattern(int id) {
        this.id = id;
    }
    
    public int getId() {
        return id;
    }
    
    /**
     * Any id outside 0 to 7, for example 8, falls through the loop.
     */
    public static SpreadPattern fromId(int id) {
        for (SpreadPattern pattern : values()) {
            if (pattern.id == id) {
                return pattern;
            }
        }
        return RANDOM; // 默认随机
    }
}
