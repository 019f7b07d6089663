/*
 * Robolectric tests of the first screen MainActivity shows. With no saved address it shows setup
 * (setup_connect exists) and its controller field, read through Harness, still ends up connected.
 * With a saved address it goes straight to home. Each test calls host.bindService() before
 * building the activity.
 */
package net.drametix.mcx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.session.MediaController;
import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final Harness host = new Harness();

    @Test
    public void freshStartShowsSetupAndConnectsTheController() {
        host.bindService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.setup_connect));
        Harness.waitUntil("controller", () -> {
            MediaController c = Harness.field(activity, "controller");
            return c != null && c.isConnected();
        });
    }

    @Test
    public void savedAddressStartsAtHome() {
        Context app = RuntimeEnvironment.getApplication();
        // Saved before the activity is built, so the address is already stored when setup() runs
        // onCreate.
        Prefs.save(app, "http://127.0.0.1:1", "demo", "pw");
        host.bindService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNull(activity.findViewById(R.id.setup_connect));
        ViewGroup status = activity.findViewById(R.id.home_status);
        // Relies on the server line being the fifth child of home_status.
        assertEquals("Server: http://127.0.0.1:1", ((TextView) status.getChildAt(4)).getText().toString());
    }
}
