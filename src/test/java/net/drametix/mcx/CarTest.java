/*
 * Drives PlaybackService through a media3 MediaBrowser, connected the way a car connects, using
 * the Harness rule for a fresh StubServer and the bound service. connect can save a server login
 * in Prefs, then binds the service, builds the browser and attaches a Harness.Events recorder.
 * Every later step pumps the main looper through waitUntil, because Robolectric runs the posted
 * callbacks only when that looper is idled. The tests cover the browse tree under root, paging,
 * lookup by id, how picked items expand into a queue, repeat mode for stations, the ICY card and
 * playback resumption.
 */
package net.drametix.mcx;

import static net.drametix.mcx.Harness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ComponentName;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionToken;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PlaybackService's car jobs, run through a media3 MediaBrowser as a car would. */
@RunWith(RobolectricTestRunner.class)
public class CarTest {

    @Rule
    public final Harness host = new Harness();

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaBrowser browser;
    private final Harness.Events events = new Harness.Events();

    private void connect(boolean withServer) throws Exception {
        // When no login is saved, the service has no server to ask, which
        // withNoServerTheRootStillListsItsFolders depends on.
        if (withServer) Prefs.save(app, host.server.url(), Harness.USER, Harness.PASSWORD);
        // Binding comes first, so the SessionToken built next reaches the service that Robolectric
        // created and registered for binding.
        host.bindService();
        ListenableFuture<MediaBrowser> future = new MediaBrowser.Builder(app,
                new SessionToken(app, new ComponentName(app, PlaybackService.class))).buildAsync();
        // The future completes only while the main looper runs, so the looper is pumped until it
        // is done; calling get first could wait forever.
        waitUntil("browser", future::isDone);
        browser = future.get();
        browser.addListener(events);
    }

    @After
    public void release() {
        // browser stays null when connect failed before building it, so there is nothing to
        // release.
        if (browser != null) browser.release();
    }

    private <T> LibraryResult<T> result(ListenableFuture<LibraryResult<T>> future) throws Exception {
        waitUntil("library", future::isDone);
        return future.get();
    }

    private ImmutableList<MediaItem> children(String id, int page, int size) throws Exception {
        // Page and size go straight to getChildren; any result code other than success fails the
        // test here instead of yielding an empty list.
        LibraryResult<ImmutableList<MediaItem>> r = result(browser.getChildren(id, page, size, null));
        assertEquals(LibraryResult.RESULT_SUCCESS, r.resultCode);
        return r.value;
    }

    private ImmutableList<MediaItem> children(String id) throws Exception {
        return children(id, 0, 100);
    }

    private MediaItem child(String parent, String title) throws Exception {
        // String.valueOf turns a CharSequence title, which may be null, into text for comparison.
        // A title that is not found fails the test, naming the parent.
        for (MediaItem item : children(parent)) if (title.equals(String.valueOf(item.mediaMetadata.title))) return item;
        throw new AssertionError(title + " not in " + parent);
    }

    private static List<String> titles(List<MediaItem> items) {
        List<String> out = new ArrayList<>();
        for (MediaItem item : items) out.add(String.valueOf(item.mediaMetadata.title));
        return out;
    }

    private List<String> queue() {
        List<String> ids = new ArrayList<>();
        // Reads the queue as the browser sees it, which catches up with the service only as the
        // looper is pumped.
        for (int i = 0; i < browser.getMediaItemCount(); i++) ids.add(browser.getMediaItemAt(i).mediaId);
        return ids;
    }

    /** Plays the picks and waits for the queue to hold the expected ids. */
    private void play(List<MediaItem> picks, int startIndex, String... expected) {
        // Starts at 0 ms. The expected ids are the queue after the service resolves the picks, and
        // that queue can be longer than the list that was picked.
        browser.setMediaItems(picks, startIndex, 0);
        browser.prepare();
        browser.play();
        // Polls because the service resolves picks asynchronously; on timeout the message lists
        // the expected ids through Arrays.toString.
        waitUntil(Arrays.toString(expected), () -> queue().equals(Arrays.asList(expected)));
    }

