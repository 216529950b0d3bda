/*
 * Stand-in for the game's client: the GUI with its open screen, the font, the clipboard, the
 * player once a world is joined, and the client thread's queue. `execute` queues work that the
 * next `tick` runs, before the open screen's tick and the end-of-tick callbacks.
 */
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public LocalPlayer player;
    private User user = new User("Player");
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> aufgaben = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public User getUser() {
        return user;
    }

    /** Host side: the player's name from the start arguments. */
    public void setUser(User user) {
        this.user = user;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public void execute(Runnable aufgabe) {
        aufgaben.add(aufgabe);
    }

    /** One client tick. */
    public void tick() {
        for (int n = aufgaben.size(); n > 0; n--) {
            aufgaben.poll().run();
        }
        if (gui.screen() != null) {
            gui.screen().tick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
