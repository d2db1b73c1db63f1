/*
 * Gathers, in one process-wide instance, the device facts sent with every ad request, including a
 * guid kept through GuidStore. The facts are collected on the first call to getDeviceFacts, and
 * later calls return the same map until release drops it. Null values are left out of the map, and
 * every other value is stored as its string form. Both methods are synchronized, so facts are
 * gathered at most once at a time.
 */
package pelvarix;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** The device facts that ad requests send, gathered once until released. */
public class AdResourceManager {
    /**
     * Made lazily by getInstance, which is synchronized on the class.
     */
    private static AdResourceManager instance = null;

    /**
     * Null means the facts are not gathered yet; filled in only by getDeviceFacts.
     */
    private Map<String, String> deviceFacts = null;

    public static synchronized AdResourceManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdResourceManager();
        }
        return instance;
    }

    /**
     * Returns the cached map itself, so HttpClient.requestAd copies it before adding its own keys.
     */
    synchronized Map<String, String> getDeviceFacts(Context context) {
        if (deviceFacts == null) {
            Map<String, String> facts = new HashMap<>();
            put(facts, "language", DeviceInfo.getLanguage());
            put(facts, "simReady", DeviceInfo.isSimReady(context));
            put(facts, "orientationSensor", DeviceInfo.hasOrientationSensor(context));
            put(facts, "camera", DeviceInfo.hasCamera(context));
            put(facts, "hardwareAccelerated", DeviceInfo.isHardwareAccelerated(context));
            put(facts, "deviceId", DeviceInfo.getDeviceId(context));
            put(facts, "mac", DeviceInfo.getMacAddress(context));
            put(facts, "bssid", DeviceInfo.getBssid(context));
            put(facts, "androidIdSha1", DeviceInfo.getAndroidIdSha1(context));
            put(facts, "androidIdMd5", DeviceInfo.getAndroidIdMd5(context));
            put(facts, "sdkVersion", DeviceInfo.getSdkVersion(context));
            DisplayMetrics metrics = DeviceInfo.getDisplayMetrics(context);
            put(facts, "screenWidth", metrics.widthPixels);
            put(facts, "screenHeight", metrics.heightPixels);
            put(facts, "density", metrics.density);
            put(facts, "androidId", DeviceInfo.getAndroidId(context));
            put(facts, "openUdid", DeviceInfo.getOpenUdid(context));
            put(facts, "orientation", DeviceInfo.getOrientation(context));

            // The guid is reused when GuidStore has one. Otherwise a random UUID is made and
            // saved, so it survives a release and the regathering that follows.
            String guid = GuidStore.loadGuid();
            if (!StringUtil.isNotEmpty(guid)) {
                guid = UUID.randomUUID().toString();
                GuidStore.saveGuid(guid);
            }
            put(facts, "guid", guid);
            // Only the finished map is stored, so no caller ever sees a partial set of facts.
            deviceFacts = facts;
        }
        return deviceFacts;
    }

    private static void put(Map<String, String> facts, String name, Object value) {
        if (value != null) {
            // For example, a density of 2.0f becomes "2.0" and a boolean becomes "true" or
            // "false".
            facts.put(name, String.valueOf(value));
        }
    }

    /** Drops the facts, so that the next request gathers them again. */
    public synchronized void release() {
        deviceFacts = null;
    }
}
