package pelvarix;

import android.util.Base64;

/** android.util.Base64 with its flags passed through. */
public final class Base64Util {

    public static String encode(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }

    public static byte[] decode(String input, int flags) {
        return Base64.decode(input, flags);
    }
}
