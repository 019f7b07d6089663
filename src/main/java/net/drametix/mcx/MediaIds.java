package net.drametix.mcx;

/**
 * Media id prefixes and helpers. Prefixed ids end in a colon, so the bare id is everything after the first colon.
 */
final class MediaIds {
  private MediaIds() {}

  /**
   * Container ids have no colon, so bare() returns them unchanged.
   */
  static final String ROOT = "root";
  static final String ARTISTS = "artists";
  static final String ALBUMS = "albums";
  static final String PLAYLISTS = "playlists";
  static final String IHEART = "iheart";
  /**
   * Each prefix includes its colon, so bare() strips exactly the prefix.
   */
  static final String ARTIST = "artist:";
  static final String ALBUM = "album:";
  static final String PLAYLIST = "playlist:";
  static final String TRACK = "track:";
  static final String STATION = "station:";

  static String artist(String id) {
    return ARTIST + id;
  }

  static String album(String id) {
    return ALBUM + id;
  }

  static String playlist(String id) {
    return PLAYLIST + id;
  }

  static String track(String id) {
    return TRACK + id;
  }

  static String station(String stationId) {
    return STATION + stationId;
  }

  static boolean isStation(String mediaId) {
    return mediaId != null && mediaId.startsWith(STATION);
  }

  static boolean isTrack(String mediaId) {
    return mediaId != null && mediaId.startsWith(TRACK);
  }

  /** The part after the first colon: {@code station:123} becomes {@code 123}; null becomes "". */
  static String bare(String mediaId) {
    if (mediaId == null) {
      return "";
    }
    // Only the first colon splits, so "track:a:b" becomes "a:b".
    int c = mediaId.indexOf(':');
    return c < 0 ? mediaId : mediaId.substring(c + 1);
  }
}
