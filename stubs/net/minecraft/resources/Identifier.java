/*
 * Stand-in for the game: a `namespace:path` id, `minecraft` by default. The namespace takes
 * a-z, 0-9 and `_-.`, the path also `/`; anything else is refused.
 */
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public Identifier {
        if (!gueltig(namespace, false) || !gueltig(path, true)) {
            throw new IllegalArgumentException("Ungültige Id: " + namespace + ":" + path);
        }
    }

    private static boolean gueltig(String s, boolean pfad) {
        return !s.isEmpty() && s.chars().allMatch(c -> c >= 'a' && c <= 'z' || c >= '0' && c <= '9'
                || c == '_' || c == '-' || c == '.' || pfad && c == '/');
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier("minecraft", path);
    }

    /** Null for a malformed id. */
    public static Identifier tryParse(String id) {
        int i = id.indexOf(':');
        String namespace = i <= 0 ? "minecraft" : id.substring(0, i);
        String path = id.substring(i + 1);
        return gueltig(namespace, false) && gueltig(path, true) ? new Identifier(namespace, path) : null;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
