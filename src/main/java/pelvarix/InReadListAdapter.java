/*
 * Puts one ad row into a ListView by wrapping the adapter the list already has. adIndex picks the
 * row the ad takes, and contentPosition maps every other row back to the wrapped adapter. Every
 * count, item, id, view-type and view call is routed through these two. The ad view is inflated
 * once and handed back for that row from then on. Observers are registered on both adapters, so
 * changes in the app's data still reach the list.
 */
package pelvarix;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvarix.ads.PelvarixAdRequest;
import com.pelvarix.ads.PelvarixInReadAd;
import com.vpon.view.ViewCandidate;

/**
 * Wraps the ListView's own adapter: the ad row stands at the request's position and the list's
 * rows after it shift by one.
 */
public class InReadListAdapter extends BaseAdapter {
    private final ListAdapter adapter;
    private final int adPosition;
    private PelvarixInReadAd.AdapterViewListener viewCreatedListener = null;
    private ViewCandidate adView = null;

    /** Takes the container's adapter, so it is made before the list's adapter is replaced. */
    public InReadListAdapter(PelvarixAdRequest request) {
        // The container must be a ListView whose adapter is already set, because the cast and
        // every later call on adapter depend on it.
        adapter = ((ListView) request.getContainer()).getAdapter();
        adPosition = request.getAdPosition();
    }

    public void setViewCreatedListener(PelvarixInReadAd.AdapterViewListener listener) {
        viewCreatedListener = listener;
    }

    /**
     * The ad row is clamped to the end of the content. With adPosition 5 and three content rows,
     * the ad becomes row 3, the last of four.
     */
    private int adIndex() {
        return Math.min(adPosition, adapter.getCount());
    }

    /**
     * Rows after the ad shift back by one: with the ad at 1, row 2 reads content row 1. Callers
     * test for the ad row before calling this.
     */
    private int contentPosition(int position) {
        return position > adIndex() ? position - 1 : position;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return adapter.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == adIndex() ? null : adapter.getItem(contentPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return position == adIndex() ? -1 : adapter.getItemId(contentPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        // The ad gets its own view type, numbered just past the wrapped adapter's types, so the
        // list keeps ad and content views in separate recycling pools.
        return adapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == adIndex() ? adapter.getViewTypeCount() : adapter.getItemViewType(contentPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position != adIndex()) {
            return adapter.getView(contentPosition(position), convertView, parent);
        }
        // The listener is told only here, at the first inflation, so it must be set before the ad
        // row is first drawn.
        if (adView == null) {
            adView = (ViewCandidate) LayoutInflater.from(parent.getContext()).inflate(
                    ResourceUtil.getIdentifier(parent.getContext(), "layout", "vpon_inread_ad_container"),
                    parent, false);
            if (viewCreatedListener != null) {
                viewCreatedListener.noticeViewCreated(adView);
            }
        }
        return adView;
    }
}
