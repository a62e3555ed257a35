/*
 * Shows a paged list of timeline notice posts with pull-to-refresh, loading more on scroll, and a
 * long-press menu for deleting or muting posts. onCreateView wires the swipe layout, adapter and
 * list listeners, then loads offset 0 with the progress view shown. loadNotices sends one
 * "timeline_notice" call, guarded by the inherited pendingRequest. Its callback clears that guard,
 * hides both spinners and adds the returned posts to the adapter. paging holds the furthest page
 * seen, and loadMore requests its end offset while hasNext is set. A long press opens
 * showPostMenu, whose chosen index goes to the own-post or other-post handler, which call the base
 * class's confirmation dialogs.
 */
package app.fragment.live;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.model.TimelinePost;
import app.model.TimelineReaction;
import j.a.f.g.paging.OffsetPaging;
import app.net.JsonClient;

import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.TimelinePostActivity;
import yudo.work.saitosan.adapter.TimelinePostListAdapter;

public class TimelineNoticeFragment extends TimelinePostBaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, TimelinePostListAdapter.PostActionListener
{
    public SwipeRefreshLayout swipeRefresh;
    public TimelinePostListAdapter adapter;
    public OffsetPaging paging;

    /**
     * Only one request runs at a time, shared with delete and mute in the base class. dialog
     * chooses whether the full progress view is shown in addition to any swipe spinner.
     */
    public final void loadNotices(int offset, final boolean dialog)
    {
        // While another call is in flight the load is dropped, but the swipe spinner is stopped so
        // a pull-to-refresh does not stay spinning forever.
        if (pendingRequest != null)
        {
            swipeRefresh.setRefreshing(false);
            return;
        }

        if (dialog)
        {
            setProgressVisibility(View.VISIBLE);
        }

        pendingRequest = app.getApiClient().newApiCall(handler, "timeline_notice");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this)
        {

            @Override
            public void onCancel()
            {
                // Cancellation only releases the guard and leaves both spinners as they are.
                pendingRequest = null;
            }

            @Override
            public void onError()
            {
                pendingRequest = null;

                swipeRefresh.setRefreshing(false);
                setProgressVisibility(View.GONE);
                showNetworkErrorDialog(null);
            }

            @Override
            public void onFailure(JSONObject response)
            {
                pendingRequest = null;

                swipeRefresh.setRefreshing(false);
                setProgressVisibility(View.GONE);
                createDialogFromJson(response);
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                // Every outcome clears pendingRequest first, so that later loads, deletes or mutes
                // are not blocked.
                pendingRequest = null;

                swipeRefresh.setRefreshing(false);
                setProgressVisibility(View.GONE);

                JSONObject jData = response.optJSONObject("data");
                if (jData != null)
                {
                    OffsetPaging tmpPaging = new OffsetPaging(jData.optJSONObject("pagination"));
                    // paging only moves forward. If 20 is stored and a refresh returns offset 0,
                    // paging stays at 20, so loadMore goes on from the stored end offset rather
                    // than restarting.
                    if (TimelineNoticeFragment.this.paging == null || TimelineNoticeFragment.this.paging.offset < tmpPaging.offset)
                    {
                        TimelineNoticeFragment.this.paging = tmpPaging;
                    }

                    // Returned posts are added to what the adapter already holds, and nothing here
                    // clears the list beforehand.
                    adapter.addPosts(app, jData.optJSONArray("posts"));
                    adapter.notifyDataSetChanged();
                }
            }
        });
        pendingRequest.putInt("offset", offset);
        pendingRequest.execute(false);
    }

    public final void loadFirstPage(boolean dialog)
    {
        loadNotices(0, dialog);
    }

    public final void loadMore(boolean dialog)
    {
        // Does nothing until a first response has set paging, or once the server reports that
        // there is no next page.
        if (paging != null && paging.hasNext)
        {
            loadNotices(paging.endOffset(), dialog);
        }
    }

    /**
     * Builds an item dialog titled with the poster's display name. The owner sees delete, mute and
     * cancel, and everyone else sees mute and cancel. The chosen index is passed on unchanged, so
     * each handler's cases must match its items array.
     */
    public void showPostMenu(final TimelineReaction timePost)
    {
        if (timePost == null || timePost.user == null)
        {
            return;
        }

        // no menu for posts of the user with id "1"
        if (timePost.user.id.compareTo("1") == 0)
        {
            return;
        }

        if (timePost.user.id.equals(app.getLoginUserId()))
        {
            final String[] items = new String[]{
                    getString(R.string.do_delete),
                    getString(R.string.timeline_turn_notify_off),
                    getString(R.string.cancel)
            };

            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.CommentActionsDialogTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
            builder.setTitle(timePost.user.displayName(getResources()));
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    onOwnPostMenuClick(which, timePost);
                }
            });
            builder.create().show();
        }
        else
        {
            final String[] items = new String[]{
                    getString(R.string.timeline_turn_notify_off),
                    getString(R.string.cancel)
            };

            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.CommentActionsDialogTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
            builder.setTitle(timePost.user.displayName(getResources()));
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    onOtherPostMenuClick(which, timePost);
                }
            });
            builder.create().show();
        }
    }

    @Override
    public void onPostClick(int position)
    {
        TimelineReaction timePost = (TimelineReaction) adapter.getItem(position);
        if (timePost != null)
        {
            showPostMenu(timePost);
        }
    }

    /**
     * Indices follow the owner's items array: 0 deletes, 1 mutes, and 2 (cancel) matches no case,
     * so the dialog just closes.
     */
    public final void onOwnPostMenuClick(int item, final TimelineReaction timePost)
    {
        switch (item)
        {
            case 0:
            {
                //delete
                confirmDelete(timePost);
                break;
            }

            case 1:
            {
                //turn notify
                confirmMuteNotifications(timePost);
                break;
            }
        }
    }

    /**
     * For other users' posts mute is at index 0, and index 1 (cancel) matches no case.
     */
    public final void onOtherPostMenuClick(int item, final TimelineReaction timePost)
    {
        switch (item)
        {
            case 0:
            {
                //turn notify
                confirmMuteNotifications(timePost);
                break;
            }
        }
    }

    @Override
    public void onBlockSuccess(int userId)
    {
        // When the fragment is not attached, neither the base handling nor the adapter update
        // runs.
        if (!isAdded())
        {
            return;
        }

        super.onBlockSuccess(userId);
        // A successful block removes every post by that user from the list.
        adapter.removeUserPosts(userId);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_timeline_notice, container, false);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.SwipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A swipe passes false because the swipe spinner already shows progress.
                loadFirstPage(false);
            }
        });

        ListView listView = rootView.findViewById(R.id.List_View);
        adapter = new TimelinePostListAdapter(prefs, getActivity());
        adapter.setPostActionListener(this);
        adapter.setShowNote(false);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(this);
        listView.setOnScrollListener(this);
        // The first page loads as soon as the view exists, with the full progress view shown.
        loadFirstPage(true);

        return rootView;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Returning true consumes the long press.
        onPostClick(position);
        return true;
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Loads more once the last visible row reaches the second-to-last item. With 20 items,
        // firstVisibleItem 12 and 7 visible rows, 19 >= 19 triggers it. Repeated scroll events are
        // harmless because loadMore needs hasNext and loadNotices drops calls while one is
        // pending.
        if (adapter.getCount() > 0 && firstVisibleItem + visibleItemCount >= adapter.getCount() - 1)
        {
            loadMore(false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    @Override
    public void onCommentClick(int position)
    {
        // Opens the full post screen for the tapped item's postId.
        TimelinePost timePost = (TimelineReaction) adapter.getItem(position);
        if (timePost != null)
        {
            startActivity(TimelinePostActivity.createIntent(getActivity(), timePost.postId));
        }
    }

    @Override
    public void onUserBlocked(String userId)
    {
        super.onUserBlocked(userId);
        // Unlike onBlockSuccess, this marks the user's posts by setting the adapter's flag to true
        // instead of removing them.
        adapter.updateUserFlag(userId, true);
    }

    @Override
    public void onPostDeleted(int postId)
    {
        // The base class calls this after a successful delete and also after a successful mute, so
        // a muted post disappears from this list too.
        adapter.removePost(postId);
        adapter.notifyDataSetChanged();
    }
}
