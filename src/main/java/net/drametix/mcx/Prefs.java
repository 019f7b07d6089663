/*
 * Keeps a server URL, user name and password under fixed keys in one private preferences file;
 * getters fall back to an empty default and save writes all three in one edit.
 */
package net.drametix.mcx;

import android.content.Context;
import android.content.SharedPreferences;

/** Persistent MCX credentials in one private SharedPreferences file. */
public final class Prefs {

    private static final String FILE = "mcx";

    private Prefs() {}

    private static SharedPreferences open(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String url(Context c) { return open(c).getString("url", ""); }
    public static String user(Context c) { return open(c).getString("user", ""); }
    public static String password(Context c) { return open(c).getString("password", ""); }

    public static void save(Context c, String url, String user, String password) {
        // apply() stores all three values together in memory and writes them to disk
        // asynchronously.
        open(c).edit()
                .putString("url", url)
                .putString("user", user)
                .putString("password", password)
                .apply();
    }

    public static void clear(Context c) {
        // Removes every key in the file, so the getters then return their defaults.
        open(c).edit().clear().apply();
    }
}
