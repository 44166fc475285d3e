// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

import java.util.UUID;

/** PlayerEntity: an inventory whose slot 0 is the main hand. */
public abstract class class_1657 extends class_1297 {
    private final class_1661 inventory = new class_1661();

    protected class_1657(class_1937 world, UUID uuid) {
        super(world, uuid);
    }

    /** Sends a message, to the action bar when actionBar is true. */
    public abstract void method_7353(class_2561 text, boolean actionBar);

    public class_1799 method_5998(class_1268 hand) {
        return inventory.field_7547.get(0);
    }

    public class_1661 method_31548() {
        return inventory;
    }

    /** Drops the stack; the stand-in has no item entities, so it is gone. */
    public void method_7328(class_1799 stack, boolean retainOwnership) {
    }
}
