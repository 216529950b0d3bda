/* Stand-in for the game: its items, registered under their ids; only a few of the real game's. */
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item ENCHANTED_BOOK = register("enchanted_book");
    public static final Item BARRIER = register("barrier");

    static {
        for (String id : ("stone cobblestone oak_log spruce_log iron_ingot emerald green_wool redstone diamond"
                + " diamond_pickaxe diamond_chestplate cooked_beef ender_pearl quartz elytra copper_block"
                + " lantern chest firework_rocket netherite_ingot").split(" ")) {
            register(id);
        }
    }

    private Items() {
    }

    /** Loads this class, and so fills the item registry. */
    public static void bootstrap() {
    }

    private static Item register(String pfad) {
        Identifier id = Identifier.withDefaultNamespace(pfad);
        return BuiltInRegistries.ITEM.register(id, new Item(id));
    }
}
