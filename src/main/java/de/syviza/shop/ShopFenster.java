/*
 * A Minecraft client screen for a shop with four tabs: browsing items, a cart with checkout, the
 * player's orders, and the account. Several static fields keep the tab, category, search text,
 * selection, payment mode, creator code and confirmation state across reopenings. Every `init`
 * run, including each `rebuildWidgets`, computes the window bounds and builds the current tab's
 * widgets. `zeichnenInnen` draws the matching tab body under those widgets. Server calls run
 * asynchronously through `mod.api`, and `minecraft.execute` moves each result onto the client
 * thread, which then updates the maps and fields and rebuilds only while this screen is still
 * shown.
 */
package de.syviza.shop;

import java.text.Normalizer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/**
 * Das Shop-Fenster. Vier Reiter: Shop (stöbern und auswählen), Warenkorb
 * (Kasse), Bestellungen und Konto.
 */
public class ShopFenster extends Screen {
    /** Wann das Fenster offen ging, für die Öffnungsanimation. */
    private final long geoeffnet = System.currentTimeMillis();

    /**
     * Order matters: index 0 is the shop, 1 the cart, 2 the orders and every other value the
     * account, both in `init`'s switch and in the drawing switch.
     */
    private static final String[] REITER = {"Shop", "Warenkorb", "Bestellungen", "Konto"};
    /** Kantenlänge einer Zelle im Item-Raster. */
    private static final int ZELLE = 20;

    /**
     * Every cart, config, price and API access goes through this shared mod instance.
     */
    private final ShopMod mod = ShopMod.INSTANZ;
    /**
     * Rebuilt on each `init` from the dark-mode setting, so flipping the theme button takes effect
     * after `rebuildWidgets`.
     */
    private Stil st;

    /**
     * Static, so the chosen tab survives closing and reopening the screen; `testZustand` also
     * writes it.
     */
    private static int reiter = 0;
    /** Fensterrand; innen ist die Oberkante des Reiter-Inhalts. */
    private int links, rechts, oben, unten, innen;

    /**
     * Null means "all items"; otherwise only items whose `kategorie` equals this string are
     * listed.
     */
    private static String kategorie = null;
    /**
     * Read by `liste()` on every call, so typing filters the grid without a rebuild.
     */
    private static String suchText = "";
    /**
     * Only the id is kept; `auswahl()` resolves it through `mod.nachId` each time, so an id
     * missing from current data acts as no selection.
     */
    private static String auswahlId = null;
    /**
     * Quantity for the selected item, kept between 1 and the item's `max` by the − and + buttons,
     * and reset to 1 when another item is clicked.
     */
    private int menge = 1;
    /**
     * Index of the first visible grid row; reset to 0 when the search or category changes, and
     * clamped in `mouseScrolled`.
     */
    private int zeile = 0;

    private EditBox suche;
    /** Ob das Suchfeld nach dem Neuaufbau den Fokus behalten soll. */
    private boolean sucheFokus = false;
    /** Item, das gerade in den Warenkorb gelegt wurde (kurze Bestätigung). */
    private String hinzugefuegt = null;

    /**
     * Payment mode, either "dia" or "neth"; `wagenKnoepfe` forces it back to "dia" whenever the
     * cart sum is below the netherite rate.
     */
    private static String zahl = "dia";
    /**
     * Creator code typed at checkout; static so it survives reopening, and passed unchanged to
     * `mod.api.bestellen`.
     */
    private static String code = "";
    /**
     * Current cart page; `wagenKnoepfe` clamps it after items are removed.
     */
    private int wagenSeite = 0;
    /**
     * True while an order request is in flight; it disables the send button and changes its label.
     */
    private boolean sendet = false;

    /**
     * Latest known state per order number, filled from status, order and cancel responses.
     * `offeneBestellungen` and the orders tab read only this cache.
     */
    private final Map<String, Daten.Bestellung> status = new HashMap<>();
    /**
     * Last error text per order number; an entry is removed again when a later status request for
     * that number succeeds.
     */
    private final Map<String, String> statusFehler = new HashMap<>();
    /**
     * Guards `statusLaden` so only one batch of status requests runs at a time.
     */
    private boolean statusLaedt = false;
    /** Ob der Status der Bestellungen schon einmal geholt wurde. */
    private boolean statusGeholt = false;
    /**
     * Advances only while the orders tab is open, because of the short-circuit in `tick`.
     */
    private int ticks = 0;
    /**
     * Current orders page, clamped in `bestellKnoepfe`.
     */
    private int bestSeite = 0;
    /** Scroll der Kategorienleiste, falls es mehr Kategorien als Platz gibt. */
    private int katZeile = 0;

    /**
     * Recreated on each account-tab build; `codeUebernehmen` reads whichever instance exists at
     * click time.
     */
    private EditBox codeFeld;
    /** Ob das Konto im Spiel bestätigt ist. Null: es wird noch nachgefragt. */
    private static Boolean bestaetigt = null;
    /**
     * Makes the server check for in-game confirmation run at most once per screen instance.
     */
    private boolean bestaetigtGeholt = false;
    /** Der Code, solange die Bestätigung läuft. Das Fenster prüft selbst
     *  nach, ob er schon bestätigt wurde. */
    private String bestaetigCode = null;
    /**
     * Ticks since the confirmation code went out; drives the 2-second polling and the 2-minute
     * timeout.
     */
    private int bestaetigTicks = 0;

    private String meldung = null; // kurze Meldung, Erfolg oder Fehler
    /**
     * Chooses the colour of `meldung`: green when true, red when false.
     */
    private boolean meldungOk = true;

    /**
     * The title passed here is the screen's narration title; the visible header is drawn
     * separately in `zeichnenInnen`.
     */
    public ShopFenster() {
        super(Component.literal("SyviZa Shop"));
    }

    // Zugänge für Tests.
    static void testZustand(int neuerReiter, String id, String kat) {
        // Sets the static browsing state directly so tests can start on a given tab, selection and
        // category.
        reiter = neuerReiter;
        auswahlId = id;
        kategorie = kat;
    }

    /**
     * Lets tests trigger the order flow, including its precondition checks, without clicking.
     */
    void testBestellen() { bestellen(); }

    /**
     * Lets tests trigger the name registration without clicking.
     */
    void testAnmelden() {
        anmelden();
    }
    /** Das Spiel läuft weiter, während der Shop offen ist. */
    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Runs on open, on resize and on every `rebuildWidgets`, so all widgets are rebuilt from the
     * current fields each time. Layout helpers depend on the bounds computed here.
     */
    @Override
    protected void init() {
        st = new Stil(mod.cfg.dunkel);
        // The window is at most 476×296 and keeps a 6 px margin on each side. For example, a
        // 400×300 GUI gives 388×288, centred.
        int breite = Math.min(476, width - 12);
        int hoehe = Math.min(296, height - 12);
        links = (width - breite) / 2;
        rechts = links + breite;
        oben = (height - hoehe) / 2;
        unten = oben + hoehe;
        // Tab content starts 50 px below the top, clear of the tab row (`oben`+24 to +42) and the
        // divider at `oben`+45.
        innen = oben + 50;

        // Reiter: gleich breit über die Gesamtbreite verteilt.
        int rx = links + 8;
        // The four tabs share the width minus 8 px margins and three 2 px gaps. For example, 476
        // wide gives (476−16−6)/4 = 113 px per tab.
        int rw = (rechts - links - 16 - 2 * (REITER.length - 1)) / REITER.length;
        for (int i = 0; i < REITER.length; i++) {
            final int nr = i;
            String text = REITER[i];
            // Shows the number of cart entries, not the summed quantities.
            if (i == 1 && !mod.cfg.warenkorb.isEmpty()) text += " (" + mod.cfg.warenkorb.size() + ")";
            // Counts only orders whose status has already been loaded into the `status` map.
            if (i == 2 && offeneBestellungen() > 0) text += " (" + offeneBestellungen() + ")";
            Button b = addRenderableWidget(Button.builder(Component.literal(text),
                    x -> wechseln(nr)).bounds(rx, oben + 24, rw, 18).build());
            // The button of the current tab is disabled, marking it as selected.
            b.active = reiter != i;
            rx += rw + 2;
        }

        // Die Bestellungen werden erst abgefragt, wenn der Reiter offen ist.
        // Danach frischt tick() den Stand alle 30 Sekunden auf.
        if (reiter == 2 && !statusGeholt) {
            statusGeholt = true;
            statusLaden();
        }

        // Hell/dunkel oben rechts, frei von den Reitern.
        addRenderableWidget(Button.builder(Component.literal(mod.cfg.dunkel ? "☀" : "☾"),
                        x -> {
                            // The toggle flips and saves the setting, then rebuilds so `init`
                            // creates a new `Stil` and a new button icon.
                            mod.cfg.dunkel = !mod.cfg.dunkel;
                            mod.cfg.speichern();
                            rebuildWidgets();
                        }).bounds(rechts - 26, oben + 5, 18, 16)
                .tooltip(Tooltip.create(Component.literal(mod.cfg.dunkel ? "Heller Modus" : "Dunkler Modus")))
                .build());

        // Only the current tab's widgets exist; switching tabs always goes through a rebuild.
        switch (reiter) {
            case 0 -> shopKnoepfe();
            case 1 -> wagenKnoepfe();
            case 2 -> bestellKnoepfe();
            default -> kontoKnoepfe();
        }
    }

