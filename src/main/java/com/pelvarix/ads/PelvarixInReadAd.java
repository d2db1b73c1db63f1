/*
 * Loads a video ad and plays it inside a host app's scrolling content, in a view added to a
 * ListView, a RecyclerView or any other container. loadAd requests an ad description as JSON and
 * extracts the embedded VAST. Wrapper URLs are then fetched and parsed as XML. prepareVideo
 * creates a VideoPlayer, stores it with the VAST and the request in a shared EventBus entry keyed
 * by requestId, and hooks the ad view into the container. VideoMediaListener drives playback from
 * player, surface and visibility events, and ClickHandler turns taps into mute, replay and
 * tracking calls. When the EventBus already holds the key its log messages tie to a shown
 * AdActivity, loadAd reuses the stored entry instead of loading, and most playback control steps
 * aside.
 */
package com.pelvarix.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.vpon.adapter.AbsRecyclerAdapter;
import com.vpon.view.ViewCandidate;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.UUID;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import pelvarix.AdResourceManager;
import pelvarix.AdResponse;
import pelvarix.AdSessionManager;
import pelvarix.AdTrackingHelper;
import pelvarix.AdvertisingInfoProvider;
import pelvarix.EventBus;
import pelvarix.HttpClient;
import pelvarix.InReadListAdapter;
import pelvarix.Logger;
import pelvarix.PermissionUtil;
import pelvarix.ResourceUtil;
import pelvarix.VastParser;
import pelvarix.VideoAdListener;
import pelvarix.VideoPlayer;

/**
 * Host order, as the code expects it: construct with an activity and ad unit, set a listener, call
 * loadAd, then forward resume, pause and destroy from the host lifecycle.
 */
public class PelvarixInReadAd implements PelvarixAd {
    private static final String TAG = "PelvarixInReadAd";

    /**
     * Held weakly so the ad does not keep the activity alive; most uses check get() for null or a
     * finishing activity first.
     */
    private WeakReference<Activity> activityRef = null;
    private String adUnitId = null;
    private PelvarixAdRequest adRequest = null;
    private PelvarixAdListener adListener = null;
    private ViewGroup container = null;
    /**
     * Starts empty and is passed into each VastParser.parse call, whose result replaces it, so a
     * wrapper chain is parsed into one object; the activity path in loadAd swaps in the copy
     * stored in the EventBus entry instead.
     */
    private AdResponse vastResponse = new AdResponse();
    private VideoMediaListener videoListener = new VideoMediaListener();
    /**
     * Built anew by each loadAd around videoListener, so scroll changes end in onVisibilityChange;
     * it is registered on whichever container kind prepareVideo picks and removed again in
     * destroy.
     */
    private AdTrackingHelper.VisibilityScrollListener scrollListener = null;
    /**
     * Key of the shared EventBus entry holding the player, VAST and request; either a fresh UUID
     * or the id stored under the activity key.
     */
    private String requestId = null;

    /**
     * One object receives player, texture-view, adapter and visibility callbacks, so they share
     * the surface, view, ratio and duration fields; methods without a player parameter look the
     * player up from the EventBus by requestId instead of holding it.
     */
    private class VideoMediaListener implements MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener, AdapterViewListener, VideoAdListener.VisibilityListener {

        private static final String TAG = "PelvarixInReadAd.VideoMediaListener";

        private ClickHandler clickHandler = new ClickHandler();
        /**
         * Wraps the texture view's SurfaceTexture; replaced when a new texture becomes available
         * and set to null when the texture is destroyed.
         */
        private Surface surface = null;
        private ViewCandidate viewCandidate = null;
        /**
         * Multiplied by the view width in updateLayoutHeight, so it holds video height per unit of
         * width; stays 1.0 until onPrepared reads it from the player.
         */
        private double aspectRatio = 1.0d;
        /**
         * Player duration in milliseconds; used as the progress bar maximum and as the upper bound
         * for progress reports.
         */
        private int duration = 0;

