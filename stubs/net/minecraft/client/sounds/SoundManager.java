/* Stand-in for the game: there is no sound device here, so a played sound is printed. */
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    public void play(SimpleSoundInstance sound) {
        System.out.println("[Ton] " + sound.sound().id());
    }
}
