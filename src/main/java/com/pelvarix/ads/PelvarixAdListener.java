/*
 * Declares the callbacks an ad makes to its app: an ad arrived, loading failed with one of the
 * request's error codes, or a landing page opened.
 */
package com.pelvarix.ads;

/** What an app hears of its ad. */
public interface PelvarixAdListener {

    void onPelvarixReceiveAd(PelvarixAd ad);

    void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode errorCode);

    /** The ad opened its landing page over the app. */
    void onPelvarixPresentScreen(PelvarixAd ad);
}