        /**
         * Reattaches the current surface after the host resumes and restores the matching state; a
         * missing or invalid surface is reported as INTERNAL_ERROR and ends the method before the
         * sound icon or listeners are updated.
         */
        void resume() {
            Logger.info(TAG, "resume invoked!!");

            if (!EventBus.getInstance().has("_vpon_out_stream_activity_activated")) {
                VideoPlayer mediaPlayer = EventBus.getInstance().getMediaPlayer(requestId);
                if (mediaPlayer != null) {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    duration = mediaPlayer.getDuration();

                    if (surface != null && surface.isValid()) {
                        mediaPlayer.setSurface(surface);

                        // Example with duration 30000: position 30000 seeks to the end and shows
                        // the end panel, position 0 does nothing here and waits for a visible
                        // start, and position 12000 falls to the else and restarts playback if it
                        // is paused.
                        if (currentPosition == 0 || currentPosition == duration) {
                            if (currentPosition >= duration) {
                                mediaPlayer.seekTo(duration);
                                showEndPanel();
                            }
                        } else if (!mediaPlayer.isPlaying()) {
                            mediaPlayer.start();
                        }
                    } else {
                        Logger.warn(TAG, "Surface is no longer available...");
                        notifyAdFailed(PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR);
                        return;
                    }

                    // The sound icon follows the system music-stream volume rather than the
                    // player: volume 0 shows sound off, any other value shows sound on.
                    if (activityRef != null &&
                            activityRef.get() != null &&
                            !activityRef.get().isFinishing()) {
                        AudioManager audioManager = (AudioManager)
                                activityRef.get().getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager != null) {
                            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            if (viewCandidate != null) {
                                if (currentVolume == 0) {
                                    viewCandidate.setSoundOn(false);
                                } else {
                                    viewCandidate.setSoundOn(true);
                                }
                            }
                        }
                    }

                    mediaPlayer.setOnCompletionListener(this);
                    mediaPlayer.setOnErrorListener(this);

                    // A completed video gets no tap handler here, so taps on the end state are not
                    // reported as video clicks.
                    if (viewCandidate != null && viewCandidate.getTextureView() != null) {
                        if (!mediaPlayer.isCompleted()) {
                            viewCandidate.getTextureView().setOnClickListener(clickHandler);
                        }
                    }

                }
            } else {
                Logger.warn(TAG, "AdActivity is shown, skip resume here!!");
            }
        }

        /**
         * Only a playing player is paused; the surface stays attached, so resume continues from
         * the same position.
         */
        void pause() {
            Logger.info(TAG, "pause invoked!!");

            if (!EventBus.getInstance().has("_vpon_out_stream_activity_activated")) {
                VideoPlayer mediaPlayer = EventBus.getInstance().getMediaPlayer(requestId);
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } else {
                Logger.warn(TAG, "AdActivity is shown, skip pause here!!");
            }
        }

        /**
         * Unless the activity key is present, stops the player, releases the shared entry for this
         * request and then clears the EventBus; with the key present that shared state is left for
         * the activity. In both cases the surface is released and the click, surface and scroll
         * listeners set by noticeViewCreated and the container handlers are detached.
         */
        void destroy() {
            Logger.info(TAG, "destroy invoked!!");

            if (!EventBus.getInstance().has("_vpon_out_stream_activity_activated")) {
                if (EventBus.getInstance().has(requestId)) {
                    EventBus.EventListener eventListener = (EventBus.EventListener) EventBus.getInstance().getEntry(requestId);
                    VideoPlayer mediaPlayer = EventBus.getInstance().getMediaPlayer(requestId);
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.stopPlayback();
                    }
                    eventListener.release();
                }
                // clear runs even when no entry was stored under requestId.
                EventBus.getInstance().clear();
            } else {
                Logger.warn(TAG, "AdActivity activated ..... do skip jobs");
            }

            if (surface != null) {
                surface.release();
            }

            if (viewCandidate != null) {
                if (viewCandidate.getLearnMore() != null) {
                    viewCandidate.getLearnMore().setOnClickListener(null);
                }
                if (viewCandidate.getReplayPanel() != null) {
                    viewCandidate.getReplayPanel().setOnClickListener(null);
                }
                if (viewCandidate.getLearnMorePanel() != null) {
                    viewCandidate.getLearnMorePanel().setOnClickListener(null);
                }
                if (viewCandidate.getAudioSwitcher() != null) {
                    viewCandidate.getAudioSwitcher().setOnClickListener(null);
                }
                if (viewCandidate.getTextureView() != null) {
                    viewCandidate.getTextureView().setSurfaceTextureListener(null);
                    viewCandidate.getTextureView().setOnClickListener(null);
                }
                if (viewCandidate.getViewTreeObserver() != null) {
                    viewCandidate.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                }
            }