    /**
     * Clears the old message, so results from one tab don't show on another. Entering the orders
     * tab always asks for fresh status, but `statusLaden` returns early if a batch is running or
     * there are no orders.
     */
    private void wechseln(int nr) {
        reiter = nr;
        meldung = null;
        if (nr == 2) {
            statusGeholt = true;
            statusLaden();
        }
        rebuildWidgets();
    }

    /**
     * Counts cached orders whose status is not final ("geliefert", "abgelehnt" or "storniert").
     * Orders with a null status are not counted.
     */
    private int offeneBestellungen() {
        int n = 0;
        for (Daten.Bestellung o : status.values()) {
            if (o.status != null && !List.of("geliefert", "abgelehnt", "storniert")
                    .contains(o.status)) n++;
        }
        return n;
    }

    /** Der 30-Sekunden-Takt des Fensters. */
    public void tick() {
        // At 20 ticks per second, 600 ticks is the 30-second refresh. The counter only increases
        // while tab 2 is open, because `&&` stops evaluation early.
        if (reiter == 2 && ++ticks % 600 == 0 && !mod.cfg.bestellungen.isEmpty()) {
            statusLaden();
        }
        // Confirmation polling runs on every tab, so it continues when the player leaves the
        // account tab.
        bestaetigTick();
    }

    /**
     * Only stores the text; the cart, orders and account tabs draw it through `meldungZeichnen`,
     * and the shop tab never shows it.
     */
    private void melden(String text, boolean ok) {
        meldung = text;
        meldungOk = ok;
    }

    // ============================================================ Layout

    private int detailLinks() { return rechts - 8 - 146; }
    /**
     * For example, a longest name of 60 px gives 72 px, but in a 476 px window the bar is capped
     * at 476/3−10 = 148 px.
     */
    private int katBreite() {
        // Die Leiste ist so breit wie die längste Kategorie, höchstens
        // ein Drittel des Fensters.
        int w = font.width("Alle Items");
        for (String k : mod.kategorien) w = Math.max(w, font.width(k));
        return Math.min(w + 12, (rechts - links) / 3 - 10);
    }
    /**
     * The grid starts 6 px right of the category bar.
     */
    private int rasterLinks() { return links + 8 + katBreite() + 6; }
    private int rasterOben() { return innen + 20; }
    /**
     * For example, in a 476 px window with a 72 px bar, `detailLinks` is `links`+322 and
     * `rasterLinks` is `links`+86, so (322−6−86)/20 = 11 columns. At least 1 column is always
     * returned.
     */
    private int spalten() {
        // Das Raster endet da, wo der Detail-Kasten beginnt.
        return Math.max(1, (detailLinks() - 6 - rasterLinks()) / ZELLE);
    }
    /**
     * With a 296 px window and `rasterOben` at `oben`+70, this gives (296−8−70)/20 = 10 rows.
     */
    private int sichtbareZeilen() { return Math.max(1, (unten - 8 - rasterOben()) / ZELLE); }

    // ============================================================ Shop

