/*
 * Checks how the Iheart class parses stations, filters search results and reads ICY titles. A
 * static HttpServer on a loopback port answers every request with the same 25 stations, and its
 * address is put into the mcx.iheart.api system property before any test calls Iheart. fromJson,
 * describe and parseIcy are tested on fixed input with no server involved.
 */
package net.drametix.mcx;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Iheart's station model, ICY parsing and search rules. */
public class IheartTest {

    /** Answers every search with 25 stations, the 1st and 4th of them without an id. */
    private static final HttpServer API;

    static {
        try {
            // Port 0 picks a free loopback port, and a backlog of 0 leaves the system default in
            // place.
            API = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        API.createContext("/", exchange -> {
            StringBuilder stations = new StringBuilder();
            for (int i = 0; i < 25; i++) {
                // Stations 0 and 3 get no id field; every other station gets its index as a
                // numeric id.
                String id = i == 0 || i == 3 ? "" : "\"id\":" + i + ",";
                // A comma goes before every entry except the first, which keeps the JSON array
                // valid.
                stations.append(i == 0 ? "" : ",").append("{").append(id).append("\"name\":\"S").append(i).append("\"}");
            }
            byte[] body = ("{\"stations\":[" + stations + "]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        API.start();
        // Read once, when Iheart is first used in this class loader.
        System.setProperty("mcx.iheart.api", "http://127.0.0.1:" + API.getAddress().getPort());
    }

    @Test
    public void searchSkipsStationsWithoutIdAndKeepsTwenty() throws IOException {
        List<Iheart.Station> found = Iheart.search("anything");
        // Of 25 stations, 23 have ids, and search keeps the first 20 of those, so the ids run 1,
        // 2, 4 and on to 21.
        assertEquals(20, found.size());
        assertEquals("1", found.get(0).id);
        assertEquals("2", found.get(1).id);
        assertEquals("4", found.get(2).id);
        assertEquals("21", found.get(19).id);
    }

    @Test
    public void stationFromJsonAndWhatItIs() throws Exception {
        Iheart.Station s = Iheart.Station.fromJson(new JSONObject(
                "{\"id\":7,\"name\":\"\",\"call_letters\":\"KXYZ\",\"genres\":[{\"name\":\"Rock\"},\"Pop\",{\"name\":\"\"}]}"));
        assertEquals("7", s.id);
        // An empty name falls back to Station. Genres accept objects with a name or plain strings,
        // and an entry with an empty name is dropped.
        assertEquals("Station", s.name);
        assertEquals("KXYZ", s.callLetters);
        assertEquals(Arrays.asList("Rock", "Pop"), s.genres);
        // With no description, describe uses the call letters; the next case shows a description
        // winning over callLetters.
        assertEquals("KXYZ", s.describe());
        assertEquals("Late jazz", Iheart.Station.fromJson(new JSONObject(
                "{\"description\":\"Late jazz\",\"callLetters\":\"KJAZ\"}")).describe());
        // With only genres, describe joins them with a spaced dot; with every field null, it
        // returns an empty string.
        assertEquals("Rock  ·  Pop", new Iheart.Station("1", "A", "", "", "", Arrays.asList("Rock", "Pop")).describe());
        assertEquals("", new Iheart.Station("1", "A", null, null, null, null).describe());
    }

    @Test
    public void icyTitlesInEachShape() {
        // Quoted key-value ICY text yields the title, the artist and the artwork URL; an unknown
        // key such as subtitle is ignored.
        Iheart.Now both = Iheart.parseIcy("title=\"Blue Hour\",artist=\"Aurora Lane\",amgArtworkURL=\"http://a/b.jpg\"");
        assertEquals("Blue Hour|Aurora Lane|http://a/b.jpg", both.title + "|" + both.artist + "|" + both.artwork);
        Iheart.Now artistOnly = Iheart.parseIcy("subtitle=\"x\",artist=\"Solo\"");
        assertEquals("|Solo", artistOnly.title + "|" + artistOnly.artist);
        // Plain text in the form Artist - "Title" is split at the dash, with quotes and outer
        // spaces removed.
        Iheart.Now plain = Iheart.parseIcy(" Brass Harbor - \"Last Ferry\" ");
        assertEquals("Last Ferry|Brass Harbor", plain.title + "|" + plain.artist);
        // Values spelled null in any letter case count as missing, so the result is empty, the
        // same as for noise or a null input.
        Iheart.Now nulls = Iheart.parseIcy("title=\"null\",artist=\"NULL\"");
        assertEquals(true, nulls.isEmpty());
        assertEquals(true, Iheart.parseIcy("just noise").isEmpty());
        assertEquals(true, Iheart.parseIcy(null).isEmpty());
    }
}
