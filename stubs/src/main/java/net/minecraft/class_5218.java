// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

/** WorldSavePath: only ROOT, the world folder itself. */
public final class class_5218 {
    public static final class_5218 field_24188 = new class_5218();

    private class_5218() {
    }
}
