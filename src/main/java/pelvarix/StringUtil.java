/*
 * A string counts as not empty only when it is non-null and has at least one character.
 */
package pelvarix;

public final class StringUtil {

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
