package net.drametix.mcx;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import stubs.StubServer;

/**
 * The host's part, as a rule: a fresh music server stand-in on 127.0.0.1, PlaybackService bound
 * (and destroyed after the test), and waiting on the app's threads.
 */
final class Harness extends ExternalResource {

    static final String USER = "demo";
    static final String PASSWORD = "s3cret";

    /** iHeart's address is read once per class loader, so one stand-in serves it for the whole run. */
    static final StubServer IHEART = start();

    static {
        System.setProperty("mcx.iheart.api", IHEART.url());
    }

    final StubServer server = start();
    private ServiceController<PlaybackService> service;

    @Override
    protected void after() {
        if (service != null) service.destroy();
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    /** A music server stand-in, with the library's saved stations. */
    static StubServer start() {
        try {
            return StubServer.start(0, USER, PASSWORD, Path.of("stubs/library.tsv"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Binds PlaybackService the way the system would for a media3 controller. */
    void bindService() {
        Application app = RuntimeEnvironment.getApplication();
        // ExoPlayer's track selector asks for this service on its own thread, where Robolectric
        // can't create it: create it here first.
        app.getSystemService(Context.UI_MODE_SERVICE);
        service = Robolectric.buildService(PlaybackService.class).create();
        Intent intent = new Intent("androidx.media3.session.MediaSessionService")
                .setClassName(app.getPackageName(), PlaybackService.class.getName());
        IBinder binder = service.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, PlaybackService.class), binder);
    }

    /** Runs the main looper on its fake clock until the condition holds. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    PlaybackService service() {
        return service.get();
    }

    /** The app's client for this test's music server. */
    Api api() {
        return new Api(server.url(), USER, PASSWORD);
    }

    /** A private class of the app, made with its one constructor. */
    static Object construct(String className, Object... args) {
        try {
            Constructor<?> c = Class.forName(className).getDeclaredConstructors()[0];
            c.setAccessible(true);
            return c.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of the app's own that takes one string. */
    static void call(Object owner, String method, String arg) {
        try {
            Method m = owner.getClass().getDeclaredMethod(method, String.class);
            m.setAccessible(true);
            m.invoke(owner, arg);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The titles of a list's laid-out rows. */
    static List<String> titles(View list) {
        List<String> out = new ArrayList<>();
        for (View row : rows(list)) out.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        return out;
    }

    static List<View> rows(View list) {
        RecyclerView rv = (RecyclerView) list;
        // Laid out tall enough for every row, where it stands.
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getTop() + 5000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) rv).getChildCount(); i++) out.add(rv.getChildAt(i));
        return out;
    }

    /**
     * What a player reported: the items it moved to, each change of the current item's title,
     * artist and album, and whether it was seen playing.
     */
    static final class Events implements Player.Listener {
        final List<String> items = new ArrayList<>();
        final List<String> cards = new ArrayList<>();
        boolean played;

        @Override
        public void onEvents(Player player, Player.Events events) {
            MediaItem item = player.getCurrentMediaItem();
            if (item == null) return;
            String card = card(item.mediaMetadata);
            if (cards.isEmpty() || !cards.get(cards.size() - 1).equals(card)) cards.add(card);
        }

        @Override
        public void onMediaItemTransition(MediaItem item, int reason) {
            if (item != null) items.add(item.mediaId);
        }

        @Override
        public void onIsPlayingChanged(boolean playing) {
            played |= playing;
        }
    }

    /** An item's card as shown: title, artist and album. */
    static String card(MediaMetadata m) {
        return m.title + " / " + m.artist + " / " + m.albumTitle;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
