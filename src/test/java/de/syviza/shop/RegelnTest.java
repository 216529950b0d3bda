/*
 * Checks the rules behind the window's jobs on their own: price surcharges, cart limits, cleanup
 * of the cart after a new list, icon choice and the texts Api.text gives for each kind of failure.
 * It also covers the refused paths of ordering, cancelling and signing in. Most tests call the mod
 * and its API directly, and some open a tab and trigger an action with testBestellen, then read
 * the drawn texts.
 */
package de.syviza.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.minecraft.client.User;
import net.minecraft.client.gui.components.EditBox;

import org.junit.jupiter.api.Test;

/** The rules and error paths that the shop window's jobs rest on. */
class RegelnTest extends Spiel {

    /**
     * Returns the item id of the icon stack that ShopMod.stapel builds for the shop entry with
     * that id.
     */
    private static String stapelId(String id) {
        return ShopMod.stapel(mod.nachId.get(id)).getItem().toString();
    }

    @Test
    void preisMitAufschlagUndMindestensEins() {
        Map<String, Integer> alt = mod.dyn;
        Daten.Item stein = mod.nachId.get("stone");
        try {
            mod.dyn = Map.of("stone", 50);
            // Base price 2 plus 50 % gives 3. At −90 % the result of 0.2 is raised to the minimum
            // of 1, and with no surcharge the base 2 holds.
            assertEquals(3, mod.preis(stein));
            mod.dyn = Map.of("stone", -90);
            assertEquals(1, mod.preis(stein));
            mod.dyn = Map.of();
            assertEquals(2, mod.preis(stein));
        } finally {
            // The surcharge map is shared with the other tests, so it is put back in finally.
            mod.dyn = alt;
        }
    }

    @Test
    void warenkorbBisMaxUndSummeOhneUnbekannte() {
        Daten.Item stein = mod.nachId.get("stone");
        mod.inWagen(stein, 100);
        mod.inWagen(stein, 10);
        // Adding 100 and then 10 stone stays capped at 64.
        assertEquals(64, mod.cfg.warenkorb.get(0).n);
        mod.cfg.warenkorb.add(new Einstellungen.Posten("weg", 3));
        // The entry with the unknown id "weg" adds nothing, so the sum is 64 × 2 = 128.
        assertEquals(128, mod.summe());
    }

    @Test
    void neueListeOrdnetKategorienUndBereinigtDenWarenkorb() throws Exception {
        mod.cfg.warenkorb.addAll(List.of(new Einstellungen.Posten("weg", 2), new Einstellungen.Posten("stone", 999),
                new Einstellungen.Posten("oak_log", 0)));
        mod.laden(true);
        warten(() -> !mod.laedt);
        // Loading a new list drops the unknown id, cuts 999 stone to 64 and raises an amount of 0
        // to 1.
        assertEquals(List.of("stone=64", "oak_log=1"), mod.cfg.warenkorb.stream().map(p -> p.id + "=" + p.n).toList());
        assertEquals(List.of("Baublöcke", "Holz", "Erze & Mineralien"), mod.kategorien.subList(0, 3));
        assertEquals("Feiertage", mod.kategorien.get(mod.kategorien.size() - 1));
    }

    @Test
    void symbolAusIconBuchOderBarriere() {
        assertEquals("minecraft:chest", stapelId("startpaket"));
        assertEquals("minecraft:enchanted_book", stapelId("book_mending_1"));
        // An id with no usable icon falls back to the barrier item.
        assertEquals("minecraft:barrier", stapelId("glitzerstaub"));
        assertEquals("minecraft:stone", stapelId("stone"));
    }

    @Test
    void fehlertexteAusJsonStatusNetzUndUrsache() throws Exception {
        mod.cfg.name = "Niemand";
        mod.cfg.schluessel = "falsch";
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> mod.api.bestellen(List.of(new Einstellungen.Posten("stone", 1)), Map.of(), "dia", "").get());
        // Wrong credentials get an error body from the server, and Api.text returns its message
        // text.
        assertEquals("Name und Schlüssel passen nicht zusammen. Melde dich neu an.", Api.text(e));

