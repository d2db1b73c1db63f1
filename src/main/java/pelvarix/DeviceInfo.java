/*
 * Static helpers that read device, network and identifier data from Android system services. The
 * identifier getters (device ID, MAC, BSSID, Android ID and its hashes, OpenUdid) first check
 * AdConfig.limitAdTracking and return null when it is set. Most of them catch exceptions and
 * return null or a fallback instead of throwing. getMacAddress chains isNetworkConnected, the
 * Wi-Fi IP address, getMacAddresses and formatMac, while the hash getters build on getAndroidId
 * and toHex. No state is kept between calls.
 */
package pelvarix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DeviceInfo {

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isSimReady(Context context) {
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service and every SIM state other than SIM_STATE_READY, such as
        // absent or PIN-locked, give false.
        if (telManager != null && telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            return true;
        }
        return false;
    }

    public static boolean hasOrientationSensor(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
            // True when at least one TYPE_ORIENTATION sensor is listed; a null or empty list gives
            // false.
            return sensors != null && sensors.size() > 0;
        }
        else {
            return false;
        }
    }

    public static boolean hasCamera(Context context) {
        PackageManager manager = context.getPackageManager();
        if (manager != null) {
            return manager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        }
        else {
            return false;
        }
    }

    @SuppressLint("NewApi")
    public static boolean isHardwareAccelerated(Context context) {
        // Only an Activity has a window whose decor view can be asked; any other context,
        // including an application context, reports false.
        if (context instanceof Activity) {


            boolean isEnabled = ((Activity)context).getWindow().getDecorView().isHardwareAccelerated();
            if (!isEnabled){
                Logger.w("AdSdkDevice","Hardware Accelerated is disabled, Suggest to enable Hardware Accelerated Using Activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) on onCreate of Activity method");
            }
            return isEnabled;
        }
        else {
            Logger.d("AdSdkDevice","context cannot cast to Activity, isHardwareAccelerated return false");
            return false;
        }
    }


    @SuppressLint("MissingPermission")
    public static String getDeviceId(Context context) {
        // Returns null when tracking is limited, when there is no telephony service, or when the
        // call throws, for example a SecurityException when the phone-state permission is missing.
        if (AdConfig.limitAdTracking) {
            return null;
        }

        try {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if(telManager==null){
                return null;
            }else {
                return telManager.getDeviceId();
            }
        }
        catch (Exception e) {
            return null;
        }
    }

    @NonNull
    private static String formatMac(String mac) {
        ArrayList<String> result = new ArrayList<>();
        if (mac.split(":").length > 0) {
            String text[] = mac.split(":");

            for (String block : text) {
                block = block.length()==1 ? "0" + block : block;
                result.add(block);
            }
        }
        return TextUtils.join(":", result);
    }

    /**
     * Scans every interface for one holding iaddr. On the first such address that has a hardware
     * address, it appends the interface display name and then the MAC, so callers read the MAC at
     * index 1. The list is empty when nothing matches or enumeration throws.
     */
    private static ArrayList<String> getMacAddresses(InetAddress iaddr) {
        ArrayList<String> infos = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress ifaddr : Collections.list(nif.getInetAddresses())) {
                    if (!ifaddr.equals(iaddr)) {
                        continue;
                    }

                    byte[] mac = nif.getHardwareAddress();
                    if (mac == null) {
                        continue;
                    }

                    StringBuilder buf = new StringBuilder();
                    for (byte aMac : mac) {
                        // Bytes 0 to 9 get a leading zero here. Bytes 0x0a to 0x0f print as one
                        // digit, e.g. 0x0c gives "c", and are padded later by formatMac.
                        if ((aMac & 0xFF) / 10 == 0) {
                            buf.append("0" + Integer.toHexString(aMac & 0xFF) + ":");
                        }
                        else {
                            buf.append(Integer.toHexString(aMac & 0xFF) + ":");
                        }
                    }
                    if (buf.length() > 0) {
                        // Removes the colon left after the last byte.
                        buf.deleteCharAt(buf.length() - 1);
                    }

                    infos.add(nif.getDisplayName());
                    String mac_val = buf.toString();
                    // 17 characters is six two-digit blocks plus five colons; any other length
                    // means a block is short and goes through formatMac.
                    if (buf.toString().length() != 17) {
                        mac_val = formatMac(buf.toString());
                    }
                    infos.add(mac_val);

                    // Only the inner loop is left here, so other interfaces holding the same
                    // address are still scanned.
                    break;
                }
            }
        }
        catch (Exception e) {
            //do nothing
        }

        return infos;
    }

    @SuppressLint("MissingPermission")
    private static boolean isNetworkConnected(Context context, String network_name) {

        // Connectivity cannot be queried without ACCESS_NETWORK_STATE, so the answer is false.
        if (!PermissionUtil.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return false;
        }

        ConnectivityManager cm;
        WifiManager wm;
        try {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }catch (Exception e){
            return false;
        }

        // For "wifi" the active network must be connected and of TYPE_WIFI. When ACCESS_WIFI_STATE
        // is granted, the Wi-Fi radio must also be enabled. Any other name accepts any connected
        // active network.
        switch (network_name) {

            case "wifi":
                if (PermissionUtil.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                    if (wm != null && wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                        NetworkInfo nw = cm.getActiveNetworkInfo();
                        if (nw != null && nw.isConnected() && nw.getType() == ConnectivityManager.TYPE_WIFI) {
                            return true;
                        }
                    }
                } else {
                    NetworkInfo nw = cm.getActiveNetworkInfo();
                    if (nw != null && nw.isConnected() && nw.getType() == ConnectivityManager.TYPE_WIFI) {
                        return true;
                    }
                }
                break;

            default:
                NetworkInfo nw = cm.getActiveNetworkInfo();
                if (nw != null && nw.isConnected()) {
                    return true;
                }
                break;
        }
        return false;
    }

    // Returns the hardware address of the interface that holds the Wi-Fi IP address.
    @SuppressLint("MissingPermission")
    public static String getMacAddress(Context context) {
        if (AdConfig.limitAdTracking) {
            return null;
        }


        // Only a live Wi-Fi connection yields an IP address that can be mapped back to an
        // interface.
        if (isNetworkConnected(context, "wifi")) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            try {
                int address = wm.getConnectionInfo().getIpAddress();

                if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                    address = Integer.reverseBytes(address);
                }
                InetAddress inetAddress = InetAddress.getByAddress(BigInteger.valueOf(address).toByteArray());
                // If no interface matched, the list is empty and get(1) throws
                // IndexOutOfBoundsException, which the catch turns into null.
                return getMacAddresses(inetAddress).get(1);
            }
            catch (Exception e) {
                return null;
            }
        }
        else {
            return null;
        }
    }

    @SuppressLint("MissingPermission")
    public static String getBssid(Context context) {
        if (AdConfig.limitAdTracking) {
            return null;
        }

        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Returns the access point BSSID exactly as WifiManager reports it; any exception is
            // logged and gives null.
            return wm.getConnectionInfo().getBSSID();
        }
        catch (Exception e) {
            Logger.w("AdSdkDevice","getBSSID failed");
            return null;
        }
    }

    public static String getAndroidIdSha1(Context context) {
        if (AdConfig.limitAdTracking) {
            return null;
        }

        try {
            String identifier = getAndroidId(context);

            // Only a non-empty ID is hashed. An empty ID, which getAndroidId returns when its
            // lookup fails, is returned unchanged as "".
            if (identifier != null && StringUtil.isNotEmpty(identifier)) {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                md.update(identifier.getBytes());
                // SHA1 gives 20 bytes, so the result is 40 lowercase hex characters.
                identifier = toHex(md.digest());
            }

            return identifier;
        }
        catch (Exception e) {
            Logger.w("AdSdkDevice","getAndroidIdSha1 failed");
            return null;
        }
    }

    public static String getAndroidIdMd5(Context context) {
        if (AdConfig.limitAdTracking) {
            return null;
        }

        try {
            String identifier = getAndroidId(context);

            if (identifier != null && StringUtil.isNotEmpty(identifier)) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(identifier.getBytes());
                // MD5 gives 16 bytes, so the result is 32 lowercase hex characters.
                identifier = toHex(md.digest());
            }

            return identifier;
        }
        catch (Exception e) {
            Logger.w("AdSdkDevice","getAndroidIdMd5 failed");
            return null;
        }
    }

    static String toHex(byte[] digest){
        StringBuffer buffer = new StringBuffer();
        for (int i = 0 ; i < digest.length ; i++) {
            // %02x formats a negative Byte as unsigned, so -1 gives "ff" and 10 gives "0a". Every
            // byte therefore adds exactly two characters.
            buffer.append(String.format("%02x", digest[i]));
        }
        return buffer.toString();
    }

    public static String getSdkVersion(Context context) {
        return String.valueOf(Build.VERSION.SDK_INT);
    }


    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager the caller gets a new DisplayMetrics with its default, unfilled
        // values.
        if (manager != null) {
            Display display = manager.getDefaultDisplay();
            display.getMetrics(metrics);
        }
        return metrics;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        if (AdConfig.limitAdTracking) {
            return null;
        }

        String androidId;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception e) {
            Logger.w("AdSdkDevice","getAndroidId failed");
            // A failed lookup returns "" rather than null, so callers can tell a failure apart
            // from limited tracking, which returns null.
            androidId = "";
        }

        return androidId;
    }

    public static String getOpenUdid(Context context){
        if (AdConfig.limitAdTracking) {
            return null;
        }
        String returnID;
        try {
            // sync must run before isReady. If OpenUdid is not ready, or either call throws, the
            // Android ID is used instead.
            OpenUdid.sync(context);
            returnID = OpenUdid.isReady() ? OpenUdid.get() : getAndroidId(context);
        }catch(Exception e){
            Logger.w("AdSdkDevice","getOpenUdid failed");
            returnID = getAndroidId(context);
        }
        return returnID;

    }

    public static int getOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_SQUARE) {
            // Square is reported as undefined
            return Configuration.ORIENTATION_UNDEFINED;
        }
        else {
            return orientation;
        }
    }

}
