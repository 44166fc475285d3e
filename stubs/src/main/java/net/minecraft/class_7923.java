// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

import java.util.Map;

/** Registries: blocks (each with its block item) and items, both defaulting to minecraft:air. */
public class class_7923 {
    public static final class_2378<class_2248> field_41175 = new class_2378<>(new class_2960("air"));
    /** The item registry, used by the stand-in server (hold, /give, tooltips). */
    public static final class_2378<class_1792> field_41178 = new class_2378<>(new class_2960("air"));

    static {
        for (Map.Entry<String, class_2248> entry : class_2246.ALL.entrySet()) {
            class_2960 id = new class_2960(entry.getKey());
            class_2248 block = entry.getValue();
            class_2378.method_10230(field_41175, id, block);
            class_2378.method_10230(field_41178, id, block == class_2246.field_10124 ? new class_1792() : new class_1747(block));
        }
        // class_1802 reads the command block item above while it is set up, so its axes are registered last.
        class_2378.method_10230(field_41178, new class_2960("wooden_axe"), class_1802.field_8406);
        class_2378.method_10230(field_41178, new class_2960("golden_axe"), class_1802.field_8825);
    }
}
