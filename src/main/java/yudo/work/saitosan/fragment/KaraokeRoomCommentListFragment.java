/*
 * Shows the room's chat events in a list and turns a tap on another user's entry into an action
 * menu: nice chip, profile, hide or show, and, for the room host, kick. Incoming chip notices wait
 * in pendingNiceChips and are shown one at a time, once the chip item list and that chip's icon
 * bitmap are loaded; fetchChipItems and loadChipIcon call showNextPendingComment again from their
 * callbacks. For non-premium users in chat rooms a banner ad is loaded and reloaded through
 * reloadLiveAdBannerRunnable on the shared handler. A kick goes out over the socket and comes back
 * through KickUserAck and KickUserResultRunnable to handleKickResult on the UI thread. Methods
 * that touch the adapter or the lists assume onCreate and onCreateView have run.
 */
package yudo.work.saitosan.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.five_corp.ad.CreativeType;
import com.five_corp.ad.FiveAdCustomLayout;
import com.five_corp.ad.FiveAdInterface;

import app.karaoke.live.RoomSession;
import app.net.SignedHttpTask;
import app.dialog.BuyItemDialog;
import app.dialog.MessageDialog;
import app.fragment.live.SocketFragment;
import app.ad.listener.CompleteListener;
import app.ad.listener.FiveAdLogListener;
import app.model.UserProfile;
import app.model.ChatData;
import app.model.RoomType;
import app.model.UserAction;
import app.model.user.CommentNotice;
import app.model.user.JoinRoomRequest;
import app.model.user.TextNotice;
import app.model.user.User;
import app.model.user.UserEvent;
import app.model2.CancelHandle;
import app.model2.ShopItem;

import java.util.ArrayList;
import java.util.Arrays;

import app.log.CommonUtils;
import app.log2.Logger;
import app.log.SafeJsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.CommandListAdapter;
import yudo.work.saitosan.adapter.KaraokeCommentAdapter;

public class KaraokeRoomCommentListFragment extends SocketFragment implements AdapterView.OnItemClickListener {

	public KaraokeCommentAdapter adapter;
	public LinearLayout ad_layout;
	/**
	 * Items of shop list 103 from the last successful fetch; fetchChipItems replaces the whole
	 * content.
	 */
	public ArrayList<ShopItem> chipItems;
	/**
	 * One entry per chip id, holding the icon URL and, once decoded, its bitmap. The code here
	 * only adds entries and never removes them.
	 */
	public ArrayList<ChatData> chipIcons;
	/**
	 * FIFO of chip notices waiting to be shown. Index 0 is the head; it leaves only when shown, or
	 * in fetchChipItems when its chip is missing from the fetched list.
	 */
	public ArrayList<CommentNotice> pendingNiceChips;
	public ImageButton close_banner_button;
	public ImageButton close_inbox_button;
	public ListView listView;

	/**
	 * Posted by delayReloadLiveAdBanner. The check makes a post that fires after the fragment
	 * paused or detached do nothing.
	 */
	public final Runnable reloadLiveAdBannerRunnable = new Runnable() {
		@Override
		public void run() {
			if (isAdded() && isResumed()) {
				loadLiveAd();
			}
		}
	};

	/**
	 * Non-null while a chip item fetch is in flight, so at most one fetch runs at a time.
	 */
	public CancelHandle pendingShopItemRequest;

	/**
	 * Runs the action picked in showCommentDialog. Cancel falls to default and does nothing, and
	 * an empty userId stops every action.
	 */
	public void handleCommandAction(final UserAction action, final String userId, final int commentId) {
		if (CommonUtils.isEmpty(userId)) {
			return;
		}
		switch (action.type) {
		case SendNiceChip:
			sendNiceChip(userId, commentId);
			break;
		case ShowProfile:
			openProfile(userId);
			break;
		case Hide:
			// The list is redrawn only when toggleUserHidden returns true.
			if (adapter.toggleUserHidden(userId)) {
				adapter.notifyDataSetChanged();
			}
			break;
		case Ban:
			confirmKickUser(userId);
			break;
		default:
			break;
		}
	}

