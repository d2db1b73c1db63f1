/*
 * Robolectric tests of ad loading. Each test builds a container the way an app would, loads
 * through the base class helpers, and checks what the server received, what the listener heard and
 * where the ad view ended up. They cover a plain FrameLayout, ListView and RecyclerView positions,
 * each failure code, containers that are refused, a wrapper leading to an inline ad, and reuse of
 * a player handed over through EventBus.
 */
package com.pelvarix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vpon.adapter.AbsRecyclerAdapter;
import com.vpon.view.ViewCandidate;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pelvarix.AdConfig;
import pelvarix.AdResponse;
import pelvarix.EventBus;
import pelvarix.VideoPlayer;

/** Loading an ad as an app does: plain and list containers, failures, wrappers and out-stream reuse. */
@RunWith(RobolectricTestRunner.class)
public class InReadAdLoadTest extends AdTestSupport {
    /**
     * Three content rows, so with the ad at position 1 the list reads row 0, ad, row 1, row 2.
     */
    private static final List<String> ROWS = Arrays.asList("row 0", "row 1", "row 2");

    @Test
    public void loadsIntoPlainContainer() throws Exception {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        load("demo-inline", container, -999);
        waitFor(() -> container.getChildCount() == 1);

        ViewCandidate view = adView(container);
        // Before the ad is received, the view is already added at height 1 and no callback has
        // come yet.
        assertEquals(1, view.getLayoutParams().height);
        assertTrue(server.getRequests().get(0).startsWith("/mob?"));
        assertTrue(server.getRequests().get(0).contains("adUnitId=demo-inline"));
        assertTrue(heard.isEmpty());

        idleFor(100);
        waitFor(() -> heard.contains("received"));
        idleFor(100);
        // The height is the video's scaled height plus getAdHeightInPixel: a view 640 wide gets
        // 640 × 360 / 640 = 360 pixels of video.
        assertEquals(view.getWidth() * 360 / 640 + view.getAdHeightInPixel(), view.getHeight());
        assertEquals(Collections.singletonList("received"), heard);
    }

