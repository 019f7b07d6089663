/*
 * Binds the Now Playing screen to a media controller and a host and repaints it from both.
 * refresh() reads the current item's metadata, artwork, duration and position from the controller,
 * and the current station and its saved state from the host. It runs on every controller event,
 * after a player error, after a seek or play toggle, and every half second while listening.
 * Listening starts through attach() only once bind() has found the views and a controller is set.
 * detach() stops it, either from unbind() or when setController() swaps controllers.
 */
package net.drametix.mcx;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;

/**
 * The Now Playing view: art, metadata, a progress row, and the transport, seek and star controls, refreshed from the
 * controller on playback events and on a periodic tick.
 */
final class NowPlaying implements Player.Listener {

  /**
   * Repaint interval for the tick loop, so the position and progress bar keep moving between
   * player events.
   */
  private static final long TICK_MS = 500L;

  /** What the view needs from its host. */
  interface Host {
    /** The station currently playing, or null. */
    Iheart.Station station();

    /** Skip to the next (+1) or previous (-1) queue item. */
    void skip(int direction);

    /** Whether the current station is saved. */
    boolean stationSaved();

    /** Save or unsave the current station. */
    void toggleStationSaved();
  }

  /**
   * Posts to the main looper, so ticks run on the thread that owns the views.
   */
  private final Handler ticker = new Handler(Looper.getMainLooper());

  private final Runnable tick = this::onTick;

  private final ArtLoader art;
  private final Host host;

  /**
   * Null until a controller is connected; every use checks for it and falls back to empty values
   * or the starting hint.
   */
  private MediaController controller;
  /**
   * Stops attach() from adding the listener twice and ends the tick loop; onTick does not repost
   * once this is false.
   */
  private boolean listening;

  private ImageView artView;
  private TextView badge;
  private TextView title;
  private TextView subtitle;
  private TextView albumView;
  private TextView cur;
  private TextView dur;
  private TextView live;
  private TextView hint;
  private TextView star;
  private TextView playBtn;
  private ProgressBar bar;
  private View progressRow;

  /**
   * Player error shown in the hint row instead of the default hint; cleared when the media item
   * changes.
   */
  private String errorText;

  /**
   * Set by bind(); until then attach() and refresh() do nothing.
   */
  private boolean views;

  /**
   * Last artwork URL handed to the loader, so the half-second refresh does not reload an unchanged
   * image.
   */
  private String loadedArt;

  NowPlaying(ArtLoader art, Host host, MediaController controller) {
    this.art = art;
    this.host = host;
    this.controller = controller;
  }

  void setController(MediaController c) {
    // Removes the listener from the old controller before the reference is replaced; otherwise it
    // could never be removed.
    detach();
    controller = c;
    attach();
    refresh();
  }

  /** Finds the views, wires the controls and starts listening. */
  void bind(View v) {
    artView = v.findViewById(R.id.np_art);
    badge = v.findViewById(R.id.np_badge);
    title = v.findViewById(R.id.np_title);
    subtitle = v.findViewById(R.id.np_subtitle);
    albumView = v.findViewById(R.id.np_album);
    cur = v.findViewById(R.id.np_cur);
    dur = v.findViewById(R.id.np_dur);
    live = v.findViewById(R.id.np_live);
    hint = v.findViewById(R.id.np_hint);
    star = v.findViewById(R.id.np_star);
    playBtn = v.findViewById(R.id.np_play);
    bar = v.findViewById(R.id.np_bar);
    progressRow = v.findViewById(R.id.np_progress);

    playBtn.setOnClickListener(b -> togglePlay());
    v.findViewById(R.id.np_prev).setOnClickListener(b -> host.skip(-1));
    v.findViewById(R.id.np_next).setOnClickListener(b -> host.skip(1));
    v.findViewById(R.id.np_seek_back).setOnClickListener(b -> seekBy(-10_000));
    v.findViewById(R.id.np_seek_fwd).setOnClickListener(b -> seekBy(10_000));
    star.setOnClickListener(b -> host.toggleStationSaved());

    views = true;
    attach();
    refresh();
  }

  void unbind() {
    detach();
  }

  private void attach() {
    if (!views || listening || controller == null) return;
    controller.addListener(this);
    listening = true;
    // Clears any pending tick first so only one tick chain runs.
    ticker.removeCallbacks(tick);
    ticker.post(tick);
  }

  private void detach() {
    listening = false;
    ticker.removeCallbacks(tick);
    if (controller != null) controller.removeListener(this);
  }

  @Override
  public void onEvents(Player player, Player.Events events) {
    refresh();
  }

  @Override
  public void onMediaItemTransition(MediaItem item, int reason) {
    // No repaint here: onEvents runs after the individual callbacks of the same event batch and
    // repaints then.
    errorText = null;
  }