    private void shopKnoepfe() {
        // Das Suchfeld ist so breit wie das Raster.
        suche = new EditBox(font, rasterLinks(), innen,
                spalten() * ZELLE - 2, 16, Component.literal("Suche"));
        // Recreated on every rebuild, so its value comes from the static `suchText` and its focus
        // from `sucheFokus`.
        suche.setMaxLength(40);
        suche.setHint(Component.literal("Suchen …").withStyle(ChatFormatting.GRAY));
        suche.setValue(suchText);
        // Writes the static search text and jumps back to the first row; the grid reads `suchText`
        // each frame, so no rebuild is needed.
        suche.setResponder(t -> { suchText = t; zeile = 0; });
        addRenderableWidget(suche);
        // Restores keyboard focus after a rebuild; otherwise typing would stop after every click
        // that rebuilds the screen.
        if (sucheFokus) { setFocused(suche); suche.setFocused(true); }

        // Quantity and add buttons exist only when the selected id resolves to a known item.
        Daten.Item it = auswahl();
        if (it == null) return;
        int dx = detailLinks() + 6;
        int y = detailY();
        // Clamps at 1; with the + button's clamp to `it.max`, `menge` stays in 1..max.
        Button minus = addRenderableWidget(Button.builder(Component.literal("−"),
                b -> { menge = Math.max(1, menge - 1); rebuildWidgets(); })
                .bounds(dx, y, 20, 18).build());
        minus.active = menge > 1;
        Button plus = addRenderableWidget(Button.builder(Component.literal("+"),
                b -> { menge = Math.min(it.max, menge + 1); rebuildWidgets(); })
                .bounds(dx + 114, y, 20, 18).build());
        // Once `menge` reaches the item's `max`, the button is disabled.
        plus.active = menge < it.max;

        addRenderableWidget(Button.builder(Component.literal("In den Warenkorb"), b -> {
            // Adds the chosen quantity. `hinzugefuegt` makes the detail panel show the in-cart
            // confirmation until another item is clicked.
            mod.inWagen(it, menge);
            hinzugefuegt = it.id;
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.ITEM_PICKUP, 1.2f));
            rebuildWidgets();
        }).bounds(dx, y + 36, 134, 20).build());
    }

    /**
     * Top of the quantity row; `detail` draws the quantity text and total relative to this same
     * value.
     */
    private int detailY() { return innen + 78; }

    private Daten.Item auswahl() {
        // Returns null both when nothing is selected and when the id is not in the current price
        // data.
        return auswahlId == null ? null : mod.nachId.get(auswahlId);
    }

    /** Groß-/Kleinschreibung und Umlaute egal: alles klein, ß wird ss,
     *  Akzente und Umlautpunkte fallen weg. */
    private static String norm(String s) {
        // For example, "Größe" becomes "grösse", then "grösse" in NFD form, and once the combining
        // mark is removed, "grosse".
        return Normalizer.normalize(
                s.toLowerCase(Locale.ROOT).replace("ß", "ss"),
                Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /** Die gefilterte Item-Liste. Verzauberte Bücher erscheinen ohne
     *  Suchbegriff nur in ihrer höchsten Stufe, sonst wären es viele
     *  Einträge pro Verzauberung; mit Suchbegriff sind alle dabei. */
    private List<Daten.Item> liste() {
        // Recomputed on every call (each frame, click and scroll); with no price data it returns
        // an empty list.
        List<Daten.Item> l = new ArrayList<>();
        if (mod.preise == null) return l;
        // A blank search yields a single empty word, which the inner loop skips, so every item
        // passes the text test.
        String[] worte = norm(suchText.trim()).split("\\s+");
        for (Daten.Item it : mod.preise.items) {
            if (kategorie != null && !kategorie.equals(it.kategorie)) continue;
            // Without a search, only the highest level of each enchanted-book series remains.
            if (it.id.startsWith("book_") && suchText.isBlank() && !istHoechsteStufe(it)) continue;
            // Matches if every search word appears somewhere in the combined name, `en` text, id
            // with spaces and category, regardless of word order.
            String text = norm(it.name + " " + it.en + " " + it.id.replace('_', ' ') + " " + it.kategorie);
            boolean passt = true;
            for (String w : worte) {
                if (!w.isEmpty() && !text.contains(w)) { passt = false; break; }
            }
            if (passt) l.add(it);
        }
        return l;
    }

    /**
     * For example, "book_a_3" checks whether "book_a_4" exists; if it does, level 3 is hidden. Ids
     * without a numeric suffix after the last underscore count as highest.
     */
    private boolean istHoechsteStufe(Daten.Item it) {
        int i = it.id.lastIndexOf('_');
        if (i < 0) return true;
        try {
            int stufe = Integer.parseInt(it.id.substring(i + 1));
            return !mod.nachId.containsKey(it.id.substring(0, i + 1) + (stufe + 1));
        } catch (NumberFormatException e) {
            return true;
        }
    }

    // ============================================================ Warenkorb

    private int wagenRechts() { return rechts - 8 - 172; }

    /**
     * Each cart row takes 24 px, and 34 px are kept free at the bottom for the paging and clear
     * buttons.
     */
    private int wagenProSeite() { return Math.max(1, (unten - 34 - innen) / 24); }

    /**
     * Builds the row buttons for the visible page and the checkout widgets. Every change saves the
     * cart and rebuilds.
     */
    private void wagenKnoepfe() {
        List<Einstellungen.Posten> w = mod.cfg.warenkorb;
        // Reicht der Platz nicht für alle Posten, wird geblättert.
        int proSeite = wagenProSeite();
        // Ceiling division, for example 7 entries at 5 per page gives 2 pages; an empty cart still
        // counts as 1 page.
        int seiten = Math.max(1, (w.size() + proSeite - 1) / proSeite);
        // Pulls the page back when removals leave fewer pages, so the loop below never starts past
        // the end.
        wagenSeite = Math.min(wagenSeite, seiten - 1);
        int y = innen;
        for (int i = wagenSeite * proSeite; i < Math.min(w.size(), (wagenSeite + 1) * proSeite); i++) {
            Einstellungen.Posten p = w.get(i);
            Daten.Item it = mod.nachId.get(p.id);
            // The buttons sit in the 70 px left of the list's right edge, matching the text width
            // `wagen()` leaves free.
            int bx = wagenRechts() - 70;
            // Each lambda captures its own entry `p`, so a button changes exactly its row even
            // after the list shifts.
            Button minus = addRenderableWidget(Button.builder(Component.literal("−"), b -> {
                if (p.n > 1) p.n--;
                mod.cfg.speichern();
                rebuildWidgets();
            }).bounds(bx, y + 3, 18, 16).build());
            minus.active = p.n > 1;
            Button plus = addRenderableWidget(Button.builder(Component.literal("+"), b -> {
                // Entries whose item is no longer in the price data can't be increased, only
                // decreased or removed.
                if (it != null && p.n < it.max) p.n++;
                mod.cfg.speichern();
                rebuildWidgets();
            }).bounds(bx + 20, y + 3, 18, 16).build());
            plus.active = it != null && p.n < it.max;
            addRenderableWidget(Button.builder(Component.literal("✕"), b -> {
                // Removes by object, so the captured entry is removed even if its index has
                // changed.
                w.remove(p);
                mod.cfg.speichern();
                rebuildWidgets();
            }).bounds(bx + 46, y + 3, 18, 16)
                    .tooltip(Tooltip.create(Component.literal("Entfernen"))).build());
            y += 24;
        }
        if (seiten > 1) {
            Button zurueck = addRenderableWidget(Button.builder(Component.literal("◀"),
                    b -> { wagenSeite--; rebuildWidgets(); })
                    .bounds(links + 8, unten - 26, 20, 18).build());
            zurueck.active = wagenSeite > 0;
            Button vor = addRenderableWidget(Button.builder(Component.literal("▶"),
                    b -> { wagenSeite++; rebuildWidgets(); })
                    .bounds(links + 30, unten - 26, 20, 18).build());
            vor.active = wagenSeite < seiten - 1;
        }
        // An empty cart shows only a "Zum Shop" button; returning here skips the checkout widgets.
        if (w.isEmpty()) {
            addRenderableWidget(Button.builder(Component.literal("Zum Shop"),
                    b -> wechseln(0)).bounds((links + wagenRechts()) / 2 - 40, innen + 50, 80, 20).build());
            return;
        }
        // Kasse rechts neben der Liste.
        int px = wagenRechts() + 10;
        int pw = rechts - 8 - px;
        // Falls back to a rate of 16 while price data is missing.
        int kurs = mod.preise == null ? 16 : mod.preise.netherit_kurs;
        // Netherite is offered only when the cart sum reaches at least one ingot's worth of
        // diamonds.
        boolean nethGeht = mod.summe() >= kurs;
        if (!nethGeht) zahl = "dia";
        Button zahlung = addRenderableWidget(Button.builder(
                        Component.literal("Bezahlen mit: " + ("neth".equals(zahl) ? "Netherit" : "Diamanten")),
                        b -> { zahl = "neth".equals(zahl) ? "dia" : "neth"; rebuildWidgets(); })
                .bounds(px, innen + 52, pw, 18)
                .tooltip(Tooltip.create(Component.literal(nethGeht
                        ? "1 Netheritbarren = " + kurs + " Diamanten"
                        : "Netherit geht erst ab " + kurs + " Diamanten"))).build());
        zahlung.active = nethGeht;

        // Its responder writes the static `code` on every keystroke, so the value survives
        // rebuilds and is what `bestellen` sends.
        EditBox c = new EditBox(font, px, innen + 88, pw, 16, Component.literal("Creator-Code"));
        c.setMaxLength(24);
        c.setHint(Component.literal("Creator-Code (optional)").withStyle(ChatFormatting.GRAY));
        c.setValue(code);
        c.setResponder(t -> code = t);
        addRenderableWidget(c);

        Button senden = addRenderableWidget(Button.builder(
                Component.literal(sendet ? "Wird gesendet …" : "Bestellung abschicken"),
                b -> bestellen()).bounds(px, innen + 112, pw, 20).build());
        // Disabled while a request is running or while no price data is loaded.
        senden.active = !sendet && mod.preise != null;
        addRenderableWidget(Button.builder(Component.literal("Leeren"),
                b -> { w.clear(); mod.cfg.speichern(); rebuildWidgets(); })
                .bounds(rechts - 8 - 50, unten - 26, 50, 18).build());
    }

    /**
     * Checks the login and the player name first, then sends a snapshot of the cart and handles
     * the reply on the client thread.
     */
    private void bestellen() {
        // Without a login, the player is sent to the account tab with the message shown there.
        if (!mod.cfg.verbunden()) {
            reiter = 3;
            melden("Melde dich zuerst mit deinem Minecraft-Namen an.", false);
            rebuildWidgets();
            return;
        }
        // Stops when the saved account belongs to a different name than the one currently playing
        // (ignoring case).
        if (!mod.cfg.name.equalsIgnoreCase(ShopMod.spielerName())) {
            melden("Dein Zugang gehört zu " + mod.cfg.name + ", du spielst aber als "
                    + ShopMod.spielerName() + ".", false);
            return;
        }
        // Set before the rebuild, so the send button already shows the sending label and is
        // disabled.
        sendet = true;
        meldung = null;
        rebuildWidgets();

        // Sends a copy, so cart edits made while the request runs don't change the list being
        // sent.
        List<Einstellungen.Posten> kopie = new ArrayList<>(mod.cfg.warenkorb);
        // The callback runs on another thread; `minecraft.execute` hands it to the client thread
        // before any field or widget is touched.
        mod.api.bestellen(kopie, mod.dyn, zahl, code).whenComplete((o, f) -> minecraft.execute(() -> {
            sendet = false;
            if (f != null) {
                String text = Api.text(f);
                melden(text, false);
                // A server error containing this phrase marks the account as unconfirmed and
                // switches to the account tab, where the confirm button is shown.
                if (text.contains("bestätige einmal im Spiel")) {
                    bestaetigt = false;
                    reiter = 3;
                }
                // Bei veraltetem Preis frische Daten holen, damit die
                // nächste Bestellung durchgeht.
                if (text.contains("Preis")) mod.laden(true);
            } else {
                // Nummer und Token für die spätere Statusabfrage merken.
                Einstellungen.Meine m = new Einstellungen.Meine();
                // Only number, token, time and sum are stored locally; the token is needed by the
                // status and cancel requests, and null is stored as "".
                m.nr = o.nr;
                m.token = o.token == null ? "" : o.token;
                m.zeit = o.zeit;
                m.summe = o.summe;
                mod.cfg.bestellungen.add(0, m);
                while (mod.cfg.bestellungen.size() > 30) mod.cfg.bestellungen.remove(mod.cfg.bestellungen.size() - 1);
                mod.cfg.warenkorb.clear();
                mod.cfg.speichern();
                // Caching the reply lets the orders tab show the new order at once, without
                // waiting for a status request.
                status.put(o.nr, o);
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.4f));
                reiter = 2;
                melden("Bestellung " + o.nr + " ist raus! Zu zahlen bei der Übergabe: "
                        + zahlText(o) + (o.platz != null ? " · Platz " + o.platz + " in der Warteschlange" : ""), true);
            }
            // The reply may arrive after the screen was closed or replaced; rebuilding only while
            // it is current avoids touching a screen that is not shown.
            if (minecraft.gui.screen() == this) rebuildWidgets();
        }));
    }

    /**
     * For example, netherite payment with `netherit` 2 and `rest` 5 gives "2 Netherit + 5 Dias".
     * Diamond payment, or zero ingots, gives the plain `summe`.
     */
    private static String zahlText(Daten.Bestellung o) {
        if ("neth".equals(o.zahl) && o.netherit > 0) {
            return o.netherit + " Netherit" + (o.rest > 0 ? " + " + o.rest + " Dias" : "");
        }
        return o.summe + " Dias";
    }

    // ============================================================ Bestellungen

    private int bestProSeite() { return Math.max(1, (unten - 52 - innen) / 26); }

    /**
     * Requests status for at most the 10 newest orders in parallel. The last reply clears the
     * guard and rebuilds the orders tab.
     */
    private void statusLaden() {
        if (statusLaedt) return;
        List<Einstellungen.Meine> l = mod.cfg.bestellungen;
        if (l.isEmpty()) return;
        statusLaedt = true;
        // A one-element array, because a lambda can't change a local int. All callbacks run on the
        // client thread, so the decrements don't overlap.
        int[] offen = {Math.min(l.size(), 10)};
        for (int i = 0; i < Math.min(l.size(), 10); i++) {
            Einstellungen.Meine m = l.get(i);
            mod.api.status(m.nr, m.token).whenComplete((o, f) -> minecraft.execute(() -> {
                // A failure keeps any older cached status and records the error; a success
                // replaces the status and clears the error.
                if (f != null) statusFehler.put(m.nr, Api.text(f));
                else { status.put(m.nr, o); statusFehler.remove(m.nr); }
                if (--offen[0] == 0) {
                    statusLaedt = false;
                    if (minecraft.gui.screen() == this && reiter == 2) rebuildWidgets();
                }
            }));
        }
    }

    /**
     * Creates the cancel buttons for the visible page of orders, plus the refresh and paging
     * buttons.
     */
    private void bestellKnoepfe() {
        List<Einstellungen.Meine> l = mod.cfg.bestellungen;
        int proSeite = bestProSeite();
        int seiten = Math.max(1, (l.size() + proSeite - 1) / proSeite);
        bestSeite = Math.min(bestSeite, seiten - 1);
        // Starts 22 px lower when a message is shown, the same shift `bestellungen()` applies to
        // the drawn rows, so the buttons line up.
        int y = innen + (meldung != null ? 22 : 0);
        for (int i = bestSeite * proSeite; i < Math.min(l.size(), (bestSeite + 1) * proSeite); i++) {
            Einstellungen.Meine m = l.get(i);
            Daten.Bestellung o = status.get(m.nr);
            // Cancelling is offered only while the cached status is "bestellt" or "warteschlange".
            if (o != null && ("bestellt".equals(o.status) || "warteschlange".equals(o.status))) {
                addRenderableWidget(Button.builder(Component.literal("Stornieren"),
                        b -> stornieren(m)).bounds(rechts - 8 - 72, y + 4, 64, 16).build());
            }
            y += 26;
        }
        // Refresh calls `statusLaden` and then rebuilds at once, so the button switches to its
        // loading label.
        Button neu = addRenderableWidget(Button.builder(Component.literal(statusLaedt ? "Lädt …" : "Aktualisieren"),
                b -> { statusLaden(); rebuildWidgets(); }).bounds(rechts - 8 - 90, unten - 26, 90, 18).build());
        // Disabled while loading, since `statusLaden` would ignore the click, and when there are
        // no orders.
        neu.active = !statusLaedt && !l.isEmpty();
        if (seiten > 1) {
            Button zurueck = addRenderableWidget(Button.builder(Component.literal("◀"),
                    b -> { bestSeite--; rebuildWidgets(); }).bounds(links + 8, unten - 26, 20, 18).build());
            zurueck.active = bestSeite > 0;
            Button vor = addRenderableWidget(Button.builder(Component.literal("▶"),
                    b -> { bestSeite++; rebuildWidgets(); }).bounds(links + 30, unten - 26, 20, 18).build());
            vor.active = bestSeite < seiten - 1;
        }
    }

    /**
     * On success, the returned order replaces the cached one, so its status and colour update on
     * the next draw.
     */
    private void stornieren(Einstellungen.Meine m) {
        mod.api.stornieren(m.nr, m.token).whenComplete((o, f) -> minecraft.execute(() -> {
            if (f != null) melden(Api.text(f), false);
            else { status.put(m.nr, o); melden("Bestellung " + m.nr + " wurde storniert.", true); }
            if (minecraft.gui.screen() == this) rebuildWidgets();
        }));
    }

    /**
     * Maps the known status words to display text; any other value is shown unchanged.
     */
    private static String statusText(String s) {
        return switch (s == null ? "" : s) {
            case "bestellt" -> "Bestellt";
            case "warteschlange" -> "Warteschlange";
            case "angenommen" -> "Angenommen";
            case "unterwegs" -> "Wird geliefert";
            case "geliefert" -> "Geliefert ✔";
            case "abgelehnt" -> "Abgelehnt";
            case "storniert" -> "Storniert";
            default -> s;
        };
    }

    /**
     * Green for delivered, blue for accepted or on the way, red for rejected or cancelled, gold
     * for everything else, including waiting and unknown.
     */
    private int statusFarbe(String s) {
        return switch (s == null ? "" : s) {
            case "geliefert" -> st.GRUEN;
            case "angenommen", "unterwegs" -> st.BLAU;
            case "abgelehnt", "storniert" -> st.ROT;
            default -> st.GOLD;
        };
    }

    // ============================================================ Konto

    private void kontoKnoepfe() {
        // The same x and width are used by `konto()`, so widgets and drawn text share columns.
        int x = links + 14;
        int w = rechts - links - 28;
        // The one-click registration is offered only while no account is saved.
        if (!mod.cfg.verbunden()) {
            addRenderableWidget(Button.builder(
                    Component.literal("Als " + ShopMod.spielerName() + " anmelden"),
                    b -> anmelden()).bounds(x, innen + 50, 180, 20)
                    .tooltip(Tooltip.create(Component.literal("Bindet deinen Minecraft-Namen an diese Mod, "
                            + "so wie die Anmeldung auf der Webseite."))).build());
        }
        // Recreated on every rebuild, so pasted text not yet applied is lost when the screen
        // rebuilds.
        codeFeld = new EditBox(font, x, innen + 128, w - 96, 18, Component.literal("Code"));
        codeFeld.setMaxLength(80);
        codeFeld.setHint(Component.literal("Code von der Webseite einfügen (Strg+V)")
                .withStyle(ChatFormatting.GRAY));
        addRenderableWidget(codeFeld);
        addRenderableWidget(Button.builder(Component.literal("Übernehmen"),
                b -> codeUebernehmen()).bounds(x + w - 90, innen + 128, 90, 18).build());

        // Asks the server once whether the account is confirmed. A failed or empty reply leaves
        // the static `bestaetigt` unchanged.
        if (!bestaetigtGeholt && mod.cfg.verbunden()) {
            bestaetigtGeholt = true;
            mod.api.bestaetigt().whenComplete((r, f) -> minecraft.execute(() -> {
                if (f == null && r != null) bestaetigt = r.bestaetigt;
                if (minecraft.gui.screen() == this) rebuildWidgets();
            }));
        }
        // Shown while confirmation is false or still unknown; disabled while a code is pending.
        if (!Boolean.TRUE.equals(bestaetigt)) {
            Button b = addRenderableWidget(Button.builder(Component.literal(bestaetigCode != null
                            ? "Warte auf Bestätigung …" : "Im Spiel bestätigen (1 Klick)"),
                    x2 -> bestaetigen())
                    .bounds(x + w - 180, innen + 50, 180, 20)
                    .tooltip(Tooltip.create(Component.literal("Die Mod schreibt einen kurzen Code in den Chat. "
                            + "Ein Lieferant mit der SyviZa-Mod bestätigt dann, dass du wirklich du bist.")))
                    .build());
            b.active = bestaetigCode == null;
        }
        if (mod.cfg.verbunden()) {
            addRenderableWidget(Button.builder(Component.literal("Meinen Code kopieren"),
                    b -> {
                        // Copies "name:key", the same format `codeUebernehmen` parses, so the code
                        // can be pasted on another install.
                        minecraft.keyboardHandler.setClipboard(mod.cfg.name + ":" + mod.cfg.schluessel);
                        melden("Code kopiert. Heb ihn gut auf und gib ihn niemandem: "
                                + "Damit kann man unter deinem Namen bestellen.", true);
                    }).bounds(x, innen + 50, 150, 20).build());
        }
    }

    /**
     * Asks the server for a confirmation code, privately messages it to the first online
     * deliverer, and stores the new key as pending until `bestaetigTick` sees the confirmation.
     */
    private void bestaetigen() {
        String name = ShopMod.spielerName();
        melden("Hole Code …", true);
        mod.api.bestaetigenStart(name).whenComplete((r, f) -> minecraft.execute(() -> {
            if (f != null) {
                melden(Api.text(f), false);
                rebuildWidgets();
                return;
            }
            // Without anyone online to confirm, no code is kept and polling never starts.
            if (r.online.isEmpty()) {
                melden("Gerade ist kein Lieferant online, der bestätigen kann. "
                        + "Versuch es später nochmal.", false);
                rebuildWidgets();
                return;
            }
            // Setting `bestaetigCode` starts the polling in `bestaetigTick`; resetting the tick
            // count restarts the 2-minute limit.
            bestaetigCode = r.code;
            bestaetigTicks = 0;
            // Der Schlüssel wird erst übernommen, wenn die Bestätigung durch ist.
            wartenderSchluessel = r.schluessel;
            if (minecraft.player != null) {
                // `sendCommand` takes the command without a leading slash; without a player no
                // message is sent, but polling still starts.
                minecraft.player.connection.sendCommand("msg " + r.online.get(0) + " be " + r.code);
            }
            melden("Code an " + r.online.get(0) + " geschickt. Warte auf Bestätigung …", true);
            rebuildWidgets();
        }));
    }

    /**
     * Key received in `bestaetigen`; copied into the config only when polling reports "ok".
     */
    private String wartenderSchluessel = null;

    /** Wartet im Hintergrund, bis der Code bestätigt ist. */
    private void bestaetigTick() {
        // Does nothing while no code is pending, so ticks stop counting after success, expiry or
        // timeout.
        if (bestaetigCode == null) return;
        if (++bestaetigTicks % 40 != 0) return; // alle 2 Sekunden
        // Nach 2 Minuten aufgeben.
        if (bestaetigTicks > 40 * 60) {
            bestaetigCode = null;
            melden("Keine Bestätigung bekommen. Versuch es nochmal oder "
                    + "schreib den Code in den normalen Chat.", false);
            rebuildWidgets();
            return;
        }
        // Copies the code, so a reply arriving after a newer code was requested, or after a
        // timeout, is recognised and ignored.
        String code = bestaetigCode;
        mod.api.bestaetigenStatus(code).whenComplete((r, f) -> minecraft.execute(() -> {
            // Failed, empty or outdated replies are dropped silently; the next check comes 40
            // ticks later.
            if (f != null || r == null || !code.equals(bestaetigCode)) return;
            if ("ok".equals(r.status)) {
                // Erst jetzt wird der Zugang übernommen.
                mod.cfg.name = ShopMod.spielerName();
                mod.cfg.schluessel = wartenderSchluessel;
                mod.cfg.speichern();
                bestaetigCode = null;
                bestaetigt = true;
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.6f));
                melden("✔ Bestätigt! Du kannst jetzt bestellen.", true);
                if (minecraft.gui.screen() == this) rebuildWidgets();
            } else if ("abgelaufen".equals(r.status) || "unbekannt".equals(r.status)) {
                bestaetigCode = null;
                melden("Der Code ist abgelaufen. Versuch es nochmal.", false);
                if (minecraft.gui.screen() == this) rebuildWidgets();
            }
        }));
    }

    /**
     * Registers the current player name; a saved key is accepted only if the reply carries a
     * non-blank one.
     */
    private void anmelden() {
        String name = ShopMod.spielerName();
        melden("Melde an …", true);
        mod.api.anmelden(name).whenComplete((a, f) -> minecraft.execute(() -> {
            if (f != null) {
                String t = Api.text(f);
                // An error mentioning "vergeben" is replaced with a hint to fetch the mod code
                // from the website; other errors are shown as they are.
                melden(t.contains("vergeben")
                        ? "Der Name " + name + " ist schon auf der Webseite angemeldet. "
                        + "Hol dir dort den Mod-Code (unten einfügen)."
                        : t, false);
            } else if (a != null && a.schluessel != null && !a.schluessel.isBlank()) {
                mod.cfg.name = name;
                mod.cfg.schluessel = a.schluessel;
                mod.cfg.speichern();
                melden("Angemeldet als " + name + ". Du kannst jetzt bestellen!", true);
            } else {
                // Name war schon angemeldet: dann den Code eintragen.
                melden("Der Name " + name + " ist schon angemeldet. Hol dir den Mod-Code auf der Webseite.", false);
            }
            if (minecraft.gui.screen() == this) rebuildWidgets();
        }));
    }

    /**
     * For example, "Abc:" followed by 20 characters passes, while "Ab:…" fails, because the colon
     * must be at index 3 or later. Input without a colon gives −1 and also fails.
     */
    private void codeUebernehmen() {
        String c = codeFeld.getValue().trim();
        int i = c.indexOf(':');
        if (i < 3 || c.length() - i - 1 < 20) {
            melden("Der Code sieht nicht richtig aus. Er hat die Form Name:Schlüssel.", false);
            return;
        }
        String name = c.substring(0, i);
        String schluessel = c.substring(i + 1);
        // The code is rejected unless its name matches the current player ignoring case, the same
        // rule `bestellen` enforces.
        if (!name.equalsIgnoreCase(ShopMod.spielerName())) {
            melden("Der Code gehört zu " + name + ", du spielst aber als "
                    + ShopMod.spielerName() + ".", false);
            return;
        }
        // The name is saved as typed in the code, not as the player name.
        mod.cfg.name = name;
        mod.cfg.schluessel = schluessel;
        mod.cfg.speichern();
        melden("Verbunden als " + name + ". Du kannst jetzt bestellen!", true);
        rebuildWidgets();
    }

    // ============================================================ Maus

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doppelt) {
        // Widgets get the click first. Recording whether the search box now has focus lets the
        // next rebuild restore it.
        if (super.mouseClicked(e, doppelt)) {
            if (suche != null) sucheFokus = getFocused() == suche;
            return true;
        }
        // Only the shop tab has areas drawn without widgets, so other tabs stop here.
        if (reiter != 0) return false;
        double mx = e.x();
        double my = e.y();

        // Kategorienleiste (mit Scroll, sobald mehr Kategorien da sind als
        // Zeilen passen).
        int kx = links + 8;
        int ky = innen;
        // Rows are 12 px high and start 2 px below `ky`. For example, `my` = `ky`+30 with
        // `katZeile` 0 gives row 2, the second category, and row 0 is "Alle Items". A click below
        // the last entry leaves the category as it is but still resets the scroll.
        if (mx >= kx && mx < kx + katBreite() && my >= ky && my < unten - 8) {
            int i = (int) ((my - ky - 2) / 12) + katZeile;
            if (i == 0) kategorie = null;
            else if (i - 1 < mod.kategorien.size()) kategorie = mod.kategorien.get(i - 1);
            zeile = 0;
            klick();
            rebuildWidgets();
            return true;
        }

        // Item-Raster: Klick wählt aus, Doppelklick legt direkt in den Wagen.
        Daten.Item it = itemUnter(mx, my);
        if (it != null) {
            // Keeps the quantity when the same item is clicked again; a different item starts at
            // 1.
            if (!it.id.equals(auswahlId)) menge = 1;
            auswahlId = it.id;
            hinzugefuegt = null;
            // Nach einem Klick ins Raster verliert das Suchfeld den Fokus.
            sucheFokus = false;
            klick();
            // A double-click adds exactly 1, whatever the quantity shown in the detail panel.
            if (doppelt) {
                mod.inWagen(it, 1);
                hinzugefuegt = it.id;
            }
            rebuildWidgets();
            return true;
        }
        return false;
    }

    /**
     * Plays the button click at normal pitch and a quarter of full volume.
     */
    private void klick() {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.25f));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Outside the shop tab, scrolling goes to the default handling.
        if (reiter != 0) return super.mouseScrolled(mx, my, sx, sy);
        // Links scrollt die Kategorienleiste, rechts das Item-Raster.
        if (mx < rasterLinks()) {
            // The list has one extra entry for "Alle Items", so the largest offset is entries + 1
            // − visible rows, and never below 0.
            int max = Math.max(0, mod.kategorien.size() + 1 - katZeilen());
            // Scrolling up (positive `sy`) moves one row towards the top; each event moves exactly
            // one row, whatever its size.
            katZeile = Math.max(0, Math.min(max, katZeile - (int) Math.signum(sy)));
        } else {
            // Total rows come from ceiling division, for example 23 items in 11 columns gives 3
            // rows. With 10 visible rows, `max` is 0.
            int max = Math.max(0, (liste().size() + spalten() - 1) / spalten() - sichtbareZeilen());
            zeile = Math.max(0, Math.min(max, zeile - (int) Math.signum(sy)));
        }
        return true;
    }

    /**
     * Visible category rows at 12 px each, below `innen` with a 10 px bottom margin.
     */
    private int katZeilen() { return Math.max(1, (unten - 10 - innen) / 12); }

    /** Das Item im Raster, das unter der Maus liegt (oder null). */
    private Daten.Item itemUnter(double mx, double my) {
        // Uses the same cell size, origin and row offset as the grid drawing in `shop()`, so a hit
        // matches the icon drawn there.
        int x0 = rasterLinks();
        int y0 = rasterOben();
        if (mx < x0 || my < y0) return null;
        int sp = (int) ((mx - x0) / ZELLE);
        int ze = (int) ((my - y0) / ZELLE);
        if (sp >= spalten() || ze >= sichtbareZeilen()) return null;
        // For example, cell row 2 with `zeile` 3, 11 columns and column 4 gives (2+3)·11+4 = item
        // 59.
        int i = (ze + zeile) * spalten() + sp;
        List<Daten.Item> l = liste();
        return i < l.size() ? l.get(i) : null;
    }

    // ============================================================ Zeichnen

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        // Öffnungsanimation um den Fensterinhalt.
        Anim.anfang(g, geoeffnet, links, oben, rechts, unten, children());
        // Everything drawn between `Anim.anfang` and `Anim.ende` is part of the animation, so each
        // `anfang` must be followed by an `ende`.
        zeichnenInnen(g, mx, my, delta);
        Anim.ende(g);
    }

    /**
     * Draws the frame, title and delivery status, then the tab body; after that `super` draws the
     * widgets on top, and the grid tooltip comes last.
     */
    private void zeichnenInnen(GuiGraphicsExtractor g, int mx, int my, float delta) {
        st.kasten(g, links, oben, rechts, unten);
        g.text(font, Component.literal("Better").withStyle(ChatFormatting.BOLD), links + 8, oben + 8, st.SCHRIFT, false);
        // "Express" starts where the bold "Better" ends, so both parts read as one word in two
        // colours.
        g.text(font, Component.literal("Express").withStyle(ChatFormatting.BOLD),
                links + 8 + font.width(Component.literal("Better").withStyle(ChatFormatting.BOLD)), oben + 8, 0xFFFF9900, false);
        // Placed after the bold title plus a space, measured in bold.
        g.text(font, "Shop", links + 8 + font.width(Component.literal("Better").withStyle(ChatFormatting.BOLD))
                + font.width(Component.literal("Express ").withStyle(ChatFormatting.BOLD)), oben + 8, st.LEISE, false);

        lieferStatus(g);

        // Trenner über dem Inhalt des Reiters.
        st.trenner(g, links + 6, rechts - 6, oben + 45);

        // Without price data no tab body is drawn, only the loading or error text.
        if (mod.preise == null) {
            String t = mod.ladeFehler != null ? mod.ladeFehler : "Shop wird geladen …";
            g.centeredText(font, Component.literal(t), (links + rechts) / 2, innen + 60,
                    mod.ladeFehler != null ? st.ROT : st.LEISE);
            // Runs during drawing, so after a load error a new load starts on any frame where none
            // is running.
            if (mod.ladeFehler != null && !mod.laedt) mod.laden(true);
        } else {
            switch (reiter) {
                case 0 -> shop(g, mx, my);
                case 1 -> wagen(g);
                case 2 -> bestellungen(g);
                default -> konto(g);
            }
        }
        super.extractRenderState(g, mx, my, delta);
        // Registered after the widgets, so it is shown above the grid.
        if (reiter == 0 && mod.preise != null) tooltip(g, mx, my);
    }

    /** Ampel oben rechts: ob gerade jemand liefert. */
    private void lieferStatus(GuiGraphicsExtractor g) {
        // Shows nothing until deliverer data exists; one online deliverer is named, several are
        // counted.
        Daten.Lieferanten l = mod.lieferanten;
        String text;
        int farbe;
        if (l == null) { text = ""; farbe = st.LEISE; }
        else if (l.online) {
            text = "● " + (l.namen.size() > 1
                    ? l.namen.size() + " Lieferanten online"
                    : l.namen.get(0) + " liefert gerade");
            farbe = st.GRUEN;
        } else {
            text = "○ Lieferanten offline · Warteschlange";
            farbe = st.LEISE;
        }
        // Right-aligned, keeping 32 px free at the right for the theme button.
        g.text(font, text, rechts - 32 - font.width(text), oben + 9, farbe, false);
    }

    // ============================================================ Hilfsmittel

    private String kurz(String text, int breite) {
        // Cuts so that the ellipsis still fits within `breite`; text that already fits is returned
        // unchanged.
        if (font.width(text) <= breite) return text;
        return font.plainSubstrByWidth(text, breite - font.width("…")).stripTrailing() + "…";
    }

    private void wrap(GuiGraphicsExtractor g, String text, int x, int y, int breite, int farbe) {
        // Lines from `font.split` are drawn 10 px apart; callers leave room for the number of
        // lines the text may need.
        for (FormattedCharSequence z : font.split(FormattedText.of(text), breite)) {
            g.text(font, z, x, y, farbe, false);
            y += 10;
        }
    }

    /**
     * Drawn only when a message exists, wrapped to the given width.
     */
    private void meldungZeichnen(GuiGraphicsExtractor g, int x, int y, int breite) {
        if (meldung == null) return;
        wrap(g, meldung, x, y, breite, meldungOk ? st.GRUEN : st.ROT);
    }

    // ============================================================ Shop-Reiter

    private void shop(GuiGraphicsExtractor g, int mx, int my) {
        // Kategorienleiste
        int kx = links + 8;
        int ky = innen;
        int kb = katBreite();
        // The category bar's rows must match the hit test in `mouseClicked`: 12 px high, starting
        // 2 px below `ky`, offset by `katZeile`.
        st.feld(g, kx, ky, kx + kb, unten - 8);
        int zeilen = katZeilen();
        // Index 0 is "Alle Items", so category i sits at list index i−1.
        for (int i = katZeile; i < Math.min(mod.kategorien.size() + 1, katZeile + zeilen); i++) {
            String k = i == 0 ? null : mod.kategorien.get(i - 1);
            String text = k == null ? "Alle Items" : k;
            int y = ky + 2 + (i - katZeile) * 12;
            // "Alle Items" is highlighted exactly when no category filter is set.
            boolean aktiv = k == null ? kategorie == null : k.equals(kategorie);
            boolean hover = mx >= kx && mx < kx + kb && my >= y && my < y + 12;
            if (aktiv) g.fill(kx + 1, y, kx + kb - 1, y + 12, 0x60FF9900);
            else if (hover) g.fill(kx + 1, y, kx + kb - 1, y + 12, 0x30FFFFFF);
            g.text(font, kurz(text, kb - 8), kx + 5, y + 2, aktiv ? st.GOLD : st.SCHRIFT, false);
        }
        // The arrows show that more rows exist below or above the visible part.
        if (mod.kategorien.size() + 1 > katZeile + zeilen) {
            g.text(font, "▼", kx + kb - 9, unten - 18, st.LEISE, false);
        }
        if (katZeile > 0) g.text(font, "▲", kx + kb - 9, ky + 2, st.LEISE, false);

        // Item-Raster
        List<Daten.Item> l = liste();
        int x0 = rasterLinks();
        int y0 = rasterOben();
        int sp = spalten();
        int ze = sichtbareZeilen();
        // Every visible cell gets an empty slot; cells past the end of the list stay empty.
        for (int r = 0; r < ze; r++)
            for (int c = 0; c < sp; c++) {
                int x = x0 + c * ZELLE;
                int y = y0 + r * ZELLE;
                st.slot(g, x, y);
                // Same index formula as `itemUnter`.
                int i = (r + zeile) * sp + c;
                if (i < l.size()) {
                    Daten.Item it = l.get(i);
                    g.item(ShopMod.stapel(it), x + 1, y + 1);
                    if (it.id.equals(auswahlId))
                        g.outline(x - 1, y - 1, ZELLE, ZELLE, 0xFFFF9900);
                    if (mx >= x && mx < x + 18 && my >= y && my < y + 18)
                        g.fill(x + 1, y + 1, x + 17, y + 17, 0x80FFFFFF);
                }
            }
        if (l.isEmpty())
            g.centeredText(font, Component.literal("Nichts gefunden"), x0 + sp * ZELLE / 2, y0 + 30, st.LEISE);
        // Scroll-Leiste
        int gesamt = (l.size() + sp - 1) / sp;
        if (gesamt > ze) {
            int hoehe = ze * ZELLE;
            int bx = x0 + sp * ZELLE + 1;
            g.fill(bx, y0, bx + 3, y0 + hoehe, st.SLOT_DUNKEL);
            int griff = Math.max(10, hoehe * ze / gesamt);
            int pos = (hoehe - griff) * zeile / Math.max(1, gesamt - ze);
            g.fill(bx, y0 + pos, bx + 3, y0 + pos + griff, st.LEISE);
        }

        // The detail panel is drawn last in the shop tab.
        detail(g);
    }

    /**
     * Without a selection it shows a help text; otherwise icon, name, price, demand note and
     * quantity line up with the buttons from `shopKnoepfe`.
     */
    private void detail(GuiGraphicsExtractor g) {
        int dx = detailLinks();
        int dr = rechts - 8;
        st.feld(g, dx, innen, dr, unten - 8);
        Daten.Item it = auswahl();
        if (it == null) {
            wrap(g, "Klick auf ein Item, um Preis und Menge zu sehen. "
                    + "Doppelklick legt es direkt in den Warenkorb.", dx + 8, innen + 40, dr - dx - 16, st.LEISE);
            wagenHinweis(g, dx, dr);
            return;
        }
        st.kasten(g, dx + 6, innen + 6, dx + 30, innen + 30);
        g.item(ShopMod.stapel(it), dx + 10, innen + 10);
        // Name fett, bei Bedarf auf zwei Zeilen umbrochen.
        int nb = dr - dx - 42;
        List<String> zeilen = namensZeilen(it.name, nb);
        for (int i = 0; i < zeilen.size(); i++)
            g.text(font, Component.literal(zeilen.get(i)).withStyle(ChatFormatting.BOLD),
                    dx + 36, innen + 7 + i * 10, st.SCHRIFT, false);
        // Kategorie unter dem Namen.
        g.text(font, kurz(it.kategorie, nb), dx + 36, innen + 28, st.LEISE, false);

        int p = mod.preis(it);
        int y = innen + 42;
        g.text(font, Component.literal(p + " Dias").withStyle(ChatFormatting.BOLD), dx + 8, y, st.GOLD, false);
        // Shows whether the price is per stack (with the stack size) or per piece.
        String einheit = it.proStack() ? "pro Stack (" + it.stack + ")" : "pro Stück";
        g.text(font, einheit, dx + 8 + font.width(Component.literal(p + " Dias ")
                .withStyle(ChatFormatting.BOLD)), y, st.LEISE, false);

        // Hinweis auf den Doppelklick, solange das Item nicht gerade
        // hinzugefügt wurde.
        if (!it.id.equals(hinzugefuegt)) {
            g.text(font, kurz("Doppelklick = in den Warenkorb", dr - dx - 12), dx + 8, detailY() + 64, st.LEISE, false);
        }

        // Dynamischer Preis: Auf- oder Abschlag je nach Nachfrage.
        int d = mod.dyn.getOrDefault(it.id, 0);
        if (d != 0) {
            g.text(font, d > 0 ? "Gerade gefragt +" + d + " %" : "Viel auf Lager " + d + " %",
                    dx + 8, y + 11, d > 0 ? st.ROT : st.GRUEN, false);
        } else if (it.vorbestellung != null) {
            g.text(font, "Vorbestellung", dx + 8, y + 11, st.LILA, false);
        }
        int my = detailY();
        // "Stack" or "Stacks" depends on the quantity; per-piece items always say "Stück".
        String m = menge + (it.proStack() ? (menge == 1 ? " Stack" : " Stacks") : " Stück");
        g.centeredText(font, Component.literal(m).withStyle(ChatFormatting.BOLD), dx + 6 + 67, my + 5, st.SCHRIFT);
        // The total is the unit price times `menge`.
        g.text(font, "max. " + it.max + " · = " + p * menge + " Dias", dx + 8, my + 23, st.LEISE, false);
        if (it.id.equals(hinzugefuegt))
            g.text(font, "✔ Im Warenkorb", dx + 8, my + 62, st.GRUEN, false);
        wagenHinweis(g, dx, dr);
    }

    /** Teilt einen Namen in Detailbreite auf: erst möglichst ganze Wörter,
     *  erst ein überlanges Wort wird zeichenweise geschnitten. Nie mehr als
     *  zwei Zeilen; zu breite Zeilen werden mit „…“ gekürzt. */
    private List<String> namensZeilen(String name, int breite) {
        // Fills the first line greedily with whole words in bold width and puts every remaining
        // word on the second line. The hyphen split and the ellipsis cut below then bound both
        // lines to `breite`.
        String[] worte = name.split(" ");
        String eins = worte[0];
        int i = 1;
        while (i < worte.length && fett(eins + " " + worte[i]) <= breite)
            eins += " " + worte[i++];
        List<String> aus = new ArrayList<>();
        aus.add(eins);
        if (i < worte.length) aus.add(String.join(" ",
                Arrays.copyOfRange(worte, i, worte.length)));
        // Only when a single word is left and it is too wide does it get cut character by
        // character, keeping the longest prefix that fits with a hyphen.
        if (aus.size() == 1 && fett(eins) > breite) {
            // Ein einzelnes Wort passt nicht: mit Trennstrich auf zwei
            // Zeilen teilen.
            int n = eins.length();
            while (n > 1 && fett(eins.substring(0, n) + "-") > breite) n--;
            aus.set(0, eins.substring(0, n) + "-");
            aus.add(eins.substring(n));
        }
        // A line still too wide (for example a long second line) is cut until it fits with "…"
        // appended.
        for (int k = 0; k < aus.size(); k++) {
            String z = aus.get(k);
            if (fett(z) > breite) {
                while (z.length() > 1 && fett(z + "…") > breite) z = z.substring(0, z.length() - 1);
                z += "…";
            }
            aus.set(k, z);
        }
        return aus;
    }

    /**
     * Bold text is wider than plain, so the name fitting measures with bold style.
     */
    private int fett(String text) {
        return font.width(Component.literal(text).withStyle(ChatFormatting.BOLD));
    }

    private void wagenHinweis(GuiGraphicsExtractor g, int dx, int dr) {
        // Counts cart entries, not summed quantities; `font.plainSubstrByWidth` cuts without an
        // ellipsis.
        if (mod.cfg.warenkorb.isEmpty()) return;
        String t = "Warenkorb: " + mod.cfg.warenkorb.size() + " Items · " + mod.summe() + " Dias";
        g.text(font, font.plainSubstrByWidth(t, dr - dx - 12), dx + 6, unten - 20, st.GOLD, false);
    }

    private void tooltip(GuiGraphicsExtractor g, int mx, int my) {
        // Only items under the cursor get a tooltip, with the name, price and unit.
        Daten.Item it = itemUnter(mx, my);
        if (it == null) return;
        String t = it.name + " · " + mod.preis(it) + " Dias " + (it.proStack() ? "pro Stack" : "pro Stück");
        g.setTooltipForNextFrame(Component.literal(t), mx, my);
    }

    // ============================================================ Warenkorb-Reiter

    private void wagen(GuiGraphicsExtractor g) {
        // Draws the visible page of cart rows and, if not empty, the checkout panel whose labels
        // sit next to the widgets from `wagenKnoepfe`.
        List<Einstellungen.Posten> w = mod.cfg.warenkorb;
        int x0 = links + 8;
        int x1 = wagenRechts();
        if (w.isEmpty()) {
            g.centeredText(font, Component.literal("Dein Einkaufswagen ist leer").withStyle(ChatFormatting.BOLD),
                    (x0 + x1) / 2, innen + 20, st.SCHRIFT);
            g.centeredText(font, Component.literal("Such dir im Shop etwas aus."), (x0 + x1) / 2, innen + 33, st.LEISE);
        }
        int proSeite = wagenProSeite();
        int y = innen;
        for (int i = wagenSeite * proSeite; i < Math.min(w.size(), (wagenSeite + 1) * proSeite); i++) {
            Einstellungen.Posten p = w.get(i);
            Daten.Item it = mod.nachId.get(p.id);
            st.feld(g, x0, y, x1, y + 22);
            // Entries no longer in the price data are shown in red by id and take a full row.
            if (it == null) {
                g.text(font, p.id + " (gibt es nicht mehr)", x0 + 26, y + 7, st.ROT, false);
                y += 24;
                continue;
            }
            st.slot(g, x0 + 2, y + 2);
            g.item(ShopMod.stapel(it), x0 + 3, y + 3);
            // The text width stops 72 px before the list's right edge, leaving room for the − + ✕
            // buttons.
            int textBreite = x1 - 72 - (x0 + 26) - 4;
            g.text(font, kurz(it.name, textBreite), x0 + 26, y + 3, st.SCHRIFT, false);
            String menge = p.n + (it.proStack() ? (p.n == 1 ? " Stack" : " Stacks") : " Stück")
                    + " · " + mod.preis(it) * p.n + " Dias";
            g.text(font, font.plainSubstrByWidth(menge, textBreite), x0 + 26, y + 12, st.LEISE, false);
            y += 24;
        }
        // The checkout panel is not drawn for an empty cart, just as `wagenKnoepfe` adds no
        // checkout widgets then.
        if (w.isEmpty()) return;
        // Kasse
        int px = x1 + 10;
        int pr = rechts - 8;
        // The labels below sit just above the widgets placed in `wagenKnoepfe` at `innen`+52, +88
        // and +112.
        st.feld(g, px - 4, innen, pr, unten - 32);
        g.text(font, Component.literal("Kasse").withStyle(ChatFormatting.BOLD), px, innen + 5, st.SCHRIFT, false);
        g.text(font, "Zwischensumme", px, innen + 19, st.LEISE, false);
        String s = mod.summe() + " Dias";
        g.text(font, Component.literal(s).withStyle(ChatFormatting.BOLD),
                pr - 6 - font.width(Component.literal(s).withStyle(ChatFormatting.BOLD)), innen + 19, st.GOLD, false);
        g.text(font, kurz("Rabatte zieht der Server ab.", pr - px - 4), px, innen + 34, st.LEISE, false);
        g.text(font, "Creator-Code", px, innen + 77, st.LEISE, false);
        g.text(font, kurz("Bezahlt wird bei Übergabe.", pr - px - 4), px, innen + 137, st.LEISE, false);
        meldungZeichnen(g, px, innen + 150, pr - px - 4);
    }

    // ============================================================ Bestellungen-Reiter

    private void bestellungen(GuiGraphicsExtractor g) {
        List<Einstellungen.Meine> l = mod.cfg.bestellungen;
        int x0 = links + 8;
        int x1 = rechts - 8;
        int y = innen;
        // A message pushes the list down by 22 px, the same shift `bestellKnoepfe` uses for the
        // cancel buttons.
        if (meldung != null) { meldungZeichnen(g, x0, y, x1 - x0); y += 22; }
        if (l.isEmpty()) {
            g.centeredText(font, Component.literal("Noch keine Bestellung mit der Mod").withStyle(ChatFormatting.BOLD),
                    (x0 + x1) / 2, y + 30, st.SCHRIFT);
            g.centeredText(font, Component.literal("Bestellungen von der Webseite siehst du dort "
                    + "unter „Meine Bestellungen“."), (x0 + x1) / 2, y + 44, st.LEISE);
            return;
        }
        int proSeite = bestProSeite();
        for (int i = bestSeite * proSeite; i < Math.min(l.size(), (bestSeite + 1) * proSeite); i++) {
            Einstellungen.Meine m = l.get(i);
            // A missing cache entry shows "Status unbekannt" after an error, otherwise a loading
            // text; the saved sum stands in for the payment text.
            Daten.Bestellung o = status.get(m.nr);
            st.feld(g, x0, y, x1, y + 24);
            // Icon eines bestellten Items, wenn wir es kennen.
            if (o != null && !o.items.isEmpty()) {
                Daten.Item it = mod.nachId.get(o.items.get(0).id);
                if (it != null) g.item(ShopMod.stapel(it), x0 + 4, y + 4);
            }
            g.text(font, Component.literal(m.nr).withStyle(ChatFormatting.BOLD), x0 + 24, y + 3, st.SCHRIFT, false);
            // Age, amount due and, if known, the number of entries in the order.
            String info = vor(m.zeit) + " · " + (o != null ? zahlText(o) : m.summe + " Dias")
                    + (o != null && o.items.size() > 0 ? " · " + o.items.size() + " Items" : "");
            g.text(font, kurz(info, x1 - 160 - x0 - 30), x0 + 24, y + 13, st.LEISE, false);

            String st1, st2 = null;
            int farbe;
            if (o != null) {
                st1 = statusText(o.status);
                farbe = statusFarbe(o.status);
                // The two cases exclude each other by status: an ETA while accepted or on the way,
                // the queue place while waiting.
                if (o.eta != null && ("angenommen".equals(o.status) || "unterwegs".equals(o.status)))
                    st2 = "ca. " + o.eta;
                if (o.platz != null && "warteschlange".equals(o.status))
                    st2 = "Platz " + o.platz;
            } else if (statusFehler.containsKey(m.nr)) {
                st1 = "Status unbekannt";
                farbe = st.LEISE;
            } else {
                st1 = "Lädt …";
                farbe = st.LEISE;
            }
            // The status column starts 156 px before the right edge, left of the cancel button.
            int sx = x1 - 156;
            g.text(font, st1, sx, y + 3, farbe, false);
            if (st2 != null) g.text(font, st2, sx, y + 13, st.LEISE, false);
            y += 26;
        }
    }

    // ============================================================ Konto-Reiter

    private void konto(GuiGraphicsExtractor g) {
        // Shows the login and confirmation state, the paste area heading and explanation, and any
        // message, aligned with the widgets from `kontoKnoepfe`.
        int x = links + 14;
        int w = rechts - links - 28;
        g.text(font, Component.literal("Dein Konto").withStyle(ChatFormatting.BOLD), x, innen + 2, st.SCHRIFT, false);
        if (mod.cfg.verbunden()) {
            // Green only when the saved name matches the current player and confirmation is not
            // known to be false.
            boolean passt = mod.cfg.name.equalsIgnoreCase(ShopMod.spielerName());
            g.text(font, "✔ Angemeldet als " + mod.cfg.name
                    + (Boolean.TRUE.equals(bestaetigt) ? " · im Spiel bestätigt"
                    : Boolean.FALSE.equals(bestaetigt) ? " · noch nicht bestätigt" : ""),
                    x, innen + 18,
                    passt && !Boolean.FALSE.equals(bestaetigt) ? st.GRUEN : st.GOLD, false);
            // A known false confirmation takes precedence over the name mismatch warning.
            g.text(font, Boolean.FALSE.equals(bestaetigt)
                            ? "Bestätige einmal im Spiel (Knopf rechts), dann kannst du bestellen."
                            : passt ? "Du kannst im Shop bestellen. Bezahlt wird ingame bei der Übergabe."
                            : "Achtung: Du spielst gerade als " + ShopMod.spielerName() + ".",
                    x, innen + 30, st.LEISE, false);
        } else {
            g.text(font, "Noch nicht angemeldet. Du spielst als " + ShopMod.spielerName() + ".",
                    x, innen + 18, st.SCHRIFT, false);
            g.text(font, "Neu bei SyviZa? Dann melde dich hier mit einem Klick an:",
                    x, innen + 32, st.LEISE, false);
        }

        // Separates the login section from the paste section.
        st.trenner(g, x, x + w, innen + 80);
        g.text(font, Component.literal("Schon auf der Webseite angemeldet?").withStyle(ChatFormatting.BOLD),
                x, innen + 88, st.SCHRIFT, false);
        wrap(g, "Öffne lieferdienst.example/spielermod.html im Browser, mit dem du angemeldet bist, "
                        + "kopiere den Mod-Code und füge ihn hier ein.",
                x, innen + 100, w, st.LEISE);

        // Messages appear below the code field.
        meldungZeichnen(g, x, innen + 154, w);
    }

    /** „vor 5 Min.“, „vor 3 Std.“, „vor 2 Tagen“ aus einem ISO-8601-Zeitpunkt. */
    private static String vor(String iso) {
        // For example, 90 minutes ago gives "vor 1 Std.", and 3000 minutes gives "vor 2 Tagen";
        // hours are used up to 2880 minutes (48 h). Unparsable input, including null, gives an
        // empty string.
        try {
            long ms = System.currentTimeMillis() - Instant.parse(iso).toEpochMilli();
            long min = ms / 60000;
            if (min < 1) return "gerade eben";
            if (min < 60) return "vor " + min + " Min.";
            if (min < 2880) return "vor " + (min / 60) + " Std.";
            return "vor " + (min / 1440) + " Tagen";
        } catch (Exception e) {
            return "";
        }
    }
}
