package net.drametix.mcx;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.extractor.metadata.icy.IcyInfo;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The whole player, as a media-library service.
 *
 * It serves the browse tree (artists, albums, playlists and iHeart stations)
 * to the car and other controllers, and turns picked ids into playable items.
 * iHeart stations resolve their stream URL at play time, not when the tree
 * is browsed.
 */
public class PlaybackService extends MediaLibraryService {

    private static final String TAG = "MCX";

    /**
     * Library queries, item resolution and queue building all run on these two threads, off the
     * session's thread. Station batches get their own short-lived pool.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2);

    private ExoPlayer player;
    private MediaLibrarySession session;
    private StationMetadata stationMetadata;

    @Override
    public void onCreate() {
        super.onCreate();

        player = new ExoPlayer.Builder(this)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(), /* handleAudioFocus= */ true)
                .setHandleAudioBecomingNoisy(true)   // unplug the aux cable and it stops
                .build();

        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                Log.w(TAG, "playback failed: " + error.getErrorCodeName()
                        + " / " + error.getMessage(), error);
            }

            // Every track change lands here, the car's next button included:
            // keep the repeat mode in step with the current item.
            @Override
            public void onEvents(Player p, Player.Events events) {
                // This runs on every event batch; followDial only touches the player when the mode
                // actually differs.
                followDial(p.getCurrentMediaItem());
            }

            // ICY titles from the stream go to the station metadata.
            @Override
            public void onMetadata(Metadata metadata) {
                for (int i = 0; i < metadata.length(); i++) {
                    Metadata.Entry entry = metadata.get(i);
                    // stationMetadata is assigned after this listener is added, so ICY data
                    // arriving before that is ignored.
                    if (entry instanceof IcyInfo && stationMetadata != null) {
                        stationMetadata.onIcy(((IcyInfo) entry).title);
                    }
                }
            }
        });

        // The session activity opens the app.
        PendingIntent openApp = PendingIntent.getActivity(
                this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The session sees the player through StationMetadata, so stations
        // report their live title as the now-playing metadata.
        stationMetadata = new StationMetadata(player);

        // The session gets the wrapper, not the raw player, so controllers read station metadata
        // through StationMetadata.
        session = new MediaLibrarySession.Builder(this, stationMetadata, new Library())
                .setSessionActivity(openApp)
                .build();
    }

    @Override
    public MediaLibrarySession onGetSession(MediaSession.ControllerInfo info) {
        return session;
    }

    /**
     * Re-point the repeat mode as the queue changes: a station loops through
     * the dial, everything else plays once.
     */
    private void followDial(MediaItem current) {
        // After onDestroy the player is null, and late callbacks do nothing.
        if (player == null) return;
        boolean dial = current != null && MediaIds.isStation(current.mediaId);
        int wanted = dial ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF;
        // Setting only on a change avoids an extra repeat-mode event that would come back through
        // onEvents.
        if (player.getRepeatMode() != wanted) {
            player.setRepeatMode(wanted);
            Log.d(TAG, "repeat mode " + (dial ? "all: the station dial loops" : "off"));
        }
    }

    /**
     * Stop the service when the task goes away with nothing queued; with
     * something queued it keeps running.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Closing the task while something is queued leaves playback running.
        if (player == null || player.getMediaItemCount() == 0) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (session != null) {
            session.release();
            session = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        // shutdownNow interrupts queries still running at teardown.
        worker.shutdownNow();
        super.onDestroy();
    }

    // ----------------------------------------------------------------------
    // The browse tree.
    // ----------------------------------------------------------------------

    /**
     * Browse-tree children for a parent id, sliced to the requested page.
     * Library IO: call off the session's thread.
     */
    private ImmutableList<MediaItem> children(String id, int page, int size) throws IOException {
        // The root's folders need no server and are answered even before one is configured.
        if (MediaIds.ROOT.equals(id)) {
            return page(ImmutableList.of(
                    folder(MediaIds.ARTISTS, getString(R.string.title_artists)),
                    folder(MediaIds.ALBUMS, getString(R.string.title_albums)),
                    folder(MediaIds.PLAYLISTS, getString(R.string.title_playlists)),
                    folder(MediaIds.IHEART, getString(R.string.title_iheart))), page, size);
        }

        Api api = api();
        if (api == null) {
            return ImmutableList.of();   // nothing configured yet
        }

        if (MediaIds.ARTISTS.equals(id)) {
            List<MediaItem> items = new ArrayList<>();
            for (Api.Row r : api.artists()) {
                items.add(new MediaItem.Builder()
                        .setMediaId(MediaIds.artist(r.id))
                        .setMediaMetadata(browsable(r.title, r.subtitle, r.artUrl))
                        .build());
            }
            return page(ImmutableList.copyOf(items), page, size);
        } else if (MediaIds.ALBUMS.equals(id)) {
            return page(albumItems(api, api.allAlbums()), page, size);
        } else if (MediaIds.PLAYLISTS.equals(id)) {
            List<MediaItem> items = new ArrayList<>();
            for (Api.Row r : api.playlists()) {
                items.add(new MediaItem.Builder()
                        .setMediaId(MediaIds.playlist(r.id))
                        .setMediaMetadata(browsable(r.title, r.subtitle, null))
                        .build());
            }
            return page(ImmutableList.copyOf(items), page, size);
        } else if (MediaIds.IHEART.equals(id)) {
            return page(stationItems(api), page, size);
        } else if (id.startsWith(MediaIds.ARTIST)) {
            return page(albumItems(api, api.artistAlbums(MediaIds.bare(id))), page, size);
        } else if (id.startsWith(MediaIds.ALBUM)) {
            return page(trackItems(api, api.albumTracks(MediaIds.bare(id))), page, size);
        } else if (id.startsWith(MediaIds.PLAYLIST)) {
            return page(trackItems(api, api.playlistTracks(MediaIds.bare(id))), page, size);
        }
        // Unknown parent ids give an empty list rather than an error.
        return ImmutableList.of();
    }

    private ImmutableList<MediaItem> albumItems(Api api, List<Api.Row> rows) {
        List<MediaItem> items = new ArrayList<>();
        for (Api.Row r : rows) {
            items.add(new MediaItem.Builder()
                    .setMediaId(MediaIds.album(r.id))
                    .setMediaMetadata(browsable(r.title, r.subtitle, r.artUrl))
                    .build());
        }
        return ImmutableList.copyOf(items);
    }

    private ImmutableList<MediaItem> trackItems(Api api, List<Api.Row> rows) {
        List<MediaItem> items = new ArrayList<>();
        for (Api.Row r : rows) {
            items.add(trackItem(api, r));
        }
        return ImmutableList.copyOf(items);
    }

    /**
     * One station by its media id, for onGetItem, or null if it is not a
     * known preset. Library IO: call off the session's thread.
     */
    private MediaItem stationItem(String mediaId) throws IOException {
        // Non-station ids return null without any IO. A station id fetches the whole preset list
        // to find one entry.
        if (!MediaIds.isStation(mediaId)) return null;
        Api api = api();
        if (api == null) return null;
        String id = MediaIds.bare(mediaId);
        for (MediaItem item : stationItems(api)) {
            if (id.equals(MediaIds.bare(item.mediaId))) return item;
        }
        return null;
    }

    /**
     * The iHeart presets as playable items. They carry no URI yet; the stream
     * is resolved when a station is played.
     */
    private ImmutableList<MediaItem> stationItems(Api api) throws IOException {
        List<MediaItem> items = new ArrayList<>();
        for (Iheart.Station s : api.presets()) {
            MediaMetadata.Builder meta = new MediaMetadata.Builder()
                    .setTitle(s.name)
                    .setArtist(getString(R.string.iheart_radio))
                    .setAlbumTitle(s.describe())
                    .setIsBrowsable(false)
                    .setIsPlayable(true);
            // A station with an empty logo gets no artwork.
            if (!s.logo.isEmpty()) meta.setArtworkUri(Uri.parse(s.logo));
            items.add(new MediaItem.Builder()
                    .setMediaId(MediaIds.station(s.id))
                    .setMediaMetadata(meta.build())
                    .build());
        }
        return ImmutableList.copyOf(items);
    }

    private MediaItem trackItem(Api api, Api.Row r) {
        MediaMetadata.Builder meta = new MediaMetadata.Builder()
                .setTitle(r.title)
                .setArtist(r.artist)
                .setAlbumTitle(r.album)
                .setIsBrowsable(false)
                .setIsPlayable(true);
        if (r.artUrl != null && !r.artUrl.isEmpty()) {
            meta.setArtworkUri(Uri.parse(r.artUrl));
        }
        return new MediaItem.Builder()
                .setMediaId(MediaIds.track(r.id))
                .setUri(Uri.parse(api.streamUrl(r.id)))
                .setMediaMetadata(meta.build())
                .build();
    }

    private MediaMetadata browsable(String title, String subtitle, String artUrl) {
        MediaMetadata.Builder b = new MediaMetadata.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setIsBrowsable(true)
                .setIsPlayable(false);
        if (artUrl != null && !artUrl.isEmpty()) {
            b.setArtworkUri(Uri.parse(artUrl));
        }
        return b.build();
    }

    private MediaItem folder(String id, String title) {
        return new MediaItem.Builder()
                .setMediaId(id)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(title)
                        .setIsBrowsable(true)
                        .setIsPlayable(false)
                        .build())
                .build();
    }

    /** The root and its four folders, answered without any IO; null for other ids. */
    private MediaItem knownFolder(String id) {
        if (id == null) return null;
        switch (id) {
            case MediaIds.ROOT:      return folder(MediaIds.ROOT, getString(R.string.app_name));
            case MediaIds.ARTISTS:   return folder(MediaIds.ARTISTS, getString(R.string.title_artists));
            case MediaIds.ALBUMS:    return folder(MediaIds.ALBUMS, getString(R.string.title_albums));
            case MediaIds.PLAYLISTS: return folder(MediaIds.PLAYLISTS, getString(R.string.title_playlists));
            case MediaIds.IHEART:    return folder(MediaIds.IHEART, getString(R.string.title_iheart));
            default:          return null;
        }
    }

    // ----------------------------------------------------------------------
    // Turning library ids into things that actually play.
    // ----------------------------------------------------------------------

    /** One page of an already-built list. */
    private static ImmutableList<MediaItem> page(ImmutableList<MediaItem> all, int page, int size) {
        // A page size of zero or less returns the whole list unsliced.
        if (size <= 0) return all;   // no page size requested: the whole list
        // A negative page counts as page 0, and a page past the end gives an empty list. With 25
        // items and size 10, page 2 is items 20 to 24 and page 3 is empty.
        int from = Math.min(Math.max(page, 0) * size, all.size());
        int to = Math.min(from + size, all.size());
        return ImmutableList.copyOf(all.subList(from, to));
    }

    /**
     * Attach URIs to items the car picked out of the browse tree.
     *
     * This runs on a network-allowed thread: a tap on an album expands into every
     * track, and a tap on a station resolves a live iHeart URL.
     */
    private List<MediaItem> playableItems(List<MediaItem> requested) throws IOException {
        Api api = api();
        List<MediaItem> out = new ArrayList<>();
        List<MediaItem> stations = new ArrayList<>();

        for (MediaItem item : requested) {
            String id = item.mediaId;

            // Stations are collected and appended after every other item, so a mixed pick comes
            // back with its stations last. They resolve through Iheart even when no server is
            // configured.
            if (MediaIds.isStation(id)) {
                stations.add(item);   // resolved together after the loop
                continue;
            }

            // Without a server only stations can be resolved; every other item is logged and
            // dropped.
            if (api == null) {
                Log.w(TAG, "no server configured, dropping " + id);
                continue;
            }

            if (id.startsWith(MediaIds.ALBUM)) {
                out.addAll(trackItems(api, api.albumTracks(MediaIds.bare(id))));
            } else if (id.startsWith(MediaIds.PLAYLIST)) {
                out.addAll(trackItems(api, api.playlistTracks(MediaIds.bare(id))));
            } else if (item.localConfiguration != null) {
                out.add(item);   // already playable
            } else {
                // Anything else is taken as a track and gets its stream URL from the bare id.
                out.add(item.buildUpon()
                        .setUri(Uri.parse(api.streamUrl(MediaIds.bare(id))))
                        .build());
            }
        }

        if (!stations.isEmpty()) {
            out.addAll(stationPlayables(stations));
        }
        return out;
    }

    /**
     * The given stations, resolved in parallel and kept in order. Stations
     * that do not resolve within the time limit drop out of the result.
     */
    private List<MediaItem> stationPlayables(List<MediaItem> stations) {
        MediaItem[] resolved = new MediaItem[stations.size()];
        // At most six stations resolve at once; a dial of ten presets gets six threads and the
        // last four wait for a free one.
        ExecutorService ex = Executors.newFixedThreadPool(Math.min(stations.size(), 6));
        for (int i = 0; i < stations.size(); i++) {
            final int slot = i;
            // Each task writes only its own slot, so the result keeps the dial's order without any
            // locking, and a slot left null means that station did not resolve.
            ex.execute(() -> resolved[slot] = stationPlayable(stations.get(slot)));
        }
        // shutdown lets the queued resolutions still run, and the wait below bounds the whole
        // batch at 20 seconds rather than each station.
        ex.shutdown();
        try {
            if (!ex.awaitTermination(20, TimeUnit.SECONDS)) {
                Log.w(TAG, "station dial resolution timed out, using what arrived");
            }
        } catch (InterruptedException e) {
            // Keep the interrupt visible to the caller and go on with whatever slots were filled
            // so far.
            Thread.currentThread().interrupt();
        }
        List<MediaItem> out = new ArrayList<>();
        // Unresolved stations drop out and the rest keep their order: with A, B and C where B
        // fails, the result is A, C.
        for (MediaItem item : resolved) {
            if (item != null) out.add(item);
        }
        if (out.size() < stations.size()) {
            Log.w(TAG, (stations.size() - out.size())
                    + " station(s) of the dial did not resolve");
        }
        return out;
    }

    /**
     * Resolve one iHeart preset into something the player can open now, or
     * null when it does not resolve. Name and logo come from the resolved
     * station where it has them, otherwise from the item's own metadata.
     */
    private MediaItem stationPlayable(MediaItem station) {
        Iheart.Stream resolved = null;
        try {
            resolved = Iheart.resolve(MediaIds.bare(station.mediaId));
        } catch (Exception e) {
            Log.w(TAG, "station " + station.mediaId + " did not resolve: " + e.getMessage());
        }
        // A failed or null resolution drops this station instead of queueing an item with no URI.
        if (resolved == null) return null;

        MediaMetadata own = station.mediaMetadata;
        Iheart.Station s = resolved.station;

        // The name falls back from the resolved station, to the item's own title, to the generic
        // iHeart label. The logo falls back the same way, ending in no artwork.
        String name = (s != null && !s.name.isEmpty()) ? s.name
                : own.title == null ? getString(R.string.iheart_radio) : own.title.toString();
        String logo = (s != null && !s.logo.isEmpty()) ? s.logo
                : own.artworkUri == null ? "" : own.artworkUri.toString();
        MediaMetadata.Builder meta = new MediaMetadata.Builder()
                .setTitle(name)
                .setArtist(getString(R.string.iheart_radio))
                .setAlbumTitle(s != null ? s.describe() : "")
                .setIsBrowsable(false)
                .setIsPlayable(true);
        if (!logo.isEmpty()) meta.setArtworkUri(Uri.parse(logo));

        // buildUpon keeps the preset's media id, which indexOf and StationMetadata rely on to
        // recognise the station. Only the URI and metadata are replaced.
        return station.buildUpon()
                .setUri(Uri.parse(resolved.url))
                .setMediaMetadata(meta.build())
                .build();
    }


    /**
     * The queue for a set of picked items.
     *
     * A single station queues the whole dial, starting at that station. A single
     * track queues every track of its album, starting at the track. Anything else,
     * or anything that cannot be placed that way, falls through to the flat
     * resolution. Library IO: call off the session's thread.
     */
    private MediaSession.MediaItemsWithStartPosition queue(List<MediaItem> requested,
                                                           int startIndex, long startPositionMs)
            throws IOException {
        // Only a single pick is widened into the dial or its album; several picks go straight to
        // the flat resolution.
        MediaItem tapped = requested.size() == 1 ? requested.get(0) : null;
        String tappedId = tapped == null ? null : tapped.mediaId;

        if (MediaIds.isStation(tappedId)) {
            Api api = api();
            if (api != null) {
                List<MediaItem> dial = stationPlayables(stationItems(api));
                // This matches by exact media id. It works because stationPlayable keeps the
                // preset's media id through buildUpon. If the tapped station itself failed to
                // resolve, this is -1 and the dial is not queued.
                int at = indexOf(dial, tappedId);
                if (at >= 0) {
                    Log.d(TAG, "queued the station dial: " + dial.size()
                            + " preset(s), starting at " + at);
                    // The dial starts at position 0. startPositionMs is only honoured by the flat
                    // resolution at the end.
                    return new MediaSession.MediaItemsWithStartPosition(dial, at, 0);
                }
                Log.w(TAG, "station " + tappedId + " did not resolve; not queueing the dial");
            }
        }

        // Ids with no prefix at all are treated as bare track ids, the same way playableItems
        // gives such items a stream URL.
        boolean trackish = tappedId != null
                && (MediaIds.isTrack(tappedId) || !tappedId.contains(":"));
        Api api = trackish ? api() : null;

        if (api != null) {
            String trackId = MediaIds.bare(tappedId);
            String albumId = api.trackAlbumId(trackId);
            if (albumId != null && !albumId.isEmpty()) {
                ImmutableList<MediaItem> album = trackItems(api, api.albumTracks(albumId));
                // If the track is not found in its album, the album still queues and starts at its
                // first track.
                int at = 0;
                for (int i = 0; i < album.size(); i++) {
                    if (trackId.equals(MediaIds.bare(album.get(i).mediaId))) {
                        at = i;
                        break;
                    }
                }
                // An album with no tracks falls through to the flat resolution.
                if (!album.isEmpty()) {
                    Log.d(TAG, "queued " + album.size() + " track(s) of album " + albumId);
                    return new MediaSession.MediaItemsWithStartPosition(album, at, 0);
                }
            }
        }

        List<MediaItem> resolved = playableItems(requested);
        int at = indexOf(resolved, tappedId);
        if (at < 0) {
            // If the tapped item is not in the result, the requested start index is clamped into
            // range. With 3 items, startIndex 5 becomes 2, and an empty list gives 0.
            at = Math.min(Math.max(startIndex, 0), Math.max(resolved.size() - 1, 0));
        }
        return new MediaSession.MediaItemsWithStartPosition(resolved, at, startPositionMs);
    }

    /** Index of the item with exactly this media id, or -1. */
    private static int indexOf(List<MediaItem> items, String id) {
        if (id == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            if (id.equals(items.get(i).mediaId)) return i;
        }
        return -1;
    }

    // ----------------------------------------------------------------------

    /**
     * Run a library query on the worker, and answer even on failure: an
     * exception becomes an IO error result.
     */
    private <T> ListenableFuture<LibraryResult<T>> library(Callable<LibraryResult<T>> work) {
        // The future is always completed from the worker: any exception from the query becomes
        // RESULT_ERROR_IO rather than an unanswered request.
        SettableFuture<LibraryResult<T>> result = SettableFuture.create();
        worker.execute(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                result.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_IO));
            }
        });
        return result;
    }

    private Api api() {
        String url = Prefs.url(this);
        // An empty or missing URL means nothing is configured, and callers treat the null as an
        // empty library.
        if (TextUtils.isEmpty(url)) return null;
        // A new Api is built from the current prefs on every call, so changed server settings
        // apply to the next query.
        return new Api(url, Prefs.user(this), Prefs.password(this));
    }

    // ----------------------------------------------------------------------

    private static String brief(CharSequence s) {
        if (s == null) return "(null)";
        String text = s.toString();
        // A 200-character title logs as its first 160 characters plus "...".
        return text.length() <= 160 ? text : text.substring(0, 160) + "...";
    }

    /**
     * The player as the session sees it. While a station plays, its metadata
     * shows the live ICY title, artist and artwork, falling back to the
     * station's own name and logo.
     */
    private final class StationMetadata extends ForwardingPlayer {
        /**
         * Starts empty so the first station seen always fills the card.
         */
        private String cardId = "";
        private CharSequence cardTitle;
        private CharSequence cardArtist;
        private Uri cardArt;
        private Iheart.Now live = new Iheart.Now("", "", "");
        /**
         * Each station's own metadata as first seen, before a live title replaced its item in the
         * queue, so a station returned to shows its name and logo again.
         */
        private final Map<String, MediaMetadata> cards = new HashMap<>();

        StationMetadata(Player wrapped) {
            super(wrapped);
        }

        @Override
        public MediaMetadata getMediaMetadata() {
            MediaItem current = getCurrentMediaItem();
            if (current == null || !MediaIds.isStation(current.mediaId)) {
                return super.getMediaMetadata();
            }
            remember(current);
            return render();
        }

        private void remember(MediaItem station) {
            // The card is only refilled when the station changes, so repeated getMediaMetadata
            // calls keep the live title already received.
            if (station.mediaId.equals(cardId)) return;   // same station as before
            MediaMetadata meta = cards.computeIfAbsent(station.mediaId, id -> station.mediaMetadata);
            cardId = station.mediaId;
            cardTitle = meta.title == null ? getString(R.string.iheart_radio) : meta.title;
            cardArtist = meta.artist == null ? getString(R.string.iheart_radio) : meta.artist;
            cardArt = meta.artworkUri;
            // Without this reset, the previous station's song title would show on the new station.
            live = new Iheart.Now("", "", "");   // a new station starts without a live title
        }

        private MediaMetadata render() {
            MediaMetadata.Builder b = new MediaMetadata.Builder()
                    .setTitle(live.title.isEmpty() ? cardTitle : live.title)
                    .setArtist(live.artist.isEmpty() ? cardArtist : live.artist)
                    .setAlbumTitle(cardTitle)   // the station's name is the album's name
                    .setIsBrowsable(false)
                    .setIsPlayable(true);
            // Live artwork from the stream wins when present; otherwise the station logo is used,
            // and with neither no artwork is set.
            Uri art = live.artwork.isEmpty() ? cardArt : Uri.parse(live.artwork);
            if (art != null) b.setArtworkUri(art);
            return b.build();
        }

        /** An ICY title arrived; the current station item follows it. */
        void onIcy(String title) {
            MediaItem current = getCurrentMediaItem();
            if (current == null || !MediaIds.isStation(current.mediaId)) return;
            remember(current);

            Iheart.Now parsed = Iheart.parseIcy(title);
            // The same ICY title repeated by the stream changes nothing and triggers no item
            // replacement.
            if (parsed.title.equals(live.title)
                    && parsed.artist.equals(live.artist)
                    && parsed.artwork.equals(live.artwork)) {
                return;
            }
            live = parsed;

            MediaMetadata meta = render();
            MediaMetadata in = current.mediaMetadata;
            // Replacing the item notifies every controller and fires onEvents, so this is skipped
            // when title, artist and artwork would come out the same.
            if (TextUtils.equals(meta.title, in.title) && TextUtils.equals(meta.artist, in.artist)
                    && (meta.artworkUri == null
                        ? in.artworkUri == null : meta.artworkUri.equals(in.artworkUri))) {
                return;   // nothing visible changed
            }
            int at = getCurrentMediaItemIndex();
            // No current index means there is no item to replace.
            if (at == C.INDEX_UNSET) return;
            // The replacement goes to the underlying player, so the queue itself carries the live
            // metadata. That is also what onGetItem and resumption hand back for this item.
            PlaybackService.this.player.replaceMediaItem(at, current.buildUpon().setMediaMetadata(meta).build());
            Log.d(TAG, "station now: " + brief(meta.title) + " / " + brief(meta.artist));
        }
    }

    private final class Library implements MediaLibrarySession.Callback {

        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
                MediaLibrarySession session, MediaSession.ControllerInfo browser,
                LibraryParams params) {
            return Futures.immediateFuture(LibraryResult.ofItem(
                    folder(MediaIds.ROOT, getString(R.string.app_name)), params));
        }

        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetItem(
                MediaLibrarySession session, MediaSession.ControllerInfo browser, String mediaId) {
            // Queued items and the fixed folders answer at once; only a
            // station lookup needs IO, and that runs on the worker.
            MediaItem queued = queued(mediaId);
            // Items already in the queue are answered from the player, with their resolved URI and
            // any live station metadata, before any lookup.
            if (queued != null) {
                return Futures.immediateFuture(LibraryResult.ofItem(queued, null));
            }
            MediaItem known = knownFolder(mediaId);
            if (known != null) {
                return Futures.immediateFuture(LibraryResult.ofItem(known, null));
            }
            return library(() -> {
                MediaItem item = stationItem(mediaId);
                return item == null
                        ? LibraryResult.ofError(LibraryResult.RESULT_ERROR_NOT_SUPPORTED)
                        : LibraryResult.ofItem(item, null);
            });
        }

        /** The item with this id in the player's queue, or null. */
        private MediaItem queued(String mediaId) {
            if (player == null || mediaId == null) return null;
            for (int i = 0; i < player.getMediaItemCount(); i++) {
                MediaItem item = player.getMediaItemAt(i);
                if (mediaId.equals(item.mediaId)) return item;
            }
            return null;
        }

        @Override
        public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
                MediaLibrarySession session, MediaSession.ControllerInfo browser,
                String parentId, int page, int pageSize, LibraryParams params) {
            // Slicing happens inside children(), on the worker.
            return library(() -> LibraryResult.ofItemList(
                    children(parentId, page, pageSize), params));
        }

        @Override
        public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onPlaybackResumption(
                MediaSession session, MediaSession.ControllerInfo controller) {
            // Resume with whatever is still queued, from the start of the current item.
            if (player == null || player.getMediaItemCount() == 0) {
                // A failed future tells the session that there is nothing to resume.
                return Futures.immediateFailedFuture(new UnsupportedOperationException("nothing to resume"));
            }
            List<MediaItem> items = new ArrayList<>();
            for (int i = 0; i < player.getMediaItemCount(); i++) {
                items.add(player.getMediaItemAt(i));
            }
            return Futures.immediateFuture(new MediaSession.MediaItemsWithStartPosition(
                    items, player.getCurrentMediaItemIndex(), /* startPositionMs= */ 0));
        }

        /** Resolves the picked items into playable ones on the worker. */
        @Override
        public ListenableFuture<List<MediaItem>> onAddMediaItems(
                MediaSession session, MediaSession.ControllerInfo browser,
                List<MediaItem> mediaItems) {
            SettableFuture<List<MediaItem>> result = SettableFuture.create();
            worker.execute(() -> {
                try {
                    List<MediaItem> resolved = playableItems(mediaItems);
                    Log.d(TAG, "car asked for " + mediaItems.size() + " item(s), resolved " + resolved.size());
                    result.set(resolved);
                } catch (Exception e) {
                    Log.w(TAG, "could not resolve media items for the car", e);
                    // The failure reaches the controller as a failed future; nothing is added.
                    result.setException(e);
                }
            });
            return result;
        }

        /**
         * Builds the queue with queue() on the worker; if that fails, falls back
         * to the flat resolution of the picked items.
         */
        @Override
        public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onSetMediaItems(
                MediaSession session, MediaSession.ControllerInfo browser,
                List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
            SettableFuture<MediaSession.MediaItemsWithStartPosition> result = SettableFuture.create();
            worker.execute(() -> {
                try {
                    result.set(queue(mediaItems, startIndex, startPositionMs));
                } catch (Exception e) {
                    // Any failure in queue() falls back to resolving just the picked items. If
                    // that fails too, the exception goes back to the controller.
                    Log.w(TAG, "could not queue the album; playing the item alone", e);
                    try {
                        List<MediaItem> resolved = playableItems(mediaItems);
                        // Clamped the same way as in queue(): startIndex 4 with 2 resolved items
                        // starts at 1.
                        int at = Math.min(Math.max(startIndex, 0), Math.max(resolved.size() - 1, 0));
                        result.set(new MediaSession.MediaItemsWithStartPosition(
                                resolved, at, startPositionMs));
                    } catch (Exception e2) {
                        result.setException(e2);
                    }
                }
            });
            return result;
        }

    }

}
