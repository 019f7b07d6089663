/*
 * Stand-in for the two servers MCX talks to and that can't be had here: the user's Subsonic-style
 * music server (REST under /rest/, with the getIheartPresets, addIheartPreset and
 * removeIheartPreset methods) and iHeart's public catalog API with its live ICY streams.
 * Plain JDK, one port on 127.0.0.1, every answer computed from the request and library.tsv.
 * Run from the project's root: java stubs/StubServer.java [port] [user] [password] [library]
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class StubServer implements Closeable {

    private static final int SAMPLE_RATE = 8000;
    private static final int ICY_INTERVAL = 16000;

    private final ServerSocket socket;
    private final String user;
    private final String password;
    private final Map<String, String[]> artists = new LinkedHashMap<>();
    private final Map<String, String[]> albums = new LinkedHashMap<>();
    private final Map<String, String[]> songs = new LinkedHashMap<>();
    private final Map<String, String[]> playlists = new LinkedHashMap<>();
    private final Map<String, String[]> stations = new LinkedHashMap<>();
    /** Saved stations by id: id, name, logo, description, call letters, genres. */
    private final Map<String, String[]> presets = Collections.synchronizedMap(new LinkedHashMap<>());

    private StubServer(int port, String user, String password, Path library) throws IOException {
        this.user = user;
        this.password = password;
        for (String line : Files.readAllLines(library, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            String[] rest = Arrays.copyOfRange(f, 1, f.length);
            switch (f[0]) {
                case "artist": artists.put(f[1], rest); break;
                case "album": albums.put(f[1], rest); break;
                case "song": songs.put(f[1], rest); break;
                case "playlist": playlists.put(f[1], rest); break;
                case "station": stations.put(f[1], rest); break;
                default: throw new IOException("unknown record: " + f[0]);
            }
        }
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        for (String[] s : stations.values()) {
            if ("yes".equals(s[5])) presets.put(s[0], new String[] {s[0], s[1], logo(s[0]), s[2], s[3], s[4]});
        }
        Thread accept = new Thread(this::acceptLoop, "stub-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
    public static StubServer start(int port, String user, String password, Path library) throws IOException {
        return new StubServer(port, user, password, library);
    }

    public int port() {
        return socket.getLocalPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 4533,
                args.length > 1 ? args[1] : "demo", args.length > 2 ? args[2] : "demo",
                Path.of(args.length > 3 ? args[3] : "stubs/library.tsv"));
        System.out.println("Stand-in listening on " + server.url()
                + " (start the app with -Dmcx.iheart.api=" + server.url() + ")");
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> serve(s), "stub-request");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private void serve(Socket s) {
        try (s; InputStream in = new BufferedInputStream(s.getInputStream());
             OutputStream out = new BufferedOutputStream(s.getOutputStream())) {
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int c = h.indexOf(':');
                if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
            }
            if (request.length < 2) return;
            String target = request[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> query = parseQuery(q < 0 ? "" : target.substring(q + 1));
            route(path, query, headers, out);
        } catch (IOException ignored) {
            // The client went away.
        }
    }

    private void route(String path, Map<String, String> query, Map<String, String> headers, OutputStream out)
            throws IOException {
        if (path.startsWith("/rest/")) {
            String method = path.substring(6).replace(".view", "");
            // Only token login (u, s, t) passes here; a real Subsonic server also accepts the
            // plain password as p, which this stub treats as a wrong login.
            if (!user.equals(query.get("u")) || !token(query.get("s")).equals(query.get("t"))) {
                send(out, 200, "application/json", failed(40, "Wrong username or password"));
            } else if (method.equals("stream")) {
                stream(query.get("id"), headers.get("range"), out);
            } else if (method.equals("getCoverArt")) {
                String id = query.getOrDefault("id", "");
                // Draws a plain square in one colour from the id's hash, where a real server
                // returns the stored cover image.
                send(out, 200, "image/png", png(Math.min(parseInt(query.get("size"), 300), 600), id.hashCode()));
            } else {
                send(out, 200, "application/json", rest(method, query));
            }
        } else if (path.equals("/api/v1/catalog/searchAll")) {
            send(out, 200, "application/json", json(Map.of("stations", search(query.getOrDefault("keywords", "")))));
        } else if (path.startsWith("/api/v2/content/liveStations/")) {
            String[] s = stations.get(path.substring(path.lastIndexOf('/') + 1));
            List<Object> hits = new ArrayList<>();
            if (s != null) {
                Map<String, Object> hit = station(s, "call_letters");
                hit.put("streams", Map.of("shoutcast_stream", url() + "/live/" + s[0]));
                hits.add(hit);
            }
            send(out, 200, "application/json", json(Map.of("hits", hits)));
        } else if (path.startsWith("/live/") && stations.containsKey(path.substring(6))) {
            live(stations.get(path.substring(6)), "1".equals(headers.get("icy-metadata")), out);
        } else if (path.startsWith("/logo/")) {
            send(out, 200, "image/png", png(120, path.hashCode()));
        } else {
            send(out, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    // ---- The music server ----------------------------------------------------------------------

    private byte[] rest(String method, Map<String, String> q) {
        Map<String, Object> r = new LinkedHashMap<>();
        String id = q.getOrDefault("id", "");
        switch (method) {
            case "ping":
                break;
            case "getArtists": {
                Map<String, List<Object>> groups = new java.util.TreeMap<>();
                for (String[] a : artists.values()) {
                    groups.computeIfAbsent(a[1].substring(0, 1).toUpperCase(Locale.ROOT), k -> new ArrayList<>())
                            .add(artist(a));
                }
                List<Object> index = new ArrayList<>();
                groups.forEach((name, list) -> index.add(Map.of("name", name, "artist", list)));
                r.put("artists", Map.of("index", index));
                break;
            }
            case "getArtist": {
                String[] a = artists.get(id);
                if (a == null) return failed(70, "Artist not found");
                Map<String, Object> artist = artist(a);
                List<Object> list = new ArrayList<>();
                for (String[] al : albums.values()) if (al[1].equals(id)) list.add(album(al));
                artist.put("album", list);
                r.put("artist", artist);
                break;
            }
            // Ignores type, which Subsonic requires, and always lists albums by name from A to Z.
            case "getAlbumList2": {
                List<String[]> sorted = new ArrayList<>(albums.values());
                sorted.sort((x, y) -> x[2].compareToIgnoreCase(y[2]));
                List<Object> list = new ArrayList<>();
                int from = Math.min(parseInt(q.get("offset"), 0), sorted.size());
                for (String[] al : sorted.subList(from, Math.min(from + parseInt(q.get("size"), 10), sorted.size()))) {
                    list.add(album(al));
                }
                r.put("albumList2", Map.of("album", list));
                break;
            }
            case "getAlbum": {
                String[] al = albums.get(id);
                if (al == null) return failed(70, "Album not found");
                Map<String, Object> album = album(al);
                album.put("song", songsOf(id));
                r.put("album", album);
                break;
            }
            case "getPlaylists": {
                List<Object> list = new ArrayList<>();
                for (String[] p : playlists.values()) list.add(playlist(p));
                r.put("playlists", Map.of("playlist", list));
                break;
            }
            case "getPlaylist": {
                String[] p = playlists.get(id);
                if (p == null) return failed(70, "Playlist not found");
                Map<String, Object> playlist = playlist(p);
                List<Object> entries = new ArrayList<>();
                for (String songId : p[2].split(",")) entries.add(song(songs.get(songId)));
                playlist.put("entry", entries);
                r.put("playlist", playlist);
                break;
            }
            // Only size is read; filters a real Subsonic server applies here, such as genre or
            // fromYear, are ignored.
            case "getRandomSongs": {
                List<String[]> all = new ArrayList<>(songs.values());
                Collections.shuffle(all);
                List<Object> list = new ArrayList<>();
                for (String[] s : all.subList(0, Math.min(parseInt(q.get("size"), 10), all.size()))) list.add(song(s));
                r.put("randomSongs", Map.of("song", list));
                break;
            }
            case "getScanStatus":
                r.put("scanStatus", Map.of("scanning", false, "count", songs.size()));
                break;
            case "getSong": {
                String[] s = songs.get(id);
                if (s == null) return failed(70, "Song not found");
                r.put("song", song(s));
                break;
            }
            case "getIheartPresets": {
                List<Object> list = new ArrayList<>();
                synchronized (presets) {
                    for (String[] p : presets.values()) list.add(preset(p));
                }
                r.put("iheartPresets", Map.of("station", list));
                break;
            }
            case "addIheartPreset":
                if (id.isEmpty()) return failed(10, "Required parameter is missing: id");
                presets.put(id, new String[] {id, q.getOrDefault("name", ""), q.getOrDefault("logo", ""),
                        q.getOrDefault("description", ""), q.getOrDefault("callLetters", ""),
                        q.getOrDefault("genres", "")});
                break;
            case "removeIheartPreset":
                if (presets.remove(id) == null) return failed(70, "Station is not saved");
                break;
            // Methods a real Subsonic server has but this stub lacks, such as search3 or scrobble,
            // get error code 0 here instead of a result.
            default:
                return failed(0, "Unknown method " + method);
        }
        return ok(r);
    }

    /**
     * Replies are always JSON, whatever f asks for, whereas Subsonic answers in XML unless f=json
     * is given.
     */
    private static byte[] ok(Map<String, Object> body) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "ok");
        r.put("version", "1.16.1");
        r.putAll(body);
        return json(Map.of("subsonic-response", r));
    }

    private static byte[] failed(int code, String message) {
        return json(Map.of("subsonic-response", Map.of("status", "failed", "version", "1.16.1",
                "error", Map.of("code", code, "message", message))));
    }

    private Map<String, Object> artist(String[] a) {
        int count = 0;
        for (String[] al : albums.values()) if (al[1].equals(a[0])) count++;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", a[0]);
        m.put("name", a[1]);
        m.put("albumCount", count);
        return m;
    }

    private Map<String, Object> album(String[] al) {
        int count = 0;
        int seconds = 0;
        for (String[] s : songs.values()) {
            if (s[1].equals(al[0])) {
                count++;
                seconds += Integer.parseInt(s[4]);
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", al[0]);
        m.put("name", al[2]);
        m.put("artist", artists.get(al[1])[1]);
        m.put("artistId", al[1]);
        m.put("coverArt", "al-" + al[0]);
        m.put("songCount", count);
        m.put("duration", seconds);
        if (!"0".equals(al[3])) m.put("year", Integer.parseInt(al[3]));
        return m;
    }

    private List<Object> songsOf(String albumId) {
        List<Object> list = new ArrayList<>();
        for (String[] s : songs.values()) if (s[1].equals(albumId)) list.add(song(s));
        return list;
    }

    private Map<String, Object> song(String[] s) {
        String[] al = albums.get(s[1]);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s[0]);
        m.put("title", s[2]);
        m.put("album", al[2]);
        m.put("albumId", al[0]);
        m.put("artist", artists.get(al[1])[1]);
        m.put("track", Integer.parseInt(s[3]));
        m.put("duration", Integer.parseInt(s[4]));
        m.put("coverArt", "al-" + al[0]);
        m.put("contentType", "audio/wav");
        m.put("suffix", "wav");
        return m;
    }

    private Map<String, Object> playlist(String[] p) {
        String[] ids = p[2].split(",");
        int seconds = 0;
        for (String songId : ids) seconds += Integer.parseInt(songs.get(songId)[4]);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p[0]);
        m.put("name", p[1]);
        m.put("songCount", ids.length);
        m.put("duration", seconds);
        return m;
    }

    private static Map<String, Object> preset(String[] p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", p[0]);
        m.put("name", p[1]);
        m.put("logo", p[2]);
        m.put("description", p[3]);
        m.put("callLetters", p[4]);
        m.put("genres", p[5].isEmpty() ? List.of() : Arrays.asList(p[5].split(",")));
        return m;
    }

    /** A song as PCM WAV: a tone whose pitch follows the song id, as long as the song. */
    private void stream(String id, String range, OutputStream out) throws IOException {
        // Sends a made-up WAV tone instead of the song file, and ignores the format and maxBitRate
        // parameters a real server uses to transcode.
        String[] s = songs.get(id == null ? "" : id);
        if (s == null) {
            send(out, 404, "text/plain", "Song not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long dataLength = (long) SAMPLE_RATE * 2 * Integer.parseInt(s[4]);
        long total = 44 + dataLength;
        long from = 0;
        if (range != null && range.startsWith("bytes=")) {
            from = Math.min(Long.parseLong(range.substring(6, range.indexOf('-'))), total);
        }
        StringBuilder head = new StringBuilder(from > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n")
                .append("Content-Type: audio/wav\r\nAccept-Ranges: bytes\r\nConnection: close\r\n")
                .append("Content-Length: ").append(total - from).append("\r\n");
        if (from > 0) head.append("Content-Range: bytes ").append(from).append('-').append(total - 1).append('/').append(total).append("\r\n");
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        byte[] header = wavHeader(dataLength);
        if (from < 44) out.write(header, (int) from, (int) (44 - from));
        double hz = 220 + Math.floorMod(id.hashCode(), 440);
        byte[] buf = new byte[8192];
        for (long pos = Math.max(from, 44); pos < total; ) {
            int n = (int) Math.min(buf.length, total - pos) & ~1;
            if (n == 0) break;
            for (int i = 0; i < n; i += 2) {
                long sample = (pos - 44 + i) / 2;
                short v = (short) (6000 * Math.sin(2 * Math.PI * hz * sample / SAMPLE_RATE));
                buf[i] = (byte) v;
                buf[i + 1] = (byte) (v >> 8);
            }
            out.write(buf, 0, n);
            pos += n;
        }
        out.flush();
    }

    private static byte[] wavHeader(long dataLength) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataLength))
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataLength);
        return b.array();
    }

    // ---- iHeart ------------------------------------------------------------------------------

    private List<Object> search(String keywords) {
        String k = keywords.trim().toLowerCase(Locale.ROOT);
        List<Object> found = new ArrayList<>();
        if (k.isEmpty()) return found;
        for (String[] s : stations.values()) {
            if (String.join("\t", s[1], s[2], s[3], s[4]).toLowerCase(Locale.ROOT).contains(k)) {
                found.add(station(s, "callLetters"));
            }
        }
        return found;
    }

    private Map<String, Object> station(String[] s, String callLettersKey) {
        List<Object> genres = new ArrayList<>();
        for (String g : s[4].split(",")) if (!g.isEmpty()) genres.add(Map.of("name", g));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s[0]);
        m.put("name", s[1]);
        m.put("description", s[2]);
        m.put(callLettersKey, s[3]);
        m.put("logo", logo(s[0]));
        m.put("genres", genres);
        return m;
    }

    private String logo(String stationId) {
        return url() + "/logo/" + stationId + ".png";
    }

    /**
     * An endless live stream of one-second Matroska clusters of PCM silence, so it has no length and
     * no duration, sent as fast as the player reads it. Asked for with Icy-MetaData: 1, it carries a StreamTitle every 16000 bytes: the library's songs one after
     * another, each for its own length, starting at a song picked by the station.
     */
    private void live(String[] station, boolean icy, OutputStream out) throws IOException {
        String head = "HTTP/1.0 200 OK\r\ncontent-type: audio/x-matroska\r\nicy-name: " + station[1] + "\r\n"
                + (icy ? "icy-metaint: " + ICY_INTERVAL + "\r\n" : "") + "\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        List<String[]> playing = new ArrayList<>(songs.values());
        int song = Math.floorMod(station[0].hashCode(), playing.size());
        int secondsLeft = Integer.parseInt(playing.get(song)[4]);
        int[] sent = {0};
        String[] title = new String[1];
        OutputStream body = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                out.write(b);
                if (icy && ++sent[0] == ICY_INTERVAL) {
                    sent[0] = 0;
                    out.write(icyBlock(title[0]));
                }
            }
        };
        body.write(element(0x1A45DFA3, uint(0x4286, 1), uint(0x42F7, 1), uint(0x42F2, 4), uint(0x42F3, 8),
                element(0x4282, "matroska".getBytes(StandardCharsets.US_ASCII)), uint(0x4287, 4), uint(0x4285, 2)));
        body.write(new byte[] {0x18, 0x53, (byte) 0x80, 0x67, 0x01, -1, -1, -1, -1, -1, -1, -1}); // Segment, size unknown
        body.write(element(0x1549A966, uint(0x2AD7B1, 1_000_000)));
        body.write(element(0x1654AE6B, element(0xAE, uint(0xD7, 1), uint(0x73C5, 1), uint(0x83, 2),
                element(0x86, "A_PCM/INT/LIT".getBytes(StandardCharsets.US_ASCII)),
                element(0xE1, element(0xB5, java.nio.ByteBuffer.allocate(4).putFloat(SAMPLE_RATE).array()),
                        uint(0x9F, 1), uint(0x6264, 16)))));
        byte[] block = new byte[4 + SAMPLE_RATE * 2];
        block[0] = (byte) 0x81; // track 1; then a relative time of 0 and the key frame flag
        block[3] = (byte) 0x80;
        for (int second = 0; ; second++) {
            if (secondsLeft-- == 0) {
                song = (song + 1) % playing.size();
                secondsLeft = Integer.parseInt(playing.get(song)[4]);
            }
            String[] s = playing.get(song);
            title[0] = "title=\"" + s[2] + "\",artist=\"" + artists.get(albums.get(s[1])[1])[1] + "\"";
            body.write(element(0x1F43B675, uint(0xE7, second * 1000L), element(0xA3, block)));
            out.flush();
        }
    }

    /** An EBML element: its id, its size as an eight-byte number, then its content. */
    private static byte[] element(int id, byte[]... content) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int shift = 24; shift >= 0; shift -= 8) if ((id >>> shift) != 0) b.write(id >>> shift);
        int size = 0;
        for (byte[] c : content) size += c.length;
        b.write(1);
        b.write(java.nio.ByteBuffer.allocate(8).putLong(size).array(), 1, 7);
        for (byte[] c : content) b.writeBytes(c);
        return b.toByteArray();
    }

    private static byte[] uint(int id, long value) {
        return element(id, java.nio.ByteBuffer.allocate(8).putLong(value).array());
    }

    private static byte[] icyBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    // ---- Formats ------------------------------------------------------------------------------

    /** A square PNG of one solid colour taken from the seed. */
    private static byte[] png(int size, int seed) {
        byte[] rgb = {(byte) (64 + (seed & 0x7F)), (byte) (64 + ((seed >> 8) & 0x7F)), (byte) (64 + ((seed >> 16) & 0x7F))};
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0, p = 0; y < size; y++) {
            raw[p++] = 0;
            for (int x = 0; x < size; x++, p += 3) System.arraycopy(rgb, 0, raw, p, 3);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", ihdr.array());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static byte[] json(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder sb, Object v) {
        if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                sb.append(sep);
                write(sb, e.getKey());
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object o : (List<Object>) v) {
                sb.append(sep);
                write(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else if (v instanceof String) {
            sb.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        } else {
            sb.append(v);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> m = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) if (c != '\r') sb.append((char) c);
        return sb.toString();
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The login token for a salt: the hex MD5 of the password followed by the salt. */
    private String token(String salt) {
        try {
            return hex(java.security.MessageDigest.getInstance("MD5")
                    .digest((password + salt).getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