            if (container != null) {
                if (container instanceof RecyclerView) {
                    ((RecyclerView) container).removeOnScrollListener(scrollListener);
                }
                if (container instanceof ListView) {
                    ((ListView) container).setOnScrollListener(null);
                }
            }

        }

        /**
         * Used before a replay so the end panel is hidden when playback restarts from the
         * beginning.
         */
        private void resetPanels() {
            if (viewCandidate != null) {
                viewCandidate.hideEndPanel();
            }
        }

        private void showEndPanel() {
            if (viewCandidate != null) {
                viewCandidate.showEndPanel();
            }
        }

        // action 1: replay from the start, action 2: play when the view became visible
        void controlPlayback(int action) {
            // Starts playback only when a valid surface exists and the player is prepared;
            // otherwise the call does nothing. Action 1 seeks to 0 and then starts; action 2
            // returns early when the video has completed, showing the end panel, or is already
            // playing; any other value starts without seeking.
            if (EventBus.getInstance().has("_vpon_out_stream_activity_activated")) {
                return;
            }

            VideoPlayer mediaPlayer = EventBus.getInstance().getMediaPlayer(requestId);
            if (surface != null && surface.isValid()) {

                if (mediaPlayer != null && mediaPlayer.isPrepared()) {
                    if (action == 1) {
                        resetPanels();
                        mediaPlayer.seekTo(0);
                    } else if (action == 2) {
                        if (mediaPlayer.isCompleted()) {
                            showEndPanel();
                            return;
                        } else if (mediaPlayer.isPlaying()) {
                            return;
                        }
                    }

                    // viewCandidate must already be set by noticeViewCreated; the tap handler is
                    // attached again on each start, since resume skips it for a completed video.
                    if (viewCandidate.getTextureView() != null) {
                        viewCandidate.getTextureView().setOnClickListener(clickHandler);
                    }

                    if (!mediaPlayer.hasSurface()) {
                        mediaPlayer.setSurface(surface);
                    }
                    // The tracker hears onStart only while the player reports it has not started
                    // yet, so restarts after a pause do not report it again.
                    if (!mediaPlayer.hasStarted()) {
                        if (statusListener != null) {
                            statusListener.onStart();
                        }
                    }

                    mediaPlayer.start();
                }

            }
        }

        /**
         * Runs when less than half the view is visible. A playing player is paused; an idle one
         * still at position 0 gets the surface attached and a seek to 0 without being started.
         */
        void pausePlayback() {
            if (EventBus.getInstance().has("_vpon_out_stream_activity_activated")) {
                return;
            }

            VideoPlayer mediaPlayer = EventBus.getInstance().getMediaPlayer(requestId);
            if (mediaPlayer != null && mediaPlayer.isPrepared()) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else if (!mediaPlayer.isPlaying() && mediaPlayer.getCurrentPosition() == 0) {
                    if (surface != null && surface.isValid()) {
                        mediaPlayer.setSurface(surface);
                        mediaPlayer.seekTo(0);
                    }
                }
            }

        }

        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
            Logger.info(TAG, "onBufferingUpdate(" + percent + ") invoked!!");
        }

        /**
         * Completion from a player that is not prepared is ignored; otherwise the tracker hears
         * onComplete and the end panel is shown.
         */
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            Logger.info(TAG, "onCompletion invoked!!");
            if (((VideoPlayer) mediaPlayer).isPrepared()) {
                if (statusListener != null) {
                    statusListener.onComplete();
                }
                showEndPanel();
            }
        }

        /**
         * Each player error goes both to the ad listener as INTERNAL_ERROR and to the tracker;
         * returning true marks it handled, so MediaPlayer does not also call onCompletion.
         */
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            Logger.error(TAG, "onError(" + what + "/" + extra + ") invoked!!");

            notifyAdFailed(PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR);

            if (statusListener != null) {
                statusListener.onPlaybackError();
            }

            return true;
        }

        /**
         * The height is changed in a posted runnable, so getWidth is read when that runnable runs.
         * Example: width 1080 and aspectRatio 0.5625 give 607, the cast dropping the .5, plus
         * getAdHeightInPixel, replacing the 1 px placeholder height.
         */
        private void updateLayoutHeight() {
            if (viewCandidate != null) {
                if (viewCandidate.getProgressBar() != null) {
                    viewCandidate.getProgressBar().setMax(duration);
                }
                viewCandidate.post(new Runnable() {
                    @Override
                    public void run() {
                        viewCandidate.getLayoutParams().height =
                                (int) (viewCandidate.getWidth() * aspectRatio) +
                                        viewCandidate.getAdHeightInPixel();
                        viewCandidate.setLayoutParams(viewCandidate.getLayoutParams());
                    }
                });
            }
        }

        /**
         * Runs from the player's prepared callback on the normal path and is called directly by
         * prepareVideo on the activity path. It records duration and aspect ratio, sizes the view,
         * mutes the music stream and reports the ad as received.
         */
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            Logger.info(TAG, "onPrepared invoked!!");
            duration = mediaPlayer.getDuration();

            aspectRatio = ((VideoPlayer) mediaPlayer).getAspectRatio();
            updateLayoutHeight();

            if (activityRef != null && activityRef.get() != null) {
                AudioManager audioManager = (AudioManager)
                        activityRef.get().getSystemService(Context.AUDIO_SERVICE);

                if (audioManager != null) {
                    // ADJUST_MUTE needs API 23; older versions mute through setStreamMute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, AudioManager.FLAG_PLAY_SOUND);
                    } else {
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    }
                }
            }

            // While the activity key is present, the completion and error callbacks are left with
            // whatever the activity registered.
            if (!EventBus.getInstance().has("_vpon_out_stream_activity_activated")) {
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
            }

            // prepareVideo stores this entry before prepareAsync, so it is present when the
            // prepared callback arrives.
            EventBus.EventListener eventListener = (EventBus.EventListener) EventBus.getInstance().getEntry(requestId);
            // The received flag lives in the shared entry for this request id. onPelvarixReceiveAd
            // therefore fires once per request, even though onPrepared also runs again when the
            // activity path reuses the player.
            boolean received = (eventListener.containsKey("__pelvarix_ad_received")) &&
                    (boolean) eventListener.get("__pelvarix_ad_received");
            if (!received) {
                eventListener.put("__pelvarix_ad_received", true);

                Logger.info(TAG, ">>>>> RECEIVED_AD");
                if (adListener != null) {
                    adListener.onPelvarixReceiveAd(PelvarixInReadAd.this);
                }
            }
        }

        /**
         * Returns the visible share of the view's height: the local visible rectangle is clipped
         * against the root view and its height divided by the full height. Example: a 600 px view
         * with its lower 150 px scrolled off gives 450 / 600 = 0.75. No view, or a view not
         * visible within the root, gives 0.
         */
        double getVisibleRatio() {
            if (viewCandidate != null) {
                ViewGroup parent = (ViewGroup) viewCandidate.getRootView();
                Rect rect = new Rect();
                viewCandidate.getLocalVisibleRect(rect);
                boolean isContained = parent.getChildVisibleRect(viewCandidate, rect, null);
                if (isContained) {
                    int candidateVisibleHeight = rect.bottom - rect.top;
                    return (double) candidateVisibleHeight / viewCandidate.getHeight();
                }
                return 0;
            }
            return 0;
        }

        /**
         * Each new texture gets a fresh Surface and the old one is released; the surface is
         * attached only to a prepared player that is not playing. Setting ready and checking
         * visibility at once lets a view that appears already on screen start without waiting for
         * a scroll.
         */
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Logger.info(TAG, ">>>>>" + "onSurfaceTextureAvailable(" + width + "/" + height + ") invoked!!");
            if (this.surface != null) {
                this.surface.release();
            }
            this.surface = new Surface(surfaceTexture);

            VideoPlayer mediaPlayer = EventBus.getInstance().getMediaPlayer(requestId);
            if (mediaPlayer != null && mediaPlayer.isPrepared() && (!mediaPlayer.isPlaying())) {
                if (!EventBus.getInstance().has("_vpon_out_stream_activity_activated")) {
                    mediaPlayer.setSurface(this.surface);
                }
            }

            ready = true;

            onVisibilityChange(getVisibleRatio());
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            Logger.debug(TAG, "onSurfaceTextureSizeChanged(" + width + "/" + height + ") invoked!!");
        }

        /**
         * The player is paused and detached before the surface is released, so it is not left
         * pointing at a released surface. Surface becomes null, so a later texture callback
         * creates a new one. Returning false leaves the texture to this code, which releases it
         * above.
         */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            Logger.info(TAG, ">>>>>" + "onSurfaceTextureDestroyed invoked!!");
            VideoPlayer mediaPlayer = EventBus.getInstance().getMediaPlayer(requestId);
            if (mediaPlayer != null && !EventBus.getInstance().has("_vpon_out_stream_activity_activated")) {
                mediaPlayer.pause();
                mediaPlayer.setSurface(null);
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }
            return false;
        }

        /**
         * Runs for each rendered frame and serves as the progress tick: it moves the progress bar,
         * shows the learn-more button once playback passes 3000 ms, and reports progress only
         * below the duration. Example: at 3200 ms while playing, a hidden learn-more view becomes
         * visible; at 2900 ms it stays hidden.
         */
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            if (surface == null) {
                surface = new Surface(surfaceTexture);
            }

            if (viewCandidate != null) {
                VideoPlayer mediaPlayer = EventBus.getInstance().getMediaPlayer(requestId);
                if (mediaPlayer != null) {
                    int progress = mediaPlayer.getCurrentPosition();

                    if (viewCandidate.getProgressBar() != null) {
                        viewCandidate.getProgressBar().setProgress(progress);
                    }

                    if ((viewCandidate.getLearnMore() != null) &&
                            (viewCandidate.getLearnMore().getVisibility() != View.VISIBLE)) {
                        if (mediaPlayer.isPlaying()) {
                            if (progress > 3000) {
                                viewCandidate.getLearnMore().setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    if (statusListener != null) {
                        if (mediaPlayer.getCurrentPosition() < duration) {
                            statusListener.onProgress(mediaPlayer.getCurrentPosition());
                        }
                    }

                }
            }

        }

        /**
         * Called directly by handleGeneralContainer, or through the list and recycler adapters it
         * is registered with. The view is collapsed to 1 px until a prepared player is known. The
         * texture view, audio switcher, learn-more, replay and learn-more-panel views must all
         * exist, as they are used without null checks.
         */
        @Override
        public void noticeViewCreated(ViewCandidate viewCandidate) {
            this.viewCandidate = viewCandidate;
            if (viewCandidate != null) {
                viewCandidate.getLayoutParams().height = 1;
                viewCandidate.setLayoutParams(viewCandidate.getLayoutParams());
                viewCandidate.getTextureView().setSurfaceTextureListener(this);
                viewCandidate.getAudioSwitcher().setOnClickListener(clickHandler);
                viewCandidate.getLearnMore().setOnClickListener(clickHandler);
                viewCandidate.getReplayPanel().setOnClickListener(clickHandler);
                viewCandidate.getLearnMorePanel().setOnClickListener(clickHandler);

                VideoPlayer mediaPlayer = EventBus.getInstance().getMediaPlayer(requestId);
                if (mediaPlayer != null && mediaPlayer.isPrepared()) {
                    updateLayoutHeight();
                }

            }
        }

        /**
         * Half the view height is the threshold: a ratio of 0.5 or more plays through action 2,
         * anything lower pauses. Example: 0.49 pauses, 0.5 plays.
         */
        @Override
        public void onVisibilityChange(double ratio) {
            if (ratio >= 0.5) {
                controlPlayback(2);
            } else {
                pausePlayback();
            }
        }
    }

    /**
     * One handler serves every ad control and tells them apart by tag, which must be a String;
     * views with no tag or an unknown tag are ignored.
     */
    private class ClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            WeakReference<Context> contextRef = new WeakReference<>(view.getContext());

            if (view.getTag() != null) {
                String viewName = (String) view.getTag();
                switch (viewName) {
                    case "audioSwitcher":

                        // Toggles the system music stream, not the player volume: volume 0
                        // unmutes, anything else mutes. The switcher's grandparent must be the
                        // ViewCandidate, because its sound icon is updated through
                        // view.getParent().getParent().
                        if (contextRef.get() != null) {
                            AudioManager audioManager = (AudioManager)
                                    contextRef.get().getSystemService(Context.AUDIO_SERVICE);
                            if (audioManager != null) {
                                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                                if (currentVolume == 0) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_PLAY_SOUND);
                                    } else {
                                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                                    }
                                    ((ViewCandidate) view.getParent().getParent()).setSoundOn(true);

                                    if (statusListener != null) {
                                        statusListener.onUnmute();
                                    }
                                } else {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, AudioManager.FLAG_PLAY_SOUND);
                                    } else {
                                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                                    }
                                    ((ViewCandidate) view.getParent().getParent()).setSoundOn(false);

                                    if (statusListener != null) {
                                        statusListener.onMute();
                                    }
                                }
                            }
                        }

                        break;
                    // Reports the click to the tracker and tells the ad listener a screen is being
                    // presented; nothing is opened in this method itself.
                    case "learnMore":

                        if (statusListener != null) {
                            statusListener.onLearnMoreClicked();
                        }

                        if (adListener != null) {
                            adListener.onPelvarixPresentScreen(PelvarixInReadAd.this);
                        }

                        break;
                    // A video tap counts only while at least half the view is visible, the same
                    // threshold that drives playback.
                    case "vpon_video_content":

                        if (statusListener != null &&
                                videoListener.getVisibleRatio() >= 0.5) {
                            statusListener.onVideoClicked();
                        }

                        break;
                    // The replay is reported first, then playback restarts from position 0 through
                    // controlPlayback(1).
                    case "replay":

                        if (statusListener != null) {
                            statusListener.onReplay();
                        }

                        if (videoListener != null) {
                            videoListener.controlPlayback(1);
                        }

                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The lifecycle calls forward to the video listener, which holds the surface and view state
     * they act on.
     */
    public void resume() {
        videoListener.resume();
    }

    public void pause() {
        videoListener.pause();
    }

    /**
     * The ad listener is cleared first, so later callbacks, such as a request still in flight, no
     * longer reach it. The resource and session managers are released only while the activity is
     * alive and not finishing.
     */
    public void destroy() {
        adListener = null;

        videoListener.destroy();

        if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
            AdResourceManager.getInstance(activityRef.get()).release();
            AdSessionManager.getInstance(activityRef.get()).shutdown();
        }
    }

    /**
     * Hands the created ad view to the video listener, whether it is inflated here or by a list or
     * recycler adapter.
     */
    public interface AdapterViewListener {
        void noticeViewCreated(ViewCandidate viewCandidate);
    }

    /**
     * Only a weak reference to the activity is kept; the ad unit id is checked for null or empty
     * in loadAd, not here.
     */
    public PelvarixInReadAd(@NonNull Activity activity,
                         @NonNull String adUnit) {
        this.activityRef = new WeakReference<>(activity);
        this.adUnitId = adUnit;
    }

    /**
     * Becomes true once a surface is available for the ad view, or at once on the activity path in
     * loadAd; nothing sets it back to false.
     */
    private boolean ready = false;

    @Override
    public boolean isReady() {
        return ready;
    }

    /**
     * Used for any container other than a ListView or RecyclerView. The ad layout is inflated
     * without attaching, given full width and 1 px height, appended as the last child and handed
     * to the video listener. Nothing is added when the container is null or the activity is gone
     * or finishing.
     */
    private void handleGeneralContainer() {
        Logger.info(TAG, "handleGeneralContainer invoked!!");
        if (container != null && activityRef != null
                && activityRef.get() != null
                && !activityRef.get().isFinishing()) {

            ViewCandidate newView = (ViewCandidate)
                    LayoutInflater.from(activityRef.get()).inflate(
                            ResourceUtil.getIdentifier(activityRef.get(),
                                    "layout",
                                    "vpon_inread_ad_container"),
                            container, false);

            newView.setLayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 1));
            newView.setBackgroundColor(Color.TRANSPARENT);

            container.addView(newView);

            videoListener.noticeViewCreated(newView);
            if (scrollListener != null) {
                newView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
            }
        }
    }

    /**
     * The adapter places the ad row, so the request must carry an ad position; -999 marks it unset
     * and ends in IllegalStateException, as does an adapter that does not extend
     * AbsRecyclerAdapter. The adapter gets the request and the video listener to call when the ad
     * view is created.
     */
    private void handleRecyclerContainer() throws IllegalStateException {
        Logger.info(TAG, "handleRecyclerContainer invoked!!");
        if (adRequest.getAdPosition() == -999) {
            throw new IllegalStateException("ad position has not been set, please contact tech-support");
        }

        if (container != null) {
            RecyclerView r = (RecyclerView) container;
            if (!(r.getAdapter() instanceof AbsRecyclerAdapter)) {
                throw new IllegalStateException("the adapter must inherit from AbsRecyclerAdapter, please contact tech-support");
            }

            ((AbsRecyclerAdapter) r.getAdapter()).setAdPosition(adRequest);
            ((AbsRecyclerAdapter) r.getAdapter()).setViewCreatedListener(videoListener);

            if (scrollListener != null) {
                r.addOnScrollListener(scrollListener);
            }
        }
    }

    /**
     * Replaces the ListView's adapter with an InReadListAdapter built from the request, after the
     * same -999 check. setOnScrollListener holds a single listener, so this one displaces any the
     * host had set, and destroy sets it to null.
     */
    private void handleListContainer() {
        Logger.info(TAG, "handleListContainer invoked!!");
        if (adRequest.getAdPosition() == -999) {
            throw new IllegalStateException("ad position has not been set, please contact tech-support");
        }

        if (container != null) {
            InReadListAdapter listAdapter = new InReadListAdapter(adRequest);
            listAdapter.setViewCreatedListener(videoListener);
            ListView list = (ListView) container;
            list.setAdapter(listAdapter);

            if (scrollListener != null) {
                list.setOnScrollListener(scrollListener);
            }
        }
    }

    /**
     * Shared response handling for the JSON and XML stages; subclasses only parse responseBody
     * into vastResponse and name the callback that handles a wrapper URL.
     */
    abstract class ResponseBodyCallback implements Callback<ResponseBody> {
        protected ResponseBody responseBody = null;

        protected abstract PelvarixAdRequest.PelvarixErrorCode parseResponse();

        protected abstract Callback<ResponseBody> getCallback();

        @Override
        public final void onResponse(@NonNull Call<ResponseBody> call,
                                     @NonNull Response<ResponseBody> response) {

            // Only a 200 with a body is parsed, a 204 counts as no fill and any other status is an
            // internal error. A null code from parseResponse means success; anything else is
            // passed on as the failure reason.
            if (response.code() == 200 && response.body() != null) {
                // Kept in the field because parseResponse takes no arguments.
                responseBody = response.body();
                final PelvarixAdRequest.PelvarixErrorCode errorCode = parseResponse();
                if (errorCode == null /* parse success */) {
                    // Follow a wrapper url at most 5 times and never the same one twice
                    if (vastResponse.getWrapperUrl() != null &&
                            !vastResponse.isWrapperVisited(vastResponse.getWrapperUrl()) &&
                            vastResponse.getWrapperCount() < 5) {

                        //Keep the url id
                        vastResponse.addWrapperUrl(vastResponse.getWrapperUrl());
                        // The wrapper response returns to getCallback, so each hop is parsed and
                        // checked against the limits again here.
                        new HttpClient().fetch(activityRef.get(), vastResponse.getWrapperUrl(), getCallback());

                    } else {
                        // With no wrapper left to follow, or a limit reached, the parsed VAST goes
                        // straight to player preparation.
                        prepareVideo(vastResponse);
                    }

                } else {
                    notifyAdFailed(errorCode);
                }
            } else if (response.code() == 204) {
                notifyAdFailed(PelvarixAdRequest.PelvarixErrorCode.NO_FILL);
            } else {
                notifyAdFailed(PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR);
            }
        }

        @Override
        public final void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
            Logger.error(TAG, "onFailure invoked!!");
            Logger.error(TAG, "call ? " + t.getMessage());
            // Any transport failure is reported as NETWORK_ERROR, whatever the throwable.
            notifyAdFailed(PelvarixAdRequest.PelvarixErrorCode.NETWORK_ERROR);
        }
    }

    /**
     * Parses raw VAST XML; getCallback returns this same callback, so a wrapper chain started here
     * keeps using XML parsing. The body is closed in finally, whether parsing succeeds or throws.
     * A null body returns null, which onResponse treats as success.
     */
    Callback<ResponseBody> xmlCallback = new ResponseBodyCallback() {

        @Override
        protected PelvarixAdRequest.PelvarixErrorCode parseResponse() {
            if (responseBody != null) {
                InputStream content = responseBody.byteStream();

                VastParser vastParser = new VastParser(content);
                try {
                    vastResponse = vastParser.parse(vastResponse);

                } catch (XmlPullParserException | IOException e) {
                    return PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR;
                } finally {
                    responseBody.close();
                }
            }

            return null;
        }

        @Override
        protected Callback<ResponseBody> getCallback() {
            return this;
        }
    };

    /**
     * First stage: the ad server answers with JSON whose status decides the outcome. With ok, the
     * content of the first entry in ads is parsed as VAST; later entries are ignored, and an empty
     * array leaves vastResponse unchanged yet still counts as success. no_bid maps to NO_FILL, any
     * other status to INTERNAL_ERROR. Both the status and errorMessage keys must be present,
     * because getString throws JSONException for a missing key.
     */
    private Callback<ResponseBody> jsonCallback = new ResponseBodyCallback() {

        @Override
        protected PelvarixAdRequest.PelvarixErrorCode parseResponse() {
            if (responseBody != null) {
                try {
                    String content = responseBody.string();
                    JSONObject jsonObject = new JSONObject(content);
                    String status = jsonObject.getString("status");
                    String errorMessage = jsonObject.getString("errorMessage");

                    if ("ok".equals(status)) {
                        JSONArray ads = jsonObject.getJSONArray("ads");
                        if (ads.length() > 0) {
                            String vastXml = ads.getJSONObject(0).getString("content");
                            VastParser vastParser = new VastParser(vastXml);
                            vastResponse = vastParser.parse(vastResponse);
                        }
                    } else {
                        // The literal text null is skipped, since a JSON null read through
                        // getString comes back as that text.
                        if (errorMessage != null && !errorMessage.isEmpty() && !"null".equals(errorMessage)) {
                            Logger.info(TAG, "errorMessage : " + errorMessage);
                        }

                        if ("no_bid".equals(status)) {
                            return PelvarixAdRequest.PelvarixErrorCode.NO_FILL;
                        }

                        return PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR;
                    }
                } catch (IOException | JSONException | XmlPullParserException e) {
                    Logger.debug(TAG, e.getMessage(), e);
                    return PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR;
                }
            }

            return null;
        }

        @Override
        protected Callback<ResponseBody> getCallback() {
            // Wrapper URLs found in the VAST embedded in the JSON are fetched and parsed as XML.
            return xmlCallback;
        }
    };

    /**
     * Forwards the code only when an ad listener is set; before setAdListener or after destroy,
     * the failure is only logged.
     */
    private void notifyAdFailed(PelvarixAdRequest.PelvarixErrorCode errorCode) {
        Logger.info(TAG, ">>>>> " + errorCode);
        if (adListener != null) {
            adListener.onPelvarixFailedToReceiveAd(this, errorCode);
        }
    }

    /**
     * Two paths. With the activity key in the EventBus, its value names the existing entry; the
     * stored VAST and the new request are reused, ready is set at once and no network call is
     * made. Otherwise a fresh UUID keys this load, the activity, ad unit and permissions are
     * checked, each failure is reported as INVALID_REQUEST, and the ad is requested with
     * jsonCallback.
     */
    @Override
    public void loadAd(PelvarixAdRequest request) {
        // Built before either path, so the scroll listener always carries the latest request.
        scrollListener = (new AdTrackingHelper()).new VisibilityScrollListener(videoListener, request);

        if (EventBus.getInstance().has("_vpon_out_stream_activity_activated")) {
            requestId = (String) EventBus.getInstance().getEntry("_vpon_out_stream_activity_activated");

            EventBus.EventListener eventListener = (EventBus.EventListener) EventBus.getInstance().getEntry(requestId);
            vastResponse = (AdResponse) eventListener.get("_vpon_in_read_vast-");

            adRequest = request;
            ready = true;

            prepareVideo(vastResponse);
            return;
        }

        Logger.info(TAG, "loadAd invoked!!");

        requestId = UUID.randomUUID().toString();
        // The VAST id is set only when the response has no id yet, so a later load keeps the id
        // already stored.
        if (vastResponse != null && vastResponse.getId() == null) {
            vastResponse.setId(requestId);
        }

        adRequest = request;

        if (activityRef == null ||
                activityRef.get() == null ||
                adUnitId == null ||
                adUnitId.isEmpty()) {
            Logger.error(TAG, "loadAd fail due to mActivity is null...");
            notifyAdFailed(PelvarixAdRequest.PelvarixErrorCode.INVALID_REQUEST);
            return;
        }

        boolean accept = PermissionUtil.hasRequiredPermissions(activityRef.get());
        if (!accept) {
            notifyAdFailed(PelvarixAdRequest.PelvarixErrorCode.INVALID_REQUEST);
            return;
        }

        // Refresh the advertising info off the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingInfoProvider.getInstance().refresh(activityRef.get());
                } catch (Exception e) {
                    Logger.info(TAG, e.getMessage(), e);
                }
            }
        }).start();

        // The ad request runs alongside the advertising-info refresh; nothing here waits for that
        // refresh to finish.
        new HttpClient().requestAd(activityRef.get(), "https://api-ssp.ads.example/mob", adUnitId, jsonCallback);
    }

    /**
     * Tracking listener for playback events. It is null until prepareVideo builds a
     * VideoStatusTracker, or takes the one stored in the entry on the activity path, and each use
     * checks it for null.
     */
    private VideoAdListener statusListener = null;

    /**
     * On the normal path it builds the tracker and player, stores the shared entry under
     * requestId, then starts asynchronous preparation so onPrepared fires later. On the activity
     * path the stored player is treated as already prepared and onPrepared is called directly. In
     * both paths the ad view is then set up in the request's container. A data-source IOException
     * returns before that step, so no view is added.
     */
    private void prepareVideo(AdResponse vastResponse) {
        if (!EventBus.getInstance().has("_vpon_out_stream_activity_activated")) {
            statusListener = (new AdTrackingHelper()).new VideoStatusTracker(activityRef.get(), vastResponse);

            VideoPlayer mediaPlayer = new VideoPlayer();

            EventBus eventBus = EventBus.getInstance();
            EventBus.EventListener eventListener = eventBus.new EventListener();
            // Everything the activity path needs is stored under requestId: the player, the VAST,
            // the request, and the listener and ad when a listener is set. destroy looks up and
            // releases that same entry.
            eventListener.put("_vpon_in_read_media_player", mediaPlayer);
            eventListener.put("_vpon_in_read_vast-", vastResponse);
            eventListener.put("_vpon_in_read_ad_request", adRequest);
            if (adListener != null) {
                eventListener.put("_vpon_pelvarix_ad_listener", adListener);
                eventListener.put("_pelvarix_ad_", this);
            }

            eventBus.putEntry(requestId, eventListener);

            try {
                mediaPlayer.setDataSource(vastResponse.getMediaFile().getUrl());
                mediaPlayer.prepareAsync();

                mediaPlayer.setOnPreparedListener(videoListener);

            } catch (IOException e) {
                Logger.debug(TAG, e.getMessage(), e);
                notifyAdFailed(PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR);
                return;
            }
        } else {
            VideoPlayer mediaPlayer = EventBus.getInstance().getMediaPlayer(requestId);
            videoListener.onPrepared(mediaPlayer);

            EventBus.EventListener eventListener = (EventBus.EventListener) EventBus.getInstance().getEntry(requestId);
            if (eventListener.containsKey("_vpon_out_stream_status_listener")) {
                statusListener = (VideoAdListener)
                        eventListener.get("_vpon_out_stream_status_listener");
            }
        }

        // ListView is tested before RecyclerView; anything else, including a null container, goes
        // to the general handler, which adds nothing for null.
        container = adRequest.getContainer();

        if (container instanceof ListView) {
            handleListContainer();
        } else if (container instanceof RecyclerView) {
            handleRecyclerContainer();
        } else {
            handleGeneralContainer();
        }
    }

    /**
     * A null argument is ignored, so only destroy clears the listener. Set it before loadAd:
     * prepareVideo copies it into the shared entry only when it is already present.
     */
    @Override
    public void setAdListener(PelvarixAdListener adListener) {
        if (adListener != null) {
            this.adListener = adListener;
        }
    }

    /**
     * Does nothing; a request already sent still reaches its callback.
     */
    @Override
    @Deprecated
    public void stopLoading() {
    }
}
