/*
 * Reads the advertising id and the limit-ad-tracking flag from Google Play services and keeps them
 * in one process-wide instance. refresh stores the id for HttpClient.requestAd and copies the flag
 * into AdConfig.limitAdTracking.
 */
package pelvarix;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/** The advertising id and limit-ad-tracking flag, read from Google Play services. */
public class AdvertisingInfoProvider {
    private static AdvertisingInfoProvider instance = null;

    /**
     * Volatile, so a value written by refresh on a worker thread is seen by request threads; it
     * stays null until refresh succeeds.
     */
    private volatile String advertisingId = null;

    public static synchronized AdvertisingInfoProvider getInstance() {
        if (instance == null) {
            instance = new AdvertisingInfoProvider();
        }
        return instance;
    }

    /** Reads the info off the main thread; the flag sets AdConfig.limitAdTracking. */
    public void refresh(Context context) throws Exception {
        // getAdvertisingIdInfo blocks and throws when called on the main thread, and its errors
        // reach the caller unchanged.
        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        advertisingId = info.getId();
        AdConfig.limitAdTracking = info.isLimitAdTrackingEnabled();
    }

    public String getAdvertisingId() {
        return advertisingId;
    }
}
