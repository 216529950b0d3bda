/*
 * Holds the mod's settings, the saved cart and the list of the player's orders, and persists them
 * as pretty-printed JSON in the loader's config directory. `laden` reads the file and replaces
 * null lists with empty ones. On a missing, empty or unreadable file it writes fresh defaults.
 * Callers change the public fields directly and must call `speichern` afterwards to persist the
 * changes.
 */
package de.syviza.shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

public class Einstellungen {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class loads; every load and save uses this single file.
     */
    private static final Path DATEI = FabricLoader.getInstance().getConfigDir().resolve("syviza-shop.json");

    public String api = "https://shop-api.example";
    public String seite = "https://shop-seite.example";

    /** Eigener Minecraft-Name. */
    public String name = "";

    /**
     * Sent together with `name` in confirmation and order requests; `verbunden` needs both to be
     * non-blank.
     */
    public String schluessel = "";

    public boolean dunkel = true;

    public List<Posten> warenkorb = new ArrayList<>();

    /** Deine Bestellungen, mit Code zum Verfolgen. */
    public List<Meine> bestellungen = new ArrayList<>();

    /**
     * A cart entry stored by item id and quantity only. The no-argument constructor is there so
     * Gson can rebuild entries from the file.
     */
    public static class Posten {
        public String id = "";
        public int n = 1;

        public Posten() {
        }

        public Posten(String id, int n) {
            this.id = id;
            this.n = n;
        }
    }

    public static class Meine {
        public String nr = "";
        public String token = "";
        public String zeit = "";
        public int summe; // Diamanten
    }

    /**
     * True only when both the key and the name hold non-whitespace text; the defaults are empty,
     * so a fresh settings object is not connected.
     */
    public boolean verbunden() {
        return !schluessel.isBlank() && !name.isBlank();
    }

    public static Einstellungen laden() {
        try {
            if (Files.exists(DATEI)) {
                Einstellungen e = GSON.fromJson(Files.readString(DATEI, StandardCharsets.UTF_8), Einstellungen.class);
                if (e != null) {
                    // A file containing `"warenkorb": null` would otherwise leave the list null,
                    // and later loops and `removeIf` calls would fail.
                    if (e.warenkorb == null) {
                        e.warenkorb = new ArrayList<>();
                    }
                    if (e.bestellungen == null) {
                        e.bestellungen = new ArrayList<>();
                    }
                    return e;
                }
            }
        } catch (Exception e) {
            ShopMod.LOG.warn("Einstellungen konnten nicht gelesen werden", e);
        }
        // Reached for a missing file, for content that parses to null and for any read or parse
        // error. Writing the defaults right away replaces an unreadable file with them.
        Einstellungen neu = new Einstellungen();
        neu.speichern();
        return neu;
    }

    public void speichern() {
        try {
            // Creates the config directory if needed. Write errors are only logged, so the file
            // can fall behind the in-memory state.
            Files.createDirectories(DATEI.getParent());
            Files.writeString(DATEI, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException e) {
            ShopMod.LOG.warn("Einstellungen konnten nicht gespeichert werden", e);
        }
    }
}
