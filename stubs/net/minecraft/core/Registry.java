/* Stand-in for the game: values registered under their ids. */
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<Identifier, T> werte = new HashMap<>();

    public T register(Identifier id, T value) {
        werte.put(id, value);
        return value;
    }

    public boolean containsKey(Identifier id) {
        return werte.containsKey(id);
    }

    public T getValue(Identifier id) {
        // Here an unknown id gives null, while the game's item registry gives air.
        return werte.get(id);
    }
}
