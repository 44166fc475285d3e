// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

/** Hand. */
public enum class_1268 {
    field_5808
}
