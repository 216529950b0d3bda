/* Stand-in for the game: input constants, only the key type and key code that the mod names. */
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_E = 69;

    private InputConstants() {
    }

    public enum Type {
        KEYBOARD
    }
}
