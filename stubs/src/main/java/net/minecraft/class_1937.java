// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** World: an in-memory map of block states (air where nothing was set), build height -64..319. */
public abstract class class_1937 {
    private final Map<class_2338, class_2680> blocks = new ConcurrentHashMap<>();
    private final class_5321<class_1937> key;
    protected long time;

    protected class_1937(class_5321<class_1937> key) {
        this.key = key;
    }

    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blocks.get(pos);
        return state != null ? state : class_2246.field_10124.method_9564();
    }

    /** Sets the state; false when the position is outside the build height or already holds it. */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        if (pos.method_10264() < method_31607() || pos.method_10264() >= method_31600()) {
            return false;
        }
        class_2680 previous = state.method_26215() ? blocks.remove(pos) : blocks.put(pos, state);
        return (previous != null ? previous : class_2246.field_10124.method_9564()) != state;
    }

    public boolean method_8608() {
        return false;
    }

    public long method_8510() {
        return time;
    }

    public class_5321<class_1937> method_27983() {
        return key;
    }

    public int method_31607() {
        return -64;
    }

    public int method_31600() {
        return 320;
    }

    /** The stand-in has no chunks; the mod only calls this to have one loaded. */
    public Object method_8497(int chunkX, int chunkZ) {
        return new class_1923(new class_2338(chunkX << 4, 0, chunkZ << 4));
    }
}
