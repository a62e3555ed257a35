/*
 * Shows the signed-in user's blocked users in a paged list and loads more from the
 * "block_user_list" API as the user scrolls near the bottom. Tapping a row opens a menu to view
 * the profile or unblock the user. onActivityCreated attaches the adapter and starts the first
 * load. loadMore then picks the next offset from the last OffsetPaging, and loadBlockList sends
 * the call. Both loadBlockList and removeBlock return early while the inherited pendingRequest is
 * set, so their calls never overlap. Each list response refreshes the count and limit in the limit
 * text, and a shop purchase raises the limit by one.
 */
package yudo.work.saitosan.fragment;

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
import android.widget.TextView;

import app.dialog.BuyItemDialog;
import app.fragment.live.UserActionFragment;
import app.model.UserProfile;
import j.a.f.g.paging.OffsetPaging;
import app.model2.ShopItem;
import app.net.JsonClient;

import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.BlockListAdapter;

public class MyBlockListFragment extends UserActionFragment
		implements
		AdapterView.OnItemClickListener
		, AbsListView.OnScrollListener
{
	public ListView listView;
	public BlockListAdapter adapter;
	/**
	 * Paging state from the latest successful list response; it stays null until the first one
	 * arrives, which makes loadMore request offset 0.
	 */
	public OffsetPaging pagination;
	/**
	 * Number of blocked users and the allowed maximum, read from the response's block_user object
	 * and rendered by updateLimitText.
	 */
	public int count;
	public int limit;

	public TextView limitText;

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

		View view = inflater.inflate(R.layout.fragment_my_block_list, container, false);


		this.listView = (ListView)view.findViewById(R.id.List_View);
		this.limitText = (TextView)view.findViewById(R.id.Text_Limit);
		this.limitText.setText("");

		view.findViewById(R.id.Button_UpperLimit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// shop item that raises the block limit
				final BuyItemDialog dialog = BuyItemDialog.newInstance(73);
				dialog.show(getFragmentManager());

				dialog.setPurchaseListener(new BuyItemDialog.PurchaseListener() {
					@Override
					public void onPurchased(ShopItem item) {

						// The limit is raised locally by one instead of being reloaded from the
						// server, so the text changes as soon as the purchase callback fires.
						MyBlockListFragment.this.limit++;
						MyBlockListFragment.this.updateLimitText();

					}
				});
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		this.adapter = new BlockListAdapter(this.getActivity());

		this.listView.setScrollingCacheEnabled(false);
		this.listView.setOnItemClickListener(this);
		this.listView.setAdapter(this.adapter);
		this.listView.setOnScrollListener(this);

		// The first page is requested only after the adapter is attached, so the response has an
		// adapter to fill.
		this.loadMore();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The menu index maps to the items array: 0 opens the profile, 1 unblocks, and 2 (cancel)
		// matches neither branch and only closes the dialog.
		final UserProfile profile = (UserProfile)this.adapter.getItem(position);

		String[] items = new String[] {
				getString(R.string.profile),
				getString(R.string.block_unblock),
				getString(R.string.cancel)
		};

		ContextThemeWrapper context = new ContextThemeWrapper(this.getActivity(), R.style.CommentActionsDialogTheme);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(profile.getDisplayName(getResources()));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0) {
					// プロフィールページに移動
					MyBlockListFragment.this.openProfile(profile.id);
				} else if(which == 1) {
					MyBlockListFragment.this.removeBlock(profile);
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public final void loadBlockList(int offset)
	{
		// A load asked for while an unblock or an earlier page is in flight is dropped, and a
		// later scroll event asks again.
		if(this.pendingRequest != null) {
			return;
		}

		if(this.pagination != null) {
			// An offset below the end of the last loaded page is treated as already fetched, so
			// repeated scroll callbacks do not request the same page twice.
			if(offset < this.pagination.endOffset()) {
				// 全部読み込み済み
				return;
			}
		}

		setProgressVisibility(View.VISIBLE);
		this.pendingRequest = app.getApiClient().newApiCall(this.handler, "block_user_list");
		this.pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onSuccess(JSONObject json)
			{
				MyBlockListFragment.this.pendingRequest = null;
				MyBlockListFragment.this.setProgressVisibility(View.GONE);

				// Any parse failure is printed and swallowed; a missing block_user object makes
				// optInt throw here after the list has already been updated, leaving the count
				// text unchanged.
				try {
					JSONObject data = json.getJSONObject("data");
					JSONObject paging = data.optJSONObject("pagination");
					MyBlockListFragment.this.pagination = new OffsetPaging(paging);
					MyBlockListFragment.this.adapter.loadUsers(data.getJSONArray("list"));
					MyBlockListFragment.this.adapter.notifyDataSetChanged();

					JSONObject blockUser = data.optJSONObject("block_user");
					MyBlockListFragment.this.count = blockUser.optInt("count");
					MyBlockListFragment.this.limit = blockUser.optInt("limit");
					MyBlockListFragment.this.updateLimitText();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onFailure(JSONObject json)
			{
				// Server-reported failures take the same path as transport errors and show the
				// network error dialog.
				onError();
			}

			@Override
			public void onError()
			{
				MyBlockListFragment.this.pendingRequest = null;

				MyBlockListFragment.this.setProgressVisibility(View.GONE);
				MyBlockListFragment.this.showNetworkErrorDialog(null);
			}

			@Override
			public void onCancel()
			{
				MyBlockListFragment.this.pendingRequest = null;
				MyBlockListFragment.this.setProgressVisibility(View.GONE);
			}
		});

		// The first page is sent with no offset parameter at all.
		if(offset > 0) {
			this.pendingRequest.putInt("offset", offset);
		}

		this.pendingRequest.execute(false);
	}

	public final void loadMore()
	{
		if(this.pagination == null) {
			this.loadBlockList(0);
		} else if(this.pagination.hasNext) {
			// The next page starts right after the current one: offset 20 with limit 20 requests
			// offset 40. When hasNext is false, nothing is sent.
			int offset = this.pagination.offset + this.pagination.limit;
			this.loadBlockList(offset);
		}
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if(this.adapter == null) {
			return;
		}

		// 下端まで来たらページング
		if(firstVisibleItem + visibleItemCount >= this.adapter.getCount() - 2) {
			// Loading starts when the last visible row is within two of the end: with 20 items,
			// rows 10 to 17 visible give 10 + 8 = 18 ≥ 18. An empty adapter always passes, so
			// loadMore and loadBlockList decide whether anything is actually sent.
			this.loadMore();
		}
	}

	public final void removeBlock(final UserProfile profile)
	{
		if(this.pendingRequest != null) {
			// リクエストが既に存在している
			return;
		}

		setProgressVisibility(View.VISIBLE);
		// The id is captured before the call so both the request parameter and the success handler
		// use the same value.
		final String userId = profile.id;
		this.pendingRequest = app.getApiClient().newApiCall(this.handler, "block_user_delete");
		this.pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onSuccess(JSONObject json)
			{
				MyBlockListFragment.this.pendingRequest = null;

				// The login user's block state is updated even if the fragment has been detached;
				// only the view updates wait for isAdded.
				MyBlockListFragment.this.app.getLoginUser().unblock(userId);

				if(MyBlockListFragment.this.isAdded()) {
					MyBlockListFragment.this.setProgressVisibility(View.GONE);
					MyBlockListFragment.this.adapter.removeUser(profile.id);
					MyBlockListFragment.this.adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(JSONObject json)
			{
				onError();
			}

			@Override
			public void onError()
			{
				MyBlockListFragment.this.pendingRequest = null;
				MyBlockListFragment.this.setProgressVisibility(View.GONE);
				MyBlockListFragment.this.showNetworkErrorDialog(null);
			}

			@Override
			public void onCancel()
			{
				MyBlockListFragment.this.pendingRequest = null;
				MyBlockListFragment.this.setProgressVisibility(View.GONE);
			}
		});

		this.pendingRequest.putString("uid", userId);
		this.pendingRequest.execute(false);
	}

	public final void updateLimitText()
	{
		// count and limit are passed to the format string in that order.
		limitText.setText(String.format(getString(R.string.format_limit), this.count, this.limit));
	}

}
