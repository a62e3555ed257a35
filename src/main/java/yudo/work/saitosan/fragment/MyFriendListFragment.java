/*
 * Shows three tabs — friends, sent friend requests and received requests — that share one list
 * view and one adapter, switched by a looping tab pager or its left and right buttons. Each tab
 * keeps its own TabList holding the users loaded so far and the last OffsetPaging. selectTab
 * points the adapter at that list, and loadTab fetches the tab's next page from its API when the
 * list says more remain. Taps open a profile or the room the friend is in. Long presses remove a
 * friend, cancel a sent request or answer a received one, and each success edits the matching
 * TabList before refreshing the adapter if that tab is showing. loadTab and cancelFriendRequest
 * both return while the inherited pendingRequest is set, so their calls never overlap.
 */
package yudo.work.saitosan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.ui.list.RankingTabAdapter;
import app.dialog.BuyItemDialog;
import app.dialog.CloudAlertDialog;
import app.dialog.FriendRemoveDialog;
import app.dialog.ReceivedFriendRequestDialog;
import app.dialog.UserMemoDialog;
import app.fragment.live.UserActionFragment;
import app.model.OnlineUser;
import app.model.User;
import app.model.UserProfile;
import j.a.f.g.paging.OffsetPaging;
import app.model2.ShopItem;
import app.net.JsonClient;

import java.util.ArrayList;

import jp.yudo.common.looppager.AutoLoopPager;

import app.log2.Logger;
import app.log.SafeJsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.SaitoApplication;
import yudo.work.saitosan.activity.KaraokeRoomActivity;
import yudo.work.saitosan.activity.LiveWatchActivity;
import yudo.work.saitosan.adapter.MyFriendListAdapter;

