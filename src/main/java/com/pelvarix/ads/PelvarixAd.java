/*
 * Declares the calls an app makes on any ad: set its listener, load it with a request, and ask
 * whether it is ready.
 */
package com.pelvarix.ads;

/** An ad that an app loads with a request and follows through its listener. */
public interface PelvarixAd {

    void loadAd(PelvarixAdRequest request);

    void setAdListener(PelvarixAdListener adListener);

    boolean isReady();

    @Deprecated
    void stopLoading();
}
