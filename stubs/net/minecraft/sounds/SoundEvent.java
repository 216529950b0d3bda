/* Stand-in for the game: a sound by its id. */
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier id) {
}
