// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

/** Item. */
public class class_1792 {
    /** The name shown to players, made from the registry id (used by the stand-in server's tooltip). */
    public class_5250 getName() {
        return class_2561.method_43470(class_2248.titleCase(class_7923.field_41178.method_10221(this).method_12832()));
    }
}
