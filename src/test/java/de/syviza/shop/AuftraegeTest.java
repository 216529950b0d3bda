/*
 * Drives the shop window the way a player does, through the harness the tests extend. Each test
 * opens a tab with oeffnen, clicks at coordinates or on widgets found by their drawn label, and
 * types into text boxes. It then checks the drawn frame (bild, texte, raster), the mod's settings
 * or the test server's answers. Going by the checked texts, tab 0 is the item grid, 1 the cart, 2
 * the orders and 3 the account. Tests that change server or config state (surcharges, online
 * deliverers, API address) restore it, so later tests see the usual prices.
 */
package de.syviza.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.User;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** One test for each job of the shop window, clicked through as a player does. */
class AuftraegeTest extends Spiel {

    @Test
    void oeffnetMitTasteUndZeigtPreise() throws Exception {
        oeffnen(0);
        assertTrue(raster().containsAll(List.of("minecraft:stone", "minecraft:oak_log", "minecraft:chest")));
        assertTrue(bild().contains("text Baublöcke"));
    }

    @Test
    void bshopOeffnetErstWennKeinAndererBildschirmOffen() throws Exception {
        // Any other open screen must block /bshop: the command is kept back while it shows, and
        // the shop opens by itself once the screen is closed.
        Screen inventar = new Screen(Component.literal("Inventar")) { };
        MC.gui.setScreen(inventar);
        Main.befehl("chat /bshop");
        MC.tick();
        assertSame(inventar, MC.gui.screen());
        MC.gui.setScreen(null);
        warten(() -> MC.gui.screen() instanceof ShopFenster);
    }

