/*
 * Tests the static device helpers on a Robolectric activity whose Android ID, camera feature and
 * SIM state each test sets itself. The static flag AdConfig.limitAdTracking decides whether
 * identifiers are returned at all, so one test turns it on and the @After hook turns it off. The
 * Play Services test expects the lookup to fail because the test device has no Play Services.
 */
package pelvarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** DeviceInfo, GuidStore, AesCipher and AdvertisingInfoProvider on a Robolectric device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {
    /**
     * The activity is built through its full lifecycle, and JUnit makes a new test instance for
     * each method, so every test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void resetTracking() {
        // The flag is static, so without this reset the test that sets it to true would leave the
        // identifiers null for every later test in the run.
        AdConfig.limitAdTracking = false;
    }

    @Test
    public void deviceInfoReturnsDeviceValues() {
        // A known Android ID lets the MD5 and SHA-1 lines below be checked against fixed digests.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);

        assertEquals(Locale.getDefault().getLanguage(), DeviceInfo.getLanguage());
        assertEquals("35", DeviceInfo.getSdkVersion(activity));
        assertEquals(Configuration.ORIENTATION_PORTRAIT, DeviceInfo.getOrientation(activity));
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, DeviceInfo.getDisplayMetrics(activity).widthPixels);
        assertTrue(DeviceInfo.hasCamera(activity));
        assertTrue(DeviceInfo.isSimReady(activity));
        assertEquals("abc", DeviceInfo.getAndroidId(activity));
        // Lowercase hex of the MD5 digest of "abc", and on the next line its SHA-1 digest.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DeviceInfo.getAndroidIdMd5(activity));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DeviceInfo.getAndroidIdSha1(activity));
        // The OpenUDID must be the same whichever context asks for it.
        assertEquals(DeviceInfo.getOpenUdid(activity), DeviceInfo.getOpenUdid(activity.getApplicationContext()));
    }

    @Test
    public void identifiersAreNullWhileAdTrackingIsLimited() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        AdConfig.limitAdTracking = true;

        // With the flag on, every identifier getter returns null, even though the Android ID is
        // set.
        for (String identifier : Arrays.asList(DeviceInfo.getAndroidId(activity), DeviceInfo.getAndroidIdMd5(activity),
                DeviceInfo.getAndroidIdSha1(activity), DeviceInfo.getOpenUdid(activity), DeviceInfo.getDeviceId(activity),
                DeviceInfo.getBssid(activity), DeviceInfo.getMacAddress(activity))) {
            assertNull(identifier);
        }
    }

    @Test
    public void savedGuidLoadsBack() {
        GuidStore.saveGuid("0b6b1e5c-guid");
        assertEquals("0b6b1e5c-guid", GuidStore.loadGuid());
    }

    @Test
    public void aesEncryptsWithZeroIv() throws Exception {
        // openssl enc -aes-128-cbc -K 000102030405060708090a0b0c0d0e0f -iv 0 -base64
        assertEquals("zRFtFVCGanAF9xyFYa2dwL+S91Xt4jgTu1JsPx2j2iI=",
                AesCipher.encrypt("AAECAwQFBgcICQoLDA0ODw==", "pelvarix in-read"));
        // A shorter key is rejected with IllegalArgumentException instead of being padded or used.
        assertThrows(IllegalArgumentException.class, () -> AesCipher.encrypt("AAECAwQFBgcICQoL", "text"));
    }

    @Test
    public void advertisingInfoNeedsPlayServices() {
        // refresh runs on a worker thread, and whatever it throws there reaches the test wrapped
        // in the ExecutionException that Future.get raises.
        ExecutionException thrown = assertThrows(ExecutionException.class, () -> Executors.newSingleThreadExecutor()
                .submit(() -> {
                    AdvertisingInfoProvider.getInstance().refresh(activity);
                    return null;
                }).get());
        assertTrue(thrown.getCause() instanceof GooglePlayServicesNotAvailableException);
        // After the failed lookup no advertising ID is stored and the tracking flag stays false.
        assertNull(AdvertisingInfoProvider.getInstance().getAdvertisingId());
        assertEquals(false, AdConfig.limitAdTracking);
    }
}
