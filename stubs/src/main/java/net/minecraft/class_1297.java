// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

import java.util.UUID;

/** Entity: a UUID, a world, a position and whether it sneaks. */
public abstract class class_1297 {
    private final UUID uuid;
    private final class_1937 world;
    private volatile double x;
    private volatile double y;
    private volatile double z;
    private volatile boolean sneaking;

    protected class_1297(class_1937 world, UUID uuid) {
        this.world = world;
        this.uuid = uuid;
    }

    public UUID method_5667() {
        return uuid;
    }

    public String method_5845() {
        return uuid.toString();
    }

    public class_1937 method_37908() {
        return world;
    }

    /** The position of the block the entity stands in. */
    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public boolean method_5715() {
        return sneaking;
    }

    public void setPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }
}
