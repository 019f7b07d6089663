/*
 * Runs Api against one StubServer, started on a free port from stubs/library.tsv and shared by
 * every test through static fields. The server is set up before the class and closed after it.
 * Each test checks how Api turns the server's replies into rows, subtitles, error messages, signed
 * URLs, paged lists and formatted text.
 */
package net.drametix.mcx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StubServer;

/** Api's reading of the server's replies, against the stand-in. */
public class ApiTest {

    private static StubServer server;
    private static Api api;

    @BeforeClass
    public static void start() throws IOException {
        // Port 0 lets the system pick a free port, so server.url() is the only way to learn the
        // address Api must use.
        server = StubServer.start(0, "demo", "pw", Path.of("stubs/library.tsv"));
        api = new Api(server.url(), "demo", "pw");
    }

    @AfterClass
    public static void stop() throws IOException {
        server.close();
    }

    @Test
    public void readsArtistsAcrossIndexGroupsWithPluralCounts() throws IOException {
        List<Api.Row> artists = api.artists();
        assertEquals(3, artists.size());
        assertEquals("Cinder Fields", artists.get(2).title);
        // Plural and singular subtitles come from the count: the first artist has 2 albums, and
        // the second has 1 and keeps the singular word.
        assertEquals("2 albums", artists.get(0).subtitle);
        assertEquals("1 album", artists.get(1).subtitle);
        assertEquals(2, artists.get(0).count);
    }

    @Test
    public void subtitlesShowYearDurationAndCount() throws IOException {
        List<Api.Row> albums = api.artistAlbums("ar1");
        // An album with a year puts it before the artist, joined by two spaces around a middle
        // dot; the second album shows the artist alone.
        assertEquals("2019  ·  Aurora Lane", albums.get(0).subtitle);
        assertEquals("Aurora Lane", albums.get(1).subtitle);
        assertEquals("Aurora Lane  ·  0:52", api.albumTracks("al1").get(0).subtitle);
        assertEquals("4 tracks  ·  3:11", api.playlists().get(0).subtitle);
        assertEquals("al1", api.trackAlbumId("s2"));
    }

    @Test
    public void errorRepliesBecomeTheirMessage() {
        IOException login = assertThrows(IOException.class, () -> new Api(server.url(), "demo", "nope").ping());
        assertEquals("Wrong username or password", login.getMessage());
        // A path the server does not answer with JSON makes ping fail, with a message naming the
        // full address that was tried.
        IOException notJson = assertThrows(IOException.class, () -> new Api(server.url() + "/nothing", "demo", "pw").ping());
        assertEquals("Unexpected reply from " + server.url() + "/nothing", notJson.getMessage());
    }

    @Test
    public void loginGoesAsASaltedTokenNotThePassword() {
        for (String url : new String[] {api.streamUrl("s1"), api.coverUrl("al-al1")}) {
            // Neither the stream nor the cover URL may carry the password as p; each must carry a
            // 32-hex-digit t and a hex s between other parameters.
            assertFalse(url, url.contains("&p="));
            assertTrue(url, url.matches(".*&t=[0-9a-f]{32}&s=[0-9a-f]+&.*"));
        }
    }

    @Test
    public void allAlbumsReadsEveryPage() throws IOException {
        StringBuilder library = new StringBuilder("artist\tar1\tMany\n");
        // Builds a temporary library of 501 albums so allAlbums must gather them all; %03d pads
        // the names, so index 500 is titled Album 500.
        for (int i = 0; i < 501; i++) library.append(String.format("album\tal%d\tar1\tAlbum %03d\t0\n", i, i));
        Path file = Files.createTempFile("library", ".tsv");
        Files.writeString(file, library);
        // try-with-resources closes this second server, and finally deletes the temporary file
        // even when an assertion fails.
        try (StubServer big = StubServer.start(0, "demo", "pw", file)) {
            List<Api.Row> albums = new Api(big.url(), "demo", "pw").allAlbums();
            assertEquals(501, albums.size());
            assertEquals("Album 500", albums.get(500).title);
        } finally {
            Files.delete(file);
        }
    }

    @Test
    public void formatsAddressesAndClocks() {
        assertEquals("", Api.normalise(null));
        assertEquals("http://host:4040", Api.normalise("  host:4040// "));
        assertEquals("https://host", Api.normalise("https://host/"));
        // clock shows minutes past 60 with no hour field: 3661 seconds is 61 minutes and 1 second,
        // giving 61:01.
        assertEquals("61:01", Api.clock(3661));
        assertEquals("", MediaIds.bare(null));
        // bare removes only the text up to the first colon, so track:a:b keeps a:b, and an id with
        // no colon comes back whole.
        assertEquals("a:b", MediaIds.bare("track:a:b"));
        assertEquals("root", MediaIds.bare("root"));
    }
}
