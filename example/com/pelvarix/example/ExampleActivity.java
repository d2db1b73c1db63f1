/*
 * Builds an article screen in code, with a text view and below it a frame that the in-read ad is
 * given as its container. onCreate makes the ad, registers the activity as its listener, points a
 * request at that frame and starts the load. The activity's own resume, pause and destroy are
 * passed on to the ad. Every listener callback goes through hear, which logs the event and appends
 * its name to a list that a test can read afterwards.
 */
package com.pelvarix.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvarix.ads.PelvarixAd;
import com.pelvarix.ads.PelvarixAdListener;
import com.pelvarix.ads.PelvarixAdRequest;
import com.pelvarix.ads.PelvarixInReadAd;

import java.util.ArrayList;
import java.util.List;

/** An app's article screen with an in-read ad below its text. */
public class ExampleActivity extends Activity implements PelvarixAdListener {
    private static final String TAG = "ExampleActivity";

    /**
     * Listener events in the order they arrived; package-visible so that ExampleRun can poll it
     * until the first one lands.
     */
    final List<String> heard = new ArrayList<>();
    /**
     * Package-visible so the test can take the ad view out of it as its first child.
     */
    FrameLayout adContainer;
    private PelvarixInReadAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView article = new TextView(this);
        article.setText("An article, with an ad below.");
        layout.addView(article);
        adContainer = new FrameLayout(this);
        // The frame spans the width but wraps its content, so its height comes from whatever view
        // the ad puts into it.
        layout.addView(adContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(layout);

        // The ad is built only after setContentView, so the container it is given already sits in
        // the window's view tree.
        ad = new PelvarixInReadAd(this, "demo-inline");
        ad.setAdListener(this);
        PelvarixAdRequest request = new PelvarixAdRequest();
        request.setContainer(adContainer);
        ad.loadAd(request);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad resumes after the activity does, and at pause and destroy it is told before
        // super, so it is never live while the activity is paused.
        ad.resume();
    }

    @Override
    protected void onPause() {
        ad.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ad.destroy();
        super.onDestroy();
    }

    /**
     * Logging and recording share one path, so the printed log and the heard list always match.
     */
    private void hear(String event) {
        Log.i(TAG, event);
        heard.add(event);
    }

    @Override
    public void onPelvarixReceiveAd(PelvarixAd ad) {
        hear("onPelvarixReceiveAd");
    }

    @Override
    public void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode errorCode) {
        hear("onPelvarixFailedToReceiveAd " + errorCode);
    }

    @Override
    public void onPelvarixPresentScreen(PelvarixAd ad) {
        hear("onPelvarixPresentScreen");
    }
}
