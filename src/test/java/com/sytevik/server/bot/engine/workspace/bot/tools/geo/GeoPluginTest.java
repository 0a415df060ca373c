/*
 * Starts GeocodeStandIn on the port the configured maps.googleapis.com host names, with two places
 * and a key made for this run. It then posts text and position requests to a bot whose script
 * geocodes them. The settings.json in the working folder is saved first and restored in finally.
 * The test changes it midway to add the key, and the next request picks up the key with no
 * restart.
 */
package com.sytevik.server.bot.engine.workspace.bot.tools.geo;

import com.sytevik.server.ServerFixture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.taldaza.Lyj;
import stubs.geocode.GeocodeStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A bot script geocodes through $geo: a text is looked up as an address, a position the user sends (onPosition) is
 * reverse geocoded; the Google geocoding API is the local stand-in the settings' hosts map points at, which takes
 * only the key the user puts in the settings (google.maps_key).
 */
class GeoPluginTest {

    /**
     * place parses the JSON string from $geo.geocode and returns its status, followed by the first
     * result's formatted_address when there is one. onText geocodes the text, and onPosition
     * passes an object with lat and lng.
     */
    private static final String INDEX_JS = "function place(q) { var r = JSON.parse(String($geo.geocode(q)));"
            + " return r.status + (r.results.length > 0 ? ' ' + r.results[0].formatted_address : ''); }"
            + " var bot = {onText: function (r) { return {text: place(r.text())}; },"
            + " onPosition: function (r, lat, lng) { return {text: place({lat: lat, lng: lng})}; }}; bot;";

    @Test
    void aBotGeocodesAddressesAndPositionsItIsSent(@TempDir final Path dir) throws Exception {
        ServerFixture.start();
        // The port is the part after the last ':' of the configured host.
        final String maps = Lyj.getConfiguration().getJSONObject("hosts").getString("maps.googleapis.com");
        final Path places = dir.resolve("places.json");
        Files.writeString(places, "[{\"name\": \"Colosseum\", \"formatted_address\": \"Piazza del Colosseo, 1, Roma, Italy\","
                + " \"lat\": 41.8902102, \"lng\": 12.4922309},"
                + " {\"name\": \"Eiffel Tower\", \"formatted_address\": \"Champ de Mars, 75007 Paris, France\","
                + " \"lat\": 48.8583701, \"lng\": 2.2944813}]");
        // GeocodeStandIn gets this key, which is unique per run.
        final String key = "maps-key-" + System.nanoTime();
        GeocodeStandIn.main(new String[]{maps.substring(maps.lastIndexOf(':') + 1), places.toString(), key});
        final File settings = new File("settings.json");
        // Whatever settings.json already holds is kept for the finally block; the value is null
        // when the file is missing.
        final String saved = settings.isFile() ? Files.readString(settings.toPath()) : null;
        try {
            final String bot_id = "geo" + System.nanoTime();
            ServerFixture.installBot(new JSONObject().put("_key", bot_id).put("path", bot_id).put("name", "Geo")
                    .put("account_id", ServerFixture.register(bot_id + "@example.com").getString("_key")),
                    Map.of("index.js", INDEX_JS));

            // The request object is reused: each put replaces the previous text.
            final JSONObject text = new JSONObject().put("bot_id", bot_id).put("type", "text").put("sender_id", bot_id + "u");
            // no key in the settings: the API denies the request
            assertEquals("REQUEST_DENIED", answer(text.put("text", "colosseum roma")));

            // the user puts the key in the working-folder settings
            final JSONObject local = null != saved ? new JSONObject(saved) : new JSONObject();
            // google.maps_key is merged into the saved settings, so the other settings stay in
            // place.
            Files.writeString(settings.toPath(), local.put("google", new JSONObject().put("maps_key", key)).toString());
            assertEquals("OK Piazza del Colosseo, 1, Roma, Italy", answer(text.put("text", "colosseum roma")));
            // 'atlantis' matches neither place, so the result list is empty and only the status is
            // returned. The position sent next, lat 48.85 and 'long' 2.29, is far nearer the
            // second place (48.858, 2.294) than the first (41.89, 12.49), so the second place's
            // address comes back.
            assertEquals("ZERO_RESULTS", answer(text.put("text", "atlantis")));
            // a user sends a position: the nearest place
            assertEquals("OK Champ de Mars, 75007 Paris, France", answer(new JSONObject(text.toString()).put("type", "geo")
                    .put("coordinates", new JSONObject().put("lat", 48.85).put("long", 2.29))));
        } finally {
            // Restores the earlier settings, or deletes the file the test created.
            if (null != saved) {
                Files.writeString(settings.toPath(), saved);
            } else {
                Files.deleteIfExists(settings.toPath());
            }
            GeocodeStandIn.stop();
        }
    }

    private static String answer(final JSONObject request) throws Exception {
        // The request JSON goes as a string in the "request" form field, next to the app token.
        return new JSONObject(ServerFixture.post("/hook/api/", Map.of("app_token", ServerFixture.TOKEN,
                "request", request.toString())).body()).getString("text");
    }
}
