/*
 * Wraps a music server's REST endpoints: each public list or action method sends one request
 * through call, which builds the URL from the base address, user name, this instance's token and
 * salt, protocol version and client name, then unwraps the JSON reply or throws IOException
 * carrying the server's message. Replies are flattened into Row objects, mostly by the shared
 * albumRows and songRows helpers, so albums, tracks, artists and playlists reach the UI in one
 * shape. Stream and cover URLs are built locally with the same credentials and need no request.
 * Nothing is cached, so every list method goes to the network.
 */
package net.drametix.mcx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Speaks the Subsonic REST API under /rest/. This is a straight REST
 * client: given a server URL and login it returns whatever the server says. */
public final class Api {

    private static final String CLIENT = "MCX-Android";
    private static final String API_VERSION = "1.16.0";
    /**
     * Lowercase hex digits indexed by nibble value (0 to 15), used by hex.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final String baseUrl;
    private final String user;
    /** The login token and its salt ("t=...&s=..."), built once so every URL of this client
     *  carries the same pair; the password itself is never sent. */
    private final String auth;

    /**
     * The salt is 8 random bytes, giving 16 hex characters, and the token is the MD5 of the
     * password followed by that salt, giving 32 hex characters; both stay fixed for the life of
     * the instance. A null password is hashed as the empty string and a null user becomes "".
     */
    public Api(String baseUrl, String user, String password) {
        this.baseUrl = normalise(baseUrl);
        this.user = user == null ? "" : user.trim();

        String pass = password == null ? "" : password;
        byte[] random = new byte[8];
        new SecureRandom().nextBytes(random);
        String salt = hex(random);
        try {
            byte[] token = MessageDigest.getInstance("MD5").digest((pass + salt).getBytes(StandardCharsets.UTF_8));
            this.auth = "t=" + hex(token) + "&s=" + salt;
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so the checked exception is wrapped instead of
            // being pushed onto callers.
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() { return baseUrl; }
    public String user() { return user; }

    /* ── URL helpers ───────────────────────────────────────────────────── */

    public static String normalise(String url) {
        if (url == null) url = "";
        url = url.trim();
        if (url.isEmpty()) return url;
        /* Tolerate a missing scheme by defaulting to plain http://. */
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte v : b) {
            // The mask matters for negative bytes: 0xA3 is -93 as a Java byte, -93 >> 4 is -6, and
            // -6 & 0xF is 10, so the output is "a3" rather than a negative array index.
            sb.append(HEX[(v >> 4) & 0xF]).append(HEX[v & 0xF]);
        }
        return sb.toString();
    }

    /* ── Wire ──────────────────────────────────────────────────────────── */

    /** Calls one method, returning its unwrapped subsonic-response object.
     *  Throws IOException with a message fit to show the user. */
    private JSONObject call(String method, String... extra) throws IOException {
        StringBuilder url = new StringBuilder(baseUrl)
                .append("/rest/").append(method)
                .append("?u=").append(urlEncode(user))
                .append('&').append(auth)
                .append("&v=").append(API_VERSION)
                .append("&c=").append(CLIENT)
                .append("&f=json");
        // Extra arguments are name/value pairs; the i + 1 test drops an odd trailing name, names
        // are appended raw and only values are URL-encoded, so ("id", "42") adds "&id=42".
        for (int i = 0; i + 1 < extra.length; i += 2) {
            url.append('&').append(extra[i]).append('=')
               .append(urlEncode(extra[i + 1]));
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
        // Timeouts are in milliseconds: 8 seconds to connect, 20 seconds to read.
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("Accept", "application/json");

        try {
            int code = conn.getResponseCode();
            // Error statuses are read from the error stream, which may be null; readAll then
            // yields "", the JSON parse fails, and the caller sees the "Unexpected reply" message.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = readAll(in);

            JSONObject resp;
            try {
                resp = new JSONObject(body).getJSONObject("subsonic-response");
            } catch (JSONException e) {
                throw new IOException("Unexpected reply from " + baseUrl);
            }

            // A well-formed reply whose status is not "ok" becomes an IOException with the
            // server's error message, or "Server error" when none is given.
            if (!"ok".equals(resp.optString("status"))) {
                JSONObject err = resp.optJSONObject("error");
                String message = err != null ? err.optString("message", "Server error") : "Server error";
                throw new IOException(message);
            }
            return resp;
        } finally {
            // Runs after success and after every exception thrown above, so the connection is
            // released on all paths.
            conn.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        // A null stream counts as an empty body. The bytes are gathered first and decoded as UTF-8
        // once at the end, so a multi-byte character split across two buffer reads still decodes
        // whole.
        if (in == null) return "";
        try (InputStream stream = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    /* ── Public API ────────────────────────────────────────────────────── */

    public void ping() throws IOException {
        // Returning normally means the address and credentials worked; any failure surfaces as the
        // IOException from call.
        call("ping");
    }

    /**
     * Flattens the alphabetical index groups into one list, skipping null groups and entries; the
     * album count goes both into Row.count and into the subtitle, such as "3 albums".
     */
    public List<Row> artists() throws IOException {
        JSONObject resp = call("getArtists");
        List<Row> rows = new ArrayList<>();
        JSONObject index = resp.optJSONObject("artists");
        JSONArray groups = index == null ? null : index.optJSONArray("index");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            JSONArray artists = group == null ? null : group.optJSONArray("artist");
            for (int j = 0; artists != null && j < artists.length(); j++) {
                JSONObject artist = artists.optJSONObject(j);
                if (artist == null) continue;
                int count = artist.optInt("albumCount", 0);
                rows.add(new Row(artist.optString("id"),
                        artist.optString("name"),
                        plural(count, "album"),
                        null, null,
                        artist.optString("name"), "", null, count, false));
            }
        }
        return rows;
    }

    public List<Row> artistAlbums(String artistId) throws IOException {
        JSONObject resp = call("getArtist", "id", artistId);
        JSONObject artist = resp.optJSONObject("artist");
        JSONArray albums = artist == null ? null : artist.optJSONArray("album");
        return albumRows(albums);
    }

    public List<Row> allAlbums() throws IOException {
        List<Row> rows = new ArrayList<>();
        // The server hands out at most 500 albums a call, so the list is read a page at a time.
        for (int offset = 0; ; offset += 500) {
            JSONObject resp = call("getAlbumList2",
                    "type", "alphabeticalByName", "size", "500", "offset", String.valueOf(offset));
            JSONObject list = resp.optJSONObject("albumList2");
            JSONArray albums = list == null ? null : list.optJSONArray("album");
            rows.addAll(albumRows(albums));
            if (albums == null || albums.length() < 500) return rows;
        }
    }

    private List<Row> albumRows(JSONArray albums) {
        List<Row> rows = new ArrayList<>();
        for (int i = 0; albums != null && i < albums.length(); i++) {
            JSONObject album = albums.optJSONObject(i);
            if (album == null) continue;
            String name = album.optString("name");
            String artist = album.optString("artist");
            String year = album.optString("year", "");
            // Albums without coverArt use their own id as the cover id.
            String cover = album.optString("coverArt", album.optString("id"));
            // A missing year or "0" leaves just the artist; year "1999" gives "1999  ·  " followed
            // by the artist.
            String sub = year.isEmpty() || "0".equals(year) ? artist : year + "  ·  " + artist;
            rows.add(new Row(album.optString("id"), name, sub,
                    cover, coverUrl(cover), artist, name, null, 0, false));
        }
        return rows;
    }

    public List<Row> albumTracks(String albumId) throws IOException {
        JSONObject resp = call("getAlbum", "id", albumId);
        JSONObject album = resp.optJSONObject("album");
        // Songs lacking their own coverArt fall back to the album's cover, or to the album id when
        // the album has none.
        String fallbackArt = album == null ? albumId : album.optString("coverArt", albumId);
        return songRows(album == null ? null : album.optJSONArray("song"), fallbackArt);
    }

    public List<Row> playlists() throws IOException {
        JSONObject resp = call("getPlaylists");
        JSONObject box = resp.optJSONObject("playlists");
        JSONArray all = box == null ? null : box.optJSONArray("playlist");
        List<Row> rows = new ArrayList<>();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject pl = all.optJSONObject(i);
            if (pl == null) continue;
            int count = pl.optInt("songCount", 0);
            int secs = pl.optInt("duration", 0);
            // 12 tracks lasting 2700 seconds give "12 tracks  ·  45:00"; a zero duration drops the
            // time part.
            String sub = plural(count, "track") + (secs > 0 ? "  ·  " + clock(secs) : "");
            rows.add(new Row(pl.optString("id"), pl.optString("name"), sub,
                    null, null, "", "", null, count, false));
        }
        return rows;
    }

    public List<Row> playlistTracks(String playlistId) throws IOException {
        JSONObject resp = call("getPlaylist", "id", playlistId);
        JSONObject pl = resp.optJSONObject("playlist");
        // Playlist entries get no fallback art, so an entry without coverArt has a null cover id
        // and a null artUrl.
        return songRows(pl == null ? null : pl.optJSONArray("entry"), null);
    }

    public List<Row> randomSongs(int count) throws IOException {
        JSONObject resp = call("getRandomSongs", "size", String.valueOf(count));
        JSONObject box = resp.optJSONObject("randomSongs");
        return songRows(box == null ? null : box.optJSONArray("song"), null);
    }

    public int trackCount() throws IOException {
        JSONObject resp = call("getScanStatus");
        JSONObject status = resp.optJSONObject("scanStatus");
        // Reads the count from the scan status reply, or 0 when the field is missing.
        return status == null ? 0 : status.optInt("count", 0);
    }

    /** Looks up the album id of a song. Returns "" when unknown. */
    public String trackAlbumId(String songId) throws IOException {
        JSONObject song = call("getSong", "id", songId).optJSONObject("song");
        return song != null ? song.optString("albumId", "") : "";
    }

    private List<Row> songRows(JSONArray songs, String fallbackArt) {
        List<Row> rows = new ArrayList<>();
        for (int i = 0; songs != null && i < songs.length(); i++) {
            JSONObject song = songs.optJSONObject(i);
            if (song == null) continue;
            String cover = song.optString("coverArt", fallbackArt);
            int secs = song.optInt("duration", 0);
            String artist = song.optString("artist");
            String sub = artist + (secs > 0 ? "  ·  " + clock(secs) : "");
            rows.add(new Row(song.optString("id"), song.optString("title"), sub,
                    cover, coverUrl(cover), artist, song.optString("album"), null, 0, false));
        }
        return rows;
    }

    /* ── iHeart stations ───────────────────────────────────────────────── */

    public List<Iheart.Station> presets() throws IOException {
        JSONObject resp = call("getIheartPresets");
        JSONObject box = resp.optJSONObject("iheartPresets");
        JSONArray arr = box == null ? null : box.optJSONArray("station");
        List<Iheart.Station> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject s = arr.optJSONObject(i);
            // Stations without an id are skipped.
            if (s != null && !s.optString("id").isEmpty()) out.add(Iheart.Station.fromJson(s));
        }
        return out;
    }

    public void addPreset(Iheart.Station station) throws IOException {
        // Null station fields are sent as empty values, since urlEncode maps null to "".
        call("addIheartPreset",
                "id", station.id, "name", station.name,
                "logo", station.logo, "description", station.description,
                "callLetters", station.callLetters,
                "genres", join(station.genres));
    }

    public void removePreset(String stationId) throws IOException {
        call("removeIheartPreset", "id", stationId);
    }

    /* ── Media URLs ────────────────────────────────────────────────────── */

    public String streamUrl(String songId) {
        // Unlike call, this leaves out f=json because the reply is audio; the URL is only built
        // here, not fetched.
        return baseUrl + "/rest/stream?id=" + urlEncode(songId)
                + "&u=" + urlEncode(user) + "&" + auth
                + "&v=" + API_VERSION + "&c=" + CLIENT;
    }

    public String coverUrl(String coverId) { return coverUrl(coverId, 300); }

    public String coverUrl(String coverId, int size) {
        // A null or empty id gives a null URL, which Row.artUrl then carries as "no image".
        if (coverId == null || coverId.isEmpty()) return null;
        return baseUrl + "/rest/getCoverArt?id=" + urlEncode(coverId)
                + "&u=" + urlEncode(user) + "&" + auth
                + "&v=" + API_VERSION + "&c=" + CLIENT + "&size=" + size;
    }

    /* ── One row of any list the UI shows ──────────────────────────────── */

    public static final class Row {
        public final String id;
        public final String title;
        public final String subtitle;
        public final String coverId;
        public final String artUrl;
        public final String artist;
        public final String album;
        public final Iheart.Station station;
        public final int count;
        /**
         * The only mutable field; everything else is fixed when the row is built.
         */
        public boolean starred;

        Row(String id, String title, String subtitle, String coverId, String artUrl,
            String artist, String album, Iheart.Station station, int count, boolean starred) {
            this.id = id;
            // Title, subtitle, artist and album are never null, whereas id, coverId, artUrl and
            // station may be.
            this.title = title == null ? "" : title;
            this.subtitle = subtitle == null ? "" : subtitle;
            this.coverId = coverId;
            this.artUrl = artUrl;
            this.artist = artist == null ? "" : artist;
            this.album = album == null ? "" : album;
            this.station = station;
            this.count = count;
            this.starred = starred;
        }

        /**
         * Rows for plain menu entries have no art, no station and a zero count.
         */
        static Row menu(String id, String title, String subtitle) {
            return new Row(id, title, subtitle, null, null, "", "", null, 0, false);
        }

        /**
         * Station rows use the logo directly as the art URL with no cover id, and the saved flag
         * becomes starred.
         */
        static Row station(Iheart.Station station, boolean saved) {
            return new Row(station.id, station.name, station.describe(),
                    null, station.logo, "iHeart Radio", "", station, 0, saved);
        }
    }

    /* ── Small formatters ──────────────────────────────────────────────── */

    private static String plural(int count, String noun) {
        // 1 gives "1 album"; 0 and 2 give "0 albums" and "2 albums".
        return count + " " + noun + (count == 1 ? "" : "s");
    }

    static String clock(int seconds) {
        // 245 seconds gives "4:05"; there is no hours field, so 3725 gives "62:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static String join(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            // ["Rock", "", null, "Pop"] joins to "Rock,Pop"; empty and null items add no stray
            // commas.
            if (item == null || item.isEmpty()) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(item);
        }
        return sb.toString();
    }

    private static String urlEncode(String value) {
        try {
            // Null becomes ""; form encoding turns a space into "+". Every Java platform must
            // support UTF-8, so the fallback below is not reached in practice.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value == null ? "" : value;
        }
    }
}