    private void play(MediaItem pick, String... expected) {
        play(List.of(pick), 0, expected);
    }

    @Test
    public void browsesTheRootAndItsFolders() throws Exception {
        connect(true);
        MediaItem root = result(browser.getLibraryRoot(null)).value;
        assertEquals("root", root.mediaId);
        // The root lists these four folders in this order; the children of Radio are read under
        // the id iheart.
        assertEquals(Arrays.asList("Artists", "Albums", "Playlists", "Radio"), titles(children("root")));

        ImmutableList<MediaItem> artists = children("artists");
        assertEquals(Arrays.asList("Aurora Lane", "Brass Harbor", "Cinder Fields"), titles(artists));
        assertEquals("2 albums", String.valueOf(artists.get(0).mediaMetadata.subtitle));
        assertEquals("1 album", String.valueOf(artists.get(1).mediaMetadata.subtitle));
        assertEquals(Arrays.asList("Dockside", "Ember", "Northern Lights", "Slow Tide"), titles(children("albums")));
        ImmutableList<MediaItem> playlists = children("playlists");
        assertEquals(Arrays.asList("Road Trip", "Quiet Evening"), titles(playlists));
        // The two tracks of Quiet Evening add up to 113 seconds, which clock shows as 1:53 after
        // the count.
        assertEquals("2 tracks  ·  1:53", String.valueOf(playlists.get(1).mediaMetadata.subtitle));
        ImmutableList<MediaItem> stations = children("iheart");
        assertEquals(Arrays.asList("Coastline FM", "Jazz After Dark"), titles(stations));
        assertTrue(stations.get(0).mediaMetadata.isPlayable);
    }

    @Test
    public void browsesAnArtistAnAlbumAndAPlaylist() throws Exception {
        connect(true);
        assertEquals(Arrays.asList("Northern Lights", "Slow Tide"), titles(children("artist:ar1")));
        ImmutableList<MediaItem> tracks = children("album:al1");
        assertEquals(Arrays.asList("First Light", "Polar Drift", "Blue Hour"), titles(tracks));
        assertTrue(tracks.get(0).mediaMetadata.isPlayable);
        // The artwork points at the server's getCoverArt path with the album's cover id al-al1.
        assertTrue(String.valueOf(tracks.get(0).mediaMetadata.artworkUri).contains("/rest/getCoverArt?id=al-al1"));
        assertEquals(Arrays.asList("Blue Hour", "Low Water"), titles(children("playlist:pl2")));
    }

    @Test
    public void pagesSliceTheList() throws Exception {
        connect(true);
        // Page 1 of size 2 skips the first two of four albums; page 2 would start at item 4, past
        // the end, so it comes back empty with success.
        assertEquals(Arrays.asList("Northern Lights", "Slow Tide"), titles(children("albums", 1, 2)));
        assertTrue(children("albums", 2, 2).isEmpty());
    }

    @Test
    public void getsOneItemById() throws Exception {
        connect(true);
        assertEquals("Albums", String.valueOf(result(browser.getItem("albums")).value.mediaMetadata.title));
        assertEquals("Coastline FM", String.valueOf(result(browser.getItem("station:5001")).value.mediaMetadata.title));
        // An unknown station id returns a code other than success instead of an item.
        assertNotEquals(LibraryResult.RESULT_SUCCESS, result(browser.getItem("station:9999")).resultCode);

        // Playing Smoulder queues its album, s9 and s10, and getItem then finds s10 by its track:
        // id.
        play(child("album:al4", "Smoulder"), "track:s9", "track:s10");
        MediaItem queued = result(browser.getItem("track:s10")).value;
        assertEquals("Smoulder", String.valueOf(queued.mediaMetadata.title));
    }

    @Test
    public void withNoServerTheRootStillListsItsFolders() throws Exception {
        connect(false);
        // With no server saved, the root still returns its four folders, and a folder that needs
        // the server comes back empty with success.
        assertEquals(4, children("root").size());
        assertTrue(children("artists").isEmpty());
    }

