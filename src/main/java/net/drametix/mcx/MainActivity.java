/*
 * Runs the whole app inside one activity, where each screen is a Runnable that tears down the
 * previous screen with leave(), inflates a layout into screenHost and wires its views. push,
 * replace and goBack keep a stack of those Runnables, and going back re-runs the popped one to
 * rebuild its views from scratch. Network work runs on plain threads and posts results back with
 * runOnUiThread. Playback goes through a MediaController that is connected in onStart and released
 * in onStop. Library queues come from playQueue, and radio streams come from playStation, which
 * records liveStation. Saved stations live in presets, change at once on a tap, are sent to the
 * server afterwards and are reverted if the request fails.
 */
package net.drametix.mcx;

import android.content.ComponentName;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * The whole UI: a small menu-driven app gated behind a server setup. "Screens" are just
 * inflated layouts swapped into one content area, with a back stack so the back button
 * walks home steps in reverse.
 */
public class MainActivity extends AppCompatActivity implements NowPlaying.Host {

    /**
     * The single container every screen is inflated into; inflate empties it first, so only one
     * screen's views exist at a time.
     */
    private FrameLayout screenHost;

    /**
     * Null until either stored preferences or a successful setup supplies a server; every library
     * screen is reachable only from home, which is shown only once this is set.
     */
    private Api api;
    private ArtLoader art;

    /**
     * Created in onStart and released and nulled in onStop, so a new connection is made on each
     * start.
     */
    private ListenableFuture<MediaController> controllerFuture;
    /**
     * Null before the connection completes, after onStop, or when the future fails; playQueue and
     * playStation check it and show a toast instead of playing.
     */
    private MediaController controller;

    /**
     * Non-null only while the now-playing screen is built; leave() unbinds and nulls it, so the
     * null checks elsewhere mean "that screen is not open".
     */
    private NowPlaying nowPlaying;

    /**
     * The station playing off the radio rather than the library, or null when a library track is
     * on. The two are the same player, so this is what tells them apart.
     */
    private Iheart.Station liveStation;

    /** Saved stations, loaded once and kept for the whole session. */
    private final List<Iheart.Station> presets = new ArrayList<>();

    /** Every live iHeart adapter, so toggling a star anywhere updates the other lists. */
    private final List<RowAdapter> stationAdapters = new ArrayList<>();

    /**
     * Screens beneath the current one, most recent on top; push adds the current screen, goBack
     * pops and re-runs, and showHome(true) empties it so home becomes the root.
     */
    private final ArrayDeque<Runnable> history = new ArrayDeque<>();
    /**
     * The screen now shown, kept so push can stack it and so it is not lost when replace swaps in
     * a root screen.
     */
    private Runnable currentScreen;

    /**
     * A station starred from the radio or now-playing can be somewhere other than the open
     * screen, so every live adapter gets told rather than just the one that was touched.
     */
    private void notifyStations() {
        // Rebinding is enough because onBindViewHolder recomputes each station row's star from
        // presets.
        for (RowAdapter a : stationAdapters) a.notifyDataSetChanged();
        if (nowPlaying != null) nowPlaying.refresh();
    }

    /**
     * Row ids for menu entries; onMenu switches on these strings, so a menu row only works if its
     * id is one of them.
     */
    private static final String A_HOME = "home";
    private static final String A_MUSIC = "music";
    private static final String A_IHEART = "iheart";
    private static final String A_NOW = "now";
    private static final String A_SETTINGS = "settings";
    private static final String A_ARTISTS = "artists";
    private static final String A_ALBUMS = "albums";
    private static final String A_PLAYLISTS = "playlists";
    private static final String A_SHUFFLE = "shuffle";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before screenHost is looked up, since the host lives in
        // activity_main.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        screenHost = findViewById(R.id.screen_host);
        art = new ArtLoader();

