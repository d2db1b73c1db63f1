/*
 * Keeps a random UUID for each app install in private SharedPreferences and caches it in a static
 * field. sync must run first; until then get returns null and isReady is false.
 */
package pelvarix;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** One id for this app install, made once and kept in the app's SharedPreferences. */
public final class OpenUdid {
    private static final String PREFS = "pelvarix_openudid";
    private static final String KEY = "openudid";

    private static String id = null;

    public static synchronized void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // An id already stored always wins. A new one is written with apply, so the disk write
            // is asynchronous while the field is set at once.
            prefs.edit().putString(KEY, id).apply();
        }
    }

    public static boolean isReady() {
        return id != null;
    }

    public static String get() {
        return id;
    }
}
