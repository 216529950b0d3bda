package de.syviza.shop;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import shopserver.ShopServer;

/**
 * Test harness: once per JVM, the shop server stand-in on a free port, the config pointed at it,
 * and the stand-in game started with the mod as its loader starts it. Each test begins with no
 * screen open, the shop tab, an empty cart and no account.
 */
abstract class Spiel {
    static final Minecraft MC = Minecraft.getInstance();
    static ShopServer server;
    static ShopMod mod;
    static String api;
    static String seite;

    @BeforeAll
    static synchronized void starten() throws Exception {
        if (server != null) return;
        server = new ShopServer(0, Path.of(System.getProperty("basedir", "../.."), "stubs/preise.json"));
        api = "http://127.0.0.1:" + server.port() + "/api";
        seite = "http://127.0.0.1:" + server.port() + "/seite";
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config/syviza-shop.json"), "{\"api\": \"" + api + "\", \"seite\": \"" + seite + "\"}");
        Main.start("Steve");
        mod = ShopMod.INSTANZ;
    }

    @BeforeEach
    void zuruecksetzen() throws Exception {
        MC.gui.setScreen(null);
        MC.setUser(new User("Steve"));
        mod.cfg.api = api;
        mod.cfg.seite = seite;
        mod.cfg.name = "";
        mod.cfg.schluessel = "";
        mod.cfg.warenkorb.clear();
        mod.cfg.bestellungen.clear();
        ShopFenster.testZustand(0, null, null);
        if (mod.preise == null) {
            mod.laden(true);
            warten(() -> mod.preise != null);
        }
    }

    /** A name registered and confirmed in the game at the server, then saved in the settings. */
    static void bestaetigtesKonto(String name) throws Exception {
        MC.setUser(new User(name));
        Daten.Bestaetigung b = mod.api.bestaetigenStart(name).get();
        server.befehl("online Helfer");
        server.befehl(name + " be " + b.code);
        server.befehl("offline Helfer");
        mod.cfg.name = name;
        mod.cfg.schluessel = b.schluessel;
    }

    /** An order placed through the mod's API, kept in the settings as the window keeps it. */
    static Einstellungen.Meine bestellung(String id) throws Exception {
        Daten.Bestellung o = mod.api.bestellen(List.of(new Einstellungen.Posten(id, 1)), mod.dyn, "dia", "").get();
        Einstellungen.Meine m = new Einstellungen.Meine();
        m.nr = o.nr;
        m.token = o.token;
        m.zeit = o.zeit;
        m.summe = o.summe;
        mod.cfg.bestellungen.add(0, m);
        return m;
    }

    /** Ticks the client until the condition holds, at most ten seconds. */
    static void warten(BooleanSupplier bis) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            MC.tick();
            if (bis.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("Zeit abgelaufen");
    }

    /** Opens the shop with the key, as a player does, once prices and deliverers are there. */
    static ShopFenster oeffnen(int reiter) throws Exception {
        ShopFenster.testZustand(reiter, null, null);
        Main.befehl("key");
        warten(() -> MC.gui.screen() instanceof ShopFenster && mod.preise != null && !mod.laedt);
        return fenster();
    }

    static ShopFenster fenster() {
        return (ShopFenster) MC.gui.screen();
    }

    static List<GuiGraphicsExtractor.Drawn> zeichnen() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        fenster().extractRenderState(g, 0, 0, 0f);
        return g.drawn;
    }

    /** Everything that a frame draws, one line each, to look for texts and labels. */
    static String bild() {
        StringBuilder s = new StringBuilder();
        for (GuiGraphicsExtractor.Drawn d : zeichnen()) {
            if (!d.kind().equals("fill")) s.append(d.kind()).append(' ').append(d.text()).append(d.kind().equals("widget") && d.color() != 1 ? " (inaktiv)" : "")
                    .append('\n');
        }
        return s.toString();
    }

    /** All texts of a frame in a row, so that a wrapped message reads as one sentence. */
    static String texte() {
        return String.join(" ", zeichnen().stream().filter(d -> d.kind().equals("text")).map(GuiGraphicsExtractor.Drawn::text)
                .toList());
    }

    /** Item ids drawn in the shop grid, left of the detail panel. */
    static List<String> raster() {
        return zeichnen().stream().filter(d -> d.kind().equals("item") && d.x() < 410).map(GuiGraphicsExtractor.Drawn::text)
                .toList();
    }

    static boolean klick(int x, int y, boolean doppelt) {
        return fenster().mouseClicked(new MouseButtonEvent(x, y, 0), doppelt);
    }

    /** Clicks the middle of the first drawn widget with that label, as `render` printed it. */
    static void knopf(String label) {
        for (GuiGraphicsExtractor.Drawn d : zeichnen()) {
            if (d.kind().equals("widget") && d.text().equals(label)) {
                assertTrue(klick(d.x() + d.w() / 2, d.y() + d.h() / 2, false), label + " nimmt den Klick nicht");
                return;
            }
        }
        fail("Kein Knopf " + label + " in\n" + bild());
    }

    /** Clicks a text box by its hint and types into it. */
    static void tippen(String hint, String text) {
        knopf("[(" + hint + ")]");
        ((EditBox) fenster().getFocused()).insertText(text);
    }
}
