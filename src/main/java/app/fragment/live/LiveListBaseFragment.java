/*
 * Shows a list of Live entries through a LiveListAdapter and turns taps and long presses on rows
 * into actions. onCreate creates the adapter, and bindListView then wires the ListView to it, with
 * this fragment as the click, long-click and scroll listener, so onCreate must run before
 * bindListView. A tap opens the live-watch screen, asking for confirmation first when the
 * logged-in user has blocked the owner. A long press opens an action menu, and handleMenuAction
 * dispatches the chosen index. In this class setLiveList only stores the list and capacity;
 * subclasses decide how they reach the adapter.
 */
package app.fragment.live;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import app.dialog.CloudAlertDialog;
import app.home.RoomUrlFragment;
import app.model.Live;
import app.model.Notice;
import app.log2.Logger;

import java.util.ArrayList;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.LiveWatchActivity;
import yudo.work.saitosan.activity.ReportActivity;
import yudo.work.saitosan.adapter.LiveListAdapter;

public abstract class LiveListBaseFragment extends RoomUrlFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        AbsListView.OnScrollListener {

    public ArrayList<Live> liveList = new ArrayList<>();
    public ListView listView;
    public LiveListAdapter adapter;
    public int roomCapacity;

    @Override
    public void onBlockSuccess(int userId) {
        // After the superclass handles a block, rows owned by that user are dropped from the
        // adapter. The list is redrawn only if the adapter reports that something was removed.
        // Nothing happens while the fragment is detached.
        if (isAdded()) {
            super.onBlockSuccess(userId);
            if (adapter.removeItemsByUserId(userId)) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The adapter is created here, before any view exists, so bindListView and subclass code
        // that reads adapter depend on onCreate having run.
        adapter = new LiveListAdapter(app, getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A non-exclusive item ends the condition below early, so the cast to Notice is only
        // reached for exclusive items.
        final Live live = (Live) adapter.getItem(position);
        // Exclusive items are only opened when they need an alert
        if (!live.isExclusive() || ((Notice) live).needsAlert()) {
            String userId = live.owner.id;
            // For a blocked owner the watch screen opens only from the dialog's positive button.
            // The dialog is made non-cancelable, and the return keeps the direct open below from
            // running.
            if (app.getLoginUser().isBlocked(userId)) {
                CloudAlertDialog dialog = CloudAlertDialog.configure(
                        new CloudAlertDialog(), null,
                        getString(R.string.blocked_user_view_live),
                        getString(R.string.yes),
                        getString(R.string.no));
                dialog.setPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openLiveWatch(live.liveId);
                    }
                });
                dialog.setCancelable(false);
                dialog.showDialog(getFragmentManager(), null);
                return;
            }
            openLiveWatch(live.liveId);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Every path returns true, so the long press is consumed. Detached fragments, missing
        // items and exclusive items without an alert get no menu.
        if (!isAdded()) {
            return true;
        }
        final Live live = (Live) adapter.getItem(position);
        if (live == null) {
            return true;
        }
        if (live.isExclusive() && !((Notice) live).needsAlert()) {
            return true;
        }
        showActionMenu(live);
        return true;
    }

    /**
     * which is the index into getMenuItems: 0 profile, 1 report, 2 block, 3 copy URL, 4 share.
     * Index 5, Cancel, matches no case and does nothing. A subclass that reorders getMenuItems
     * must override this method to match.
     */
    public void handleMenuAction(int which, Live live) {
        switch (which) {
            case 0:
                openProfile(live.owner.id);
                break;
            case 1:
                startActivity(ReportActivity.createBroadcastReportIntent(
                        getActivity(), live.owner.id, live.liveId));
                break;
            case 2:
                confirmBlockUser(live.owner);
                break;
            case 3:
                copyRoomUrl(live.liveId);
                break;
            case 4:
                shareRoomUrl(live.liveId);
                break;
        }
    }

    public String[] getMenuItems() {
        return new String[]{
                getString(R.string.ac_comment_show_profile),
                getString(R.string.report_start),
                getString(R.string.block_start),
                getString(R.string.karaoke_cmd_copy_room_url),
                getString(R.string.karaoke_cmd_share_other),
                getString(R.string.cancel)
        };
    }

    public String getMenuTitle(Live live) {
        return live.owner.getDisplayName(getResources());
    }

    public void bindListView(View root) {
        listView = root.findViewById(R.id.List_View);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setOnScrollListener(this);
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    public void showActionMenu(final Live live) {
        // Items with no owner get no menu, because the title and every action read owner fields.
        if (live == null || live.owner == null) {
            return;
        }
        // No action menu for the owner id "1"
        if (live.owner.id.compareTo("1") == 0) {
            return;
        }
        String[] items = getMenuItems();
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.CommentActionsDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
        builder.setTitle(getMenuTitle(live));
        // The live is captured by the listener, so the action applies to the row that was
        // long-pressed even if the list changes while the menu is open.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                handleMenuAction(which, live);
            }
        });
        builder.create().show();
    }

    public void setLiveList(ArrayList<Live> list, int capacity) {
        // A non-null list replaces the field by reference, so later changes the caller makes to
        // that list show up here. A null list clears the current list in place instead of storing
        // null; for example, setLiveList(null, 10) leaves liveList empty and roomCapacity at 10.
        roomCapacity = capacity;
        if (list != null) {
            liveList = list;
        } else {
            liveList.clear();
        }
        Logger.debug(tag, "setLiveList _roomCapacity " + roomCapacity + " " + liveList.size());
    }

    public void openLiveWatch(int liveId) {
        startActivity(LiveWatchActivity.createIntent(getActivity(), liveId));
    }
}
