// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

/** AbstractBlock. The stand-in's blocks have no physical settings, so Settings carry nothing. */
public abstract class class_4970 {
    public static class class_2251 {
        /** A copy of the block's settings. */
        public static class_2251 method_9630(class_4970 block) {
            return new class_2251();
        }
    }
}
