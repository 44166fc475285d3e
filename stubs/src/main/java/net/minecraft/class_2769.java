// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/** A block state property with a fixed list of values; a value's name is its String.valueOf. */
public class class_2769<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    public class_2769(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String method_11899() {
        return name;
    }

    public Collection<T> method_11898() {
        return values;
    }

    public String method_11901(T value) {
        return String.valueOf(value);
    }

    public Optional<T> method_11900(String text) {
        return values.stream().filter(v -> method_11901(v).equals(text)).findFirst();
    }
}
