/*
 * Drives the screens of MainActivity in Robolectric against a StubServer, with PlaybackService
 * bound by the Harness rule. start binds the service, sets up the activity and waits until the
 * activity's private controller field holds a connected MediaController. signedIn saves a login in
 * Prefs first, so the home menu opens instead of setup. Helpers lay out a RecyclerView to read its
 * row titles, tap rows by title and press back, and every wait pumps the main looper so the app's
 * posted work runs. The tests cover setup, settings, music and radio lists, the now-playing
 * controls, starring stations and cover art.
 */
package net.drametix.mcx;

import static net.drametix.mcx.Harness.text;
import static net.drametix.mcx.Harness.titles;
import static net.drametix.mcx.Harness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.MediaMetadata;
import androidx.media3.session.MediaController;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The screen jobs of MainActivity and NowPlaying, run through the app's own views against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Rule
    public final Harness host = new Harness();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> screens;
    private MainActivity activity;

    private void start() {
        // Binding first registers the service with Robolectric, so the controller that the
        // activity builds during setup can reach it.
        host.bindService();
        screens = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screens.get();
        // The controller is read reflectively from the activity and can still be null until the
        // activity has made one.
        waitUntil("controller", () -> controller() != null && controller().isConnected());
    }

    private void signedIn() {
        Prefs.save(app, host.server.url(), Harness.USER, Harness.PASSWORD);
        start();
    }

    private MediaController controller() {
        return Harness.field(activity, "controller");
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void type(int id, String value) {
        ((EditText) view(id)).setText(value);
    }

    /** Waits for a list to show these titles. */
    private void shows(int listId, String... expected) {
        // The list view is looked up again on every poll, and it can be missing while one screen
        // replaces another.
        waitUntil(Arrays.toString(expected), () -> view(listId) != null
                && titles(view(listId)).equals(Arrays.asList(expected)));
    }

    /** Taps the row with this title in a list. */
    private void tap(int listId, String title) {
        // Waits until the row has been laid out before clicking it; the wait that always succeeds
        // afterwards just idles the looper once, so the next screen is drawn.
        waitUntil(title, () -> view(listId) != null && titles(view(listId)).contains(title));
        row(listId, title).performClick();
        waitUntil("screen after " + title, () -> true);
    }

    private void waitText(int id, String expected) {
        waitUntil(expected, () -> view(id) != null && expected.equals(text(activity.getWindow().getDecorView(), id)));
    }

    private void back() {
        // A back press is sent as a down event and then an up event; the final idle lets the
        // previous screen come back.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitUntil("back", () -> true);
    }

    /** Taps a track of Northern Lights (First Light, Polar Drift, Blue Hour) and records the player. */
    private Harness.Events playAlbumTrack(String title) {
        Harness.Events events = new Harness.Events();
        controller().addListener(events);
        // The path to a track is home, Music, Albums, Northern Lights, and then the track's row.
        tap(R.id.home_menu, "Music");
        tap(R.id.list_rows, "Albums");
        tap(R.id.list_rows, "Northern Lights");
        tap(R.id.list_rows, title);
        waitUntil("playing", () -> events.played);
        return events;
    }

    private boolean playing(String mediaId) {
        return controller().getCurrentMediaItem() != null && mediaId.equals(controller().getCurrentMediaItem().mediaId);
    }

    private String homeStatus(int line) {
        return ((TextView) ((ViewGroup) view(R.id.home_status)).getChildAt(line)).getText().toString();
    }

    @Test
    public void firstRunSetupChecksThenSavesAndOpensHome() {
        start();
        type(R.id.setup_user, "demo");
        view(R.id.setup_connect).performClick();
        // With no address typed, the check fails at once, with no wait, and the message shows in
        // setup_status.
        assertEquals("Server address and user are required", text(view(R.id.screen_host), R.id.setup_status));

        type(R.id.setup_url, host.server.url());
        type(R.id.setup_password, "wrong");
        view(R.id.setup_connect).performClick();
        // The server rejects the wrong password, and nothing is saved, so Prefs.url stays empty.
        waitText(R.id.setup_status, "Wrong username or password");
        assertEquals("", Prefs.url(app));

        type(R.id.setup_password, Harness.PASSWORD);
        view(R.id.setup_connect).performClick();
        shows(R.id.home_menu, "Music", "Radio", "Now Playing", "Settings");
        assertEquals(host.server.url(), Prefs.url(app));
        assertEquals(Harness.PASSWORD, Prefs.password(app));
    }

    @Test
    public void settingsCancelsAndReplacesTheServer() {
        signedIn();
        tap(R.id.home_menu, "Settings");
        assertEquals(host.server.url(), ((EditText) view(R.id.setup_url)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.setup_cancel).getVisibility());
        view(R.id.setup_cancel).performClick();
        shows(R.id.home_menu, "Music", "Radio", "Now Playing", "Settings");

        tap(R.id.home_menu, "Settings");
        // localhost with the same port reaches the same server under another name, so only the
        // saved address changes.
        String other = "localhost:" + host.server.port();
        type(R.id.setup_url, other);
        view(R.id.setup_connect).performClick();
        waitUntil("home", () -> view(R.id.home_status) != null);
        assertEquals("Server: http://" + other, homeStatus(4));
        assertEquals("http://" + other, Prefs.url(app));
    }

    @Test
    public void homeShowsMenuCountsAccountAndVersion() {
        signedIn();
        shows(R.id.home_menu, "Music", "Radio", "Now Playing", "Settings");
        // The library holds 10 tracks, 4 albums and 3 artists; the counts can arrive after the
        // menu is shown, so this line is waited for.
        waitUntil("counts", () -> homeStatus(1).equals("10 tracks · 4 albums · 3 artists"));
        assertEquals("Signed in as demo", homeStatus(3));
        assertEquals("Server: " + host.server.url(), homeStatus(4));
        assertEquals("v0.4.111 20261106-2027", text(view(R.id.screen_host), R.id.home_version));
    }

    @Test
    public void artistsThenAlbumsThenTracks() {
        signedIn();
        tap(R.id.home_menu, "Music");
        tap(R.id.list_rows, "Artists");
        shows(R.id.list_rows, "Aurora Lane", "Brass Harbor", "Cinder Fields");
        tap(R.id.list_rows, "Aurora Lane");
        shows(R.id.list_rows, "Northern Lights", "Slow Tide");
        tap(R.id.list_rows, "Northern Lights");
        shows(R.id.list_rows, "First Light", "Polar Drift", "Blue Hour");
    }

    @Test
    public void albumsThenTracks() {
        signedIn();
        tap(R.id.home_menu, "Music");
        tap(R.id.list_rows, "Albums");
        shows(R.id.list_rows, "Dockside", "Ember", "Northern Lights", "Slow Tide");
        tap(R.id.list_rows, "Ember");
        shows(R.id.list_rows, "Kindling", "Smoulder");
    }

    @Test
    public void listThatFailsToLoadShowsWhy() throws Exception {
        signedIn();
        tap(R.id.home_menu, "Music");
        // Closing the server before Artists is opened makes the load fail, so the status carries
        // the refused connection and the list stays empty.
        host.server.close();
        tap(R.id.list_rows, "Artists");
        waitUntil("error", () -> text(view(R.id.screen_host), R.id.list_status).contains("refused"));
        assertTrue(titles(view(R.id.list_rows)).isEmpty());
    }

    @Test
    public void playlistsThenTracks() {
        signedIn();
        tap(R.id.home_menu, "Music");
        tap(R.id.list_rows, "Playlists");
        shows(R.id.list_rows, "Road Trip", "Quiet Evening");
        tap(R.id.list_rows, "Quiet Evening");
        shows(R.id.list_rows, "Blue Hour", "Low Water");
    }

    @Test
    public void tappedTrackQueuesTheListAndPlaysFromIt() {
        signedIn();
        Harness.Events events = playAlbumTrack("Polar Drift");
        // Tapping a track queues the whole album, three items, and playback starts at the tapped
        // track, s2.
        assertEquals(3, controller().getMediaItemCount());
        assertEquals("track:s2", events.items.get(0));
        assertNotNull(view(R.id.np_title));
    }

    @Test
    public void shuffleQueuesRandomSongs() {
        signedIn();
        Harness.Events events = new Harness.Events();
        controller().addListener(events);
        tap(R.id.home_menu, "Music");
        tap(R.id.list_rows, "Shuffle all");
        waitUntil("playing", () -> events.played);
        // Shuffle all queues ten songs, the same number as the library's track count.
        assertEquals(10, controller().getMediaItemCount());
        assertTrue(events.items.get(0).startsWith("track:s"));
        assertNotNull(view(R.id.np_title));
    }

    @Test
    public void nowPlayingShowsTheTrackAndDrivesThePlayer() {
        signedIn();
        playAlbumTrack("Polar Drift");
        view(R.id.np_play).performClick();
        waitUntil("paused", () -> !controller().isPlaying());

        // Robolectric's audio runs ahead, so the steps are checked against where the player is.
        int at = controller().getCurrentMediaItemIndex();
        // Previous and next are checked against the index read after pausing, not against fixed
        // positions.
        view(R.id.np_prev).performClick();
        waitUntil("previous", () -> controller().getCurrentMediaItemIndex() == at - 1);
        waitText(R.id.np_title, controller().getCurrentMediaItem().mediaMetadata.title.toString());
        waitText(R.id.np_subtitle, "Aurora Lane");
        waitText(R.id.np_album, "Northern Lights");
        waitUntil("progress", () -> view(R.id.np_progress).getVisibility() == View.VISIBLE);
        // The duration text is clock applied to the controller's duration in whole seconds.
        waitText(R.id.np_dur, Api.clock((int) (controller().getDuration() / 1000)));
        waitText(R.id.np_cur, "0:00");

        // Seeking back from 0:00 stays at 0:00; seeking forward moves to at least 10 seconds,
        // shown as 0:10.
        view(R.id.np_seek_back).performClick();
        waitText(R.id.np_cur, "0:00");
        view(R.id.np_seek_fwd).performClick();
        waitUntil("seek", () -> controller().getCurrentPosition() >= 10_000);
        waitText(R.id.np_cur, "0:10");
        view(R.id.np_next).performClick();
        waitUntil("next", () -> controller().getCurrentMediaItemIndex() == at);
        waitText(R.id.np_title, controller().getCurrentMediaItem().mediaMetadata.title.toString());
        view(R.id.np_play).performClick();
        waitUntil("playing", () -> controller().isPlaying());
    }

    @Test
    public void radioListsSavedStations() {
        signedIn();
        tap(R.id.home_menu, "Radio");
        shows(R.id.iheart_presets_list, "Coastline FM", "Jazz After Dark");
        for (View row : Harness.rows(view(R.id.iheart_presets_list))) {
            // Every saved station shows a filled star.
            assertEquals("★", text(row, R.id.row_star));
        }
    }

    @Test
    public void radioSearchFindsStations() {
        signedIn();
        tap(R.id.home_menu, "Radio");
        view(R.id.iheart_tab_search).performClick();
        assertTrue(view(R.id.iheart_tab_search).isSelected());
        // Search with an empty query leaves the status blank and shows no message.
        view(R.id.iheart_search_go).performClick();
        assertEquals("", text(view(R.id.screen_host), R.id.iheart_search_status));

        type(R.id.iheart_search_input, "jazz");
        view(R.id.iheart_search_go).performClick();
        shows(R.id.iheart_results, "Jazz After Dark");
        // Jazz After Dark is already saved, so its result shows a filled star; Rock Ridge is not
        // saved and shows an empty one.
        assertEquals("★", text(Harness.rows(view(R.id.iheart_results)).get(0), R.id.row_star));

        type(R.id.iheart_search_input, "rock");
        view(R.id.iheart_search_go).performClick();
        shows(R.id.iheart_results, "Rock Ridge");
        assertEquals("☆", text(Harness.rows(view(R.id.iheart_results)).get(0), R.id.row_star));

        type(R.id.iheart_search_input, "polka");
        view(R.id.iheart_search_go).performClick();
        // A query with no match shows this status text instead of rows.
        waitText(R.id.iheart_search_status, "No stations found");
    }

    private void search(String query) {
        view(R.id.iheart_tab_search).performClick();
        type(R.id.iheart_search_input, query);
        view(R.id.iheart_search_go).performClick();
        // Waits until the results list has at least one laid-out row.
        waitUntil("results", () -> !titles(view(R.id.iheart_results)).isEmpty());
    }

    /** The laid-out row with this title in a list. */
    private View row(int listId, String title) {
        // rows and titles follow the same layout order, so the title's index picks its row; a
        // title that is missing gives -1, and get throws.
        return Harness.rows(view(listId)).get(titles(view(listId)).indexOf(title));
    }

    private View star(int listId, String title) {
        return row(listId, title).findViewById(R.id.row_star);
    }

    /** The ids of the stations saved on the stand-in. */
    private List<String> savedOnServer() {
        List<String> ids = new java.util.ArrayList<>();
        try {
            // Asks the server through a fresh Api, so the check does not depend on what the
            // screens show.
            for (Iheart.Station s : host.api().presets()) ids.add(s.id);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return ids;
    }

    @Test
    public void tappedStationPlaysAndFollowsItsIcyTitle() throws Exception {
        signedIn();
        Harness.Events events = new Harness.Events();
        controller().addListener(events);
        tap(R.id.home_menu, "Radio");
        search("rock");
        tap(R.id.iheart_results, "Rock Ridge");
        waitUntil("now playing", () -> view(R.id.np_title) != null);
        // A station shows the badge and the star on the now-playing screen, and the live marker
        // takes the place of the progress bar.
        for (int id : new int[] {R.id.np_badge, R.id.np_star}) assertEquals(View.VISIBLE, view(id).getVisibility());
        assertEquals("☆", text(view(R.id.screen_host), R.id.np_star));
        waitUntil("live", () -> view(R.id.np_live).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.np_progress).getVisibility());

        // The card shows the station until the stream's title replaces its title and artist.
        waitUntil("icy title", () -> events.cards.size() > 1);
        // Before the stream's title arrives, the card shows the station name, the fixed artist and
        // the description.
        assertEquals("Rock Ridge / iHeart Radio / Classic rock all day", events.cards.get(0));
        String[] icy = events.cards.get(1).split(" / ");
        assertEquals("Rock Ridge", icy[2]);
        boolean known = false;
        // The ICY title and artist must match a song in the library; the request asks for 500
        // songs, far more than its 10 tracks.
        for (Api.Row song : host.api().randomSongs(500)) {
            known |= song.title.equals(icy[0]) && song.artist.equals(icy[1]);
        }
        assertTrue(events.cards.get(1), known);
        // The title and subtitle on screen must follow the controller's current title and artist.
        waitUntil("card follows the stream", () -> {
            MediaMetadata now = controller().getCurrentMediaItem().mediaMetadata;
            return text(view(R.id.screen_host), R.id.np_title).equals(String.valueOf(now.title))
                    && text(view(R.id.screen_host), R.id.np_subtitle).equals(String.valueOf(now.artist));
        });
    }

    @Test
    public void stationResolvedAfterTheAppStopsIsRefused() {
        signedIn();
        tap(R.id.home_menu, "Radio");
        shows(R.id.iheart_presets_list, "Coastline FM", "Jazz After Dark");
        row(R.id.iheart_presets_list, "Coastline FM").performClick();
        // Stopping the activity right after the tap means the station resolves with no screen
        // open; the player_starting toast shows that the start was refused.
        screens.stop();
        waitUntil("refused", () -> app.getString(R.string.player_starting).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void starShowsInEveryListOfTheStation() {
        signedIn();
        tap(R.id.home_menu, "Radio");
        shows(R.id.iheart_presets_list, "Coastline FM", "Jazz After Dark");
        search("jazz");
        // Jazz After Dark starts saved, so tapping its star in the search results removes it, and
        // the presets list then shows its star empty too.
        star(R.id.iheart_results, "Jazz After Dark").performClick();
        view(R.id.iheart_tab_presets).performClick();
        assertEquals("☆", text(star(R.id.iheart_presets_list, "Jazz After Dark"), R.id.row_star));
    }

    @Test
    public void rowStarSavesRemovesAndUndoesAFailedChange() throws Exception {
        signedIn();
        tap(R.id.home_menu, "Radio");
        search("rock");
        star(R.id.iheart_results, "Rock Ridge").performClick();
        // The star flips as soon as it is tapped, and the wait that follows checks that the server
        // really saved 5003.
        assertEquals("★", text(star(R.id.iheart_results, "Rock Ridge"), R.id.row_star));
        waitUntil("saved", () -> savedOnServer().contains("5003"));

        back();
        tap(R.id.home_menu, "Radio");
        shows(R.id.iheart_presets_list, "Coastline FM", "Jazz After Dark", "Rock Ridge");
        star(R.id.iheart_presets_list, "Rock Ridge").performClick();
        waitUntil("removed", () -> !savedOnServer().contains("5003"));
        assertEquals("☆", text(star(R.id.iheart_presets_list, "Rock Ridge"), R.id.row_star));

        // With the server closed, unstarring Coastline FM fails: a toast appears, and the star
        // goes back to filled.
        host.server.close();
        star(R.id.iheart_presets_list, "Coastline FM").performClick();
        waitUntil("error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("★", text(star(R.id.iheart_presets_list, "Coastline FM"), R.id.row_star));
    }

    @Test
    public void nowPlayingStarSavesThePlayingStation() throws Exception {
        signedIn();
        tap(R.id.home_menu, "Radio");
        search("rock");
        tap(R.id.iheart_results, "Rock Ridge");
        waitText(R.id.np_star, "☆");
        // The now-playing star saves the station that is playing, Rock Ridge with id 5003.
        view(R.id.np_star).performClick();
        waitText(R.id.np_star, "★");
        waitUntil("saved", () -> savedOnServer().contains("5003"));
    }

    @Test
    public void nextAndPreviousStepThroughSavedStations() {
        signedIn();
        tap(R.id.home_menu, "Radio");
        tap(R.id.iheart_presets_list, "Coastline FM");
        waitUntil("5001", () -> playing("station:5001"));
        view(R.id.np_next).performClick();
        waitUntil("5002", () -> playing("station:5002"));
        view(R.id.np_next).performClick();
        // Next after the last saved station wraps to the first, and previous from the first wraps
        // to the last.
        waitUntil("wrap to 5001", () -> playing("station:5001"));
        view(R.id.np_prev).performClick();
        waitUntil("wrap to 5002", () -> playing("station:5002"));
    }

    @Test
    public void backWalksTheScreensInReverse() {
        signedIn();
        tap(R.id.home_menu, "Music");
        tap(R.id.list_rows, "Artists");
        tap(R.id.list_rows, "Aurora Lane");
        shows(R.id.list_rows, "Northern Lights", "Slow Tide");
        back();
        shows(R.id.list_rows, "Aurora Lane", "Brass Harbor", "Cinder Fields");
        back();
        // One back press from the artist list returns to the Music menu, with its seven entries.
        shows(R.id.list_rows, "Artists", "Albums", "Playlists", "Shuffle all", "Now Playing", "Radio", "Back home");
        back();
        shows(R.id.home_menu, "Music", "Radio", "Now Playing", "Settings");
        back();
        // Back from the home menu finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void coverArtAndLogosShow() {
        signedIn();
        tap(R.id.home_menu, "Radio");
        shows(R.id.iheart_presets_list, "Coastline FM", "Jazz After Dark");
        // The row icon gets its drawable only once the logo has been fetched, so the test waits
        // for it; the same holds for the album art below.
        waitUntil("logo", () -> ((ImageView) Harness.rows(view(R.id.iheart_presets_list)).get(0)
                .findViewById(R.id.row_icon)).getDrawable() != null);
        back();
        playAlbumTrack("Blue Hour");
        waitUntil("art", () -> ((ImageView) view(R.id.np_art)).getDrawable() != null);
        back();
        waitUntil("row art", () -> ((ImageView) Harness.rows(view(R.id.list_rows)).get(0)
                .findViewById(R.id.row_icon)).getDrawable() != null);
    }
}
