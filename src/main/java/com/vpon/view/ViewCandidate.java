/*
 * Serves as the root view of the in-read ad's layout and gives typed access to its video texture,
 * sound switch, learn-more view, panels and progress bar. The child views are found once, after
 * inflation, by resource names that ResourceUtil resolves at run time. Until onFinishInflate has
 * run, every getter returns null. The same name lookup also picks the sound icon and reads the
 * ad's height dimension.
 */
package com.vpon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import pelvarix.ResourceUtil;

/** The root of the in-read ad's layout: the video area above, the bar of the ad height below. */
public class ViewCandidate extends LinearLayout {
    private TextureView textureView = null;
    private ImageView audioSwitcher = null;
    private View learnMore = null;
    private View replayPanel = null;
    private View learnMorePanel = null;
    private View endPanel = null;
    private ProgressBar progressBar = null;

    /**
     * The two-argument constructor lets the layout inflater build this view from XML.
     */
    public ViewCandidate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The children exist only once inflation has finished, so they are looked up here rather
        // than in the constructor.
        super.onFinishInflate();
        textureView = (TextureView) find("pelvarix_video");
        audioSwitcher = (ImageView) find("pelvarix_audio_switcher");
        learnMore = find("pelvarix_learn_more");
        replayPanel = find("pelvarix_replay_panel");
        learnMorePanel = find("pelvarix_learn_more_panel");
        endPanel = find("pelvarix_end_panel");
        progressBar = (ProgressBar) find("pelvarix_progress");
    }

    private View find(String name) {
        // findViewById returns null when the layout has no view with that id, and the matching
        // field then stays null.
        return findViewById(ResourceUtil.getIdentifier(getContext(), "id", name));
    }

    public TextureView getTextureView() {
        return textureView;
    }

    public ImageView getAudioSwitcher() {
        return audioSwitcher;
    }

    public View getLearnMore() {
        return learnMore;
    }

    public View getReplayPanel() {
        return replayPanel;
    }

    public View getLearnMorePanel() {
        return learnMorePanel;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void showEndPanel() {
        endPanel.setVisibility(View.VISIBLE);
    }

    public void hideEndPanel() {
        endPanel.setVisibility(View.GONE);
    }

    public void setSoundOn(boolean soundOn) {
        // Swaps the icon between the sound-on and sound-off drawables, both looked up by name.
        audioSwitcher.setImageResource(ResourceUtil.getIdentifier(getContext(), "drawable",
                soundOn ? "pelvarix_sound_on" : "pelvarix_sound_off"));
    }

    public int getAdHeightInPixel() {
        // getDimensionPixelSize converts the dimension to whole pixels for this screen's density.
        return getResources().getDimensionPixelSize(
                ResourceUtil.getIdentifier(getContext(), "dimen", "pelvarix_ad_height"));
    }
}
