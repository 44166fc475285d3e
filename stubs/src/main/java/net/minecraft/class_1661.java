// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** PlayerInventory: 36 main slots; slot 0 is the selected hotbar slot (the main hand). */
public class class_1661 {
    public final List<class_1799> field_7547 = new ArrayList<>();

    public class_1661() {
        for (int i = 0; i < 36; i++) {
            field_7547.add(new class_1799(class_7923.field_41178.method_10223(new class_2960("air")), 0));
        }
    }

    /** Puts the stack into the first empty slot; false when there is none. */
    public boolean method_7394(class_1799 stack) {
        if (stack.isEmpty()) {
            return false;
        }
        for (int i = 0; i < field_7547.size(); i++) {
            if (field_7547.get(i).isEmpty()) {
                field_7547.set(i, stack);
                return true;
            }
        }
        return false;
    }
}
