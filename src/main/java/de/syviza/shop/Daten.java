/*
 * Holds plain classes that Gson fills from the API's JSON responses. Each field name matches a
 * JSON key. When a key is absent, the field keeps the initializer written here, so the lists and
 * most strings start non-null. `icon`, `vorbestellung`, `token`, `eta` and `platz` stay null when
 * absent.
 */
package de.syviza.shop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Die Formen der Daten, so wie die API sie schickt. Die Feldnamen entsprechen
 * den JSON-Schlüsseln, deshalb die gemischte Schreibweise.
 */
public final class Daten {
    private Daten() {
    }

    /** Ein Posten aus preise.json. Preise sind in Diamanten. */
    public static class Item {
        /**
         * For an item, `stack` defaults to 64 and `max` to 1 when the JSON omits them. ShopMod
         * caps cart quantities at `max`.
         */
        public String id = "";
        public String name = "";
        public String en = "";
        public String kategorie = "";
        public int stack = 64;
        public String einheit = "Stack"; // "Stack" = Preis pro Stapel, sonst pro Stück
        public int preis_dia;
        public String stufe = "";
        public int max = 1;
        public String icon;
        public boolean keinDeal;
        public String vorbestellung;

        /**
         * Compares against the literal, so a null or any other `einheit` counts as a price per
         * piece instead of throwing.
         */
        public boolean proStack() {
            return "Stack".equals(einheit);
        }
    }

    public static class Preisliste {
        /**
         * Used as 16 when the response has no `netherit_kurs` key.
         */
        public int netherit_kurs = 16;
        public List<Item> items = new ArrayList<>();
    }

    /**
     * Values may be negative, which lowers the price in ShopMod.preis.
     */
    public static class Dynamik {
        /** id zu Aufschlag in Prozent (z.B. 12 heißt 12 % teurer). */
        public Map<String, Integer> d = new HashMap<>();
    }

    public static class Lieferanten {
        public boolean online;
        public List<String> namen = new ArrayList<>();
    }

    public static class Anmeldung {
        public String schluessel;
    }

    public static class Bestaetigung {
        public String code = "";
        public String schluessel = "";
        public List<String> online = new ArrayList<>();
        public int gueltig;
    }

    public static class BestaetigungStatus {
        public String status = "";
        public boolean bestaetigt;
    }

    public static class Posten {
        public String id = "";
        public String name = "";
        public int n;
        public String einheit = "";
        public int summe;
    }

    public static class Bestellung {
        public String nr = "";
        /** Bearbeitungs-Code der Bestellung. */
        public String token;
        public String zeit = "";
        public String status = "";
        public String eta;
        /**
         * A boxed Integer, so a missing `platz` stays null and can be told apart from an explicit
         * 0.
         */
        public Integer platz;
        public String zahl = "dia";
        public int summe;
        public int netherit;
        public int rest;
        public int gratis;
        public List<Posten> items = new ArrayList<>();
    }
}
