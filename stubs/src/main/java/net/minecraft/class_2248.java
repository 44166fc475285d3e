// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Block: builds one state per combination of its property values when made. */
public class class_2248 extends class_4970 {
    private final Map<Map<class_2769<?>, Comparable<?>>, class_2680> states = new HashMap<>();
    private final class_2680 defaultState;

    /** The properties are the stand-in's way of giving a block its states (none for the mod's blocks). */
    public class_2248(class_4970.class_2251 settings, class_2769<?>... properties) {
        List<Map<class_2769<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (class_2769<?> property : properties) {
            List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<class_2769<?>, Comparable<?>> combination : combinations) {
                for (Comparable<?> value : property.method_11898()) {
                    Map<class_2769<?>, Comparable<?>> copy = new LinkedHashMap<>(combination);
                    copy.put(property, value);
                    next.add(copy);
                }
            }
            combinations = next;
        }
        for (Map<class_2769<?>, Comparable<?>> combination : combinations) {
            states.put(combination, new class_2680(this, combination));
        }
        defaultState = states.get(combinations.get(0));
    }

    public class_2680 method_9564() {
        return defaultState;
    }

    /** The name shown to players, made from the registry id: minecraft:oak_log gives "Oak Log". */
    public class_5250 method_9518() {
        return class_2561.method_43470(titleCase(class_7923.field_41175.method_10221(this).method_12832()));
    }

    class_2680 stateWith(Map<class_2769<?>, Comparable<?>> values, class_2769<?> property, Object value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property.method_11899() + " as it does not exist");
        }
        Map<class_2769<?>, Comparable<?>> wanted = new LinkedHashMap<>(values);
        wanted.put(property, (Comparable<?>) value);
        class_2680 state = states.get(wanted);
        if (state == null) {
            throw new IllegalArgumentException("Cannot set property " + property.method_11899() + " to " + value);
        }
        return state;
    }

    static String titleCase(String path) {
        StringBuilder name = new StringBuilder();
        for (String word : path.substring(path.lastIndexOf('/') + 1).split("_")) {
            if (!word.isEmpty()) {
                name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return name.toString();
    }
}
