/* Stand-in for the game: an item type, known by its id. */
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public record Item(Identifier id) {
    @Override
    public String toString() {
        return id.toString();
    }
}
