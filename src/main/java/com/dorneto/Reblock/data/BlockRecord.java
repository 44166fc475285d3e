/*
 * Immutable pairing of a class_2338 position with a class_2680 state; both fields are final and
 * set only by the constructors, and there are no setters.
 */
package com.dorneto.Reblock.data;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

public class BlockRecord {
    private final class_2338 relativePos;
    private final class_2680 state;
    
    // 默认构造函数：原点处的空气方块
    public BlockRecord() {
        // Delegates to the two-argument constructor so that both fields are assigned in one place.
        this(class_2338.field_10980, class_2246.field_10124.method_9564());
    }
    
    public BlockRecord(class_2338 relativePos, class_2680 state) {
        this.relativePos = relativePos;
        this.state = state;
    }
    
    public class_2338 getRelativePos() {
        return relativePos;
    }
    
    public class_2680 getState() {
        return state;
    }
}
