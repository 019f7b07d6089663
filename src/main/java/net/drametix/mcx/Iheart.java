package net.drametix.mcx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small iHeartRadio client over its public, keyless endpoints:
 *
 * <ul>
 *   <li>search: {@code GET https://api.iheart.com/api/v1/catalog/searchAll?keywords=<q>}</li>
 *   <li>resolving a station to a playable URL:
 *       {@code GET https://api.iheart.com/api/v2/content/liveStations/<id>}, reading {@code hits[0].streams}.</li>
 * </ul>
 */
public final class Iheart {

  private static final String UA = "mcx-android";

  /** The API's base address; the system property mcx.iheart.api points it elsewhere. */
  private static final String API = System.getProperty("mcx.iheart.api", "https://api.iheart.com");

  private Iheart() {}

  /** A searchable station (ids are resolved to streams on demand). */
  public static final class Station {
    public final String id;
    public final String name;
    public final String logo;
    public final String description;
    public final String callLetters;
    public final List<String> genres;

    Station(String id, String name, String logo, String description, String callLetters, List<String> genres) {
      this.id = id != null ? id : "";
      // An empty name becomes "Station" here. The optString default in fromJson only applies when
      // the key is missing, not when it holds "".
      this.name = name != null && !name.isEmpty() ? name : "Station";
      this.logo = logo != null ? logo : "";
      this.description = description != null ? description : "";
      this.callLetters = callLetters != null ? callLetters : "";
      this.genres = genres != null ? genres : Collections.emptyList();
    }

    static Station fromJson(JSONObject s) {
      List<String> genres = new ArrayList<>();
      JSONArray g = s.optJSONArray("genres");
      // Genre entries may be objects carrying a "name" or plain strings. Empty names are dropped.
      for (int i = 0; g != null && i < g.length(); i++) {
        JSONObject o = g.optJSONObject(i);
        String name = o != null ? o.optString("name") : g.optString(i);
        if (name != null && !name.isEmpty()) genres.add(name);
      }
      return new Station(
          s.optString("id"),
          s.optString("name", "Station"),
          s.optString("logo", ""),
          s.optString("description", ""),
          s.optString("callLetters", s.optString("call_letters", "")),
          genres);
    }

    /** "What the station is" for the Now Playing view: description, else call letters, else its genres. */
    public String describe() {
      if (!description.isEmpty()) return description;
      if (!callLetters.isEmpty()) return callLetters;
      StringBuilder sb = new StringBuilder();
      for (String genre : genres) {
        if (sb.length() > 0) sb.append("  ·  ");
        sb.append(genre);
      }
      return sb.toString();
    }
  }

  /** A resolved station: its direct stream url plus the station detail returned alongside it. */
  public static final class Stream {
    public final String url;
    public final Station station;

    Stream(String url, Station station) {
      this.url = url;
      this.station = station;
    }
  }

  /** One icy now-playing update. Empty strings mean "field absent"; never null. */
  public static final class Now {
    public final String title;
    public final String artist;
    public final String artwork;

    Now(String title, String artist, String artwork) {
      this.title = title;
      this.artist = artist;
      this.artwork = artwork;
    }

    public boolean isEmpty() {
      return title.isEmpty() && artist.isEmpty();
    }
  }

  /** Public keyword search over the iHeart catalog, capped at 20 stations. */
  public static List<Station> search(String query) throws IOException {
    String url = API + "/api/v1/catalog/searchAll?keywords=" + URLEncoder.encode(query == null ? "" : query, "UTF-8");
    JSONObject payload = getJson(url);
    JSONArray stations = payload.optJSONArray("stations");
    List<Station> out = new ArrayList<>();
    // Entries without an id are skipped because resolve needs one. Skipped entries don't count
    // toward the cap of 20.
    for (int i = 0; stations != null && i < stations.length() && out.size() < 20; i++) {
      JSONObject station = stations.optJSONObject(i);
      if (station == null || station.optString("id").isEmpty()) continue;
      out.add(Station.fromJson(station));
    }
    return out;
  }

  /**
   * Resolves a station id to a playable stream URL plus its station detail, or null when the station has no
   * usable stream.
   */
  public static Stream resolve(String stationId) throws IOException {
    // stationId must be non-null, since URLEncoder rejects null.
    String url = API + "/api/v2/content/liveStations/" + URLEncoder.encode(stationId, "UTF-8");
    JSONObject payload = getJson(url);
    JSONArray hits = payload.optJSONArray("hits");
    if (hits == null || hits.length() == 0) return null;
    JSONObject hit = hits.optJSONObject(0);
    JSONObject streams = hit != null ? hit.optJSONObject("streams") : null;
    if (streams == null) return null;

    // SHOUTcast ahead of HLS, secure stream ahead of the plain one.
    String[] keys = {"secure_shoutcast_stream", "shoutcast_stream", "secure_hls_stream", "hls_stream"};
    for (String key : keys) {
      String stream = streams.optString(key, "");
      // Matches both http and https, and rejects the "" default for absent keys.
      if (stream.startsWith("http")) {
        // Build the hit's detail into the same Station model search uses; a malformed hit still returns the stream.
        JSONObject stationJson = new JSONObject();
        try {
          stationJson.put("id", stationId);
          // An empty name here still ends up as "Station" through the Station constructor.
          stationJson.put("name", hit.optString("name", ""));
          stationJson.put("logo", hit.optString("logo", ""));
          stationJson.put("description", hit.optString("description", ""));
          stationJson.put("callLetters", hit.optString("call_letters", hit.optString("callLetters", "")));
          // A null genres array leaves no key, so fromJson yields an empty genre list.
          stationJson.put("genres", hit.optJSONArray("genres"));
        } catch (JSONException e) {
          // The stream is still usable without station detail.
          return new Stream(stream, null);
        }
        return new Stream(stream, Station.fromJson(stationJson));
      }
    }
    return null;
  }

  /** The stream url for a station id, or null when the station has no usable stream. */
  public static String streamUrl(String stationId) throws IOException {
    Stream stream = resolve(stationId);
    return stream == null ? null : stream.url;
  }

  /**
   * Parses icy metadata into now-playing fields, reading the {@code title=""}, {@code artist=""} and
   * {@code amgArtworkURL=""} attributes; the plain {@code Artist - "Song"} shape is handled too. Unparseable values
   * yield an empty {@link Now}.
   */
  public static Now parseIcy(String raw) {
    String value = raw == null ? "" : raw;
    // The \b keeps a longer attribute such as subtitle="..." from matching as title.
    String explicitTitle = field(value, "\\btitle=\"([^\"]*)\"");
    String explicitArtist = field(value, "\\bartist=\"([^\"]*)\"");
    String artwork = field(value, "amgArtworkURL=\"([^\"]*)\"");

    // Either explicit attribute is enough to skip the fallback. The other field stays "".
    if (!explicitTitle.isEmpty() || !explicitArtist.isEmpty()) {
      return new Now(explicitTitle, explicitArtist, artwork);
    }

    // Fallback shape:  Artist - "Song"
    Matcher prefixed = Pattern.compile("^(?<artist>[^-]+)\\s*-\\s*(?:text=)?\"(?<title>[^\"]+)\"").matcher(value.trim());
    if (prefixed.find()) {
      return new Now(prefixed.group("title").trim(), prefixed.group("artist").trim(), artwork);
    }
    return new Now("", "", artwork);
  }

  private static String field(String raw, String pattern) {
    Matcher m = Pattern.compile(pattern).matcher(raw);
    if (!m.find()) return "";
    String v = m.group(1).trim();
    // A literal "null" value counts as absent, so Now fields stay "" rather than showing the word.
    return "null".equalsIgnoreCase(v) ? "" : v;
  }

  private static JSONObject getJson(String url) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(10000);
    conn.setReadTimeout(20000);
    conn.setRequestProperty("User-Agent", UA);
    try {
      int code = conn.getResponseCode();
      // Any non-200 reply, redirects included, is an error rather than being parsed.
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("iHeartRadio returned HTTP " + code);
      }
      try (InputStream in = conn.getInputStream();
          ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
        byte[] chunk = new byte[8192];
        int read;
        while ((read = in.read(chunk)) > 0) buf.write(chunk, 0, read);
        return new JSONObject(buf.toString("UTF-8"));
      } catch (JSONException e) {
        // Parse failures surface as IOException, so callers handle a single exception type.
        throw new IOException("iHeartRadio sent an unreadable reply");
      }
    } finally {
      // Runs on every path, including thrown errors.
      conn.disconnect();
    }
  }
}
