/*
 * Runs ExampleActivity under Robolectric with an ad server stub as the backend, then prints what
 * the listener heard, the ad view's size and the requests the stub received. The stub is started
 * and AdConfig.adServerUrl is set before the activity exists, so its first ad request already goes
 * there. Robolectric is given the media file's length and video size, and the test fires the
 * texture's surface callback by hand. Both the real clock and the main looper's clock are
 * advanced, so that network threads finish and the callbacks they post to the main thread get run.
 */
package com.pelvarix.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.pelvarix.stubs.AdServerStub;
import com.vpon.view.ViewCandidate;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import pelvarix.AdConfig;

/**
 * Runs ExampleActivity under Robolectric against the ad server stand-in and prints what its
 * listener heard. Robolectric plays only the device's part: the media file's length and video
 * size, the clock, and the texture's surface. Run: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        AdServerStub server = new AdServerStub(new File("stubs/vast"));
        server.start();
        // Must be set before the activity is built, because HttpClient.requestAd reads it on every
        // request.
        AdConfig.adServerUrl = server.url("/mob");
        // The media at the stub's URL reports a length of 20000 ms and a preparation delay of 100
        // ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/media/demo.mp4")),
                new ShadowMediaPlayer.MediaInfo(20000, 100));
        // Each new shadow player gets a 640 x 360 video size, written straight into the shadow's
        // fields by reflection.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 360);
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        // Polls at most 500 times, about 5 s of real time plus 5 s of looper time. Sleeping lets
        // the HTTP threads run, and idling runs what they posted to the main looper. The loop
        // stops at the first heard event.
        for (int i = 0; i < 500 && activity.heard.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Takes the ad view as the container's first child, which only holds once the ad has put
        // its view there.
        ViewCandidate adView = (ViewCandidate) activity.adContainer.getChildAt(0);
        // Fires the texture listener by hand with the view's current size, since no real surface
        // is ever created here.
        adView.getTextureView().getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), adView.getWidth(), adView.getHeight());
        // Four seconds of looper time let playback move on and fire its progress events; the real
        // sleep then lets the tracking requests reach the stub.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(500);

        System.out.println("listener heard: " + activity.heard);
        System.out.println("ad view: " + adView.getWidth() + " x " + adView.getHeight() + " px");
        System.out.println("ad server got: " + server.getRequests());
        // Runs the activity down through pause, stop and destroy, so the ad is released before the
        // stub shuts down.
        controller.pause().stop().destroy();
        server.shutdown();
    }
}
