/*
 * Checks permissions on the given context. The ad request path needs both network permissions, and
 * if either one is denied, hasRequiredPermissions is false.
 */
package pelvarix;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionUtil {

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The permissions an ad request cannot do without. */
    public static boolean hasRequiredPermissions(Context context) {
        return hasPermission(context, Manifest.permission.INTERNET)
                && hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
    }
}