  @Override
  public void onPlayerError(PlaybackException error) {
    String msg = error.getMessage();
    // Error code name alone when the message is null or empty, otherwise the code name, a colon
    // and the message.
    errorText =
        error.getErrorCodeName() + (msg == null || msg.isEmpty() ? "" : ": " + msg);
    refresh();
  }

  private void onTick() {
    if (!listening) return;
    refresh();
    ticker.postDelayed(tick, TICK_MS);
  }

  private void seekBy(long deltaMs) {
    if (controller == null) return;
    long duration = controller.getDuration();

    // Example: position 5,000 with delta -10,000 gives -5,000, clamped to 0; at 55,000 of a 60,000
    // duration, +10,000 is capped at 60,000.
    long position = controller.getCurrentPosition() + deltaMs;
    if (position < 0) position = 0;

    // With an unknown or non-positive duration, as on a live stream, only the lower bound applies.
    if (duration != C.TIME_UNSET && duration > 0) position = Math.min(position, duration);

    controller.seekTo(position);
    refresh();
  }

  private void togglePlay() {
    if (controller == null) {
      showPlayerStarting();
      return;
    }
    if (controller.isPlaying()) controller.pause();
    else controller.play();
    refresh();
  }

  // Shows the "starting" hint while no controller is connected yet.
  private void showPlayerStarting() {
    if (hint != null) hint.setText(R.string.player_starting);
  }

  /** Repaints everything the controller and the host station know. */
  void refresh() {
    if (!views || title == null) return;

    Iheart.Station station = host.station();
    boolean radio = station != null;

    badge.setVisibility(radio ? View.VISIBLE : View.GONE);
    star.setVisibility(radio ? View.VISIBLE : View.GONE);
    star.setText(host.stationSaved() ? R.string.star_on : R.string.star_off);
    star.setContentDescription(viewContext().getString(host.stationSaved() ? R.string.np_star_remove : R.string.np_star_add));

    hint.setText(errorText != null
        ? errorText
        : viewContext().getString(radio ? R.string.np_hint_radio : R.string.np_hint));

    MediaItem item = controller == null ? null : controller.getCurrentMediaItem();
    MediaMetadata m = item == null ? null : item.mediaMetadata;
    CharSequence mediaTitle = m == null ? null : m.title;
    CharSequence mediaArtist = m == null ? null : m.artist;
    CharSequence mediaAlbum = m == null ? null : m.albumTitle;
    Uri artUri = m == null ? null : m.artworkUri;

    // No item title but a station is playing: the screen shows the station's name and description
    // instead.
    if (mediaTitle == null && radio) {
      // No item title yet: show the station itself
      title.setText(station.name);

      subtitle.setText(R.string.iheart_radio);
      albumView.setText(station.describe());
    } else if (mediaTitle == null) {
      title.setText(R.string.np_nothing);

      subtitle.setText("");
      albumView.setText("");
    } else {
      title.setText(mediaTitle);
      subtitle.setText(mediaArtist == null ? "" : mediaArtist);

      albumView.setText(mediaAlbum == null ? "" : mediaAlbum);
    }
    // Hides the album line whenever the chosen text is empty, including a station whose describe()
    // returns "".
    albumView.setVisibility(albumView.getText().length() == 0 ? View.GONE : View.VISIBLE);

    // The item's artwork comes first; a station logo is used only when the item has none.
    String artUrl = artUri != null ? artUri.toString() : (radio && !station.logo.isEmpty() ? station.logo : null);
    if (artUrl == null) {
      artView.setTag(null);
      artView.setImageDrawable(null);
      // Forgetting the URL means the same artwork loads again once it reappears.
      loadedArt = null;
    } else if (!artUrl.equals(loadedArt)) {
      loadedArt = artUrl;
      art.load(artUrl, artView);
    }

    long duration = controller == null ? 0 : controller.getDuration();
    long position = controller == null ? 0 : Math.max(0, controller.getCurrentPosition());
    // An unset or non-positive duration is treated as a live stream: the progress row is hidden,
    // and the live label appears only for a station.
    boolean streaming = duration == C.TIME_UNSET || duration <= 0;

    progressRow.setVisibility(streaming ? View.GONE : View.VISIBLE);

    live.setVisibility(streaming && radio ? View.VISIBLE : View.GONE);
    if (!streaming) {
      // The bar is scaled to 0–1000: 30 s of 120 s gives 250, and a position past the duration is
      // capped at 1000. duration is above zero here, so the division is valid.
      bar.setProgress((int) Math.min(1000, position * 1000 / duration));
      // Api.clock receives whole seconds.
      cur.setText(Api.clock((int) (position / 1000)));
      dur.setText(Api.clock((int) (duration / 1000)));
    }

    boolean playing = controller != null && controller.isPlaying();
    playBtn.setText(playing ? "\u23F8" : "\u25B6");
    // The label describes the action a tap will take, pause while playing and play otherwise.
    playBtn.setContentDescription(
        viewContext().getString(playing ? R.string.np_pause : R.string.np_play));
  }

  private Context viewContext() {
    return title.getContext();
  }
}
