/*
 * Narrows the inherited live list to the entries that carry any tag the user has picked.
 * refreshFilteredList rebuilds the tag choices from all lives, gives the matching lives to the
 * adapter, and shows an empty hint when nothing matches. It runs when the view is created, when a
 * tag is toggled and when a new list arrives. Because it writes to tagsView and emptyHint, the
 * views from onCreateView must exist before it runs.
 */
package app.fragment.live;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.model.Live;

import java.util.ArrayList;

import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.LiveListAdapter;
import yudo.work.saitosan.view.SelectableTagsView;

public class LiveListFilterFragment extends LiveListBaseFragment
        implements SelectableTagsView.TagListener {

    public ArrayList<String> selectedTags = new ArrayList<>();
    public View emptyHint;
    public SelectableTagsView tagsView;

    public final void refreshFilteredList() {
        // Tag names are collected in first-seen order without duplicates; for example, lives
        // tagged [a, b] and [b, c] give [a, b, c].
        ArrayList<String> tagNames = new ArrayList<>();
        if (liveList != null) {
            for (Live live : liveList) {
                for (String tag : live.tags) {
                    if (!tagNames.contains(tag)) {
                        tagNames.add(tag);
                    }
                }
            }
        }
        tagsView.setTags(tagNames);
        // Keep only the lives carrying at least one selected tag
        ArrayList<Live> filtered = new ArrayList<>();
        if (liveList != null) {
            outer:
            for (Live live : liveList) {
                for (String tag : live.tags) {
                    if (selectedTags.contains(tag)) {
                        filtered.add(live);
                        continue outer;
                    }
                }
            }
        }
        LiveListAdapter listAdapter = adapter;
        if (listAdapter != null) {
            listAdapter.setNormalItems(filtered);
            adapter.notifyDataSetChanged();
        }
        // 8 and 0 are View.GONE and View.VISIBLE. The hint shows only when no live matches, which
        // includes the start, when no tag is selected yet.
        int visibility = 8;
        if (filtered.size() == 0) {
            visibility = 0;
        }
        emptyHint.setVisibility(visibility);
    }

    @Override
    public void onTagToggled(String tag, boolean selected) {
        // Each toggle updates the selection and refilters at once, also rebuilding the tag list.
        if (selected) {
            selectedTags.add(tag);
        } else {
            selectedTags.remove(tag);
        }
        refreshFilteredList();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View root = inflater.inflate(R.layout.fragment_live_list_filter, container, false);
        emptyHint = root.findViewById(R.id.Text_SelectTagHint);
        tagsView = root.findViewById(R.id.Layout_Tags);
        tagsView.setListener(this);
        bindListView(root);
        refreshFilteredList();
        return root;
    }

    @Override
    public void setLiveList(ArrayList<Live> list, int capacity) {
        super.setLiveList(list, capacity);
        // Refiltering is skipped while the adapter is still null, that is, before onCreate.
        if (adapter != null) {
            refreshFilteredList();
        }
    }
}
