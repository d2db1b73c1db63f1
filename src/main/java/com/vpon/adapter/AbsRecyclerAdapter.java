/*
 * Wraps an app's RecyclerView rows and adds one ad row at the request's position. All counts, view
 * types and bindings go through adIndex, which clamps that position to the app's row count or
 * gives -1 for no ad. The app's rows after the ad are bound with their index shifted down by one,
 * so the app always sees positions within its own data. Ad holders are inflated from a layout
 * looked up by name, and the registered listener is told of each new ad view.
 */
package com.vpon.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.pelvarix.ads.PelvarixAdRequest;
import com.pelvarix.ads.PelvarixInReadAd;
import com.vpon.view.ViewCandidate;

import pelvarix.ResourceUtil;

/**
 * The adapter an app extends for its own rows in a RecyclerView that shows an in-read ad. Once
 * the ad sets its position, the ad row stands there and the app's rows after it shift by one.
 */
public abstract class AbsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Content rows always get view type 0, so -1 never collides with them.
     */
    private static final int AD_VIEW_TYPE = -1;

    /**
     * Negative means no ad row; it stays -1 until setAdPosition is called.
     */
    private int adPosition = -1;
    private PelvarixInReadAd.AdapterViewListener viewCreatedListener = null;

    /** The number of the app's own rows. */
    public abstract int getContentItemCount();

    /** Creates a holder for the app's own rows. */
    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType);

    /** Binds the app's own row at its position among the app's rows. */
    public abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position);

    public void setAdPosition(PelvarixAdRequest request) {
        adPosition = request.getAdPosition();
        // A full refresh is needed, because adding the ad row changes the count and moves every
        // row after it.
        notifyDataSetChanged();
    }

    public void setViewCreatedListener(PelvarixInReadAd.AdapterViewListener listener) {
        viewCreatedListener = listener;
    }

    private int adIndex() {
        // Clamped so that a position past the end puts the ad last. For example, position 10 with
        // 4 app rows gives index 4. Any negative position gives -1.
        return adPosition < 0 ? -1 : Math.min(adPosition, getContentItemCount());
    }

    @Override
    public final int getItemCount() {
        // The app's rows plus one ad row when adIndex is not negative.
        return getContentItemCount() + (adIndex() < 0 ? 0 : 1);
    }

    @Override
    public final int getItemViewType(int position) {
        return position == adIndex() ? AD_VIEW_TYPE : 0;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != AD_VIEW_TYPE) {
            return onCreateContentViewHolder(parent, viewType);
        }
        // The inflated root must be a ViewCandidate for this cast to succeed.
        ViewCandidate adView = (ViewCandidate) LayoutInflater.from(parent.getContext()).inflate(
                ResourceUtil.getIdentifier(parent.getContext(), "layout", "vpon_inread_ad_container"),
                parent, false);
        if (viewCreatedListener != null) {
            viewCreatedListener.noticeViewCreated(adView);
        }
        // ViewHolder is abstract, so an empty anonymous subclass wraps the ad view.
        return new RecyclerView.ViewHolder(adView) {
        };
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Ad rows are never passed to the app's bind method.
        if (holder.getItemViewType() != AD_VIEW_TYPE) {
            int adIndex = adIndex();
            // With the ad at index 2, adapter position 3 binds app row 2, while positions 0 and 1
            // are passed through unchanged.
            onBindContentViewHolder(holder, adIndex >= 0 && position > adIndex ? position - 1 : position);
        }
    }
}
