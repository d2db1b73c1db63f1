/*
 * Callbacks an in-read video ad can raise during playback and from its controls, plus a nested
 * listener for how much of the ad view is on screen.
 */
package pelvarix;

/** The playback and click events of an in-read ad. */
public interface VideoAdListener {

    void onStart();

    void onProgress(int position);

    void onComplete();

    void onPlaybackError();

    void onMute();

    void onUnmute();

    void onLearnMoreClicked();

    void onVideoClicked();

    void onReplay();

    interface VisibilityListener {
        /** ratio: the visible share of the ad view's height, 0 when it is not on screen. */
        void onVisibilityChange(double ratio);
    }
}
