/*
 * Robolectric tests of playback as an app shows it. The ad sits in an article page inside a
 * ScrollView, or in a list, and the test drives the device's side by hand. surfaceAvailable brings
 * up the surface, frame reports a drawn frame, scrollPageTo scrolls and sends the scroll notice,
 * and idleFor moves the main looper's clock and with it the shadow player's position. Assertions
 * read the player state, the ad view's controls, the listener's record and the tracking paths the
 * server received.
 */
package com.pelvarix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.vpon.view.ViewCandidate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import pelvarix.ResourceUtil;

/** Playing the ad as an app shows it: visibility, controls, tracking and lifecycle, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class InReadAdPlaybackTest extends AdTestSupport {
    /**
     * Kept so scrollPageTo scrolls the page made by the most recent page call.
     */
    private ScrollView scroll;

    /** An article page in a ScrollView: text of this height, the ad's container, and a long text. */
    private FrameLayout page(int above) {
        scroll = new ScrollView(activity);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(new View(activity), ViewGroup.LayoutParams.MATCH_PARENT, above);
        FrameLayout container = new FrameLayout(activity);
        page.addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 2000-pixel tail makes the page tall enough to scroll the ad partly or fully out of
        // view.
        page.addView(new View(activity), ViewGroup.LayoutParams.MATCH_PARENT, 2000);
        scroll.addView(page);
        activity.setContentView(scroll);
        return container;
    }

    /** The device's part: the page scrolls and the window reports it to its view tree. */
    private void scrollPageTo(int y) {
        scroll.scrollTo(0, y);
        // The window's scroll notice is hidden API, so it is called by reflection; the pause and
        // resume assertions depend on it being sent.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    /** The ad on top of the page, prepared, with its surface available. */
    private ViewCandidate playing() throws InterruptedException {
        // page(0) puts the ad at the top, fully visible, so it starts as soon as the surface is
        // there.
        ViewCandidate view = loadPrepared("demo-inline", page(0), -999);
        idleFor(20);
        surfaceAvailable(view);
        return view;
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            rows.add("row " + i);
        }
        return rows;
    }

    @Test
    public void playsWhileHalfVisibleAndFollowsPlayback() throws Exception {
        ViewCandidate view = playing();
        assertTrue(player.isPlaying());
        assertEquals(1, requests("/track/start"));

        idleFor(2000);
        frame(view);
        // Progress follows the player once a frame is reported: 2000 ms idled gives a progress of
        // 2000.
        assertEquals(2000, view.getProgressBar().getProgress());

        // Scrolling by exactly half the view's height keeps the ad playing, one more pixel pauses
        // it, and scrolling back resumes it. With a height of 400, for example, it plays at 200
        // and pauses at 201.
        scrollPageTo(view.getHeight() / 2);
        assertTrue(player.isPlaying());
        scrollPageTo(view.getHeight() / 2 + 1);
        assertFalse(player.isPlaying());
        scrollPageTo(0);
        assertTrue(player.isPlaying());

        // Idles to exactly 3000 ms of playback. Learn-more is still invisible there and visible
        // one millisecond later, so it appears only after the three-second mark.
        idleFor(3000 - player.getCurrentPosition());
        frame(view);
        assertEquals(View.INVISIBLE, view.getLearnMore().getVisibility());
        idleFor(1);
        frame(view);
        assertEquals(View.VISIBLE, view.getLearnMore().getVisibility());
        assertFalse(view.getReplayPanel().isShown());
        // Idling a full video length runs past the end: the replay panel shows and complete is
        // tracked once.
        idleFor(VIDEO_MS);
        assertTrue(view.getReplayPanel().isShown());
        assertEquals(1, requests("/track/complete"));
    }

    @Test
    public void listsPauseAndPlayOnScroll() throws Exception {
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows()));
        activity.setContentView(list);
        // With the ad at position 0, the same half-height rule pauses and resumes playback in a
        // ListView and then in a RecyclerView.
        ViewCandidate view = loadPrepared("demo-inline", list, 0);
        idleFor(20);
        surfaceAvailable(view);
        assertTrue(player.isPlaying());
        list.scrollListBy(view.getHeight() / 2 + 1);
        assertFalse(player.isPlaying());
        list.scrollListBy(-view.getHeight() / 2 - 1);
        assertTrue(player.isPlaying());

        // Reset, so loadPrepared waits for the new ad's player and callbacks and not for the first
        // ad's.
        player = null;
        heard.clear();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new InReadAdLoadTest.RowAdapter(rows()));
        activity.setContentView(recycler);
        idleFor(20);
        view = loadPrepared("demo-inline", recycler, 0);
        idleFor(20);
        surfaceAvailable(view);
        assertTrue(player.isPlaying());
        recycler.scrollBy(0, view.getHeight() / 2 + 1);
        assertFalse(player.isPlaying());
        recycler.scrollBy(0, -view.getHeight() / 2 - 1);
        assertTrue(player.isPlaying());
    }

    private void assertOpened(String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private int soundIcon(ViewCandidate view) {
        return shadowOf(view.getAudioSwitcher().getDrawable()).getCreatedFromResId();
    }

    @Test
    public void controlsAnswerClicks() throws Exception {
        ViewCandidate view = playing();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        // The device's part: a muted stream reports volume 0, an unmuted one its level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // Each click toggles the mute and swaps the icon to sound on, then back to sound off, and
        // each direction is tracked once.
        view.getAudioSwitcher().performClick();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(ResourceUtil.getIdentifier(activity, "drawable", "pelvarix_sound_on"), soundIcon(view));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        view.getAudioSwitcher().performClick();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(ResourceUtil.getIdentifier(activity, "drawable", "pelvarix_sound_off"), soundIcon(view));
        assertEquals(1, requests("/track/unmute"));
        assertEquals(1, requests("/track/mute"));

        // Two clicks during playback open the landing URL twice, yet they yield one "presented"
        // and one click tracking. After completion, the end panel's click reports "presented"
        // again.
        view.getLearnMore().performClick();
        assertOpened(server.url("/landing"));
        view.getTextureView().performClick();
        assertOpened(server.url("/landing"));
        assertEquals(Arrays.asList("received", "presented"), heard);
        assertEquals(1, requests("/track/click"));

        idleFor(VIDEO_MS);
        view.getLearnMorePanel().performClick();
        assertOpened(server.url("/landing"));
        assertEquals(Arrays.asList("received", "presented", "presented"), heard);
        // Replay hides the panel and restarts from position 0, tracking rewind once.
        view.getReplayPanel().performClick();
        assertFalse(view.getReplayPanel().isShown());
        assertTrue(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
        assertEquals(1, requests("/track/rewind"));
    }

    @Test
    public void tracksEachVastUrlOnceAtItsEvent() throws Exception {
        ViewCandidate view = playing();
        // The quartiles of the 20-second video fall at 5000, 10000 and 15000 ms, and progress-8s
        // at 8000.
        List<String> events = Arrays.asList("firstQuartile", "progress-8s", "midpoint", "thirdQuartile");
        List<Integer> offsets = Arrays.asList(5000, 8000, 10000, 15000);
        // For seconds 1 to 19, an event counts 1 once second × 1000 reaches its offset and 0
        // before that. At second 5 only firstQuartile has been sent, for example, and progress-8s
        // joins at 8.
        for (int second = 1; second < VIDEO_MS / 1000; second++) {
            idleFor(1000);
            frame(view);
            Thread.sleep(50);
            for (int i = 0; i < events.size(); i++) {
                assertEquals(second * 1000 >= offsets.get(i) ? 1 : 0, count("/track/" + events.get(i)));
            }
        }
        idleFor(1000);
        assertEquals(1, requests("/track/complete"));

        List<String> tracked = new ArrayList<>();
        for (String path : server.getRequests()) {
            if (path.startsWith("/track/")) {
                tracked.add(path.substring("/track/".length()));
            }
        }
        assertEquals(new TreeSet<>(Arrays.asList("impression", "creativeView", "start", "firstQuartile",
                "progress-8s", "midpoint", "thirdQuartile", "complete")), new TreeSet<>(tracked));
        // The set holds every kind of event, and the total of 8 shows that no path was sent twice.
        assertEquals(8, tracked.size());
    }

    @Test
    public void followsAppLifecycle() throws Exception {
        ViewCandidate view = playing();
        idleFor(2000);
        ad.pause();
        assertFalse(player.isPlaying());
        ad.resume();
        assertTrue(player.isPlaying());
        idleFor(VIDEO_MS);
        // After completion with the end panel hidden, pause and resume bring the replay panel back
        // without restarting the video.
        view.hideEndPanel();
        ad.pause();
        ad.resume();
        assertTrue(view.getReplayPanel().isShown());
        assertFalse(player.isPlaying());

        ShadowMediaPlayer shadow = shadowOf(player);
        // destroy releases the player into END and removes the listeners from the texture, the
        // sound button and learn-more.
        ad.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
        assertNull(view.getTextureView().getSurfaceTextureListener());
        assertFalse(view.getAudioSwitcher().hasOnClickListeners());
        assertFalse(view.getLearnMore().hasOnClickListeners());

        heard.clear();
        player = null;
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        loadPrepared("demo-inline", container, -999);
        assertEquals(Collections.singletonList("received"), heard);

        // An ad destroyed while its load is pending no longer calls the app back.
        heard.clear();
        player = null;
        load("demo-inline", new FrameLayout(activity), -999).destroy();
        waitFor(() -> player != null);
        idleFor(100);
        assertEquals(Collections.emptyList(), heard);
    }

    @Test
    public void startsFromTheBeginningOnceScrolledIntoView() throws Exception {
        // With 400 pixels of text above it, the ad is not yet half visible, so the surface alone
        // does not start it.
        ViewCandidate view = loadPrepared("demo-inline", page(400), -999);
        idleFor(20);
        surfaceAvailable(view);
        assertFalse(player.isPlaying());

        scrollPageTo(300);
        idleFor(1000);
        assertTrue(player.isPlaying());
        // Position 1000 after a 1000 ms idle shows that playback began from 0 at the scroll, not
        // before it.
        assertEquals(1000, player.getCurrentPosition());
        assertFalse(view.getReplayPanel().isShown());
    }

    @Test
    public void completionCountsOnlyForPreparedPlayer() throws Exception {
        FrameLayout container = page(0);
        // Loads without waiting for preparation, so the surface arrives and resume is called while
        // the player is still unprepared.
        load("demo-inline", container, -999);
        waitFor(() -> adView(container) != null);
        surfaceAvailable(adView(container));
        ad.resume();
        // A completion raised before preparation shows no replay panel and sends no complete
        // tracking.
        shadowOf(player).invokeCompletionListener();
        assertFalse(adView(container).getReplayPanel().isShown());
        assertEquals(0, requests("/track/complete"));
    }

    @Test
    public void playbackErrorIsReportedAndTracked() throws Exception {
        // The stub media is set to fail 1000 ms into playback.
        mediaInfo.scheduleErrorAtOffset(1000, 1, -1004);
        playing();
        idleFor(1000);
        // The failure reaches the app as INTERNAL_ERROR after "received", error is tracked once,
        // and the video never counts as complete.
        assertEquals(Arrays.asList("received", "INTERNAL_ERROR"), heard);
        assertEquals(1, requests("/track/error"));
        assertEquals(0, requests("/track/complete"));
    }
}
