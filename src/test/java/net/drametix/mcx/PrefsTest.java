package net.drametix.mcx;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    @Test
    public void savesReadsAndClearsTheLogin() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("", Prefs.url(c));
        Prefs.save(c, "http://host", "demo", "pw");
        assertEquals("http://host|demo|pw", Prefs.url(c) + "|" + Prefs.user(c) + "|" + Prefs.password(c));
        Prefs.clear(c);
        assertEquals("||", Prefs.url(c) + "|" + Prefs.user(c) + "|" + Prefs.password(c));
    }
}
