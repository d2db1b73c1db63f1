/*
 * Looks up resource ids by name at run time. Resources.getIdentifier gives 0 when no resource of
 * that type and name exists.
 */
package pelvarix;

import android.content.Context;

public final class ResourceUtil {

    /** The id of a resource merged into the app, looked up by the app's package. */
    public static int getIdentifier(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
