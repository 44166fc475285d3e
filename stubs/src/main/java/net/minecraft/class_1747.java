// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

/** BlockItem: the item that places a block. */
public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block) {
        this.block = block;
    }

    public class_2248 method_7711() {
        return block;
    }
}
