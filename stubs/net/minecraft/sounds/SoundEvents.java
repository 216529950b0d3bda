/* Stand-in for the game: the sounds that the mod plays. */
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent ITEM_PICKUP = ton("entity.item.pickup");
    public static final SoundEvent PLAYER_LEVELUP = ton("entity.player.levelup");
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(ton("ui.button.click"));

    private SoundEvents() {
    }

    private static SoundEvent ton(String pfad) {
        return new SoundEvent(Identifier.withDefaultNamespace(pfad));
    }
}
