/*
 * Base class for the in-read ad tests under Robolectric. Before each test it starts a local ad
 * server stub serving files from stubs/vast, points AdConfig at it and registers the stub video
 * with ShadowMediaPlayer. It also grants the network permissions and creates an activity.
 * Afterwards it destroys the ad, stops the server and clears EventBus and AdConfig, so no state
 * leaks into the next test. Subclasses load through load or loadPrepared, read callbacks from
 * heard, and act for the device with surfaceAvailable and frame.
 */
package com.pelvarix.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;

import com.pelvarix.stubs.AdServerStub;
import com.vpon.view.ViewCandidate;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import pelvarix.AdConfig;
import pelvarix.EventBus;

/** An app's side of the tests: the ad server stand-in, an activity, a listener, and the device's part. */
public abstract class AdTestSupport {
    static final int VIDEO_MS = 20000;

    protected AdServerStub server;
    protected Activity activity;
    protected MediaPlayer player;
    protected PelvarixInReadAd ad;
    /**
     * The stub video is VIDEO_MS long and takes 100 ms to prepare; a test may schedule errors on
     * it before the ad loads.
     */
    protected ShadowMediaPlayer.MediaInfo mediaInfo = new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 100);
    /**
     * Every callback in arrival order: "received", "presented", or the error code's name, so tests
     * can compare whole sequences.
     */
    protected final List<String> heard = new ArrayList<>();
    protected final PelvarixAdListener listener = new PelvarixAdListener() {
        @Override
        public void onPelvarixReceiveAd(PelvarixAd ad) {
            heard.add("received");
        }

        @Override
        public void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode errorCode) {
            heard.add(errorCode.name());
        }

        @Override
        public void onPelvarixPresentScreen(PelvarixAd ad) {
            heard.add("presented");
        }
    };

    @Before
    public void startServerAndActivity() throws IOException {
        server = new AdServerStub(new File("stubs/vast"));
        server.start();
        AdConfig.adServerUrl = server.url("/mob");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/media/demo.mp4")), mediaInfo);
        // Captures each player the SDK creates and gives it a 640 by 360 video size, which the
        // height assertions rely on.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            player = created;
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 360);
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() throws IOException {
        if (ad != null) {
            ad.destroy();
        }
        server.shutdown();
        EventBus.getInstance().clear();
        AdConfig.adServerUrl = null;
    }

    protected PelvarixInReadAd load(String adUnitId, ViewGroup container, int adPosition) {
        ad = new PelvarixInReadAd(activity, adUnitId);
        ad.setAdListener(listener);
        PelvarixAdRequest request = new PelvarixAdRequest();
        request.setContainer(container);
        request.setAdPosition(adPosition);
        ad.loadAd(request);
        return ad;
    }

    /** Runs the main thread, without moving its clock, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of 10 ms, about five seconds, so the server thread can answer
        // while the looper runs only tasks already due. If the condition is still false after
        // that, the final assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** How often the ad server got this path, once the SDK's requests have arrived. */
    protected int requests(String path) throws InterruptedException {
        // The sleep gives tracking requests sent from background threads time to reach the server;
        // count reads the log at once, with no wait.
        Thread.sleep(100);
        return count(path);
    }

    protected int count(String path) {
        return (int) server.getRequests().stream().filter(path::equals).count();
    }

    /** Loads the ad into the container and waits until it is prepared and reported. */
    protected ViewCandidate loadPrepared(String adUnitId, ViewGroup container, int adPosition) throws InterruptedException {
        load(adUnitId, container, adPosition);
        // The player appears first. The 100 ms idle then lets its preparation delay pass, so the
        // received callback can follow.
        waitFor(() -> player != null);
        idleFor(100);
        waitFor(() -> heard.contains("received"));
        return adView(container);
    }

    protected static ViewCandidate adView(ViewGroup container) {
        // Returns the first ViewCandidate child, or null while the ad view has not been added yet.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof ViewCandidate) {
                return (ViewCandidate) container.getChildAt(i);
            }
        }
        return null;
    }

    /** The device's part: the texture's surface becomes available. */
    protected static void surfaceAvailable(ViewCandidate view) {
        TextureView texture = view.getTextureView();
        // Calls the listener the SDK set on the texture directly, with the view's current size,
        // doing what the device would do.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
    }

    /** The device's part: a frame of the video reaches the texture. */
    protected static void frame(ViewCandidate view) {
        view.getTextureView().getSurfaceTextureListener().onSurfaceTextureUpdated(new SurfaceTexture(0));
    }
}
