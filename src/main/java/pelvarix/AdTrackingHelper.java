/*
 * Works out the ad's visibility as its container scrolls and sends the ad's VAST tracking
 * requests. VisibilityScrollListener can be attached to a RecyclerView, a ListView or a view tree
 * observer, and on each scroll it passes the visible share of the first ViewCandidate in the
 * request's container to a VisibilityListener. VideoStatusTracker turns playback callbacks into
 * tracking requests and sends each event's requests only once. Click callbacks also open the
 * click-through URL.
 */
package pelvarix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;

import com.pelvarix.ads.PelvarixAdRequest;
import com.vpon.view.ViewCandidate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Follows the ad's visibility while its container scrolls, and reports its VAST events. */
public class AdTrackingHelper {
    private static final String TAG = "AdTrackingHelper";

    /**
     * One listener for a RecyclerView, a ListView and a view tree: on each scroll it passes the
     * visible share of the ad view in the request's container on.
     */
    public class VisibilityScrollListener extends RecyclerView.OnScrollListener
            implements AbsListView.OnScrollListener, ViewTreeObserver.OnScrollChangedListener {
        private final VideoAdListener.VisibilityListener visibilityListener;
        private final PelvarixAdRequest request;

        public VisibilityScrollListener(VideoAdListener.VisibilityListener visibilityListener,
                                        PelvarixAdRequest request) {
            this.visibilityListener = visibilityListener;
            this.request = request;
        }

        /**
         * Every scroll source ends in onScrollChanged, so the ratio is worked out in one place.
         */
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            onScrollChanged();
        }

        /**
         * Changes of scroll state alone do not report visibility; only actual scrolling does.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            onScrollChanged();
        }

        @Override
        public void onScrollChanged() {
            visibilityListener.onVisibilityChange(visibleRatio());
        }

        /** Visible height over height of the ad view, 0 when it is not on screen. */
        private double visibleRatio() {
            ViewGroup container = request.getContainer();
            // Only the first ViewCandidate child counts; a null container or one without such a
            // child gives 0.
            for (int i = 0; container != null && i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (child instanceof ViewCandidate) {
                    Rect rect = new Rect();
                    // A 360 px view with 90 px on screen gives 0.25. The height check avoids
                    // dividing by zero, and getLocalVisibleRect returns false when the view is
                    // fully off screen.
                    return child.getHeight() > 0 && child.getLocalVisibleRect(rect)
                            ? (double) rect.height() / child.getHeight() : 0;
                }
            }
            return 0;
        }
    }

    /** Requests the VAST's tracking URLs of each event once, and opens the click-through. */
    public class VideoStatusTracker implements VideoAdListener {
        /**
         * A weak reference, so the tracker does not keep the activity alive; once the activity is
         * gone, nothing is sent or opened.
         */
        private final WeakReference<Activity> activityRef;
        private final AdResponse response;
        /**
         * String keys for named events and Tracking objects for progress entries. Tracking does
         * not override equals, so each progress entry counts once by identity.
         */
        private final Set<Object> tracked = new HashSet<>();

        private final Callback<ResponseBody> trackingCallback = new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    // Closing the body releases the connection. Failed requests are only logged
                    // and are never retried.
                    response.body().close();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.warn(TAG, "tracking failed: " + call.request().url(), t);
            }
        };

        public VideoStatusTracker(Activity activity, AdResponse response) {
            this.activityRef = new WeakReference<>(activity);
            this.response = response;
        }

        /** Requests the urls unless this key was tracked already. */
        private void track(Object key, List<String> urls) {
            Activity activity = activityRef.get();
            // A key is marked only while the activity is alive, so events that arrive after it is
            // gone stay unmarked. A key is still marked when its URL list is empty.
            if (activity != null && tracked.add(key)) {
                for (String url : urls) {
                    // Each fetch builds its own Retrofit service on the shared client, and the
                    // callback runs on the main thread.
                    new HttpClient().fetch(activity, url, trackingCallback);
                }
            }
        }

        private void trackEvent(String event) {
            List<String> urls = new ArrayList<>();
            for (AdResponse.Tracking tracking : response.getTrackings()) {
                if (event.equals(tracking.getEvent())) {
                    urls.add(tracking.getUrl());
                }
            }
            track(event, urls);
        }

        /** A progress offset in milliseconds, as a VAST time or a share of the duration; -1 if neither. */
        private int offsetMillis(String offset) {
            if (offset != null && offset.endsWith("%")) {
                try {
                    // With a duration of 20000, "25%" gives 20000 * 25 / 100 = 5000, cut toward
                    // zero. A non-numeric percentage gives -1.
                    return (int) (response.getDuration() * Double.parseDouble(offset.substring(0, offset.length() - 1)) / 100);
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
            return AdResponse.toMillis(offset);
        }

        private void click() {
            // Click tracking is sent only once, but the click-through is opened on every click.
            track("click", response.getClickTrackings());
            Activity activity = activityRef.get();
            if (activity != null && response.getClickThrough() != null) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.getClickThrough())));
            }
        }

        @Override
        public void onStart() {
            track("impression", response.getImpressions());
            trackEvent("creativeView");
            trackEvent("start");
        }

        @Override
        public void onProgress(int position) {
            int duration = response.getDuration();
            // With a duration of 20000, the quartiles fire at 5000, 10000 and 15000 ms. With a
            // duration of 0, all three fire at the first progress call.
            if (position >= duration / 4) {
                trackEvent("firstQuartile");
            }
            if (position >= duration / 2) {
                trackEvent("midpoint");
            }
            if (position >= duration * 3 / 4) {
                trackEvent("thirdQuartile");
            }
            for (AdResponse.Tracking tracking : response.getTrackings()) {
                int offset = offsetMillis(tracking.getOffset());
                // Progress entries with an offset that cannot be parsed (-1) are skipped; every
                // other entry fires once, when the position reaches its offset.
                if ("progress".equals(tracking.getEvent()) && offset >= 0 && position >= offset) {
                    track(tracking, Collections.singletonList(tracking.getUrl()));
                }
            }
        }

        @Override
        public void onComplete() {
            trackEvent("complete");
        }

        @Override
        public void onPlaybackError() {
            // Error URLs share one key, so at most one error report is sent per tracker.
            track("error", response.getErrors());
        }

        @Override
        public void onMute() {
            trackEvent("mute");
        }

        @Override
        public void onUnmute() {
            trackEvent("unmute");
        }

        @Override
        public void onLearnMoreClicked() {
            click();
        }

        @Override
        public void onVideoClicked() {
            click();
        }

        @Override
        public void onReplay() {
            trackEvent("rewind");
        }
    }
}
