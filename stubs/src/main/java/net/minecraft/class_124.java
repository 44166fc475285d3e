// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

/** Formatting: the colours the mod uses. */
public enum class_124 {
    field_1060,
    field_1054,
    field_1061,
    field_1080,
    field_1063
}
