/*
 * Stand-in for the shop's server and website, which can't be reached here. It serves the web API
 * under /api and the website's price file under /seite, from a price data file, and keeps all
 * accounts, confirmation codes and orders in memory. Errors are an HTTP status >= 400 with
 * {"fehler": "..."}. Its console (standard input, or `befehl`) plays the deliverers: they come
 * online or go offline, set surcharges, receive the players' confirmation messages, hand out a
 * player's Name:Schlüssel code and move orders on.
 *
 * Start: java ... shopserver.ShopServer PORT [PREISDATEI]
 */
package shopserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class ShopServer {
    private static final Gson GSON = new Gson();
    private static final SecureRandom ZUFALL = new SecureRandom();
    /** Seconds that a confirmation code stays valid. */
    private static final int GUELTIG = 120;

    private static final class Fehler extends RuntimeException {
        final int code;

        Fehler(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    private static final class Konto {
        final String name;
        String schluessel;
        boolean bestaetigt;

        Konto(String name, String schluessel) {
            this.name = name;
            this.schluessel = schluessel;
        }
    }

    private record Code(String name, String schluessel, long ablauf) {
    }

    private final HttpServer http;
    private final String preisText;
    private final int kurs;
    private final Map<String, JsonObject> items = new HashMap<>();
    private final Map<String, Integer> dyn = new HashMap<>();
    private final TreeSet<String> online = new TreeSet<>();
    /** Accounts by lower-case name. */
    private final Map<String, Konto> konten = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Code> bestaetigteCodes = new HashMap<>();
    private final Map<String, JsonObject> bestellungen = new LinkedHashMap<>();
    private int naechsteNr = 1001;

    public ShopServer(int port, Path preise) throws IOException {
        preisText = Files.readString(preise, StandardCharsets.UTF_8);
        JsonObject liste = JsonParser.parseString(preisText).getAsJsonObject();
        kurs = liste.has("netherit_kurs") ? liste.get("netherit_kurs").getAsInt() : 16;
        for (JsonElement e : liste.getAsJsonArray("items")) {
            items.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::bearbeiten);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ShopServer s = new ShopServer(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "stubs/preise.json"));
        System.out.println("Shop-Server: API http://127.0.0.1:" + s.port() + "/api, Seite http://127.0.0.1:" + s.port() + "/seite");
        System.out.println(s.befehl("hilfe"));
        BufferedReader ein = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String zeile; (zeile = ein.readLine()) != null; ) {
            if (!zeile.isBlank()) {
                System.out.println(s.befehl(zeile.trim()));
            }
        }
    }

    // ---------- HTTP ----------

    private void bearbeiten(HttpExchange x) throws IOException {
        int status = 200;
        String antwort;
        try {
            synchronized (this) {
                antwort = beantworten(x.getRequestMethod(), x.getRequestURI().getPath(),
                        x.getRequestURI().getRawQuery(), new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Fehler f) {
            status = f.code;
            antwort = fehlerJson(f.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            antwort = fehlerJson("Anfrage nicht lesbar: " + e.getMessage());
        }
        byte[] b = antwort.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    private static String fehlerJson(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("fehler", text);
        return o.toString();
    }

    private String beantworten(String methode, String pfad, String query, String rumpf) {
        JsonObject b = methode.equals("POST") ? JsonParser.parseString(rumpf).getAsJsonObject() : null;
        String ziel = methode + " " + pfad;
        if (ziel.equals("GET /api/preise") || ziel.equals("GET /seite/data/preise.json")) {
            return preisText;
        }
        if (ziel.equals("GET /api/dynamik")) {
            JsonObject o = new JsonObject();
            o.add("d", GSON.toJsonTree(dyn));
            return o.toString();
        }
        if (ziel.equals("GET /api/lieferanten")) {
            JsonObject o = new JsonObject();
            o.addProperty("online", !online.isEmpty());
            o.add("namen", GSON.toJsonTree(online));
            return o.toString();
        }
        if (ziel.equals("POST /api/casino")) {
            return anmelden(b);
        }
        if (ziel.equals("POST /api/verifizieren/start")) {
            return bestaetigenStart(text(b, "name"));
        }
        if (ziel.equals("GET /api/verifizieren/status")) {
            return bestaetigenStatus(parameter(query, "code"));
        }
        if (ziel.equals("POST /api/verifizieren/ich")) {
            Konto k = konto(text(b, "name"), text(b, "schluessel"));
            JsonObject o = new JsonObject();
            o.addProperty("status", k == null ? "falsch" : k.bestaetigt ? "ok" : "offen");
            o.addProperty("bestaetigt", k != null && k.bestaetigt);
            return o.toString();
        }
        if (ziel.equals("POST /api/bestellung")) {
            return bestellen(b);
        }
        if (methode.equals("GET") && pfad.startsWith("/api/status/")) {
            return mitPlatz(bestellung(pfad.substring(12), parameter(query, "t"))).toString();
        }
        if (methode.equals("POST") && pfad.startsWith("/api/stornieren/")) {
            JsonObject o = bestellung(pfad.substring(16), text(b, "t"));
            String s = o.get("status").getAsString();
            if (!s.equals("bestellt") && !s.equals("warteschlange")) {
                throw new Fehler(409, "Die Bestellung ist schon " + s + " und kann nicht mehr storniert werden.");
            }
            o.addProperty("status", "storniert");
            o.remove("platz");
            return o.toString();
        }
        throw new Fehler(404, "Unbekannte Adresse: " + ziel);
    }

    private static String text(JsonObject b, String feld) {
        return b != null && b.has(feld) && !b.get(feld).isJsonNull() ? b.get(feld).getAsString() : "";
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String p : query.split("&")) {
                if (p.startsWith(name + "=")) {
                    return URLDecoder.decode(p.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static String zufall(int laenge, String zeichen) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < laenge; i++) {
            s.append(zeichen.charAt(ZUFALL.nextInt(zeichen.length())));
        }
        return s.toString();
    }

    private static String neuerSchluessel() {
        return zufall(24, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
    }

    /** The account with that name, when the key is its key; else null. */
    private Konto konto(String name, String schluessel) {
        Konto k = konten.get(name.toLowerCase());
        return k != null && !schluessel.isEmpty() && k.schluessel.equals(schluessel) ? k : null;
    }

    // ---------- Konto ----------

    private String anmelden(JsonObject b) {
        String name = text(b, "name");
        if (!text(b, "aktion").equals("info") || name.isBlank()) {
            throw new Fehler(400, "Unbekannte Aktion.");
        }
        if (konten.containsKey(name.toLowerCase())) {
            throw new Fehler(409, "Der Name " + name + " ist schon vergeben.");
        }
        Konto k = new Konto(name, neuerSchluessel());
        konten.put(name.toLowerCase(), k);
        JsonObject o = new JsonObject();
        o.addProperty("schluessel", k.schluessel);
        return o.toString();
    }

    private String bestaetigenStart(String name) {
        if (name.isBlank()) {
            throw new Fehler(400, "Kein Name angegeben.");
        }
        String code = zufall(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
        Code c = new Code(name, neuerSchluessel(), System.currentTimeMillis() + GUELTIG * 1000L);
        codes.put(code, c);
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("schluessel", c.schluessel());
        o.add("online", GSON.toJsonTree(online));
        o.addProperty("gueltig", GUELTIG);
        return o.toString();
    }

    private String bestaetigenStatus(String code) {
        Code c = codes.get(code);
        boolean ok = bestaetigteCodes.containsKey(code);
        JsonObject o = new JsonObject();
        o.addProperty("status", ok ? "ok" : c == null ? "unbekannt"
                : System.currentTimeMillis() > c.ablauf() ? "abgelaufen" : "wartet");
        o.addProperty("bestaetigt", ok);
        return o.toString();
    }

    /** A player's chat message to a deliverer; `be CODE` confirms the code of the sender's name. */
    private String nachricht(String absender, String text) {
        if (online.isEmpty()) {
            return "Kein Lieferant online, die Nachricht kommt nicht an.";
        }
        String[] t = text.split("\\s+");
        Code c = t.length == 2 && t[0].equals("be") ? codes.get(t[1]) : null;
        if (c == null) {
            return "Kein offener Code in: " + text;
        }
        if (System.currentTimeMillis() > c.ablauf()) {
            return "Code " + t[1] + " ist abgelaufen.";
        }
        if (!c.name().equalsIgnoreCase(absender)) {
            return "Code " + t[1] + " gehört zu " + c.name() + ", nicht zu " + absender + ".";
        }
        codes.remove(t[1]);
        bestaetigteCodes.put(t[1], c);
        Konto k = konten.computeIfAbsent(c.name().toLowerCase(), n -> new Konto(c.name(), c.schluessel()));
        k.schluessel = c.schluessel();
        k.bestaetigt = true;
        return c.name() + " ist bestätigt.";
    }

    // ---------- Bestellung ----------

    private String bestellen(JsonObject b) {
        Konto k = konto(text(b, "name"), text(b, "schluessel"));
        if (k == null) {
            throw new Fehler(401, "Name und Schlüssel passen nicht zusammen. Melde dich neu an.");
        }
        if (!k.bestaetigt) {
            throw new Fehler(403, "Dein Konto ist noch nicht bestätigt: Bitte bestätige einmal im Spiel.");
        }
        String zahl = text(b, "zahl");
        if (!zahl.equals("dia") && !zahl.equals("neth")) {
            throw new Fehler(400, "Unbekannte Zahlart: " + zahl);
        }
        JsonArray posten = b.has("items") ? b.getAsJsonArray("items") : new JsonArray();
        if (posten.isEmpty()) {
            throw new Fehler(400, "Die Bestellung ist leer.");
        }
        JsonArray zeilen = new JsonArray();
        int summe = 0;
        for (JsonElement e : posten) {
            JsonObject p = e.getAsJsonObject();
            String id = text(p, "id");
            JsonObject it = items.get(id);
            if (it == null) {
                throw new Fehler(400, "Unbekanntes Item: " + id);
            }
            String name = it.get("name").getAsString();
            int n = p.get("n").getAsInt();
            int max = it.has("max") ? it.get("max").getAsInt() : 1;
            if (n < 1 || n > max) {
                throw new Fehler(400, "Die Menge von " + name + " muss zwischen 1 und " + max + " liegen.");
            }
            int d = dyn.getOrDefault(id, 0);
            if (p.get("d").getAsInt() != d) {
                throw new Fehler(409, "Der Preis von " + name + " hat sich geändert. Schau nochmal und bestell neu.");
            }
            int liste = it.get("preis_dia").getAsInt();
            int preis = d != 0 ? Math.max(1, (int) Math.round(liste * (100 + d) / 100.0)) : liste;
            boolean stack = !it.has("einheit") || it.get("einheit").getAsString().equals("Stack");
            JsonObject z = new JsonObject();
            z.addProperty("id", id);
            z.addProperty("name", name);
            z.addProperty("n", n);
            z.addProperty("einheit", stack ? "Stack" : "Stück");
            z.addProperty("summe", preis * n);
            zeilen.add(z);
            summe += preis * n;
        }
        JsonObject o = new JsonObject();
        o.addProperty("nr", "B" + naechsteNr++);
        o.addProperty("token", neuerSchluessel());
        o.addProperty("zeit", Instant.now().toString());
        o.addProperty("status", online.isEmpty() ? "warteschlange" : "bestellt");
        o.addProperty("zahl", zahl);
        o.addProperty("summe", summe);
        o.addProperty("netherit", zahl.equals("neth") ? summe / kurs : 0);
        o.addProperty("rest", zahl.equals("neth") ? summe % kurs : summe);
        o.addProperty("gratis", 0);
        o.addProperty("code", text(b, "code"));
        o.add("items", zeilen);
        bestellungen.put(o.get("nr").getAsString(), o);
        System.out.println("Neue Bestellung " + o.get("nr").getAsString() + " von " + k.name + ", " + summe + " Dias"
                + (text(b, "code").isEmpty() ? "" : ", Creator-Code " + text(b, "code")));
        return mitPlatz(o).toString();
    }

    private JsonObject bestellung(String nr, String token) {
        JsonObject o = bestellungen.get(nr);
        if (o == null || !o.get("token").getAsString().equals(token)) {
            throw new Fehler(404, "Bestellung " + nr + " gibt es nicht.");
        }
        return o;
    }

    /** Sets the order's place in the queue while it waits there. */
    private JsonObject mitPlatz(JsonObject o) {
        int platz = 0;
        for (JsonObject x : bestellungen.values()) {
            if (x.get("status").getAsString().equals("warteschlange")) {
                platz++;
                if (x == o) {
                    o.addProperty("platz", platz);
                }
            }
        }
        return o;
    }

    // ---------- Konsole ----------

    /** One console line; answers what it did. */
    public synchronized String befehl(String zeile) {
        String[] t = zeile.split("\\s+", 3);
        if (t.length >= 3 && t[1].equals("be")) {
            return nachricht(t[0], zeile.substring(t[0].length()).trim());
        }
        switch (t[0]) {
            case "online":
            case "offline":
                if (t.length < 2) {
                    break;
                }
                if (t[0].equals("online")) {
                    online.add(t[1]);
                } else {
                    online.remove(t[1]);
                }
                return "Lieferanten online: " + online;
            case "dynamik":
                if (t.length < 3 || !items.containsKey(t[1])) {
                    break;
                }
                int d = Integer.parseInt(t[2]);
                if (d == 0) {
                    dyn.remove(t[1]);
                } else {
                    dyn.put(t[1], d);
                }
                return "Aufschläge: " + dyn;
            case "code":
                Konto k = t.length < 2 ? null : konten.get(t[1].toLowerCase());
                return k == null ? "Kein Konto für diesen Namen." : k.name + ":" + k.schluessel;
            case "liefern":
                return liefern(zeile.split("\\s+", 4));
            default:
                break;
        }
        return "Befehle: online NAME | offline NAME | dynamik ID PROZENT | SPIELER be CODE (Nachricht an einen Lieferanten)"
                + " | code NAME | liefern NR angenommen|unterwegs|geliefert|abgelehnt [ETA]";
    }

    private String liefern(String[] t) {
        List<String> erlaubt = List.of("angenommen", "unterwegs", "geliefert", "abgelehnt");
        JsonObject o = t.length >= 3 ? bestellungen.get(t[1]) : null;
        if (o == null || !erlaubt.contains(t[2])) {
            return "Unbekannte Bestellung oder Status.";
        }
        o.addProperty("status", t[2]);
        o.remove("platz");
        if (t.length > 3) {
            o.addProperty("eta", t[3]);
        }
        return "Bestellung " + t[1] + ": " + t[2];
    }
}
