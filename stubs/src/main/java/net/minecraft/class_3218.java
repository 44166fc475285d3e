// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** ServerWorld: counts the particles spawned until the stand-in server takes them. */
public class class_3218 extends class_1937 {
    private final Map<class_2394, Integer> particles = new LinkedHashMap<>();

    public class_3218(class_5321<class_1937> key) {
        super(key);
    }

    public int method_14199(class_2394 particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        synchronized (particles) {
            particles.merge(particle, count, Integer::sum);
        }
        return count;
    }

    /** Advances the game time by one tick. */
    public void tick() {
        time++;
    }

    /** The particle counts by type since the last call, which clears them. */
    public Map<class_2394, Integer> takeParticles() {
        synchronized (particles) {
            Map<class_2394, Integer> taken = new LinkedHashMap<>(particles);
            particles.clear();
            return taken;
        }
    }
}