    @Test
    void preiseVonDerWebseiteWennDieApiFehltSonstDerFehler() throws Exception {
        oeffnen(0);
        mod.preise = null;
        mod.cfg.api = seite + "/keine-api";
        mod.laden(true);
        warten(() -> !mod.laedt);
        // With the API path pointing at nothing, the price list still loads, with all 22 items and
        // no error, from the web page address.
        assertEquals(22, mod.preise.items.size());
        assertNull(mod.ladeFehler);

        int frei;
        // Binding port 0 and closing the socket yields a port that nothing listens on, so both the
        // API and the page request fail to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            frei = s.getLocalPort();
        }
        mod.preise = null;
        mod.cfg.api = "http://127.0.0.1:" + frei + "/api";
        mod.cfg.seite = "http://127.0.0.1:" + frei + "/seite";
        mod.laden(true);
        warten(() -> !mod.laedt);
        assertTrue(bild().contains("Der SyviZa-Server ist gerade nicht erreichbar"));
        mod.cfg.api = api;
        mod.cfg.seite = seite;
        // The address is restored first and loading is allowed to settle before a fresh load, so
        // the following tests find prices again.
        warten(() -> !mod.laedt);
        mod.laden(true);
        warten(() -> mod.preise != null);
    }

    @Test
    void aufschlagUndLieferantenWerdenGezeigt() throws Exception {
        server.befehl("dynamik stone 50");
        server.befehl("online Lea");
        try {
            mod.dynZeit = 0;
            oeffnen(0);
            warten(() -> mod.dyn.containsKey("stone") && mod.lieferanten.online);
            klick(220, 106, false);
            String b = bild();
            assertTrue(b.contains("Lea liefert gerade"));
            // Stone costs 2 diamonds without a surcharge; with the 50 % set on the server it is
            // shown as 3, the value RegelnTest also checks.
            assertTrue(b.contains("text 3 Dias") && b.contains("Gerade gefragt +50 %"), b);
        } finally {
            // Surcharge and deliverer are reset and reloaded in finally, so a failed assertion
            // does not leave stone marked up for other tests.
            server.befehl("dynamik stone 0");
            server.befehl("offline Lea");
            mod.laden(true);
            warten(() -> !mod.dyn.containsKey("stone") && !mod.lieferanten.online);
        }
    }

    @Test
    void kategorieUndSucheFiltern() throws Exception {
        oeffnen(0);
        klick(95, 113, false);
        assertEquals(List.of("minecraft:oak_log", "minecraft:spruce_log"), raster());
        klick(95, 89, false);
        // Two entries of the second category share the enchanted book id, so the grid is compared
        // by count rather than as a list.
        assertEquals(2, raster().stream().filter("minecraft:enchanted_book"::equals).count());
        tippen("Suchen …", "SCHARFE");
        EditBox suche = (EditBox) fenster().getFocused();
        try {
            // Neither SCHARFE nor grune appears in the matching ids, so the search matches
            // something other than the item id.
            assertEquals(List.of("minecraft:enchanted_book", "minecraft:enchanted_book"), raster());
            suche.setValue("grune");
            assertEquals(List.of("minecraft:green_wool"), raster());
        } finally {
            // The search box is emptied in finally so its filter does not stay behind for the next
            // test.
            suche.setValue("");
        }
    }

    @Test
    void inDenWarenkorbMitKnopfUndDoppelklickBisMax() throws Exception {
        oeffnen(0);
        klick(220, 106, false);
        knopf("+");
        knopf("+");
        knopf("In den Warenkorb");
        klick(240, 106, true);
        klick(340, 126, true);
        klick(340, 126, true);
        assertTrue(bild().contains("✔ Im Warenkorb"));
        List<Einstellungen.Posten> w = mod.cfg.warenkorb;
        // Stone ends at 3 (selected, plus twice, then added). The two double-clicks on the elytra
        // tile leave it at 1, so it stops at that item's maximum.
        assertEquals(List.of("stone=3", "cobblestone=1", "elytra=1"), w.stream().map(p -> p.id + "=" + p.n).toList());
    }

    @Test
    void warenkorbPlusMinusEntfernenBlaetternLeeren() throws Exception {
        // Nine items at 2 each. Plus and minus act on the first row, ✕ drops it, and eight rows
        // still need no ▶ page arrow.
        for (Daten.Item it : mod.preise.items.subList(0, 9)) mod.inWagen(it, 2);
        oeffnen(1);
        knopf("+");
        assertEquals(3, mod.cfg.warenkorb.get(0).n);
        knopf("−");
        knopf("−");
        assertEquals(1, mod.cfg.warenkorb.get(0).n);
        knopf("✕");
        assertEquals(8, mod.cfg.warenkorb.size());
        assertFalse(bild().contains("▶"));
        mod.inWagen(mod.nachId.get("lantern"), 1);
        // Switching to the orders tab and back redraws the cart with the ninth row, after which ▶
        // leads to the page showing the lantern.
        knopf("Bestellungen");
        knopf("Warenkorb (9)");
        knopf("▶");
        assertTrue(bild().contains("text Laterne"));
        knopf("Leeren");
        assertTrue(mod.cfg.warenkorb.isEmpty());
        assertTrue(bild().contains("Dein Einkaufswagen ist leer"));
    }

    @Test
    void bestellenMitNetheritUndCreatorCode() throws Exception {
        bestaetigtesKonto("Nora");
        mod.inWagen(mod.nachId.get("stone"), 2);
        oeffnen(1);
        // With only 2 stone in the cart, the netherite payment choice is drawn inactive. It
        // becomes clickable after the iron ingots are added.
        assertTrue(bild().contains("widget Bezahlen mit: Diamanten (inaktiv)"));
        mod.inWagen(mod.nachId.get("iron_ingot"), 2);
        knopf("Bestellungen");
        knopf("Warenkorb (2)");
        knopf("Bezahlen mit: Diamanten");
        tippen("Creator-Code (optional)", "SYVI");
        knopf("Bestellung abschicken");
        warten(() -> mod.cfg.bestellungen.size() == 1);
        // The sum of 28 diamonds is shown as 1 netherite + 12 diamonds, so one netherite counts as
        // 16 diamonds here.
        assertTrue(texte().contains("Zu zahlen bei der Übergabe: 1 Netherit + 12 Dias"));
        assertTrue(mod.cfg.warenkorb.isEmpty());
        Einstellungen.Meine m = mod.cfg.bestellungen.get(0);
        assertEquals(28, m.summe);
        // The raw status from the server, fetched with the order's number and token, proves the
        // creator code and netherite payment were sent with the order.
        String roh = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(api + "/status/" + m.nr + "?t=" + m.token))
                .build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(roh.contains("\"code\":\"SYVI\"") && roh.contains("\"zahl\":\"neth\""), roh);
    }

    @Test
    void bestellungenMitStatusUndBlaettern() throws Exception {
        bestaetigtesKonto("Olaf");
        // New orders are inserted at the front, so index 0 holds the newest one, which the server
        // then marks as being delivered.
        for (int i = 0; i < 8; i++) bestellung("cobblestone");
        String nr = mod.cfg.bestellungen.get(0).nr;
        oeffnen(2);
        warten(() -> bild().contains("widget Aktualisieren"));
        assertTrue(bild().contains("text Warteschlange"));
        server.befehl("liefern " + nr + " unterwegs 5 Min.");
        knopf("Aktualisieren");
        warten(() -> bild().contains("text Wird geliefert"));
        assertTrue(bild().contains("text ca. 5 Min."));
        assertTrue(bild().contains("widget Bestellungen (8)"));
        knopf("▶");
        assertEquals(1, bild().lines().filter(l -> l.startsWith("text B1")).count());
    }

    @Test
    void stornierenNurSolangeOffen() throws Exception {
        bestaetigtesKonto("Paul");
        Einstellungen.Meine m = bestellung("stone");
        oeffnen(2);
        warten(() -> bild().contains("widget Stornieren"));
        knopf("Stornieren");
        warten(() -> bild().contains("text Storniert"));
        assertTrue(texte().contains("Bestellung " + m.nr + " wurde storniert."));
        assertFalse(bild().contains("widget Stornieren"));
    }

    @Test
    void anmeldenMitEinemKlick() throws Exception {
        MC.setUser(new User("Anna"));
        oeffnen(3);
        knopf("Als Anna anmelden");
        warten(() -> mod.cfg.verbunden());
        assertEquals("Anna", mod.cfg.name);
        assertTrue(mod.cfg.schluessel.length() >= 20);
        assertTrue(texte().contains("Angemeldet als Anna. Du kannst jetzt bestellen!"));
    }

    @Test
    void imSpielBestaetigenUndAblauf() throws Exception {
        List<String> gesendet = MC.player.connection.gesendet;
        server.befehl("online Lieferant");
        try {
            MC.setUser(new User("Berta"));
            oeffnen(3);
            knopf("Im Spiel bestätigen (1 Klick)");
            warten(() -> !gesendet.isEmpty());
            gesendet.clear();
            // 2,440 ticks (40 × 60 + 40) pass with no confirmation sent back, so the wait runs out
            // and the account stays unconnected.
            for (int i = 0; i < 40 * 60 + 40; i++) MC.tick();
            assertTrue(texte().contains("Keine Bestätigung bekommen"));
            assertFalse(mod.cfg.verbunden());

            MC.setUser(new User("Bruno"));
            oeffnen(3);
            knopf("Im Spiel bestätigen (1 Klick)");
            warten(() -> !gesendet.isEmpty());
            // The command is cut after its 17-character prefix "msg Lieferant be ", and the rest
            // is the code that the deliverer confirms on the server.
            String befehl = gesendet.remove(0);
            assertTrue(befehl.startsWith("msg Lieferant be "), befehl);
            assertTrue(bild().contains("widget Warte auf Bestätigung … (inaktiv)"));
            assertEquals("Bruno ist bestätigt.", server.befehl("Bruno be " + befehl.substring(17)));
            warten(() -> mod.cfg.verbunden());
            assertEquals("Bruno", mod.cfg.name);
            assertTrue(texte().contains("✔ Bestätigt!"));
        } finally {
            server.befehl("offline Lieferant");
        }
    }

    @Test
    void codeEinfuegenUndKopieren() throws Exception {
        MC.setUser(new User("Clara"));
        // Clara is registered through the API, and the server's code for her is name and key
        // joined by a colon, as the later equality shows.
        mod.api.anmelden("Clara").get();
        String code = server.befehl("code Clara");
        MC.keyboardHandler.setClipboard(code);
        oeffnen(3);
        knopf("[(Code von der Webseite einfügen (Strg+V))]");
        Main.befehl("paste");
        knopf("Übernehmen");
        assertTrue(texte().contains("Verbunden als Clara"));
        assertEquals(code, mod.cfg.name + ":" + mod.cfg.schluessel);
        // The clipboard is emptied first so that only the copy button can put the code back.
        MC.keyboardHandler.setClipboard("");
        knopf("Meinen Code kopieren");
        assertEquals(code, MC.keyboardHandler.getClipboard());
    }

    @Test
    void hellDunkelUmschalten() throws Exception {
        boolean vorher = mod.cfg.dunkel;
        oeffnen(0);
        knopf(vorher ? "☀" : "☾");
        assertEquals(!vorher, mod.cfg.dunkel);
        assertTrue(bild().contains("widget " + (vorher ? "☾" : "☀")));
        // Reading the settings file again shows that the toggle was saved, not just changed in
        // memory.
        assertEquals(!vorher, Einstellungen.laden().dunkel);
    }

    @Test
    void einstellungenGespeichertUndGeladen() throws Exception {
        mod.cfg.name = "Steve";
        mod.cfg.schluessel = "abcdefghijklmnopqrstuvwx";
        // Name and key were only set in memory; reading them back from disk after inWagen shows
        // that adding to the cart saves all settings.
        mod.inWagen(mod.nachId.get("quartz"), 4);
        Einstellungen e = Einstellungen.laden();
        assertEquals("Steve", e.name);
        assertEquals("abcdefghijklmnopqrstuvwx", e.schluessel);
        assertEquals(api, e.api);
        assertEquals("quartz", e.warenkorb.get(0).id);
        assertEquals(4, e.warenkorb.get(0).n);

        Path datei = Path.of("config/syviza-shop.json");
        String alt = Files.readString(datei);
        // Unparseable JSON in the file gives default settings, an empty cart and no account,
        // instead of an exception; the old content is written back afterwards.
        Files.writeString(datei, "{kaputt");
        try {
            Einstellungen neu = Einstellungen.laden();
            assertTrue(neu.warenkorb.isEmpty() && !neu.verbunden());
        } finally {
            Files.writeString(datei, alt);
        }
    }
}
