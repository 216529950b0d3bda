/* Stand-in for the game: the item registry, filled with the stand-in game's items. */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>();

    static {
        Items.bootstrap();
    }

    private BuiltInRegistries() {
    }
}
