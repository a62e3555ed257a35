// Stand-in for the i-mobile SDK (not served by any registry): wraps a list adapter and puts one plain "AD" placeholder row at the top; nothing is contacted.
package jp.co.imobile.sdkads.android;

import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

public class ImobileSdkAdsNativeInfeedAdapter<T extends ListAdapter> extends BaseAdapter {
    private final T adapter;

    public ImobileSdkAdsNativeInfeedAdapter(T adapter) {
        this.adapter = adapter;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Converts a list position to the wrapped adapter's position; the ad row gives -1.
     */
    public int e(int position) {
        return position - 1;
    }

    private boolean isAdRow(int position) {
        return position == 0;
    }

    @Override
    public int getCount() {
        int count = adapter.getCount();
        // The ad row is shown only above some content.
        return count == 0 ? 0 : count + 1;
    }

    @Override
    public Object getItem(int position) {
        return isAdRow(position) ? null : adapter.getItem(e(position));
    }

    @Override
    public long getItemId(int position) {
        return isAdRow(position) ? -1 : adapter.getItemId(e(position));
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isAdRow(position) ? adapter.getViewTypeCount() : adapter.getItemViewType(e(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    // The ad row is not a list item: clicks on it do not reach the app's item listeners.
    @Override
    public boolean isEnabled(int position) {
        return !isAdRow(position) && adapter.isEnabled(e(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isAdRow(position)) {
            return adapter.getView(e(position), convertView, parent);
        }
        if (convertView != null) {
            return convertView;
        }
        TextView label = new TextView(parent.getContext());
        label.setText("AD");
        label.setGravity(Gravity.CENTER);
        return label;
    }
}
