/*
 * Client entry point of the mod. It loads the settings, builds the API client, and registers a key
 * and a `/bshop` command that open the shop screen. It also keeps the loaded shop data, which
 * other code reaches through the static INSTANZ. `laden` fetches prices, surcharges and supplier
 * status asynchronously and applies each result on the client thread via `mc.execute`, so those
 * fields are only written there. `uebernehmen` indexes the price list by id, orders its categories
 * by KATEGORIEN and trims the saved cart to it. `preis`, `summe` and `inWagen` turn list prices
 * plus surcharges into cart totals.
 */
package de.syviza.shop;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShopMod implements ClientModInitializer {
    public static final String VERSION = "1.1.0";
    public static final Logger LOG = LoggerFactory.getLogger("syviza-shop");
    /**
     * Set in `onInitializeClient`, so it is null before the client has initialized.
     */
    public static ShopMod INSTANZ;

    /** Reihenfolge der Kategorien im Shop. */
    public static final List<String> KATEGORIEN = List.of(
            "Baublöcke", "Holz", "Erze & Mineralien", "Natur & Pflanzen", "Farbige Blöcke",
            "Redstone", "Werkzeuge & Waffen", "Rüstung", "Essen", "Tränke & Brauen",
            "Verzauberte Bücher", "Mob-Drops", "Nether", "End", "Kupfer",
            "Deko & Funktion", "SyviZa");

    public Einstellungen cfg;
    public Api api;

    private KeyMapping taste;

    // Geladene Daten
    public Daten.Preisliste preise;
    /**
     * Maps item id to item; it is cleared and rebuilt from each price list that gets applied.
     */
    public final Map<String, Daten.Item> nachId = new HashMap<>();
    public List<String> kategorien = new ArrayList<>();
    public Map<String, Integer> dyn = new HashMap<>();
    /**
     * Time of the last successful surcharge fetch. The starting value of 0 forces a fetch on the
     * first `laden`.
     */
    public long dynZeit = 0;
    public Daten.Lieferanten lieferanten;
    /**
     * Holds the user-facing message of the last failed price load; it is reset to null when a new
     * load starts.
     */
    public String ladeFehler;
    public boolean laedt;

    /**
     * Set by the command and cleared by the tick handler once it opens the shop.
     */
    private boolean oeffnenNachTick;

    @Override
    public void onInitializeClient() {
        INSTANZ = this;
        cfg = Einstellungen.laden();
        api = new Api(cfg);

        KeyMapping.Category kategorie = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath("syviza_shop", "tasten"));
        taste = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.syviza_shop.oeffnen", InputConstants.Type.KEYBOARD,
                InputConstants.KEY_E, kategorie));

        // Die Taste öffnet sofort. Der Befehl merkt sich nur, dass der Shop auf soll;
        // geöffnet wird erst, wenn kein anderer Bildschirm (z.B. der Chat) mehr offen ist.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Loops so that several presses registered within one tick each call `oeffnen`.
            while (taste.consumeClick()) {
                oeffnen();
            }
            if (oeffnenNachTick && mc.gui.screen() == null) {
                oeffnenNachTick = false;
                oeffnen();
            }
        });

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, kontext) -> {
            dispatcher.register(ClientCommands.literal("bshop")
                    .executes(ctx -> {
                        oeffnenNachTick = true;
                        return 1;
                    }));
        });
    }

    /** Öffnet den Shop, lädt Preise und Markt im Hintergrund. */
    public void oeffnen() {
        Minecraft mc = Minecraft.getInstance();
        // Without a player there is nothing to open, so loading is skipped as well.
        if (mc.player == null) {
            return;
        }
        laden(false);
        mc.gui.setScreen(new ShopFenster());
    }

    public void laden(boolean neu) {
        Minecraft mc = Minecraft.getInstance();
        // The price list is requested only when none is loaded yet or `neu` is set. The `laedt`
        // flag drops a second request while one is still running.
        if (preise == null || neu) {
            if (laedt) {
                return;
            }
            laedt = true;
            ladeFehler = null;
            // `mc.execute` moves the result onto the client thread before any shared field is
            // written. `laedt` is cleared on both success and failure.
            api.preise().whenComplete((p, f) -> mc.execute(() -> {
                laedt = false;
                if (f != null) {
                    ladeFehler = Api.text(f);
                } else {
                    uebernehmen(p);
                }
            }));
        }
        // Dynamik neu holen, wenn verlangt oder älter als 10 min
        if (neu || System.currentTimeMillis() - dynZeit > 600_000) {
            api.dynamik().whenComplete((d, f) -> mc.execute(() -> {
                // A failed or empty response keeps the old map and `dynZeit`, so the next `laden`
                // tries again.
                if (f == null && d != null && d.d != null) {
                    dyn = d.d;
                    dynZeit = System.currentTimeMillis();
                }
            }));
        }
        // Supplier status is fetched on every call, without a time limit. On failure, the previous
        // value stays.
        api.lieferanten().whenComplete((l, f) -> mc.execute(() -> {
            if (f == null) {
                lieferanten = l;
            }
        }));
    }

    private void uebernehmen(Daten.Preisliste p) {
        preise = p;
        nachId.clear();
        List<String> k = new ArrayList<>();
        for (Daten.Item it : p.items) {
            nachId.put(it.id, it);
            // Categories are first collected in first-seen order. The stable sort then keeps that
            // order among unknown categories, which all rank 99 and end up behind the listed ones.
            if (!k.contains(it.kategorie)) {
                k.add(it.kategorie);
            }
        }
        k.sort((a, b) -> Integer.compare(rang(a), rang(b)));
        kategorien = k;

        // Warenkorb an die aktuelle Preisliste anpassen: Unbekanntes fliegt raus, Mengen bleiben im Rahmen.
        cfg.warenkorb.removeIf(x -> !nachId.containsKey(x.id));
        for (Einstellungen.Posten x : cfg.warenkorb) {
            // Clamps each remaining quantity into 1..max of its item. For example, `n` = 80 with
            // `max` 64 becomes 64, and `n` = 0 becomes 1.
            x.n = Math.max(1, Math.min(x.n, nachId.get(x.id).max));
        }
        cfg.speichern();
    }

    private static int rang(String kat) {
        int i = KATEGORIEN.indexOf(kat);
        return i < 0 ? 99 : i;
    }

    /** Tagespreis eines Postens nach aktuellem Markt in Diamanten. */
    public int preis(Daten.Item it) {
        int d = dyn.getOrDefault(it.id, 0);
        // With `preis_dia` 10 and `d` = 12, the result is round(11.2) = 11. With `d` = -99 it is
        // max(1, round(0.1)) = 1, so a negative surcharge never drops below 1. With `d` = 0, the
        // list price is returned unchanged.
        return d != 0 ? Math.max(1, (int) Math.round(it.preis_dia * (100 + d) / 100.0)) : it.preis_dia;
    }

    public int summe() {
        int s = 0;
        for (Einstellungen.Posten p : cfg.warenkorb) {
            Daten.Item it = nachId.get(p.id);
            if (it != null) {
                // Entries whose id is not in `nachId` add nothing, so the total is 0 before any
                // price list has been applied.
                s += preis(it) * p.n;
            }
        }
        return s;
    }

    public int anzahlImWagen() {
        int n = 0;
        for (Einstellungen.Posten p : cfg.warenkorb) {
            // Counts units across all entries, not the number of entries.
            n += p.n;
        }
        return n;
    }

    public void inWagen(Daten.Item it, int n) {
        for (Einstellungen.Posten p : cfg.warenkorb) {
            if (p.id.equals(it.id)) {
                // Adding to an existing entry caps the total at `it.max`; for example, 60 plus 10
                // with `max` 64 gives 64. Every change is saved to the file at once.
                p.n = Math.min(it.max, p.n + n);
                cfg.speichern();
                return;
            }
        }
        cfg.warenkorb.add(new Einstellungen.Posten(it.id, Math.min(it.max, n)));
        cfg.speichern();
    }

    /** Ein Symbol für einen Posten. Bücher zeigen ein Verzauberungsbuch, Unbekanntes eine Barriere. */
    public static ItemStack stapel(Daten.Item it) {
        // A non-blank `icon` takes precedence over the item id when choosing the symbol.
        String id = it.icon != null && !it.icon.isBlank() ? it.icon : it.id;
        if (id.startsWith("book_")) {
            return new ItemStack(Items.ENCHANTED_BOOK);
        }
        // An id with a colon is parsed as namespaced and yields null if it is malformed. A plain
        // id gets the default namespace. Any key not found in the item registry falls through to
        // the barrier.
        Identifier key = id.contains(":") ? Identifier.tryParse(id) : Identifier.withDefaultNamespace(id);
        if (key != null && BuiltInRegistries.ITEM.containsKey(key)) {
            return new ItemStack(BuiltInRegistries.ITEM.getValue(key));
        }
        return new ItemStack(Items.BARRIER);
    }

    public static String spielerName() {
        return Minecraft.getInstance().getUser().getName();
    }
}
