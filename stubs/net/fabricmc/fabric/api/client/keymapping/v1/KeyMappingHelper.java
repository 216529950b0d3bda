/* Stand-in for the loader API: keeps the mods' key mappings so that the host can press them. */
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        MAPPINGS.add(mapping);
        return mapping;
    }

    /** Host side: the registered mapping with that name, or null. */
    public static KeyMapping find(String name) {
        for (KeyMapping k : MAPPINGS) {
            if (k.getName().equals(name)) {
                return k;
            }
        }
        return null;
    }
}
