// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

/** MessageType. */
public final class class_2556 {
    private class_2556() {
    }

    /** MessageType.Parameters: the chat type of a message (nothing the mod reads). */
    public static final class class_7602 {
    }
}
