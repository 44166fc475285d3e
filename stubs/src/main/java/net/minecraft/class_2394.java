// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

/** ParticleEffect: a particle type named by its id. */
public final class class_2394 {
    private final String id;

    class_2394(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
