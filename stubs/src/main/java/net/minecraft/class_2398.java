// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

/** ParticleTypes the mod spawns. */
public class class_2398 {
    public static final class_2394 field_11207 = new class_2394("minecraft:end_rod");
    public static final class_2394 field_11211 = new class_2394("minecraft:happy_villager");
}
