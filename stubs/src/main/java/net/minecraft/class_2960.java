// Stand-in for the game (Minecraft 1.20.1, intermediary names) used to run the mod here; written from the mod's calls, not the game's code.
package net.minecraft;

/** Identifier {@code namespace:path}; a bare path means the minecraft namespace. */
public final class class_2960 {
    private final String namespace;
    private final String path;

    /** Parses {@code ns:path} or {@code path}; throws IllegalArgumentException on invalid characters. */
    public class_2960(String id) {
        int colon = id.indexOf(':');
        String ns = colon < 0 ? "minecraft" : id.substring(0, colon);
        this.namespace = ns.isEmpty() ? "minecraft" : ns;
        this.path = colon < 0 ? id : id.substring(colon + 1);
        check(namespace, path, id);
    }

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
        check(namespace, path, namespace + ":" + path);
    }

    public static class_2960 method_43902(String namespace, String path) {
        return new class_2960(namespace, path);
    }

    /** The identifier, or null when the text is not a valid identifier. */
    public static class_2960 method_12829(String id) {
        try {
            return new class_2960(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void check(String namespace, String path, String whole) {
        for (char c : namespace.toCharArray()) {
            if (!allowed(c)) {
                throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + whole);
            }
        }
        for (char c : path.toCharArray()) {
            if (!allowed(c) && c != '/') {
                throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + whole);
            }
        }
    }

    private static boolean allowed(char c) {
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-';
    }

    public String method_12836() {
        return namespace;
    }

    public String method_12832() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2960 other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
