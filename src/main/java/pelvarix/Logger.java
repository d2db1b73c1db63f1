/*
 * Static helpers that pass a tag, a message and an optional throwable straight to android.util.Log
 * at info, warn, error or debug level. The one-letter methods forward to the long-named ones, so
 * both spellings log alike.
 */
package pelvarix;

import android.util.Log;

/** The SDK's log calls, over android.util.Log. The short names are aliases of the long ones. */
public final class Logger {

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    /**
     * Forwarding through error, rather than calling Log.e here, keeps any later change to the long
     * method in force for the alias too.
     */
    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        error(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        warn(tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        debug(tag, msg, tr);
    }
}