	/**
	 * Asks before kicking; the right button, labelled yes, runs kickUser. A user no longer in the
	 * room session gets no dialog.
	 */
	public final void confirmKickUser(final String userId) {
		User user = RoomSession.getInstance().getMember(userId);
		if (user == null) {
			return;
		}
		String userName = CommonUtils.isNotEmpty(user.name) ? user.name : getString(R.string.name_noname);
		MessageDialog dialog = MessageDialog.newInstanceWithButtons(String.format(getString(R.string.kickout_user_confirm_title), userName), getString(R.string.no), getString(R.string.yes));
		dialog.setRightListener(new CompleteListener() {
			@Override
			public void onComplete() {
				kickUser(userId);
			}
		});
		dialog.showDialogWithTag(getFragmentManager(), null);
	}

	/**
	 * Restarts the reload timer in milliseconds. Removing before posting leaves one pending
	 * reload, so repeated calls push the reload back instead of stacking. Does nothing when the
	 * fragment is not added or resumed.
	 */
	public final void delayReloadLiveAdBanner(int delay) {
		if (!isAdded() || !isResumed()) {
			return;
		}
		handler.removeCallbacks(reloadLiveAdBannerRunnable);
		handler.postDelayed(reloadLiveAdBannerRunnable, delay);
	}

	/**
	 * Fetches item list 103 unless a fetch is already pending. On success the items replace
	 * chipItems, a head notice whose chip is still missing is dropped, and the queue head is
	 * retried. On error only the handle is cleared, and the queue waits for the next
	 * showNextPendingComment call.
	 */
	public final void fetchChipItems(final int chipId) {
		if (pendingShopItemRequest != null) {
			return;
		}
		pendingShopItemRequest = ShopItem.fetchItem(app.getApiClient(), handler, 103, null, new ShopItem.ItemsCallback() {
			@Override public void onItems(ShopItem[] shopItems) {
				pendingShopItemRequest = null;
				chipItems.clear();
				chipItems.addAll(Arrays.asList(shopItems));
				// Without this drop, a chip id absent from the list would make
				// showNextPendingComment fetch the list again on every call.
				if (findChipItem(chipId) == null && !pendingNiceChips.isEmpty()
						&& pendingNiceChips.get(0).chipId == chipId) {
					pendingNiceChips.remove(0);
				}
				showNextPendingComment();
			}
			@Override public void onError(JSONObject json) {
				pendingShopItemRequest = null;
			}
		});
	}

	/**
	 * Makes sure a ChatData entry exists for this chip item, then downloads its icon. Cancel,
	 * failure and bytes that cannot be decoded leave the bitmap null, so the next
	 * showNextPendingComment call requests the icon again.
	 */
	public final void loadChipIcon(final ShopItem shopItem) {
		ChatData chipData = findChipIcon(shopItem.chipId);
		if (chipData == null) {
			chipData = new ChatData(shopItem);
			chipIcons.add(chipData);
		}
		SignedHttpTask task = new SignedHttpTask(handler);
		task.setUrl(chipData.receivedIcon);
		task.setCallback(new SignedHttpTask.ResponseCallback(null) {
			@Override
			public void handleResponse(byte[] data) {
				if (data != null) {
					// The entry is looked up again because chipIcons may have changed while the
					// download ran.
					ChatData chipData = findChipIcon(shopItem.chipId);
					if (chipData == null) {
						chipData = new ChatData(shopItem);
						chipIcons.add(chipData);
					}
					// decodeByteArray returns null for bytes it cannot decode. Such an icon waits, as
					// a failed download does, so the queue does not fetch it again and again.
					chipData.receivedIconBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (chipData.receivedIconBitmap != null) {
						showNextPendingComment();
					}
				}
			}
			@Override public void onCancel() {}
			@Override public void onError() {}
		});
		task.execute(true);
	}