    @Test
    public void pickedTrackQueuesItsAlbumFromThatTrack() throws Exception {
        connect(true);
        // Picking Polar Drift queues the whole album, s1 to s3, but playback starts at s2: the
        // first transition reported is s2, and s1 never appears.
        play(child("album:al1", "Polar Drift"), "track:s1", "track:s2", "track:s3");
        waitUntil("playing", () -> events.played);
        assertEquals("track:s2", events.items.get(0));
        assertFalse(events.items.contains("track:s1"));
    }

    @Test
    public void pickedStationQueuesTheDialInRepeatAll() throws Exception {
        connect(true);
        // Picking one station queues every station on the dial, and playback ends up on the one
        // that was picked, 5002, as the last transition shows.
        play(child("iheart", "Jazz After Dark"), "station:5001", "station:5002");
        assertEquals("station:5002", events.items.get(events.items.size() - 1));
        // Stations switch the player to repeat all, and a later track pick sets it back to off.
        waitUntil("repeat all", () -> browser.getRepeatMode() == Player.REPEAT_MODE_ALL);

        play(child("album:al4", "Kindling"), "track:s9", "track:s10");
        waitUntil("repeat off", () -> browser.getRepeatMode() == Player.REPEAT_MODE_OFF);
    }

    @Test
    public void pickedAlbumOrPlaylistPlaysAllOfIt() throws Exception {
        connect(true);
        // A picked album or playlist expands to all its tracks, in order.
        play(child("albums", "Ember"), "track:s9", "track:s10");
        play(child("playlists", "Quiet Evening"), "track:s3", "track:s5");
    }

    @Test
    public void severalPicksResolveFlatWithStationsLast() throws Exception {
        connect(true);
        // With several picks, each one resolves on its own: the track stays a single track rather
        // than its album, the playlist expands to s3 and s5, and the station stays one station and
        // moves after every track. Start index 1 is First Light, now at index 0.
        play(Arrays.asList(child("iheart", "Coastline FM"), child("album:al1", "First Light"),
                child("playlists", "Quiet Evening")), 1, "track:s1", "track:s3", "track:s5", "station:5001");
    }

    @Test
    public void addedItemsResolveTheSameWay() throws Exception {
        connect(true);
        play(child("album:al4", "Kindling"), "track:s9", "track:s10");
        // Added items follow the rule for several picks: the playlist expands, and the single
        // station is added last rather than the whole dial.
        browser.addMediaItems(Arrays.asList(child("playlists", "Quiet Evening"), child("iheart", "Jazz After Dark")));
        waitUntil("added", () -> queue().equals(Arrays.asList(
                "track:s9", "track:s10", "track:s3", "track:s5", "station:5002")));
    }

    @Test
    public void stationIcyTitleBecomesTheItemsTitleAndArtist() throws Exception {
        connect(true);
        play(child("iheart", "Coastline FM"), "station:5001", "station:5002");
        // The first card is the station's own, and a second card appears once the stream's ICY
        // title arrives.
        waitUntil("icy title", () -> events.cards.size() > 1);
        // Before any title arrives, the card shows the station name, a fixed artist string and the
        // station's description as the album.
        assertEquals("Coastline FM / iHeart Radio / Hits from the coast", events.cards.get(0));
        String[] icy = events.cards.get(1).split(" / ");
        // The ICY title replaces the title and artist, and the station name moves into the album
        // slot.
        assertNotEquals("Coastline FM", icy[0]);
        assertNotEquals("iHeart Radio", icy[1]);
        assertEquals("Coastline FM", icy[2]);
    }