    @Test
    public void loadsIntoListViewAtPosition() throws Exception {
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, ROWS));
        activity.setContentView(list);
        loadPrepared("demo-inline", list, 1);
        idleFor(100);

        // The list now holds the wrapping adapter: four rows, a null item for the ad at 1, and the
        // content shifted after it, so "row 2" sits at row 3.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("row 0", ((TextView) list.getChildAt(0)).getText().toString());
        assertTrue(list.getChildAt(1) instanceof ViewCandidate);
        assertNull(list.getAdapter().getItem(1));
        assertEquals("row 1", ((TextView) list.getChildAt(2)).getText().toString());
        assertEquals("row 2", list.getAdapter().getItem(3));
    }

    /**
     * Lists built on AbsRecyclerAdapter can take the ad row, while a plain RecyclerView.Adapter is
     * refused, as listContainersNeedPositionAndAdapter shows.
     */
    static class RowAdapter extends AbsRecyclerAdapter {
        private final List<String> rows;

        RowAdapter(List<String> rows) {
            this.rows = rows;
        }

        @Override
        public int getContentItemCount() {
            return rows.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(rows.get(position));
        }
    }

    private RecyclerView recycler(RecyclerView.Adapter<?> adapter) {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // The short idle lets the first layout run, so the recycler has its children before an ad
        // is loaded.
        idleFor(10);
        return recycler;
    }

    @Test
    public void loadsIntoRecyclerViewAtPosition() throws Exception {
        RecyclerView recycler = recycler(new RowAdapter(ROWS));
        loadPrepared("demo-inline", recycler, 1);
        idleFor(100);

        assertEquals(4, recycler.getAdapter().getItemCount());
        assertEquals("row 0", ((TextView) recycler.getChildAt(0)).getText().toString());
        assertTrue(recycler.getChildAt(1) instanceof ViewCandidate);
        assertEquals("row 1", ((TextView) recycler.getChildAt(2)).getText().toString());
        assertEquals("row 2", ((TextView) recycler.getChildAt(3)).getText().toString());
    }

    /**
     * Points the SDK at a one-shot MockWebServer with the given response, waits for the first
     * callback and removes it from heard, so each failure is checked on its own.
     */
    private String failureFor(MockResponse response) throws Exception {
        MockWebServer other = new MockWebServer();
        other.enqueue(response);
        other.start();
        AdConfig.adServerUrl = other.url("/mob").toString();
        load("demo-inline", new FrameLayout(activity), -999);
        waitFor(() -> !heard.isEmpty());
        other.shutdown();
        return heard.remove(0);
    }

    @Test
    public void reportsEachFailureWithItsCode() throws Exception {
        load("no-such-unit", new FrameLayout(activity), -999);
        waitFor(() -> !heard.isEmpty());
        assertEquals("NO_FILL", heard.remove(0));

        // A 204 maps to NO_FILL; a 500, truncated JSON and a response carrying unclosed VAST all
        // map to INTERNAL_ERROR.
        assertEquals("NO_FILL", failureFor(new MockResponse().setResponseCode(204)));
        assertEquals("INTERNAL_ERROR", failureFor(new MockResponse().setResponseCode(500)));
        assertEquals("INTERNAL_ERROR", failureFor(new MockResponse().setBody("{\"status\":\"ok\"")));
        assertEquals("INTERNAL_ERROR", failureFor(new MockResponse().setBody(
                "{\"status\":\"ok\",\"errorMessage\":\"\",\"ads\":[{\"content\":\"<VAST><Ad></VAST>\"}]}")));

        // Stopping the server before the load leaves a URL with nothing listening, so the
        // connection fails and the result is NETWORK_ERROR.
        MockWebServer down = new MockWebServer();
        down.start();
        AdConfig.adServerUrl = down.url("/mob").toString();
        down.shutdown();
        load("demo-inline", new FrameLayout(activity), -999);
        waitFor(() -> !heard.isEmpty());
        assertEquals("NETWORK_ERROR", heard.remove(0));

        // An empty ad unit id fails synchronously: the code is already in heard with no wait.
        load("", new FrameLayout(activity), -999);
        assertEquals("INVALID_REQUEST", heard.remove(0));

        // With a required permission denied, the load fails at once with INVALID_REQUEST and the
        // server's request count stays the same.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        int requestsBefore = server.getRequests().size();
        load("demo-inline", new FrameLayout(activity), -999);
        assertEquals(Collections.singletonList("INVALID_REQUEST"), heard);
        assertEquals(requestsBefore, server.getRequests().size());
    }

    @Test
    public void listContainersNeedPositionAndAdapter() throws Exception {
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, ROWS));
        load("demo-inline", list, -999);
        // The refusal is thrown on the main thread and rethrown while waitFor idles the looper. A
        // timeout would end in an AssertionError instead, so an IllegalStateException shows the ad
        // refused the container.
        assertThrows(IllegalStateException.class, () -> waitFor(() -> false));

        RecyclerView recycler = recycler(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        load("demo-inline", recycler, 1);
        assertThrows(IllegalStateException.class, () -> waitFor(() -> false));
    }

    @Test
    public void followsWrapperToInlineAd() throws Exception {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        ViewCandidate view = loadPrepared("demo-wrapper", container, -999);
        // The wrapper's VAST led the SDK to fetch the inline VAST exactly once.
        assertEquals(1, requests("/vast/demo-inline"));

        // Once the surface is up, the wrapper's impression and the inline ad's impression are each
        // sent once.
        surfaceAvailable(view);
        assertEquals(1, requests("/track/wrapper-impression"));
        assertEquals(1, requests("/track/impression"));
    }

    @Test
    public void reusesOutStreamPlayerWithoutRequest() throws Exception {
        // A player prepared ahead of time is put in EventBus with an AdResponse under the keys the
        // SDK looks up, and the second entry marks that request as active.
        VideoPlayer prepared = new VideoPlayer();
        prepared.setDataSource(server.url("/media/demo.mp4"));
        prepared.prepareAsync();
        // The idle lets the 100 ms preparation delay pass, so the player is prepared before the ad
        // looks for it.
        idleFor(100);
        AdResponse vast = new AdResponse();
        EventBus bus = EventBus.getInstance();
        EventBus.EventListener entry = bus.new EventListener();
        entry.put("_vpon_in_read_media_player", prepared);
        entry.put("_vpon_in_read_vast-", vast);
        bus.putEntry("out-stream-request", entry);
        bus.putEntry("_vpon_out_stream_activity_activated", "out-stream-request");

        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        PelvarixInReadAd ad = load("demo-inline", container, -999);
        idleFor(100);

        // The ad is received and sized from the handed-over player alone: one callback, ready, a
        // height derived from the 640 by 360 video, and no request sent to the server.
        assertEquals(Collections.singletonList("received"), heard);
        assertTrue(ad.isReady());
        assertEquals(container.getWidth() * 360 / 640 + adView(container).getAdHeightInPixel(), adView(container).getHeight());
        assertTrue(server.getRequests().isEmpty());
    }
}