	/**
	 * Linear search by chip id; returns the first match, or null.
	 */
	public final ShopItem findChipItem(int chipId) {
		for (ShopItem item : chipItems) {
			if (item.chipId == chipId) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Linear search by chip id; returns the first entry, or null.
	 */
	public final ChatData findChipIcon(int chipId) {
		for (ChatData icon : chipIcons) {
			if (icon.chipId == chipId) {
				return icon;
			}
		}
		return null;
	}

	/**
	 * Hides the banner and both close buttons and cancels any pending reload, so a closed banner
	 * stays closed until loadLiveAd runs again, as it does in onResume.
	 */
	public final void hideAdViews() {
		ad_layout.setVisibility(View.GONE);
		close_banner_button.setVisibility(View.GONE);
		close_inbox_button.setVisibility(View.GONE);
		handler.removeCallbacks(reloadLiveAdBannerRunnable);
	}

	/**
	 * ユーザーをBANする。
	 */
	public final void kickUser(final String userId) {
		// Without a connected socket the kick is dropped with no message to the user.
		if (!isSocketConnected()) {
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("user_id", userId);
		} catch (JSONException e) { e.printStackTrace(); }
		Logger.log(tag, "emit room_kick_user " + json.toString());
		// The ack keeps the fragment and the user id, so the reply can clear that user's events.
		getSocketIfConnected().emit("room_kick_user", json, new KickUserAck(this, userId));
	}

	/**
	 * 広告バナーを読み込む。
	 */
	public final void loadLiveAd() {
		// Banners appear only in chat rooms, and the next check limits them to non-premium users.
		if (RoomSession.getInstance().roomType != RoomType.ChatRoom) {
			return;
		}
		if (!app.isPremium()) {
			final View mainView = getView();
			// A width of 0 means the view is not laid out yet. The banner is built with that
			// width, so the load is retried 100 ms later.
			if (mainView != null && mainView.getWidth() != 0) {
				Logger.log(tag, "loadLiveAd 2");
				final FiveAdCustomLayout bannerLayout = new FiveAdCustomLayout(getActivity(), "YOUR_FIVE_AD_SLOT_ID", mainView.getWidth());
				bannerLayout.setListener(new FiveAdLogListener() {
					@Override public void onAdLoaded(FiveAdInterface adInterface) {
						super.onAdLoaded(adInterface);
						Logger.log(tag, "loadLiveAd 3");
						// The ad can arrive after the fragment left the screen; it is then not
						// attached.
						if (!isAdded() || !isResumed()) {
							Logger.log(tag, "loadLiveAd xxxx 1");
							return;
						}
						Logger.log(tag, "loadLiveAd 4");
						close_banner_button.setVisibility(View.VISIBLE);
						// Removing old views first keeps one banner in the layout.
						ad_layout.removeAllViews();
						ad_layout.setVisibility(View.VISIBLE);
						ad_layout.addView(bannerLayout);
						// Only image creatives are rotated, every 30 s; other creatives stay until
						// a later load.
						if (adInterface.getCreativeType() == CreativeType.IMAGE) {
							delayReloadLiveAdBanner(30 * 1000);
						}
					}
					@Override public void onAdFailed(FiveAdInterface adInterface) {
						// A failed load retries after 15 s through the same guarded runnable.
						delayReloadLiveAdBanner(15 * 1000);
					}
				});
				bannerLayout.c();
			} else {
				delayReloadLiveAdBanner(100);
				Logger.log(tag, "loadLiveAd delayReloadLiveAdBanner " + isAdded() + " " + isResumed());
			}
		}
	}

	/**
	 * Can be called off the UI thread, since the adapter is notified through runOnUi.
	 */
	public void notifyCommentsChanged() {
		runOnUi(new Runnable() {
			@Override public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void addPendingComment(CommentNotice comment) {
		pendingNiceChips.add(comment);
		showNextPendingComment();
	}

	/**
	 * Runs on the UI thread through KickUserResultRunnable. On "ok" the kicked user's speak events
	 * leave the session and the list is redrawn; otherwise the server's error.msg is shown.
	 */
	public final void handleKickResult(String userId, String response) {
		JSONObject json = SafeJsonObject.fromString(response);
		if (json.optBoolean("ok")) {
			RoomSession.getInstance().removeSpeakEventsOf(userId);
			adapter.notifyDataSetChanged();
		} else {
			showInfoDialog(json.optJSONObject("error").optString("msg"));
		}
	}

	/**
	 * Adds a local join event for the user and redraws the list.
	 */
	public void addJoinRoomMessage(final User user) {
		RoomSession session = RoomSession.getInstance();
		JoinRoomRequest joinEvent = new JoinRoomRequest();
		joinEvent.action = JoinRoomRequest.RoomAction.JoinRoom;
		joinEvent.userId = user.id;
		joinEvent.user = user;
		// One past the session's last event time, so the join is later than every event already
		// there; for example, a last event at 1000 gives 1001.
		joinEvent.timestamp = session.getLastEventTime() + 1;
		session.addEvent(joinEvent);
		adapter.notifyDataSetChanged();
	}

	public void refreshAdBanner() {
		loadLiveAd();
	}

	public void showCommentActions(String userId) {
		showCommentDialog(userId, 0);
	}

	/**
	 * Builds the action menu in this order: nice chip only for a real comment, profile, hide or
	 * show, kick only for the host, then cancel. The user id must parse as an int for the host
	 * comparison; otherwise no menu appears.
	 */
	public void showCommentDialog(final String userId, final int commentId) {
		int intId;
		try {
			intId = Integer.parseInt(userId);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		final ArrayList<UserAction> actionsList = new ArrayList<>();
		if (commentId > 0) {
			actionsList.add(new UserAction(UserAction.ActionType.SendNiceChip, getString(R.string.ac_comment_send_nice_chip)));
		}
		actionsList.add(new UserAction(UserAction.ActionType.ShowProfile, getString(R.string.ac_comment_show_profile)));
		// The label follows the current state: a visible user offers hide, a hidden one offers
		// show.
		String actionTitle = adapter.isUserVisible(userId) ? getString(R.string.ac_comment_hide) : getString(R.string.ac_comment_show);
		actionsList.add(new UserAction(UserAction.ActionType.Hide, actionTitle));
		RoomSession session = RoomSession.getInstance();
		UserProfile currentUser = app.getLoginUser();
		int currentId = currentUser.getIdNumber();
		// Kick is offered only when the login user hosts the room and the tapped user is someone
		// else.
		if (currentId == session.hostUid && intId != currentId) {
			actionTitle = getString(R.string.kickout_user);
			actionsList.add(new UserAction(UserAction.ActionType.Ban, actionTitle));
		}
		actionsList.add(new UserAction(UserAction.ActionType.Cancel, getString(R.string.cancel)));
		// No menu for a user who is not in the room session.
		User user = RoomSession.getInstance().getMember(userId);
		if (user == null) {
			return;
		}
		ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.CommentActionsDialogTheme);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(wrapper);
		dialogBuilder.setTitle(user.displayName(getResources()));
		ArrayAdapter<UserAction> listAdapter = new CommandListAdapter(getActivity());
		listAdapter.addAll(actionsList);
		// The tapped index is looked up in actionsList, which has the same order as the adapter's
		// items.
		dialogBuilder.setAdapter(listAdapter, (dialog, i) -> runCommandChoice(actionsList, userId, commentId, dialog, i));
		dialogBuilder.create().show();
	}

	/**
	 * Only a TextNotice carries a comment id. Other events pass 0, which leaves the nice chip
	 * action out of the menu.
	 */
	public void onCommentItemClick(UserEvent event) {
		if (event instanceof TextNotice) {
			TextNotice comment = (TextNotice)event;
			showCommentDialog(comment.userId, comment.id);
		} else {
			showCommentDialog(event.userId, 0);
		}
	}

	private void runCommandChoice(ArrayList actions, String userId, int commentId, DialogInterface dialog, int which) {
		UserAction action = (UserAction) actions.get(which);
		handleCommandAction(action, userId, commentId);
	}

	/**
	 * Shows the head of the queue only when its chip item is known and that chip's icon
	 * bitmap is loaded. Each missing piece starts a fetch whose callback calls this method again
	 * once that piece is ready.
	 * The notice stays queued while the fragment is not resumed.
	 */
	public final void showNextPendingComment() {
		if (!isAdded() || !isResumed() || pendingNiceChips.size() == 0) {
			return;
		}
		CommentNotice notice = pendingNiceChips.get(0);
		ShopItem chipItem = findChipItem(notice.chipId);
		if (chipItem == null) {
			// まだNICEチップを送信できるユーザーリストがないので読み込む
			fetchChipItems(notice.chipId);
			return;
		}
		ChatData chip = findChipIcon(notice.chipId);
		if (chip == null || chip.receivedIconBitmap == null) {
			// まだ画像の読み込みが終わっていないので読み込む
			loadChipIcon(chipItem);
			return;
		}
		// The notice leaves the queue only here, once both the chip item and the icon are ready.
		pendingNiceChips.remove(0);
		// OKなのでコメントを表示する
		RoomSession.getInstance().addEvent(notice);
		// The adapter gets the current lists before prepareChip runs on the notice just added.
		adapter.setChipItems(chipItems);
		adapter.setChipIcons(chipIcons);
		adapter.prepareChip(notice);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Needs a positive commentId and a room id above 0. For example, comment 12 in room 3 sends
	 * {"user_id", "room_id":3, "comment_id":12}.
	 */
	public final void sendNiceChip(final String strUserId, final int commentId) {
		if (commentId <= 0) {
			return;
		}
		RoomSession room = RoomSession.getInstance();
		int roomId = room.getRoomId();
		if (roomId <= 0) {
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("user_id", strUserId);
			json.put("room_id", roomId);
			json.put("comment_id", commentId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The view type is set before the purchase dialog opens.
		Globals.viewType = Globals.ViewType.KARAOKE_CHIP;
		// The JSON above goes to the purchase dialog for item list 103, the same list
		// fetchChipItems reads.
		BuyItemDialog dialog = BuyItemDialog.newInstance(103, json);
		dialog.showDialog(getFragmentManager(), BuyItemDialog.class.toString());
		dialog.setPurchaseListener(new BuyItemDialog.PurchaseListener() {
			@Override public void onPurchased(ShopItem item) {
				// 必要ない
			}
		});
	}

	public void setAdsHidden(boolean isHidden) {
		applyAdVisibility(isHidden, true);
	}

	/**
	 * Passes the flag to the adapter's setShowNames. With shouldRefresh false the list is not
	 * redrawn until the next notify.
	 */
	public void applyAdVisibility(boolean isHidden, boolean shouldRefresh) {
		adapter.setShowNames(isHidden);
		if (shouldRefresh) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These lists belong to the fragment rather than the view, so queued notices and loaded
		// icons outlive a recreated view.
		chipItems = new ArrayList<>();
		chipIcons = new ArrayList<>();
		pendingNiceChips = new ArrayList<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_karaoke_comment_list, container, false);
		adapter = new KaraokeCommentAdapter(getActivity());
		listView = mainView.findViewById(R.id.List_View);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		ad_layout = mainView.findViewById(R.id.Layout_Ads);
		close_banner_button = mainView.findViewById(R.id.Button_CloseAd_Top);
		close_banner_button.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				hideAdViews();
			}
		});
		close_inbox_button = mainView.findViewById(R.id.Button_CloseAd_Bottom);
		close_inbox_button.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				hideAdViews();
			}
		});
		// Ads start hidden; a banner appears only after loadLiveAd succeeds.
		hideAdViews();
		ImageView bg_anim = mainView.findViewById(R.id.Anim_Bg);
		// The background drawable must be an AnimationDrawable, or the cast fails.
		AnimationDrawable anim = (AnimationDrawable) bg_anim.getDrawable();
		anim.start();
		return mainView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!isAdded()) {
			return;
		}
		UserEvent item = (UserEvent) adapter.getItem(position);
		if (item == null) {
			return;
		}
		// Taps on the login user's own entries open no menu.
		if (app.getLoginUserId().equals(item.userId)) {
			return;
		}
		// Entries whose user id is "1" open no menu either.
		if ("1".equals(item.userId)) {
			return;
		}
		onCommentItemClick(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		UserProfile user = app.getLoginUser();
		if (user != null) {
			// Each user in the login user's watchedIds is hidden again on every resume.
			for (String userId : user.watchedIds) {
				adapter.hideUser(userId);
			}
		}
		// Drops any pending reload and loads the banner now.
		handler.removeCallbacks(reloadLiveAdBannerRunnable);
		loadLiveAd();
	}
}