        // A local server answering 502 with an HTML body shows that a reply that is not JSON is
        // reported by its status code.
        HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        html.createContext("/", x -> {
            x.sendResponseHeaders(502, 6);
            x.getResponseBody().write("<html>".getBytes());
            x.close();
        });
        html.start();
        try {
            mod.cfg.api = "http://127.0.0.1:" + html.getAddress().getPort();
            e = assertThrows(ExecutionException.class, () -> mod.api.lieferanten().get());
            assertEquals("Der SyviZa-Server antwortet nicht richtig (502).", Api.text(e));
        } finally {
            html.stop(0);
        }
        assertEquals("Der SyviZa-Server ist gerade nicht erreichbar. Prüf deine Internetverbindung.",
                Api.text(new RuntimeException(new IOException("weg"))));
        // The innermost cause's message is used with the prefix "Fehler: ", not the outer one.
        assertEquals("Fehler: innen", Api.text(new RuntimeException("aussen", new IllegalStateException("innen"))));
        assertEquals("Unbekannter Fehler beim Verbinden mit SyviZa.", Api.text(new RuntimeException()));
    }

    @Test
    void bestellungOhneZugangOderMitFremdemNamen() throws Exception {
        mod.inWagen(mod.nachId.get("stone"), 1);
        oeffnen(1).testBestellen();
        assertTrue(bild().contains("text Dein Konto"));
        assertTrue(texte().contains("Melde dich zuerst mit deinem Minecraft-Namen an."));

        mod.cfg.name = "Zora";
        mod.cfg.schluessel = "abcdefghijklmnopqrstuvwx";
        oeffnen(1).testBestellen();
        // A saved account for another player name blocks ordering, and the cart is kept.
        assertTrue(texte().contains("Dein Zugang gehört zu Zora, du spielst aber als Steve."));
        assertEquals(1, mod.cfg.warenkorb.size());
    }

    @Test
    void unbestaetigtesKontoFuehrtZumKonto() throws Exception {
        MC.setUser(new User("Udo"));
        mod.cfg.name = "Udo";
        // Udo is registered but never confirmed in the game, so ordering leads to the account tab
        // instead of placing the order.
        mod.cfg.schluessel = mod.api.anmelden("Udo").get().schluessel;
        mod.inWagen(mod.nachId.get("stone"), 1);
        oeffnen(1).testBestellen();
        warten(() -> bild().contains("noch nicht bestätigt"));
        assertTrue(texte().contains("Bitte bestätige einmal im Spiel."));
        assertEquals(1, mod.cfg.warenkorb.size());
    }

    @Test
    void geaenderterPreisLaedtNeu() throws Exception {
        bestaetigtesKonto("Vera");
        mod.inWagen(mod.nachId.get("stone"), 1);
        server.befehl("dynamik stone 20");
        try {
            oeffnen(1).testBestellen();
            warten(() -> mod.dyn.containsKey("stone"));
            // The server's new surcharge of 20 is loaded into dyn and the order is not placed, so
            // the player sees the new price first.
            assertTrue(texte().contains("Der Preis von Stein hat sich geändert."));
            assertEquals(20, mod.dyn.get("stone"));
            assertTrue(mod.cfg.bestellungen.isEmpty());
        } finally {
            server.befehl("dynamik stone 0");
            mod.laden(true);
            warten(() -> !mod.dyn.containsKey("stone"));
        }
    }

    @Test
    void stornierenAbgelehntUndUnbekannteBestellung() throws Exception {
        bestaetigtesKonto("Rita");
        Einstellungen.Meine m = bestellung("stone");
        Einstellungen.Meine fremd = new Einstellungen.Meine();
        fremd.nr = "B1";
        fremd.token = "falsch";
        mod.cfg.bestellungen.add(fremd);
        oeffnen(2);
        warten(() -> bild().contains("widget Stornieren"));
        // An order with a token the server does not accept is drawn as status unknown instead of
        // failing the whole list.
        assertTrue(bild().contains("text Status unbekannt"));
        server.befehl("liefern " + m.nr + " angenommen");
        knopf("Stornieren");
        warten(() -> texte().contains("kann nicht mehr storniert werden"));
    }

    @Test
    void codeEinfuegenPrueftFormUndNamen() throws Exception {
        oeffnen(3);
        tippen("Code von der Webseite einfügen (Strg+V)", "Al:abcdefghijklmnopqrstuvwx");
        EditBox feld = (EditBox) fenster().getFocused();
        List<String> meldungen = new ArrayList<>();
        // A two-letter name and the four-letter key "kurz" are refused as malformed, while the
        // well-formed code fails on the player name.
        for (String code : List.of("Al:abcdefghijklmnopqrstuvwx", "Steve:kurz", "Other:abcdefghijklmnopqrstuvwx")) {
            feld.setValue(code);
            knopf("Übernehmen");
            meldungen.add(texte());
        }
        assertTrue(meldungen.get(0).contains("Der Code sieht nicht richtig aus."));
        assertTrue(meldungen.get(1).contains("Der Code sieht nicht richtig aus."));
        assertTrue(meldungen.get(2).contains("Der Code gehört zu Other, du spielst aber als Steve."));
        assertFalse(mod.cfg.verbunden());
    }

    @Test
    void vergebenerNameUndKeinLieferantOnline() throws Exception {
        MC.setUser(new User("Tom"));
        // Registering Tom beforehand makes the one-click sign-in fail as a taken name. With no
        // deliverer online, the in-game confirmation fails too.
        mod.api.anmelden("Tom").get();
        oeffnen(3);
        knopf("Als Tom anmelden");
        warten(() -> texte().contains("Der Name Tom ist schon auf der Webseite angemeldet."));
        knopf("Im Spiel bestätigen (1 Klick)");
        warten(() -> texte().contains("Gerade ist kein Lieferant online"));
        assertFalse(mod.cfg.verbunden());
    }
}
