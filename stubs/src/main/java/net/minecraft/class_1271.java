// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

/** TypedActionResult: a value with success or pass. */
public final class class_1271<T> {
    private final boolean pass;
    private final T value;

    private class_1271(boolean pass, T value) {
        this.pass = pass;
        this.value = value;
    }

    public static <T> class_1271<T> method_22427(T value) {
        return new class_1271<>(false, value);
    }

    public static <T> class_1271<T> method_22430(T value) {
        return new class_1271<>(true, value);
    }

    public boolean isPass() {
        return pass;
    }
}