    @Test
    public void resumptionHandsBackTheQueueLeft() throws Exception {
        connect(true);
        PlaybackService service = host.service();
        MediaSession session = service.onGetSession(null);
        // The service's private Library callback is built through reflection, so
        // onPlaybackResumption can be called directly with a connected controller.
        MediaSession.Callback library = (MediaSession.Callback) Harness.construct(
                "net.drametix.mcx.PlaybackService$Library", service);
        MediaSession.ControllerInfo car = session.getConnectedControllers().get(0);

        play(child("album:al4", "Kindling"), "track:s9", "track:s10");
        browser.pause();
        // Resumption hands back the queue that was left: two items with s10 second, starting at
        // the index where the session's player stands.
        ListenableFuture<MediaSession.MediaItemsWithStartPosition> left = library.onPlaybackResumption(session, car, false);
        waitUntil("resumption", left::isDone);
        assertEquals(2, left.get().mediaItems.size());
        assertEquals("track:s10", left.get().mediaItems.get(1).mediaId);
        assertEquals(session.getPlayer().getCurrentMediaItemIndex(), left.get().startIndex);

        // Once the queue is cleared, resumption fails its future instead of returning an empty
        // list, and get reports that as ExecutionException.
        browser.clearMediaItems();
        waitUntil("cleared", () -> service.onGetSession(null).getPlayer().getMediaItemCount() == 0);
        ListenableFuture<MediaSession.MediaItemsWithStartPosition> none = library.onPlaybackResumption(session, car, false);
        waitUntil("nothing", none::isDone);
        try {
            none.get();
            fail("resumed an empty queue");
        } catch (ExecutionException expected) {
            // Nothing to resume.
        }
    }

    @Test
    public void startIndexIsClampedAndAnUnknownTrackPlaysAlone() throws Exception {
        connect(true);
        // Several picks: the start index stays as asked, within the resolved list.
        play(Arrays.asList(child("albums", "Ember"), child("playlists", "Quiet Evening")), 1,
                "track:s9", "track:s10", "track:s3", "track:s5");
        // Index 1 of the four resolved items is s10, so playback begins there and s9 is never
        // reported.
        assertEquals("track:s10", events.items.get(1));
        assertFalse(events.items.contains("track:s9"));

        // A track whose album can't be looked up is queued by itself.
        play(new MediaItem.Builder().setMediaId("track:gone").build(), "track:gone");
    }

    @Test
    public void stationThatDoesNotResolveDropsOutOfTheDial() throws Exception {
        connect(true);
        // Adds a saved station with id 9999, which the station lookup does not resolve, as
        // getsOneItemById shows. The dial lists three stations, but the queue keeps only the two
        // that resolve.
        host.api().addPreset(
                new Iheart.Station("9999", "Gone FM", "", "", "", null));
        assertEquals(3, children("iheart").size());
        play(child("iheart", "Coastline FM"), "station:5001", "station:5002");
    }

    @Test
    public void liveCardStartsAfreshOnTheNextStation() throws Exception {
        connect(true);
        play(child("iheart", "Coastline FM"), "station:5001", "station:5002");
        // The player comes from the session directly, so onIcy and the seeks run at once on this
        // thread instead of going through the browser.
        Player stations = host.service().onGetSession(null).getPlayer();
        waitUntil("on air", () -> "station:5001".equals(stations.getCurrentMediaItem().mediaId));

        // Run on the main thread with no idling between, so no title from the streams comes in.
        Harness.call(stations, "onIcy", "title=\"Night Train\",artist=\"The Porters\"");
        // onIcy puts the parsed title and artist on the card and keeps the station name as the
        // album.
        assertEquals("Night Train / The Porters / Coastline FM", Harness.card(stations.getMediaMetadata()));
        stations.seekToNextMediaItem();
        // The next station has had no ICY title, so its card shows its own name, the fixed artist
        // and its name again in the album slot.
        assertEquals("Jazz After Dark / iHeart Radio / Jazz After Dark", Harness.card(stations.getMediaMetadata()));
        // Back on the first station, its own name shows again, not the title it last had.
        stations.seekToPreviousMediaItem();
        assertEquals("Coastline FM / iHeart Radio / Coastline FM", Harness.card(stations.getMediaMetadata()));
    }
}