        // A configured app skips straight to the menu and an unconfigured one lands on setup.
        String url = Prefs.url(this);
        // An empty stored url means no server yet; setup is shown without a back button and via
        // replace, so back on it finishes the activity.
        if (TextUtils.isEmpty(url)) {
            showSetup(false);
        } else {
            // Stored credentials are trusted without a ping here; the ping happens only when setup
            // connects.
            api = new Api(url, Prefs.user(this), Prefs.password(this));
            // showHome(true) clears history and starts loading the saved stations.
            showHome(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The token names PlaybackService, so the controller drives that service's session.
        SessionToken token = new SessionToken(this, new ComponentName(this, PlaybackService.class));
        controllerFuture = new MediaController.Builder(this, token).buildAsync();
        // The listener runs on the main executor, so controller and the now-playing handoff are
        // only touched on the UI thread.
        controllerFuture.addListener(() -> {
            try {
                // If the connection fails, get throws and controller keeps the null that onStop
                // left, so playback requests toast "starting" instead of crashing.
                controller = controllerFuture.get();
            } catch (Exception ignored) {
            }
            // A now-playing screen built before the connection finished was given a null
            // controller, so it receives the real one here.
            if (nowPlaying != null) nowPlaying.setController(controller);
        }, ContextCompat.getMainExecutor(this));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The screen is unbound before the controller goes away, so it stops using a controller
        // that is about to be released.
        if (nowPlaying != null) nowPlaying.unbind();
        if (controllerFuture != null) {
            // Media3's releaseFuture releases the controller if it connected and cancels the
            // connection if not.
            MediaController.releaseFuture(controllerFuture);
            controllerFuture = null;
        }
        controller = null;
    }

    @Override
    public void onBackPressed() {
        // Back always walks the screen stack and never reaches the default handler; with nothing
        // stacked, goBack finishes the activity.
        goBack();
    }

    // ---- Navigation ----------------------------------------------------------------------

    private View inflate(int layoutId) {
        screenHost.removeAllViews();
        // Inflating with attachToRoot false gives the view FrameLayout params from the host, and
        // addView then attaches it.
        View view = getLayoutInflater().inflate(layoutId, screenHost, false);
        screenHost.addView(view);
        return view;
    }

    /**
     * Tear down whatever the current screen left running before another builds itself.
     *
     * Screens are layouts swapped into one host, so anything a screen registered stays active
     * until somebody removes it. This is where that has to happen.
     */
    private void leave() {
        // A now-playing screen holds the controller, so it is unbound before the next screen
        // replaces its views.
        if (nowPlaying != null) {
            nowPlaying.unbind();
            nowPlaying = null;
        }
        // Adapters from the radio screen belong to views that are about to be discarded, so they
        // stop receiving notifyStations.
        stationAdapters.clear();
    }

    /**
     * @param screen re-renders the current screen. Called on entry and again whenever a popped
     *               screen is revisited, so anything that can change has to be read here, not once
     *               at build time.
     */
    private void replace(Runnable screen) {
        // Unlike push, the old screen is not stacked, so replace is used for root screens such as
        // home after a reset and first-run setup.
        currentScreen = screen;
        screen.run();
    }

    private void push(Runnable screen) {
        // The very first screen has no predecessor, so nothing is stacked and back from it
        // finishes.
        if (currentScreen != null) history.push(currentScreen);
        currentScreen = screen;
        screen.run();
    }

    private void goBack() {
        if (!history.isEmpty()) {
            // The popped Runnable rebuilds its screen from scratch, so any state that must survive
            // a revisit has to live outside the views, as openList's cache does.
            currentScreen = history.pop();
            currentScreen.run();
        } else {
            finish();
        }
    }

    /**
     * Unlike Supplier, this may throw checked exceptions, which fetch turns into the status text.
     */
    private interface Loader {
        List<Api.Row> load() throws Exception;
    }

    /**
     * Load a list of rows off the main thread and hand the result to the screen.
     *
     * @param done optional, run on the main thread with the rows once they are in the adapter.
     */
    private void fetch(Loader loader, TextView status, RowAdapter adapter,
                       Consumer<List<Api.Row>> done) {
        // Any previous status is overwritten while the load runs, so the screen never shows a
        // stale error.
        status.setText(R.string.loading);
        new Thread(() -> {
            List<Api.Row> rows = null;
            String error = null;
            try {
                rows = loader.load();
            } catch (Exception e) {
                // An exception with a null message leaves error null and rows null, so the screen
                // shows the empty text rather than an error.
                error = e.getMessage();
            }
            List<Api.Row> finalRows = rows;
            String finalError = error;
            runOnUiThread(() -> {
                if (finalError != null) {
                    status.setText(finalError);
                    return;
                }
                // done is skipped on failure or empty results, so callers such as openList only
                // cache real rows and try again on the next visit.
                if (finalRows == null || finalRows.isEmpty()) {
                    status.setText(R.string.empty);
                    return;
                }
                status.setText("");
                // Rows reach the adapter before done runs, so done may scroll or focus the filled
                // list.
                if (adapter != null) adapter.submit(finalRows);
                if (done != null) done.accept(finalRows);
            });
        }).start();
    }

    // ---- Home ----------------------------------------------------------------------------

    private void showHome(boolean clearHistory) {
        // The Runnable rebuilds everything on each visit, including a fresh stats request, so
        // counts are re-read whenever home is shown again.
        Runnable screen = () -> {
            leave();
            View view = inflate(R.layout.screen_home);

            ((TextView) view.findViewById(R.id.home_version)).setText(versionLabel());

            List<Api.Row> menu = new ArrayList<>();
            menu.add(Api.Row.menu(A_MUSIC, getString(R.string.home_music), getString(R.string.home_music_sub)));
            menu.add(Api.Row.menu(A_IHEART, getString(R.string.home_iheart), getString(R.string.home_iheart_sub)));
            menu.add(Api.Row.menu(A_NOW, getString(R.string.home_now), getString(R.string.home_now_sub)));
            menu.add(Api.Row.menu(A_SETTINGS, getString(R.string.home_settings), getString(R.string.home_settings_sub)));
            RecyclerView menuView = view.findViewById(R.id.home_menu);
            // Menu rows have no star handler, so their star is hidden.
            RowAdapter adapter = bindRows(menuView, (row, list) -> onMenu(row), null);
            adapter.submit(menu);

            // Account and library facts go in the side panel.
            LinearLayout status = view.findViewById(R.id.home_status);
            addSection(status, getString(R.string.home_library));
            // This placeholder is the view that loadStats later overwrites with counts or an
            // error.
            TextView counts = addValue(status, getString(R.string.loading));
            addSection(status, getString(R.string.home_account));
            addValue(status, getString(R.string.home_signed_in, Prefs.user(this)));
            // api is non-null here because home is only shown once a server is configured.
            addValue(status, getString(R.string.home_server, api.baseUrl()));
            loadStats(counts);
        };
        // true resets navigation: stacked screens are dropped and home is installed with replace
        // as the new root.
        if (clearHistory) {
            history.clear();
            // Saved stations are read by now-playing, so load them while we are here.
            loadPresets();
            // Presets start loading before the screen is built, but the two do not depend on each
            // other.
            replace(screen);
        } else {
            push(screen);
        }
    }

    /** Count the library once, off the UI thread. */
    private void loadStats(TextView out) {
        // This needs two requests, the artist list and the track count, so it runs off the UI
        // thread and posts a single line back.
        new Thread(() -> {
            String line = null;
            String error = null;
            try {
                List<Api.Row> artists = api.artists();
                int albums = 0;
                // The album total is the sum of each artist row's count; artists with counts 3 and
                // 5 give 8 albums across 2 artists.
                for (Api.Row a : artists) albums += a.count;
                line = getString(R.string.home_counts, api.trackCount(), albums, artists.size());
            } catch (Exception e) {
                error = e.getMessage();
            }
            String finalLine = line;
            String finalError = error;
            // Shows the counts on success, otherwise the exception message.
            runOnUiThread(() -> out.setText(finalLine != null ? finalLine : finalError));
        }).start();
    }

    /**
     * Load the saved stations once and keep them, so the now-playing star can read them
     * without a request every time.
     */
    private void loadPresets() {
        // Runs only when there is a server and nothing loaded yet; setup clears presets, so a new
        // account loads its own list.
        if (api == null || !presets.isEmpty()) return;
        new Thread(() -> {
            List<Iheart.Station> rows = null;
            try {
                rows = api.presets();
            } catch (Exception ignored) {
                // Presets are a convenience; a failure here should not block anything else.
            }
            // A failure or an empty result leaves presets empty, so the next showHome(true) tries
            // again.
            if (rows == null || rows.isEmpty()) return;
            List<Iheart.Station> finalRows = rows;
            runOnUiThread(() -> {
                // Checked again on the UI thread because the radio screen may have filled presets
                // while this request was in flight.
                if (presets.isEmpty()) presets.addAll(finalRows);
                if (nowPlaying != null) nowPlaying.refresh();
            });
        }).start();
    }

    private void addSection(LinearLayout status, String heading) {
        TextView t = new TextView(this);
        t.setText(heading);
        t.setTextSize(13);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setLetterSpacing(0.08f);
        t.setTextColor(ContextCompat.getColor(this, R.color.fg3));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are given in dp and converted to pixels so spacing stays the same across screen
        // densities.
        lp.topMargin = dp(14);
        status.addView(t, lp);
    }

    private TextView addValue(LinearLayout status, String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(15);
        t.setTextColor(ContextCompat.getColor(this, R.color.fg2));
        // Adds 3dp of extra spacing between lines on top of normal spacing, with multiplier 1.
        t.setLineSpacing(dp(3), 1f);
        status.addView(t);
        return t;
    }

    private int dp(float dp) {
        // Rounds dp times density; at density 2.625, dp(14) is 36.75 and becomes 37 pixels.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void onMenu(Api.Row row) {
        // Rows are matched by their String id; any id without a case, such as a track or station
        // row routed here, does nothing.
        switch (row.id) {
            case A_MUSIC:
                showMusic();
                break;
            case A_IHEART:
                showIheart();
                break;
            case A_NOW:
                showNowPlaying();
                break;
            case A_SETTINGS:
                showSetup(true);
                break;
            case A_ARTISTS:
                openArtists();
                break;
            case A_ALBUMS:
                openAllAlbums();
                break;
            case A_PLAYLISTS:
                openPlaylists();
                break;
            case A_SHUFFLE:
                shuffleAll();
                break;
            case A_HOME:
                // The back-home row is only offered on the music menu, which home pushes, so one
                // goBack lands on home.
                goBack();
                break;
            default:
                break;
        }
    }

    // ---- Music ---------------------------------------------------------------------------

    private void showMusic() {
        // The rows are built once and captured, so each revisit reuses the same objects instead of
        // rebuilding them.
        List<Api.Row> menu = new ArrayList<>();
        menu.add(Api.Row.menu(A_ARTISTS, getString(R.string.menu_artists), getString(R.string.menu_artists_sub)));
        menu.add(Api.Row.menu(A_ALBUMS, getString(R.string.menu_albums), getString(R.string.menu_albums_sub)));
        menu.add(Api.Row.menu(A_PLAYLISTS, getString(R.string.menu_playlists), getString(R.string.menu_playlists_sub)));
        menu.add(Api.Row.menu(A_SHUFFLE, getString(R.string.menu_shuffle), getString(R.string.menu_shuffle_sub)));
        menu.add(Api.Row.menu(A_NOW, getString(R.string.home_now), getString(R.string.home_now_sub)));
        menu.add(Api.Row.menu(A_IHEART, getString(R.string.home_iheart), getString(R.string.home_iheart_sub)));
        // The empty subtitle makes the adapter hide that line for this row.
        menu.add(Api.Row.menu(A_HOME, getString(R.string.menu_back_home), ""));

        push(() -> {
            leave();
            View view = inflate(R.layout.screen_list);
            ((TextView) view.findViewById(R.id.list_title)).setText(R.string.home_music);
            view.findViewById(R.id.list_back).setOnClickListener(v -> goBack());
            ((TextView) view.findViewById(R.id.list_status)).setText("");
            RecyclerView rows = view.findViewById(R.id.list_rows);
            bindRows(rows, (a, list) -> onMenu(a), null).submit(menu);
            // Focus goes to the list so key or remote navigation starts on the rows.
            rows.requestFocus();
        });
    }

    private void openArtists() {
        // The method reference captures the api object current at this moment, and the loader
        // keeps using that object on revisits.
        openList(getString(R.string.title_artists), api::artists,
                (a, list) -> openArtistAlbums(a));
    }

    private void openAllAlbums() {
        // Album rows open their track list; tapping a track then queues that whole list.
        openList(getString(R.string.title_albums), api::allAlbums,
                (a, list) -> openTracks(a.title, () -> api.albumTracks(a.id)));
    }

    private void openArtistAlbums(Api.Row artist) {
        openList(artist.title, () -> api.artistAlbums(artist.id),
                (a, list) -> openTracks(a.title, () -> api.albumTracks(a.id)));
    }

    private void openPlaylists() {
        openList(getString(R.string.title_playlists), api::playlists,
                (a, list) -> openTracks(a.title, () -> api.playlistTracks(a.id)));
    }

    private void openTracks(String title, Loader loader) {
        // The tapped row and the full list it came from go to playQueue, so the queue is the list
        // as shown, starting at the tap.
        openList(title, loader, (a, list) -> playQueue(list, a));
    }

    /**
     * Build a screen that shows a list and is safe to leave.
     *
     * The rows are cached once they have loaded, so a screen opened from the back stack draws
     * immediately instead of refetching.
     */
    private void openList(String title, Loader loader, RowCallback onRow) {
        // These live outside the screen Runnable and are shared by every run of it, and the
        // single-element arrays let the lambdas update them; each openList call gets its own set.
        List<Api.Row> cache = new ArrayList<>();
        boolean[] loaded = {false};
        int[] scroll = {0};

        Runnable screen = () -> {
            leave();
            View view = inflate(R.layout.screen_list);
            ((TextView) view.findViewById(R.id.list_title)).setText(title);
            view.findViewById(R.id.list_back).setOnClickListener(v -> goBack());
            TextView status = view.findViewById(R.id.list_status);

            RecyclerView rows = view.findViewById(R.id.list_rows);
            RowAdapter adapter = bindRows(rows, onRow, null);

            // Track scroll as it happens so the position can be restored when the screen is
            // revisited.
            rows.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView v, int dx, int dy) {
                    LinearLayoutManager lm = (LinearLayoutManager) v.getLayoutManager();
                    // findFirstVisibleItemPosition returns -1 when nothing is laid out, so the
                    // value is clamped to 0.
                    if (lm != null) scroll[0] = Math.max(0, lm.findFirstVisibleItemPosition());
                }
            });

