/*
 * Thin wrappers that pass debug and error messages, with their tag, to Android's Log.
 */
package util;

import android.util.Log;

public class AppLog {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
