/*
 * Carries where an ad is placed: the container view and, for list containers, the row the ad
 * takes.
 */
package com.pelvarix.ads;

import android.view.ViewGroup;

/** Where the ad goes: a container and, for a ListView or RecyclerView, the row it takes. */
public class PelvarixAdRequest {

    /**
     * The reasons a failed load reports to onPelvarixFailedToReceiveAd.
     */
    public enum PelvarixErrorCode {
        INTERNAL_ERROR,
        INVALID_REQUEST,
        NETWORK_ERROR,
        NO_FILL
    }

    private ViewGroup container = null;
    /**
     * Any negative value, this default included, makes AbsRecyclerAdapter.adIndex return -1, so no
     * ad row is shown.
     */
    private int adPosition = -999;

    public ViewGroup getContainer() {
        return container;
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    /** The ad's row in a list container; -999 until set. */
    public int getAdPosition() {
        return adPosition;
    }

    public void setAdPosition(int adPosition) {
        this.adPosition = adPosition;
    }
}
