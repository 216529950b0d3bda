/* Stand-in for the game: holds the open screen; a new screen is sized to the GUI and built. */
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public static final int BREITE = 640;
    public static final int HOEHE = 360;

    private final Minecraft minecraft;
    private Screen screen;

    Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Null closes the open screen. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(minecraft, BREITE, HOEHE);
        }
    }
}
