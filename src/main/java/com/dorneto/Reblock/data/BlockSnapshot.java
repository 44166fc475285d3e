/*
 * Named, mutable collection of class_2680 values keyed by class_2338; callers add entries one at a
 * time and read them back through the map.
 */
package com.dorneto.Reblock.data;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

public class BlockSnapshot {
    private final String name;
    private final Map<class_2338, class_2680> blocks;
    
    public BlockSnapshot(String name) {
        this.name = name;
        this.blocks = new HashMap<>();
    }
    
    public void addBlock(class_2338 pos, class_2680 state) {
        // Adding the same key twice keeps only the latest state and leaves the count unchanged.
        blocks.put(pos, state);
    }
    
    public String getName() {
        return name;
    }
    
    public Map<class_2338, class_2680> getBlocks() {
        // Returns the internal map itself, so a caller's edits change this snapshot and its count.
        return blocks;
    }
    
    public int getBlockCount() {
        return blocks.size();
    }
}
