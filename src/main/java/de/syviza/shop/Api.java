/*
 * Wraps the shop's HTTP API on one shared asynchronous HttpClient. Every public call builds a GET
 * or POST request and passes it to `senden`, which adds a timeout and headers, sends the request
 * and maps the body with Gson onto a Daten class. A status of 400 or higher becomes a Fehler
 * carrying the server's `fehler` text when there is one, so callers get either a parsed object or
 * a failed future. Base URLs and credentials are read from the Einstellungen object on each call,
 * so later changes to it take effect. `text` turns any failure from these futures into one message
 * for the user.
 */
package de.syviza.shop;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Gespräch mit der SyviZa-API. */
public final class Api {
    private static final Gson GSON = new Gson();
    /**
     * Shared by all instances. The 8 s limit only covers connecting; `senden` sets a separate 15 s
     * limit for each whole request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .build();

    /** Fehler mit der schönen Nachricht aus dem JSON { fehler: ... } der API. */
    public static class Fehler extends RuntimeException {
        /**
         * HTTP status of the failed response; `preise` also uses 404 internally to signal an empty
         * list.
         */
        public final int code;

        public Fehler(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    private final Einstellungen cfg;

    public Api(Einstellungen cfg) {
        this.cfg = cfg;
    }

    /**
     * Strips every trailing slash so that paths starting with "/" can be appended; a base ending
     * in "//" loses both slashes.
     */
    private String api() {
        return cfg.api.replaceAll("/+$", "");
    }

    private String seite() {
        return cfg.seite.replaceAll("/+$", "");
    }

    /**
     * Modifies the given builder in place before building it, so a builder should not be reused
     * for a second request.
     */
    private <T> CompletableFuture<T> senden(HttpRequest.Builder anfrage, Class<T> typ) {
        anfrage.timeout(Duration.ofSeconds(15))
                .header("User-Agent", "SyviZa-Shop-Mod/" + ShopMod.VERSION)
                .header("Origin", seite());
        return HTTP.sendAsync(anfrage.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(antwort -> {
                    String text = antwort.body();
                    // Error responses are still read as text so that the server's own message can
                    // be shown instead of the generic one.
                    if (antwort.statusCode() >= 400) {
                        String meldung = "Der SyviZa-Server antwortet nicht richtig (" + antwort.statusCode() + ").";
                        try {
                            // Only a JSON object with a `fehler` key replaces the default message;
                            // HTML, empty or other bodies end in the catch.
                            JsonObject o = JsonParser.parseString(text).getAsJsonObject();
                            if (o.has("fehler")) {
                                meldung = o.get("fehler").getAsString();
                            }
                        } catch (Exception ignored) {
                            // War keine JSON-Antwort, dann bleibt die freundliche Variante stehen.
                        }
                        // Thrown inside `thenApply`, so it reaches callers as the cause of a
                        // failed future, where `text` finds it.
                        throw new Fehler(antwort.statusCode(), meldung);
                    }
                    // A body that is not valid JSON for `typ` makes Gson throw, which also fails
                    // the returned future.
                    return GSON.fromJson(text, typ);
                });
    }

    private HttpRequest.Builder get(String url) {
        return HttpRequest.newBuilder(URI.create(url)).GET();
    }

    private HttpRequest.Builder post(String pfad, JsonObject body) {
        return HttpRequest.newBuilder(URI.create(api() + pfad))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
    }

    // ---------- Daten ----------

    /** Preisliste live, ersatzweise die statische preise.json der Webseite. */
    public CompletableFuture<Daten.Preisliste> preise() {
        // A null, item-less or empty live list is turned into a failure. `exceptionallyCompose`
        // then falls back to the static file of the website, both for this case and for network or
        // HTTP errors. If the fallback also fails, the returned future fails.
        return senden(get(api() + "/preise"), Daten.Preisliste.class).thenApply(p -> {
            if (p == null || p.items == null || p.items.isEmpty()) {
                throw new Fehler(404, "leer");
            }
            return p;
        }).exceptionallyCompose(f -> senden(get(seite() + "/data/preise.json"), Daten.Preisliste.class));
    }

    public CompletableFuture<Daten.Dynamik> dynamik() {
        return senden(get(api() + "/dynamik"), Daten.Dynamik.class);
    }

    public CompletableFuture<Daten.Lieferanten> lieferanten() {
        return senden(get(api() + "/lieferanten"), Daten.Lieferanten.class);
    }

    // ---------- Casino ----------

    public CompletableFuture<Daten.Anmeldung> anmelden(String name) {
        JsonObject b = new JsonObject();
        b.addProperty("aktion", "info");
        b.addProperty("name", name);
        return senden(post("/casino", b), Daten.Anmeldung.class);
    }

    // ---------- Bestätigung ----------

    public CompletableFuture<Daten.Bestaetigung> bestaetigenStart(String name) {
        JsonObject b = new JsonObject();
        b.addProperty("name", name);
        return senden(post("/verifizieren/start", b), Daten.Bestaetigung.class);
    }

    public CompletableFuture<Daten.BestaetigungStatus> bestaetigenStatus(String code) {
        // The code is URL-encoded into the query string; for example, a space becomes "+".
        return senden(get(api() + "/verifizieren/status?code="
                        + URLEncoder.encode(code, StandardCharsets.UTF_8)),
                Daten.BestaetigungStatus.class);
    }

    /**
     * Uses the stored name and key from the settings rather than an argument, so a connection must
     * already have been saved there.
     */
    public CompletableFuture<Daten.BestaetigungStatus> bestaetigt() {
        JsonObject b = new JsonObject();
        b.addProperty("name", cfg.name);
        b.addProperty("schluessel", cfg.schluessel);
        return senden(post("/verifizieren/ich", b), Daten.BestaetigungStatus.class);
    }

    // ---------- Bestellung ----------

    public CompletableFuture<Daten.Bestellung> bestellen(List<Einstellungen.Posten> posten,
                                                         Map<String, Integer> d,
                                                         String zahl, String code) {
        JsonObject b = new JsonObject();
        b.addProperty("name", cfg.name);
        b.addProperty("schluessel", cfg.schluessel);
        b.addProperty("zahl", zahl);
        b.addProperty("notiz", "[Bestellt mit der Shop-Mod]");
        // A null or blank code is left out of the body; any other code is sent trimmed.
        if (code != null && !code.isBlank()) {
            b.addProperty("code", code.trim());
        }
        JsonArray items = new JsonArray();
        for (Einstellungen.Posten p : posten) {
            JsonObject x = new JsonObject();
            x.addProperty("id", p.id);
            x.addProperty("n", p.n);
            // Each line item carries the value `d` maps its id to, or 0 when `d` has no entry for
            // that id.
            x.addProperty("d", d.getOrDefault(p.id, 0));
            items.add(x);
        }
        b.add("items", items);
        return senden(post("/bestellung", b), Daten.Bestellung.class);
    }

    public CompletableFuture<Daten.Bestellung> status(String nr, String token) {
        // `nr` goes into the path unchanged; only the token is URL-encoded.
        return senden(get(api() + "/status/" + nr + "?t="
                        + URLEncoder.encode(token, StandardCharsets.UTF_8)),
                Daten.Bestellung.class);
    }

    public CompletableFuture<Daten.Bestellung> stornieren(String nr, String token) {
        JsonObject b = new JsonObject();
        b.addProperty("t", token);
        return senden(post("/stornieren/" + nr, b), Daten.Bestellung.class);
    }

    /**
     * Zieht eine schöne Meldung aus der Ursachenkette der Fehler.
     * Eigene, bereits freundliche Meldungen (Fehler der API) bleiben ganz.
     */
    public static String text(Throwable t) {
        boolean netz = false;
        String letzte = null;
        // Walks the cause chain outward from `t` and stops at a throwable whose cause is itself.
        // The first Fehler found returns its message right away. Otherwise an IOException anywhere
        // in the chain selects the network message, and failing that the deepest non-blank message
        // is shown with a "Fehler: " prefix.
        for (Throwable x = t; x != null; x = x.getCause() == x ? null : x.getCause()) {
            if (x instanceof Fehler f) {
                return f.getMessage();
            }
            if (x instanceof IOException || x instanceof ClosedChannelException) {
                netz = true;
            }
            if (x.getMessage() != null && !x.getMessage().isBlank()) {
                letzte = x.getMessage();
            }
        }
        if (netz) {
            return "Der SyviZa-Server ist gerade nicht erreichbar. Prüf deine Internetverbindung.";
        }
        return letzte != null ? "Fehler: " + letzte : "Unbekannter Fehler beim Verbinden mit SyviZa.";
    }
}
