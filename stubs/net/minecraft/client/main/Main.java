/*
 * Stand-in for the game's client and its loader: starts the mod the way the loader does and lets a
 * user drive it. `start` calls the client entrypoint named in fabric.mod.json, lets the mods
 * register their client commands and joins a stand-in world. Then one command a line from standard
 * input (`hilfe` lists them), each printing what happened.
 */
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

public final class Main {
    private static final String HILFE = "tick [N] | key [NAME] | chat /BEFEHL | render | click X Y | doubleclick X Y"
            + " | scroll X Y MENGE | type TEXT | back [N] | paste | clipboard | esc | quit";
    private static final CommandDispatcher<FabricClientCommandSource> BEFEHLE = new CommandDispatcher<>();
    private static int mausX, mausY;

    private Main() {
    }

    /**
     * The game's Main reads many options and opens a window. This stub takes only --username,
     * where the last one given wins, then reads host commands from standard input until the input
     * ends or a line says quit.
     */
    public static void main(String[] args) throws Exception {
        String name = "Player";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--username")) {
                name = args[i + 1];
            }
        }
        start(name);
        System.out.println(HILFE);
        BufferedReader ein = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String zeile; (zeile = ein.readLine()) != null && !zeile.trim().equals("quit"); ) {
            befehl(zeile.trim());
        }
    }

    /** Loads the mod as the loader does and joins a world as the named player. */
    public static void start(String name) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        mc.setUser(new User(name));
        try (Reader r = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject mod = JsonParser.parseReader(r).getAsJsonObject();
            // Only plain class names work here. Fabric entrypoints may also be written as objects
            // with an adapter, or name a member with ::.
            for (JsonElement e : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(e.getAsString()).getDeclaredConstructor().newInstance())
                        .onInitializeClient();
            }
        }
        // Fabric hands registering mods a real command build context, but this stub passes null.
        ClientCommandRegistrationCallback.EVENT.invoker().register(BEFEHLE, null);
        mc.player = new LocalPlayer(new ClientPacketListener());
        System.out.println("Welt betreten als " + name);
    }

    /** Carries out one line of the host's commands. */
    public static void befehl(String zeile) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        Screen s = mc.gui.screen();
        String[] t = zeile.split("\\s+", 2);
        String rest = t.length > 1 ? t[1] : "";
        String[] z = rest.split("\\s+");
        switch (t[0]) {
            case "tick" -> {
                for (int i = rest.isEmpty() ? 1 : Integer.parseInt(rest); i > 0; i--) {
                    mc.tick();
                    Thread.sleep(50);
                }
            }
            case "key" -> {
                KeyMapping k = KeyMappingHelper.find(rest.isEmpty() ? "key.syviza_shop.oeffnen" : rest);
                if (k == null) {
                    System.out.println("Keine Taste " + rest);
                } else {
                    k.click();
                }
            }
            case "chat" -> {
                if (!rest.startsWith("/")) {
                    System.out.println("<" + mc.getUser().getName() + "> " + rest);
                } else {
                    try {
                        BEFEHLE.execute(rest.substring(1), new FabricClientCommandSource() { });
                    } catch (CommandSyntaxException e) {
                        System.out.println(e.getMessage());
                    }
                }
            }
            case "render" -> zeichnen(s);
            case "click", "doubleclick" -> {
                if (s != null) {
                    merken(z);
                    boolean genommen = s.mouseClicked(new MouseButtonEvent(mausX, mausY, 0), t[0].equals("doubleclick"));
                    System.out.println(genommen ? "Klick genommen" : "Klick ohne Wirkung");
                }
            }
            case "scroll" -> {
                if (s != null) {
                    merken(z);
                    s.mouseScrolled(mausX, mausY, 0, Double.parseDouble(z[2]));
                }
            }
            case "type", "paste", "back" -> {
                if (s != null && s.getFocused() instanceof EditBox e) {
                    if (t[0].equals("back")) {
                        String v = e.getValue();
                        e.setValue(v.substring(0, Math.max(0, v.length() - (rest.isEmpty() ? 1 : Integer.parseInt(rest)))));
                    } else {
                        e.insertText(t[0].equals("type") ? rest : mc.keyboardHandler.getClipboard());
                    }
                    System.out.println("Textfeld: " + e.getValue());
                } else {
                    System.out.println("Kein Textfeld im Fokus");
                }
            }
            case "clipboard" -> System.out.println("Zwischenablage: " + mc.keyboardHandler.getClipboard());
            case "esc" -> mc.gui.setScreen(null);
            default -> System.out.println(HILFE);
        }
    }

    private static void merken(String[] z) {
        mausX = Integer.parseInt(z[0]);
        mausY = Integer.parseInt(z[1]);
    }

    private static void zeichnen(Screen s) {
        if (s == null) {
            System.out.println("Kein Bildschirm offen");
            return;
        }
        System.out.println("Bildschirm: " + s.getClass().getSimpleName() + " \"" + s.getTitle().getString() + "\"");
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        s.extractRenderState(g, mausX, mausY, 0f);
        for (GuiGraphicsExtractor.Drawn d : g.drawn) {
            switch (d.kind()) {
                case "text" -> System.out.printf("text    %d,%d #%08X \"%s\"%n", d.x(), d.y(), d.color(), d.text());
                case "widget" -> System.out.printf("widget  %d,%d %dx%d %s%s%n", d.x(), d.y(), d.w(), d.h(), d.text(),
                        d.color() == 1 ? "" : " (inaktiv)");
                case "item" -> System.out.printf("item    %d,%d %s%n", d.x(), d.y(), d.text());
                case "tooltip" -> System.out.printf("tooltip %d,%d \"%s\"%n", d.x(), d.y(), d.text());
                default -> { }
            }
        }
    }
}