            // A revisit after a successful load draws from the cache and restores scroll with no
            // network request.
            if (loaded[0]) {
                status.setText("");
                adapter.submit(cache);
                rows.scrollToPosition(scroll[0]);
                rows.requestFocus();
                return;
            }
            // The cache is filled only on a non-empty success, so an error or empty result
            // refetches on the next visit.
            fetch(loader, status, adapter, list -> {
                cache.clear();
                cache.addAll(list);
                loaded[0] = true;
                // On the first load scroll[0] is normally still 0, which puts the list at its top.
                rows.scrollToPosition(scroll[0]);
                rows.requestFocus();
            });
        };
        push(screen);
    }

    private void shuffleAll() {
        new Thread(() -> {
            List<Api.Row> songs = null;
            String error = null;
            try {
                // Asks for up to 500 random songs and plays them in the order returned, starting
                // with the first.
                songs = api.randomSongs(500);
            } catch (Exception e) {
                error = e.getMessage();
            }
            List<Api.Row> finalSongs = songs;
            String finalError = error;
            runOnUiThread(() -> {
                if (finalError != null) {
                    // Errors go to a toast rather than a status line, because shuffle opens no
                    // list screen.
                    toast(finalError);
                    return;
                }
                if (finalSongs == null || finalSongs.isEmpty()) {
                    toast(getString(R.string.empty));
                    return;
                }
                // The first song is passed as start, so playback begins at index 0.
                playQueue(finalSongs, finalSongs.get(0));
            });
        }).start();
    }

    // ---- Playback ------------------------------------------------------------------------

    private void playQueue(List<Api.Row> tracks, Api.Row start) {
        // The controller connects asynchronously; a tap before it is ready gets a toast instead of
        // being queued.
        if (controller == null) {
            toast(getString(R.string.player_starting));
            return;
        }
        List<MediaItem> items = new ArrayList<>();
        int startIndex = 0;
        for (int i = 0; i < tracks.size(); i++) {
            Api.Row t = tracks.get(i);
            // Rows are matched by identity, so start must be an object from tracks; tapping the
            // third row of an adapter's list gives startIndex 2, and a start not in the list falls
            // back to 0.
            if (t == start) startIndex = i;
            MediaMetadata.Builder meta = new MediaMetadata.Builder()
                    .setTitle(t.title)
                    .setArtist(t.artist)
                    .setAlbumTitle(t.album);
            // A row's own artwork url is preferred, otherwise the server cover for its coverId is
            // used.
            String artUrl = t.artUrl != null ? t.artUrl : api.coverUrl(t.coverId);
            // Null or empty art leaves the item without artwork, since an empty string would not
            // parse to a usable Uri.
            if (artUrl != null && !artUrl.isEmpty()) meta.setArtworkUri(Uri.parse(artUrl));
            items.add(new MediaItem.Builder()
                    .setMediaId(MediaIds.track(t.id))
                    .setUri(api.streamUrl(t.id))
                    .setMediaMetadata(meta.build())
                    .build());
        }
        // Cleared before the queue changes, so the now-playing star no longer treats this as
        // radio.
        liveStation = null;
        // Replaces the whole queue, starts at the tapped track and begins at position 0
        // milliseconds.
        controller.setMediaItems(items, startIndex, 0L);
        controller.prepare();
        controller.play();
        // When now-playing is already open it only refreshes; otherwise it is pushed so back
        // returns to the list.
        if (nowPlaying != null) nowPlaying.refresh();
        else showNowPlaying();
    }

    /**
     * Tune in to a station. Its stream URL is resolved first, so a failed tune leaves whatever
     * was playing still on.
     */
    private void playStation(Iheart.Station station) {
        if (station == null) return;
        if (controller == null) {
            toast(getString(R.string.player_starting));
            return;
        }
        // The stream address comes from a network lookup, so it is resolved on a background
        // thread.
        new Thread(() -> {
            String url = null;
            String error = null;
            try {
                url = Iheart.streamUrl(station.id);
            } catch (Exception e) {
                error = e.getMessage();
            }
            String finalUrl = url;
            String finalError = error;
            runOnUiThread(() -> {
                if (finalUrl == null) {
                    // A lookup that returned no url without throwing shows the generic failure
                    // message.
                    toast(finalError != null ? finalError : getString(R.string.station_failed));
                    return;
                }
                // The activity may have stopped while the address resolved, and onStop drops the
                // controller.
                if (controller == null) {
                    toast(getString(R.string.player_starting));
                    return;
                }
                // Set only after the url is resolved, so a failed tune leaves liveStation
                // describing whatever was already on.
                liveStation = station;
                MediaMetadata.Builder meta = new MediaMetadata.Builder()
                        .setTitle(station.name)
                        .setArtist(getString(R.string.iheart_radio))
                        .setAlbumTitle(station.describe());
                // An empty logo means no artwork is set.
                if (!station.logo.isEmpty()) meta.setArtworkUri(Uri.parse(station.logo));

                MediaItem item = new MediaItem.Builder()
                        .setMediaId(MediaIds.station(station.id))
                        .setUri(finalUrl)
                        .setMediaMetadata(meta.build())
                        .build();
                // A station is a single-item queue, so the queue from a library list is dropped.
                controller.setMediaItems(Collections.singletonList(item), 0, 0L);
                controller.prepare();
                controller.play();
                if (nowPlaying != null) nowPlaying.refresh();
                else showNowPlaying();
            });
        }).start();
    }

    // ---- Now playing ---------------------------------------------------------------------

    private void showNowPlaying() {
        push(() -> {
            leave();
            View view = inflate(R.layout.screen_now_playing);
            view.findViewById(R.id.np_back).setOnClickListener(v -> goBack());
            // The controller may still be null here; the onStart listener hands over the real one
            // when the connection completes.
            nowPlaying = new NowPlaying(art, this, controller);
            nowPlaying.bind(view);
        });
    }

    // ---- Internet radio ------------------------------------------------------------------

    /** The radio screen: saved stations and search, as two tabs on one page. */
    private void showIheart() {
        push(() -> {
            leave();
            View view = inflate(R.layout.screen_iheart);
            view.findViewById(R.id.iheart_back).setOnClickListener(v -> goBack());

            View presetsPane = view.findViewById(R.id.iheart_presets_pane);
            View searchPane = view.findViewById(R.id.iheart_search_pane);
            TextView presetsStatus = view.findViewById(R.id.iheart_presets_status);
            TextView searchStatus = view.findViewById(R.id.iheart_search_status);
            RecyclerView presetsList = view.findViewById(R.id.iheart_presets_list);
            RecyclerView results = view.findViewById(R.id.iheart_results);
            EditText query = view.findViewById(R.id.iheart_search_input);
            View tabPresets = view.findViewById(R.id.iheart_tab_presets);
            View tabSearch = view.findViewById(R.id.iheart_tab_search);

            // Both lists tune in on a row tap and toggle the saved state on a star tap.
            RowAdapter presetsAdapter = bindRows(presetsList, (a, l) -> playStation(a.station), this::toggleRowStar);
            RowAdapter resultsAdapter = bindRows(results, (a, l) -> playStation(a.station), this::toggleRowStar);
            // Registering these lets a star change in either list, or in now-playing, redraw both.
            stationAdapters.add(presetsAdapter);
            stationAdapters.add(resultsAdapter);

            // Switches the two panes and the tab selection together and moves focus into the shown
            // pane.
            Runnable showPresets = () -> {
                tabPresets.setSelected(true);
                tabSearch.setSelected(false);
                presetsPane.setVisibility(View.VISIBLE);
                searchPane.setVisibility(View.GONE);
                presetsList.requestFocus();
            };
            Runnable showSearch = () -> {
                tabPresets.setSelected(false);
                tabSearch.setSelected(true);
                presetsPane.setVisibility(View.GONE);
                searchPane.setVisibility(View.VISIBLE);
                query.requestFocus();
            };
            tabPresets.setOnClickListener(v -> showPresets.run());
            tabSearch.setOnClickListener(v -> showSearch.run());

            Runnable doSearch = () -> {
                // The query is trimmed, and a blank one does nothing, so no request is made and
                // the status is left alone.
                String q = query.getText().toString().trim();
                if (q.isEmpty()) return;
                searchStatus.setText(R.string.iheart_searching);
                new Thread(() -> {
                    List<Iheart.Station> found = null;
                    String error = null;
                    try {
                        found = Iheart.search(q);
                    } catch (Exception e) {
                        error = e.getMessage();
                    }
                    List<Iheart.Station> finalFound = found;
                    String finalError = error;
                    runOnUiThread(() -> {
                        if (finalError != null) {
                            searchStatus.setText(finalError);
                            return;
                        }
                        List<Api.Row> rows = new ArrayList<>();
                        // Each result's star reflects presets at the moment the results arrive;
                        // later changes come through onBindViewHolder.
                        for (Iheart.Station s : finalFound) rows.add(Api.Row.station(s, isSaved(s.id)));
                        resultsAdapter.submit(rows);
                        // An empty result list shows a message, otherwise the status is cleared.
                        searchStatus.setText(rows.isEmpty() ? getString(R.string.iheart_no_results) : "");
                        results.requestFocus();
                    });
                }).start();
            };
            view.findViewById(R.id.iheart_search_go).setOnClickListener(v -> doSearch.run());
            // Any editor action, including the keyboard's search or enter key, runs the search,
            // and returning true consumes it.
            query.setOnEditorActionListener((v, id, e) -> {
                doSearch.run();
                return true;
            });

            // Presets load in the background, but show the tab now so it does not sit blank.
            showPresets.run();
            presetsStatus.setText(R.string.loading);
            // Unlike loadPresets, this refetches on every build of the radio screen, so the list
            // reflects the server each time the screen opens.
            new Thread(() -> {
                List<Iheart.Station> rows = null;
                String error = null;
                try {
                    rows = api.presets();
                } catch (Exception e) {
                    error = e.getMessage();
                }
                List<Iheart.Station> finalRows = rows;
                String finalError = error;
                runOnUiThread(() -> {
                    if (finalError != null) {
                        presetsStatus.setText(finalError);
                        return;
                    }
                    // The shared presets list is replaced wholesale by the server's list, so the
                    // stars in every list and in now-playing follow it.
                    presets.clear();
                    List<Api.Row> out = new ArrayList<>();
                    for (Iheart.Station s : finalRows) {
                        presets.add(s);
                        // Every row from the saved list is saved by definition, so its star starts
                        // on.
                        out.add(Api.Row.station(s, true));
                    }
                    presetsAdapter.submit(out);
                    presetsStatus.setText(out.isEmpty() ? getString(R.string.iheart_no_presets) : "");
                    presetsList.requestFocus();
                });
            }).start();
        });
    }

    private void toggleRowStar(Api.Row row) {
        if (row == null || row.station == null) return;
        Iheart.Station station = row.station;
        // Applied first and undone on failure, so the tap shows at once.
        boolean saved = !isSaved(station.id);
        row.starred = saved;
        setPreset(station, saved);
        notifyStations();

        persistPreset(station, saved, () -> {
            // If the add fails and the row is still starred, the revert removes the station again
            // and redraws every list.
            if (row.starred != saved) return; // toggled again while it was in flight
            row.starred = !saved;
            setPreset(station, !saved);
            notifyStations();
        });
    }

    /**
     * Tell the server about a saved or removed station, off the UI thread.
     *
     * {@code revert} runs on the main thread only when the request fails.
     */
    private void persistPreset(Iheart.Station station, boolean saved, Runnable revert) {
        new Thread(() -> {
            String error = null;
            try {
                // Adding sends the whole station, while removing needs only its id.
                if (saved) api.addPreset(station);
                else api.removePreset(station.id);
            } catch (Exception e) {
                error = e.getMessage();
            }
            String finalError = error;
            // A successful request needs no further UI change, because the state was already
            // applied; only a failure posts back.
            if (finalError != null) runOnUiThread(() -> {
                toast(finalError);
                if (revert != null) revert.run();
                if (nowPlaying != null) nowPlaying.refresh();
            });
        }).start();
    }

    // ---- NowPlaying.Host: the live station -----------------------------------------------

    @Override
    public Iheart.Station station() {
        // A station tuned this session is known directly.
        if (liveStation != null) return liveStation;
        // Otherwise the station is recovered from the player's current item, which matters after
        // liveStation is lost.
        MediaItem current = controller == null ? null : controller.getCurrentMediaItem();
        String mediaId = current == null ? null : current.mediaId;
        if (!MediaIds.isStation(mediaId)) return null;
        // bare strips the prefix that MediaIds.station added, leaving the station id to look up.
        String id = MediaIds.bare(mediaId);
        // Full metadata, so the star can save it without another trip to iHeart.
        for (Iheart.Station s : presets) if (s.id.equals(id)) return s;
        // A radio item that is not in presets returns null here, since no full station record is
        // held for it.
        return null;
    }

    @Override
    public boolean stationSaved() {
        Iheart.Station station = station();
        // False both off the radio and for an unsaved station.
        return station != null && isSaved(station.id);
    }

    @Override
    public void toggleStationSaved() {
        Iheart.Station station = station();
        if (station == null) return;
        // Applies the change at once and reverts it if the server rejects it, like the row star.
        boolean saved = !isSaved(station.id);
        setPreset(station, saved);
        // Only now-playing is refreshed; while that screen is open leave() has already emptied
        // stationAdapters.
        if (nowPlaying != null) nowPlaying.refresh();
        persistPreset(station, saved, () -> {
            setPreset(station, !saved);
            if (nowPlaying != null) nowPlaying.refresh();
        });
    }

    @Override
    public void skip(int delta) {
        // Both the radio and the library share this skip, and stepStation decides which applies.
        stepStation(delta);
    }

    private boolean isSaved(String id) {
        // A linear scan by id over the saved list, so it reflects every change made through
        // setPreset.
        for (Iheart.Station s : presets) if (s.id.equals(id)) return true;
        return false;
    }

    private void setPreset(Iheart.Station station, boolean saved) {
        // Any entry with the same id is removed before the add, so this method never duplicates a
        // station, and re-saving moves it to the end.
        presets.removeIf(x -> x.id.equals(station.id));
        if (saved) presets.add(station);
    }

    /**
     * Step to the next or previous saved station, wrapping at both ends. Off the radio, steps
     * through the player's queue instead.
     */
    private void stepStation(int delta) {
        Iheart.Station cur = station();
        int n = presets.size();
        // Off the radio, or with nothing saved to step through, skip moves within the player's
        // queue, and a negative delta goes back.
        if (cur == null || n == 0) {
            if (controller == null) return;
            if (delta < 0) controller.seekToPreviousMediaItem();
            else controller.seekToNextMediaItem();
            return;
        }
        int i = -1;
        for (int k = 0; k < n; k++) if (presets.get(k).id.equals(cur.id)) { i = k; break; }
        int next;
        // A station that is not saved starts from an end: forward goes to the first preset, back
        // to the last.
        if (i < 0) next = delta > 0 ? 0 : n - 1;
        else next = Math.floorMod(i + delta, n);
        // The step tunes through playStation, so a failed lookup leaves the current station
        // playing.
        playStation(presets.get(next));
    }

    // ---- Setup ---------------------------------------------------------------------------

    /**
     * @param cancelable the screen gets a Back button and is pushed onto the back stack (reached
     *                   from Settings); otherwise it replaces the current screen.
     */
    private void showSetup(boolean cancelable) {
        Runnable screen = () -> {
            leave();
            View view = inflate(R.layout.activity_setup);
            EditText url = view.findViewById(R.id.setup_url);
            EditText user = view.findViewById(R.id.setup_user);
            EditText pass = view.findViewById(R.id.setup_password);
            TextView status = view.findViewById(R.id.setup_status);
            View connect = view.findViewById(R.id.setup_connect);
            View cancel = view.findViewById(R.id.setup_cancel);

            // Fields start from the stored values, so settings edits the current configuration.
            url.setText(Prefs.url(this));
            user.setText(Prefs.user(this));
            pass.setText(Prefs.password(this));

            cancel.setVisibility(cancelable ? View.VISIBLE : View.GONE);
            // The cancel button is hidden on first run; when shown, it returns to the screen
            // below.
            cancel.setOnClickListener(v -> goBack());

            connect.setOnClickListener(v -> {
                // Only the address is normalised; the name is trimmed and the password is kept
                // exactly as typed, and may be empty.
                String u = Api.normalise(url.getText().toString());
                String name = user.getText().toString().trim();
                String password = pass.getText().toString();
                if (u.isEmpty() || name.isEmpty()) {
                    status.setText(R.string.setup_required);
                    return;
                }
                // Disabled while the ping runs so repeated taps cannot start parallel connection
                // attempts, and enabled again on either outcome.
                connect.setEnabled(false);
                status.setText(R.string.setup_connecting);
                // The old api stays active until this candidate answers the ping.
                Api candidate = new Api(u, name, password);
                new Thread(() -> {
                    String error = null;
                    try {
                        candidate.ping();
                    } catch (Exception e) {
                        error = e.getMessage();
                    }
                    String finalError = error;
                    runOnUiThread(() -> {
                        connect.setEnabled(true);
                        if (finalError != null) {
                            status.setText(finalError);
                            return;
                        }
                        // Only persist once the server has answered, so a typo never leaves the
                        // app pointing at something that does not respond.
                        Prefs.save(this, u, name, password);
                        api = candidate;
                        // The saved stations belong to the previous account.
                        presets.clear();
                        // History is cleared, so back from the new home exits rather than
                        // returning to setup or old library screens.
                        showHome(true);
                    });
                }).start();
            });
        };
        // From settings the screen is stacked so cancel can return; on first run it is the root.
        if (cancelable) push(screen);
        else replace(screen);
    }

    /** The version followed by the build stamp, the stamp dimmed and slightly smaller. */
    private CharSequence versionLabel() {
        String version = BuildConfig.VERSION_DISPLAY;
        String text = version + " " + BuildConfig.BUILD_STAMP;
        SpannableString out = new SpannableString(text);
        // The stamp starts after the version and its separating space; for version "1.2" the spans
        // begin at index 4.
        int start = version.length() + 1;
        out.setSpan(new ForegroundColorSpan(getColor(R.color.fg5)), start, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        out.setSpan(new RelativeSizeSpan(0.9f), start, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return out;
    }

    private void toast(String text) {
        // Null or empty text is dropped, so an exception without a message shows nothing.
        if (text != null && !text.isEmpty()) Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private interface RowCallback {
        /**
         * The full list is passed with the row so a track tap can queue the whole list it came
         * from.
         */
        void onRow(Api.Row row, List<Api.Row> all);
    }

    private interface RowStar {
        void onStar(Api.Row row);
    }

    // ---- Row adapter ---------------------------------------------------------------------

    private RowAdapter bindRows(RecyclerView view, RowCallback rowClick, RowStar starClick) {
        // Each screen build gets a new adapter and layout manager, since the old RecyclerView has
        // been discarded.
        RowAdapter adapter = new RowAdapter(rowClick, starClick);
        view.setLayoutManager(new LinearLayoutManager(this));
        view.setAdapter(adapter);
        return adapter;
    }

    /**
     * One adapter type serves menus, library lists and station lists; station rows alone show the
     * star.
     */
    private final class RowAdapter extends RecyclerView.Adapter<RowAdapter.Holder> {
        /**
         * The adapter's own copy of the rows, filled by submit and passed to row clicks as the
         * list they came from.
         */
        private final List<Api.Row> rows = new ArrayList<>();
        private final RowCallback click;
        private final RowStar star;

        RowAdapter(RowCallback rowClick, RowStar starClick) {
            this.click = rowClick;
            this.star = starClick;
        }

        void submit(List<Api.Row> next) {
            // Copying into the adapter's own list keeps later changes to the caller's list, such
            // as openList's cache, out of the adapter until the next submit.
            rows.clear();
            rows.addAll(next);
            // Redraws every row, which is also how notifyStations refreshes star labels.
            notifyDataSetChanged();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row, parent, false);
            return new Holder(v);
        }

        @Override
        public void onBindViewHolder(Holder h, int position) {
            Api.Row row = rows.get(position);
            h.title.setText(row.title);
            // An empty subtitle hides its line, so rows without one take less height.
            if (row.subtitle.isEmpty()) {
                h.subtitle.setVisibility(View.GONE);
            } else {
                h.subtitle.setVisibility(View.VISIBLE);
                h.subtitle.setText(row.subtitle);
            }
            if (row.artUrl == null || row.artUrl.isEmpty()) {
                h.icon.setVisibility(View.GONE);
                // The tag and drawable are cleared so a recycled holder does not keep the icon of
                // the row it showed before.
                h.icon.setTag(null);
                h.icon.setImageDrawable(null);
            } else {
                h.icon.setVisibility(View.VISIBLE);
                art.load(row.artUrl, h.icon);
            }
            // Only station rows carry a star, so a recycled non-station row has to clear the
            // listener it was handed last time.
            if (row.station == null || star == null) {
                h.star.setVisibility(View.GONE);
                h.star.setOnClickListener(null);
            } else {
                h.star.setVisibility(View.VISIBLE);
                // The saved list is the truth, so a station starred in another list shows it here.
                row.starred = isSaved(row.station.id);
                h.star.setText(row.starred ? R.string.star_on : R.string.star_off);
                h.star.setOnClickListener(v -> star.onStar(row));
            }
            // Rebound on every bind, so a recycled holder never fires a click for the row it held
            // before.
            h.itemView.setOnClickListener(v -> click.onRow(row, rows));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        /**
         * Looks up the row's views once when the holder is created, instead of on every bind.
         */
        final class Holder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView subtitle;
            final TextView star;
            final ImageView icon;

            Holder(View v) {
                super(v);
                title = v.findViewById(R.id.row_title);
                subtitle = v.findViewById(R.id.row_subtitle);
                star = v.findViewById(R.id.row_star);
                icon = v.findViewById(R.id.row_icon);
            }
        }
    }
}