public class MyFriendListFragment extends UserActionFragment
		implements
		AdapterView.OnItemClickListener
		, AdapterView.OnItemLongClickListener
		, AbsListView.OnScrollListener
		, ViewPager.OnPageChangeListener
		, MyFriendListAdapter.OnMemoClickListener
{
	/**
	 * The ordinal of each value equals its pager position and its TabList index (0, 1, 2), and
	 * selectTab passes it to the adapter as the filter mode.
	 */
	public enum Tab
	{
		Friend,
		Request,
		Waiting
	}

	/**
	 * Null until the first selectTab; onScroll ignores scrolling while it is null.
	 */
	public Tab tab;

	public AutoLoopPager tabPager;
	public RankingTabAdapter tabAdapter;

	public MyFriendListAdapter adapter;

	public TextView limitText;

	/**
	 * Friend count and limit, updated only when a page response carries a friend object, from any
	 * tab.
	 */
	public int count;
	public int limit;

	/**
	 * Created in onCreate, which the fragment lifecycle runs before onCreateView, so the selectTab
	 * call there can already use them.
	 */
	public TabList friendList;
	public TabList requestList;
	public TabList waitingList;

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// ViewCreate

		View view = inflater.inflate(R.layout.fragment_my_friend_list, container, false);

		this.limitText = (TextView)view.findViewById(R.id.Text_Limit);
		this.limitText.setText("");

		this.tabAdapter = new RankingTabAdapter(this.getActivity());
		this.tabPager = (AutoLoopPager)view.findViewById(R.id.ViewPager_Tabs);
		this.tabPager.setAdapter(this.tabAdapter);
		this.tabPager.setOnPageChangedListener(this);
		this.tabPager.setIndicatorAnimed(true);
		this.tabPager.setAutoPlay(false);



		// The list view is not kept in a field; later changes reach it only through the adapter.
		ListView listView = view.findViewById(R.id.List_View);
		listView.setScrollingCacheEnabled(false);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);



		listView.setOnScrollListener(this);

		this.adapter = new MyFriendListAdapter(this.getActivity());
		this.adapter.setMemoListener(this);
		listView.setAdapter(this.adapter);



		view.findViewById(R.id.Button_UpperLimit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// shop item that raises the friend limit
				final BuyItemDialog dialog = BuyItemDialog.newInstance(71);
				dialog.show(getFragmentManager());

				dialog.setPurchaseListener(new BuyItemDialog.PurchaseListener() {
					@Override
					public void onPurchased(ShopItem item) {

						// As in the block list, the limit is bumped locally by one rather than
						// reloaded.
						MyFriendListFragment.this.limit++;
						MyFriendListFragment.this.updateLimitText();

					}
				});
			}
		});

		view.findViewById(R.id.Button_Left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int len = MyFriendListFragment.this.tabAdapter.getCount();
				if(len <= 0) {
					return;
				}

				// Moving left wraps to the last page: from page 0 with 3 tabs, -1 + 3 gives page
				// 2.
				int to = MyFriendListFragment.this.tabPager.getCurrentItem() - 1;
				if(to < 0) {
					to += len;
				}
				Logger.debug(MyFriendListFragment.this.tag, "page: " + MyFriendListFragment.this.tabPager.getCurrentItem()
						+ " => " + to);
				MyFriendListFragment.this.tabPager.moveToPage(to);
			}
		});

		view.findViewById(R.id.Button_Right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int len = MyFriendListFragment.this.tabAdapter.getCount();
				if(len <= 0) {
					return;
				}

				// Moving right wraps to the first page: from page 2 with 3 tabs, 3 ≥ 3 gives page
				// 0.
				int to = MyFriendListFragment.this.tabPager.getCurrentItem() + 1;
				if(to >= len) {
					to = 0;
				}
				Logger.debug(MyFriendListFragment.this.tag, "page: " + MyFriendListFragment.this.tabPager.getCurrentItem()
						+ " => " + to);
				MyFriendListFragment.this.tabPager.moveToPage(to);
			}
		});

		ArrayList<String> titles = new ArrayList<>();
		titles.add(getString(R.string.friend_tab_friend));
		titles.add(getString(R.string.friend_tab_request));
		titles.add(getString(R.string.friend_tab_waiting));
		this.tabAdapter.setTitles(titles);
		this.tabAdapter.refresh();
		this.tabPager.setCurrentPosition(0);
		// this.tab is still null here, so selectTab passes its guards and starts the first friend
		// load because the friend list has no pagination yet.
		this.selectTab(Tab.Friend);

		// ViewCreate

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
	{
		// The remove and received-request dialogs are shown with their class names as tags, so
		// finding either one means a dialog is still up and the tap is ignored.
		Fragment progress = this.getFragmentManager().findFragmentByTag(FriendRemoveDialog.class.toString());

		if(progress == null) {
			progress = this.getFragmentManager().findFragmentByTag(ReceivedFriendRequestDialog.class.toString());
		}

		if(progress != null) {
			return;
		}

		final OnlineUser user = (OnlineUser)this.adapter.getItem(position);
		if(user == null) {
			return;
		}

		if(this.tab == Tab.Friend) {

			// A friend not in a session goes straight to the profile; otherwise a dialog offers
			// the profile or joining the friend.
			if(!user.isInSession()) {
				this.openProfile(user.id);
				return;
			}

			CloudAlertDialog dialog = this.showDialog(null, null, this.getString(R.string.friend_goto_target_user), this.getString(R.string.friend_goto_target_user_profile), this.getString(R.string.friend_goto_target_user_yes));

			dialog.setNegativeListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A karaoke room wins over a broadcast; if neither id is positive, the button
					// does nothing.
					if (user.karaokeId > 0) {
						Intent intent = KaraokeRoomActivity.createIntent(MyFriendListFragment.this.getActivity(), user.karaokeId);
						MyFriendListFragment.this.startActivity(intent);
					} else if (user.broadcastId > 0) {
						Intent intent = LiveWatchActivity.createIntent(MyFriendListFragment.this.getActivity(), user.broadcastId);
						MyFriendListFragment.this.startActivity(intent);
					}
				}
			});

			dialog.setPositiveListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyFriendListFragment.this.openProfile(user.id);
				}
			});
		} else if(this.tab == Tab.Request) {
			// プロフィールページへ
			MyFriendListFragment.this.openProfile(user.id);
		} else if(this.tab == Tab.Waiting) {
			this.openProfile(user.id);
		}
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		final OnlineUser user = (OnlineUser)this.adapter.getItem(position);

		if(user == null) {
			return false;
		}

		if(this.tab == Tab.Friend) {

			FriendRemoveDialog dialog = FriendRemoveDialog.newInstance(this, user);
			dialog.showDialog(this.getFragmentManager(), FriendRemoveDialog.class.toString());
			dialog.setListener(new FriendRemoveDialog.RemoveListener() {
				@Override
				public void onRemoved(FriendRemoveDialog dialog, User userData) {
					Logger.debug(MyFriendListFragment.this.tag, "removed userData.userID: " + userData.id);
					MyFriendListFragment.this.friendList.removeItem(userData.id);

					// The count is clamped so it never drops below zero, e.g. 0 stays 0.
					MyFriendListFragment.this.count = Math.max(0, MyFriendListFragment.this.count - 1);
					MyFriendListFragment.this.updateLimitText();

					// The tab is checked when the callback runs, since the user may have switched
					// tabs while the dialog was open; the friend list is updated either way.
					if(MyFriendListFragment.this.tab == Tab.Friend) {
						MyFriendListFragment.this.adapter.setFriends(MyFriendListFragment.this.friendList.items);
						MyFriendListFragment.this.adapter.notifyDataSetChanged();
					}
				}
			});

			return true;
		} else if(this.tab == Tab.Request) {
			CloudAlertDialog dialog = this.showDialog(null, null, this.getString(R.string.friend_cancel_request), this.getString(R.string.no), this.getString(R.string.yes));
			// Only the negative button cancels the request; the other button just closes the
			// dialog.
			dialog.setNegativeListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyFriendListFragment.this.cancelFriendRequest(user.id);
				}
			});

			return true;
		} else if(this.tab == Tab.Waiting) {
			this.showWaitingDialog(user);

			return true;
		}

		// Reached only while no tab is selected, leaving the long press unhandled.
		return false;
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if(this.adapter == null || this.tab == null) {
			return;
		}

		// 下端まで来たらページング
		if(firstVisibleItem + visibleItemCount >= this.adapter.getCount() - 1) {
			// Triggers when the last visible row is within one of the end: with 10 items, rows 4
			// to 8 visible give 4 + 5 = 9 ≥ 9. loadTab then checks whether the tab has more to
			// fetch.
			this.loadTab(this.tab);
		}
	}

	public final void loadTab(Tab tab)
	{
		if(this.pendingRequest != null) {
			return;
		}

		// A list that has never loaded a page reports hasMore as true, so its first page is always
		// requested.
		TabList tl = this.getTabList(tab);

		if(!tl.hasMore()) {
			return;
		}

		this.setProgressVisibility(View.VISIBLE);
		final String apiName = this.getTabApiName(tab);
		this.pendingRequest = app.getApiClient().newApiCall(this.handler, apiName);
		this.pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onSuccess(JSONObject json)
			{
				MyFriendListFragment.this.pendingRequest = null;
				MyFriendListFragment.this.setProgressVisibility(View.GONE);
				SaitoApplication.logDebug(apiName, json.toString());

				// The tab captured at call time decides which TabList stores the page, even if
				// this.tab has changed since.
				MyFriendListFragment.this.applyPageData(tab, json.optJSONObject("data"));
			}

			@Override
			public void onFailure(JSONObject json)
			{
				onError();
			}
			@Override
			public void onError()
			{
				MyFriendListFragment.this.pendingRequest = null;
				MyFriendListFragment.this.setProgressVisibility(View.GONE);
				MyFriendListFragment.this.showNetworkErrorDialog(null);
			}

			@Override
			public void onCancel()
			{
				MyFriendListFragment.this.pendingRequest = null;
				MyFriendListFragment.this.setProgressVisibility(View.GONE);
			}
		});

		// The offset is always sent: 0 for a first page, and afterwards the end offset of the last
		// page received.
		this.pendingRequest.putInt("offset", tl.getTotalCount());                                            // 次のオフセット

		this.pendingRequest.execute(false);
	}

	public final void cancelFriendRequest(final String userId)
	{
		if(this.pendingRequest != null || userId == null) {
			return;
		}

		this.setProgressVisibility(View.VISIBLE);

		this.pendingRequest = app.getApiClient().newApiCall(this.handler, "friend_request_cancel");
		this.pendingRequest.setCallback(new JsonClient.JsonCallback(this)
		{
			@Override
			public void onSuccess(JSONObject json)
			{
				MyFriendListFragment.this.pendingRequest = null;
				MyFriendListFragment.this.setProgressVisibility(View.GONE);

				// The request is removed from the local list only; nothing is reloaded from the
				// server.
				MyFriendListFragment.this.requestList.removeItem(userId);

				if(MyFriendListFragment.this.tab == Tab.Request) {
					MyFriendListFragment.this.adapter.setFriends(MyFriendListFragment.this.requestList.items);
					MyFriendListFragment.this.adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(JSONObject json)
			{
				MyFriendListFragment.this.pendingRequest = null;
				MyFriendListFragment.this.setProgressVisibility(View.GONE);

				// Unlike the list loads, a server-reported failure here builds its dialog from the
				// response JSON instead of showing the network error dialog.
				MyFriendListFragment.this.createDialogFromJson(json);
			}

			@Override
			public void onError()
			{
				MyFriendListFragment.this.pendingRequest = null;
				MyFriendListFragment.this.setProgressVisibility(View.GONE);

				MyFriendListFragment.this.showNetworkErrorDialog(null);
			}

			@Override
			public void onCancel()
			{
				MyFriendListFragment.this.pendingRequest = null;
				MyFriendListFragment.this.setProgressVisibility(View.GONE);
			}
		});

		this.pendingRequest.putString("to_user_id", userId);
		this.pendingRequest.execute(false);
	}

	public final void showWaitingDialog(User user)
	{
		ReceivedFriendRequestDialog dialog = ReceivedFriendRequestDialog.newInstance(user.id);
		dialog.setListener(new ReceivedFriendRequestDialog.FriendReceivedListener()
		{
			@Override
			public void onRejected(ReceivedFriendRequestDialog dialog, UserProfile userProfile)
			{
				// Here this is the anonymous listener, so the call goes to its removeWaitingUser
				// helper below.
				this.removeWaitingUser(userProfile.id);
			}

			@Override
			public void onAccepted(ReceivedFriendRequestDialog dialog, UserProfile userProfile)
			{
				// the friend list has changed, so reload it from the start
				MyFriendListFragment.this.friendList.clearPagination();
				// With its pagination cleared, the friend list reports hasMore again, so the next
				// select or scroll on the Friend tab loads it from offset 0.
				this.removeWaitingUser(userProfile.id);
			}

			public final void removeWaitingUser(String userId)
			{
				MyFriendListFragment.this.waitingList.removeItem(userId);

				if(MyFriendListFragment.this.tab == Tab.Waiting) {
					MyFriendListFragment.this.adapter.setFriends(MyFriendListFragment.this.waitingList.items);
					MyFriendListFragment.this.adapter.notifyDataSetChanged();
				}
			}
		});

		dialog.showDialog(this.getFragmentManager(), ReceivedFriendRequestDialog.class.toString());
	}

	public final TabList getTabList(Tab tab)
	{
		TabList tl;
		// Any value other than Request or Waiting falls to the default and maps to the friend
		// list.
		switch(tab) {
			case Request:
				tl = MyFriendListFragment.this.requestList;
				break;
			case Waiting:
				tl = MyFriendListFragment.this.waitingList;
				break;
			default:
				tl = MyFriendListFragment.this.friendList;
				break;
		}

		return tl;
	}

	public final String getTabApiName(Tab tab)
	{
		String apiName;
		switch(tab) {
			case Request:
				apiName = "friend_requesting_list";
				break;

			case Waiting:
				apiName = "friend_pending_list";
				break;

			default:
				apiName = "friend_list";
				break;
		}

		return apiName;
	}

	public final void applyPageData(Tab tab, JSONObject data)
	{
		TabList tl = this.getTabList(tab);

		// The friend object is optional; without it, count and limit keep their earlier values.
		JSONObject friend = data.optJSONObject("friend");
		if(friend != null) {
			this.limit = friend.optInt("limit");
			this.count = friend.optInt("count");

			this.updateLimitText();
		}

		tl.parsePage(data, tab == Tab.Friend);

		// The adapter receives the list's own ArrayList, so later removals from that list show up
		// after notifyDataSetChanged.
		this.adapter.setFriends(tl.items);
		this.adapter.notifyDataSetChanged();
	}

	public final void selectTab(Tab tab)
	{
		// A switch requested while a call is in flight is ignored and this.tab keeps its old
		// value.
		if(this.pendingRequest != null) {
			return;
		}

		// Reselecting the current tab does nothing, so a pager callback for the same page triggers
		// no reload.
		if(this.tab == tab) {
			return;
		}

		this.tab = tab;

		TabList tl = this.getTabList(tab);

		this.adapter.setFilterMode(tab.ordinal());
		this.adapter.setFriends(tl.items);
		this.adapter.notifyDataSetChanged();

		// The tab loads only when it has no page yet or the server said more pages follow;
		// otherwise its cached items are shown as they are.
		if(tl.hasMore()) {
			this.loadTab(tab);
		}
	}

	public final void updateLimitText()
	{
		limitText.setText(String.format(getString(R.string.format_limit), this.count, this.limit));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.friendList = new TabList(0);
		this.requestList = new TabList(1);
		this.waitingList = new TabList(2);
	}


	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		// Pager positions 1 and 2 pick Request and Waiting; any other position falls back to
		// Friend.
		if(position == 1) {
			this.selectTab(Tab.Request);
		} else if(position == 2) {
			this.selectTab(Tab.Waiting);
		} else {
			this.selectTab(Tab.Friend);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	/**
	 * Per-tab store: items grow with each page parsed, while pagination holds only the most recent
	 * page's paging data.
	 */
	public class TabList
	{
		public ArrayList<OnlineUser> items;

		public OffsetPaging pagination;
		public int tabIndex;

		public TabList(int index)
		{
			this.tabIndex = index;
			this.items = new ArrayList<>();
		}

		public void clearPagination()
		{
			this.pagination = null;
			this.items.clear();
		}

		public boolean hasMore()
		{
			// True before any page has loaded, and afterwards whatever the last page's hasNext
			// said.
			return this.pagination == null || (this.pagination.hasNext);
		}

		public int getTotalCount()
		{
			// Gives the offset for the next request: 0 before any load, else the end offset of the
			// last page.
			return (this.pagination == null) ? 0 : this.pagination.endOffset();
		}

		public final void parsePage(JSONObject data, boolean asFriend)
		{
			// Pagination is replaced on every page while items are appended, so earlier pages stay
			// in the list.
			this.pagination = new OffsetPaging(data.optJSONObject("pagination"));
			this.appendItems(data.optJSONArray("list"));
		}

		public final void appendItems(JSONArray friends)
		{
			// A response without a list adds nothing, though parsePage has already replaced the
			// pagination.
			if(friends == null) {
				return;
			}

			int len = friends.length();
			for(int i = 0; i < len; i++) {
				// Each entry is parsed separately, so one bad entry is printed and skipped without
				// dropping the others.
				try {
					JSONObject f = friends.getJSONObject(i);
					SafeJsonObject fo = SafeJsonObject.fromJsonObject(f);
					OnlineUser user = new OnlineUser(fo);
					this.items.add(user);
				} catch(JSONException ex) {
					ex.printStackTrace();
				}
			}
		}

		public void removeItem(String userId)
		{
			for(int i = 0; i < this.items.size(); i++) {
				if(this.items.get(i).id.equals(userId)) {
					this.items.remove(i);
					// Stepping the index back checks the element that shifted into slot i, so
					// every matching id is removed; with ids A, B, B and userId B, index 1 is
					// checked twice and both B entries go.
					i--;
				}
			}
		}
	}

	@Override
	public void onMemoClick(int position)
	{
		// The memo dialog is opened with the user's numeric id, not the string id used elsewhere.
		final OnlineUser user = (OnlineUser) this.adapter.getItem(position);

		if(user == null) {
			return;
		}

		UserMemoDialog.newInstance(user.getIdNumber()).show(getFragmentManager());

	}

}
