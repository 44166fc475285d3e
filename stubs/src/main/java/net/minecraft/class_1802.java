// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

/** Items the mod names; block items are made by class_7923 for every block. */
public class class_1802 {
    public static final class_1792 field_8406 = new class_1792();
    public static final class_1792 field_8825 = new class_1792();
    public static final class_1792 field_8866 = class_7923.field_41178.method_10223(new class_2960("command_block"));
}
