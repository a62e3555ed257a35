/*
 * Shows a one-to-one message thread with a partner user, sends text with optional paid chips, and
 * claims chips attached to received messages. bindPartner stores partnerUserId. onActivityCreated
 * then builds three JSON callbacks and, unless the partner is blocked, calls reloadAll to fetch
 * the chip catalog, the partner profile and newer messages. loadMessages, sendMessage and
 * handlePresentRequest share the inherited pendingRequest slot and return early while it is set;
 * the success, failure and error handlers clear it. Scrolling to the top while idle pages in older
 * messages. A send passes length checks, an optional block confirmation, a chip cost confirmation
 * and a point balance check before the message_push call.
 */
package yudo.work.saitosan.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.net.JsonClient;
import app.dialog.BuyItemDialog;
import app.dialog.ChipResultDialog2;
import app.dialog.CloudAlertDialog;
import app.dialog.PointConfirmDialog;
import app.fragment.live.UserActionFragment;
import app.model.ChatMessage;
import app.model.ChipItem;
import app.model.MessageThread;
import app.model.UserProfile;
import app.ads.config.AdsIds;
import j.a.f.g.paging.PagingInfo;
import app.model2.BitmapItem;
import app.model2.CancelHandle;
import app.model2.ShopItem;
import app.util.AnalyticsHelper;
import app.util.ErrorDialogs;
import app.util.MaxRewardedHelper;
import app.log.CommonUtils;
import app.log.SafeJsonObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.CallingActivity;
import yudo.work.saitosan.activity.KaraokeRoomActivity;
import yudo.work.saitosan.activity.LiveWatchActivity;
import yudo.work.saitosan.activity.ShopInAppActivity;
import yudo.work.saitosan.adapter.MessageListAdapter;
import yudo.work.saitosan.fragment.parts.HeaderFragment;
import yudo.work.saitosan.view.SelectChipItemView;

@SuppressLint("ValidFragment")
public class MessageListFragment extends UserActionFragment
	implements MessageListAdapter.MessageListener, AbsListView.OnScrollListener, PointConfirmDialog.PointActionListener, SelectChipItemView.CostListener, AdapterView.OnItemLongClickListener{

	private Button sendButton;
	private ImageButton chipMenuButton;
	private ImageButton chipClearButton;
	private ImageView chipHintImage;
	private SelectChipItemView chipSelectView;
	private View chipCountView;
	private TextView chipCountText;
	private ListView messageListView;
	private EditText messageInput;

	/**
	 * Last first-visible row index reported by onScroll; onScrollStateChanged reads it to tell
	 * whether the list sits at its top.
	 */
	private int firstVisibleItem;
	/**
	 * Paging info from the response that brought the oldest message seen so far; null until the
	 * first successful load, and its hasNext gates loading older pages.
	 */
	private PagingInfo pagination;
	/**
	 * Id of the oldest message loaded so far; starts at 0 and is set together with pagination.
	 */
	private int oldestId;
	/**
	 * Set by each load method just before loadMessages, so loadCallback knows whether to keep the
	 * reading position (Older) or jump to the last row (Newer).
	 */
	private Direction direction;

	private UserProfile partnerProfile;
	private MessageListAdapter messageAdapter;
	private MessageThread thread;

	private String partnerUserId;

	private JsonClient.JsonCallback loadCallback;
	private JsonClient.JsonCallback sendCallback;
	private JsonClient.JsonCallback presentCallback;

	private ArrayList<ShopItem> chipList;
	private ArrayList<BitmapItem> chipViewModels;
	/**
	 * Non-null while the chip catalog fetch is in flight; loadChipList returns early while it is
	 * set.
	 */
	CancelHandle chipRequest;

	/**
	 * Created lazily by loadRewardAds once a thread has loaded; until then showRewardAdForMessage
	 * does nothing.
	 */
	MaxRewardedHelper rewardAdLoader;

	/**
	 * Set by a successful send; the next successful message load clears it and calls
	 * postReportDialog, and a failed load clears it as well.
	 */
	boolean pendingReload;

	/**
	 * Tracks whether the chip picker is shown; the chip menu button flips it through
	 * setChipSelectMode.
	 */
	boolean chipSelectMode = false;

	/**
	 * Id of the message whose chips were last requested; it is marked read when the chip result
	 * dialog is dismissed.
	 */
	private int selectedMessageId;

	/**
	 * Message whose text is shown in an OK dialog once a rewarded ad reports a reward.
	 */
	private ChatMessage rewardTarget;

	/**
	 * Load direction used by loadCallback to choose the list position after new rows arrive.
	 */
	public enum Direction
	{
		Older, Newer;
	}


	/**
	 * Handles a link tapped in message text. Input containing broadcast_view opens live viewing,
	 * and input containing karaoke_room opens a karaoke room. Any other input is ignored. The id
	 * comes from parseIdParam, so "…broadcast_view?id=42" opens broadcast 42.
	 */
	@Override
	public void onTextSubmit(String input)
	{
		if (input.contains("broadcast_view"))
		{
			AnalyticsHelper.logEvent2(getActivity(), "URLスキーム", "メッセージからハンカチ中継を見る");
			int broadcastId = parseIdParam(input);
			Intent intent = LiveWatchActivity.createIntent(getActivity(), broadcastId);
			startActivity(intent);
		}
		else if (input.contains("karaoke_room"))
		{
			AnalyticsHelper.logEvent2(getActivity(), "URLスキーム", "メッセージからカラオケルームに入る");
			int broadcastId = parseIdParam(input);
			Intent intent = KaraokeRoomActivity.createIntent(getActivity(), broadcastId);
			startActivity(intent);
		}
	}

	/**
	 * Remembers the message and shows a rewarded ad. Only a reward reveals the message text. Once
	 * loadRewardAds has created the helper, every tap shows the ad; before that the tap is
	 * ignored.
	 */
	private void showRewardAdForMessage(ChatMessage chatMessage)
	{
		if (rewardAdLoader == null)
		{
			return;
		}

		rewardTarget = chatMessage;
		rewardAdLoader.show(new MaxRewardedHelper.MaxRewardedListener() {
			@Override
			public void onRewarded(boolean rewarded) {
				if (rewarded)
				{
					Runnable task = new Runnable() {
						@Override
						public void run() {
							if (rewardTarget != null)
							{
								showOkDialog(rewardTarget.getText());
							}
						}
					};
					// The dialog task is posted right away only while the fragment is resumed;
					// otherwise it is handed to setPendingTask instead of being shown.
					if (isResumed())
					{
						handler.post(task);
					}
					else
					{
						setPendingTask(task);
					}
				}
				// Runs after every onRewarded call, rewarded or not, so a fresh ad is loading for
				// the next tap.
				loadRewardAds();
			}

			@Override
			public void onAdUnavailable() {

				// Reached when no ad can be shown; rewardTarget stays set but no text is revealed.
				showOkDialog(getString(R.string.video_ad_not_avaiable));
			}
		});
	}

	/**
	 * Starts three independent requests. Only the message load uses pendingRequest, so the chip
	 * list and profile requests run alongside it.
	 */
	private void reloadAll()
	{
		loadChipList();
		loadPartnerProfile();
		loadNewerMessages();
	}
	/**
	 * Posts through handler so the picker and adapter are updated from the handler's queue after
	 * the fetch callback. The picker gets the catalog, and the adapter gets the bitmap models used
	 * to draw chips inside messages.
	 */
	private void refreshChipList()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				chipSelectView.setChipDatas(chipList);
				messageAdapter.addChips(chipViewModels);
				messageAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Restores the header title; called after the request-code-1 activity result.
	 */
	private void updateHeaderTitle()
	{
		HeaderFragment hf = (HeaderFragment) getFragmentManager().findFragmentById(R.id.Fragment_Header);
		if (hf != null)
		{
			hf.setTitle(getString(R.string.menu_message_list));
		}
	}

	/**
	 * Keeps the chip cost badge in step with the picker. A cost of zero or less hides it; a cost
	 * of 30 shows "30".
	 */
	@Override
	public void onCostChanged(int cost)
	{
		if (cost <= 0)
		{
			chipCountView.setVisibility(View.INVISIBLE);
		}
		else
		{
			chipCountView.setVisibility(View.VISIBLE);
			chipCountText.setText(String.valueOf(cost));
		}
	}

	/**
	 * Opens the BuyItemDialog with type 11 for the partner; a purchase there sets RESULT_OK and
	 * reloads newer messages.
	 */
	@Override
	public void onPartnerMessageClick()
	{
		showReportDialog(11, partnerUserId);
	}

	/**
	 * Asks whether to continue with a blocked partner. The dialog cannot be cancelled, so the user
	 * must pick: yes loads everything, no closes the activity.
	 */
	private void showBlockedUserDialog()
	{
		CloudAlertDialog dialog = CloudAlertDialog.configure(new CloudAlertDialog(), null,
				getString(R.string.blocked_user_common_quest),
				getString(R.string.yes),
				getString(R.string.no));

		dialog.setPositiveListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				reloadAll();
			}
		});

		dialog.setNegativeListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The check stops getActivity from being used after the fragment is detached, when
				// it would return null.
				if (isAdded())
				{
					getActivity().finish();
				}
			}
		});

		dialog.setCancelable(false);

		dialog.showDialog(getFragmentManager(), null);
	}

	/**
	 * With chips selected, the purchase confirmation is shown first and its notifySend later calls
	 * sendPushMessage. With a cost of 0 the message goes out at once.
	 */
	private void sendWithChipCheck()
	{
		int cost = chipSelectView.getSelectedChipsCost();
		if (cost > 0)
		{
			showChipPurchaseDialog();
		}
		else
		{
			sendPushMessage();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	}

	/**
	 * Inflates the layout, wires the list, chip controls, input box and send button, and hides the
	 * cost badge. setChipSelectMode(false) runs last because it touches chipClearButton,
	 * chipHintImage and chipSelectView, which are looked up above.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_message_list, container, false);

		messageAdapter = new MessageListAdapter(getActivity(), this);

		messageListView = (ListView) v.findViewById(R.id.List_View);
		// Long presses on rows go to onItemLongClick; the scroll listener is attached later, after
		// the first successful load.
		messageListView.setScrollingCacheEnabled(false);
		messageListView.setAdapter(messageAdapter);
		messageListView.setOnItemLongClickListener(this);

		chipMenuButton = (ImageButton)v.findViewById(R.id.Button_ChipMenu);
		chipClearButton = (ImageButton)v.findViewById(R.id.Button_ChipClear);
		chipHintImage = (ImageView)v.findViewById(R.id.Image_ChipHint);

		chipMenuButton.setOnClickListener((view)->{
			// トグルでチップ表示したり消したりする。
			setChipSelectMode(!chipSelectMode);
		});
		chipClearButton.setOnClickListener((view)->{
			chipSelectView.resetCounts();
		});

		messageInput = (EditText) v.findViewById(R.id.EditText_Message);
		// Closes the soft keyboard when the input loses focus. sendCallback's error paths call
		// clearFocus, which lands here.
		messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (! isAdded())
				{
					return;
				}

				if (! hasFocus)
				{
					// キーボードを閉じる
					final Activity activity = getActivity();
					if (activity != null)
					{
						InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null)
						{
							imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				}
			}
		});

		chipSelectView = (SelectChipItemView) v.findViewById(R.id.Select_Chip_View);
		chipSelectView.setListener(this);

		chipCountView = v.findViewById(R.id.View_ChipCount);
		chipCountText = (TextView) v.findViewById(R.id.Text_ChipCount);
		// Hidden until onCostChanged reports a positive cost.
		chipCountView.setVisibility(View.INVISIBLE);

		sendButton = (Button) v.findViewById(R.id.Button_Send);
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendMessage();
			}
		});

		// デフォルトでは表示しない
		setChipSelectMode(false);

		return v;
	}

	/**
	 * Needs a logged-in user and finishes the activity without one. loadMessages passes
	 * loadCallback, sendPushMessage passes sendCallback and handlePresentRequest passes
	 * presentCallback; all three are built here, so loads should start only from this point on.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		UserProfile me = app.getLoginUser();
		if (me == null)
		{
			// 事前情報の取得が取得できていないので情報が足りない
			getActivity().finish();
			return;
		}

		pendingReload = false;

		// 右上のボタンを変更し、クリックしたら相手の表示に応じてメニューを出す
		HeaderFragment hf = (HeaderFragment) getFragmentManager().findFragmentById(R.id.Fragment_Header);
		if (hf != null)
		{
			hf.setProfileButtonResource(R.drawable.button_setting);
			hf.setProfileClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showPartnerMenu();
				}
			});
		}

		// Handles message_list responses. It replaces thread, merges the list into the adapter and
		// refreshes the partner binding. addMessagesFromJson returns a row position, which is used
		// to keep the reading position after an Older load.
		loadCallback = new JsonClient.JsonCallback(this)
		{
			@Override
			public void onSuccess(JSONObject json)
			{
				// pendingRequest is cleared before parsing, so a JSON error still frees the slot
				// for later loads.
				pendingRequest = null;
				setProgressVisibility(View.GONE);

				try
				{
					JSONObject data = SafeJsonObject.fromJsonObject(json.getJSONObject("data"));

					// {"thread":{},"list":[{},{},...],"pagination":{}}
					thread = new MessageThread(data.optJSONObject("thread"));
					int selection = messageAdapter.addMessagesFromJson(data.getJSONArray("list"));

					messageAdapter.setChatPartner(app.getLoginUserId(), thread);
					messageAdapter.notifyDataSetChanged();

					// The scroll listener is attached only after a successful load, so
					// onScrollStateChanged cannot page before any messages are loaded.
					messageListView.setOnScrollListener(MessageListFragment.this);

					ChatMessage oldestMessage = messageAdapter.getFirstMessage();
					PagingInfo p = new PagingInfo(data.optJSONObject("pagination"));

					// Pagination is taken from the first response, or from one that brings an
					// older oldest message. Example: oldestId 500, an Older page whose first
					// message is 420 replaces pagination and sets oldestId to 420. A Newer load
					// still starting at 500 leaves both unchanged.
					if (pagination == null || (oldestMessage != null && oldestMessage.id < oldestId))
					{
						pagination = p;
						if (oldestMessage != null)
						{
							oldestId = oldestMessage.id;
						}
					}

					if (direction == Direction.Older)
					{
						messageListView.setSelection(selection);
					}
					else
					{
						// 最後のメッセージの位置に移動
						messageListView.setSelection(messageAdapter.getCount() - 1);
					}

					// After a send, the first successful reload checks whether the partner can
					// read messages (postReportDialog).
					if (pendingReload)
					{
						pendingReload = false;
						postReportDialog();
					}
					// thread was just set above, so loadRewardAds gets past its null check here.
					loadRewardAds();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(JSONObject json)
			{
				onError();
			}

			@Override
			public void onCancel() {}

			@Override
			public void onError()
			{
				pendingRequest = null;

				setProgressVisibility(View.GONE);
				// A failed load also drops the post-send check, so postReportDialog is not called
				// for that send.
				pendingReload = false;
			}

		};

		// Handles message_push responses. Success clears the input, flags pendingReload, reports
		// RESULT_OK, reloads from the scroll anchor, and resets and hides the chip picker.
		sendCallback = new JsonClient.JsonCallback(this)
		{
			@Override
			public void onSuccess(JSONObject json)
			{
				// Cleared before loadLatestMessages below, which would otherwise see a pending
				// request and return without loading.
				pendingRequest = null;

				setProgressVisibility(View.GONE);

				messageInput.setText("");
				pendingReload = true;

				MessageListFragment.this.chipSelectView.resetCounts();

				getActivity().setResult(Activity.RESULT_OK);

				// メッセージの再読み込み
				loadLatestMessages();

				chipSelectView.resetCounts();
				// チップ選択の初期化
				setChipSelectMode(false);
			}

			@Override
			public void onError()
			{
				pendingRequest = null;
				setProgressVisibility(View.GONE);

				messageInput.clearFocus();

				showError(null);
			}

			@Override
			public void onFailure(JSONObject json)
			{
				pendingRequest = null;
				setProgressVisibility(View.GONE);

				messageInput.clearFocus();

				// The server reason string selects the dialog text in showError.
				showError(json.optString("reason"));
			}

			@Override
			public void onCancel() {}

			// Maps a reason code to a dialog. Listed codes get fixed strings; anything else,
			// including the null passed by onError, goes through ErrorDialogs.buildErrorInfo, with
			// a generic failure text when that reports it as unknown. DISABLE_VERSION also changes
			// the title and clears the selected chips.
			public void showError(String reason)
			{
				String title = getString(R.string.error_title);
				String message;
				if ("OVER_SEND_LIMIT".equals(reason))
				{
					message = getString(R.string.message_error_over_limit);
				}
				else if ("NOT_AVAILABLE".equals(reason))
				{
					message = getString(R.string.message_error_blocked);
				}
				else if ("NOT_PUBLIC_USER".equals(reason))
				{
					message = getString(R.string.error_not_public_user_me);
				}
				else if ("MSG_TOO_LONG".equals(reason))
				{
					message = getString(R.string.message_send_too_long);
				}
				else if ("DETECTED_NGWORD".equals(reason))
				{
					message = getString(R.string.message_send_bad_content);
				}
				else if ("DISABLE_VERSION".equals(reason))
				{
					// その場合のメッセージ。
					title = getString(R.string.message_send_bad_version_title);
					message = getString(R.string.message_send_bad_version_message);

					// チップの選択を消す。
					MessageListFragment.this.chipSelectView.resetCounts();
				}
				else if( "LACK_POINT".equals(reason) )
				{
					message = getString(R.string.not_enought_point);
				}
				else if( "USER_ALREADY_WITHDRAWAL".equals(reason) )
				{
					message = getString(R.string.error_user_already_withdrawal);
				}
				else
				{
					ErrorDialogs.ErrorInfo info = ErrorDialogs.buildErrorInfo(getResources(), reason);
					message = info.isUnknown ? getString(R.string.message_error_failed) : info.message;
				}

				showTitledDialog(title, message);
			}
		};

		// Handles message_chip_receive responses. Success opens the chip result dialog; error and
		// failure both end in handlePresentResult, with a null reason on error.
		presentCallback = new JsonClient.JsonCallback(this)
		{
			@Override
			public void onSuccess(JSONObject json)
			{
				pendingRequest = null;
				setProgressVisibility(View.GONE);

				showChipSelectDialog(json);
			}
			@Override
			public void onError()
			{
				// Delegates with null, which handlePresentResult turns into the network error
				// dialog.
				onFailure(null);
			}
			@Override
			public void onFailure(JSONObject json)
			{
				pendingRequest = null;
				setProgressVisibility(View.GONE);

				String reason = null;
				if (json != null)
				{
					reason = json.optString("reason");
				}
				handlePresentResult(reason);
			}
			@Override
			public void onCancel() {}
		};

		// When isBlocked is true for the partner, nothing is loaded until the user answers. Yes
		// reloads everything, and No closes the activity.
		if (me.isBlocked(partnerUserId))
		{
			showBlockedUserDialog();
		}
		else
		{
			reloadAll();
		}
	}

	/**
	 * Request code 1 marks the activity result OK and refreshes the header title; any other code
	 * goes to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (1 == requestCode)
		{
			getActivity().setResult(Activity.RESULT_OK);
			updateHeaderTitle();
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Fetches the catalog with category "6" and keeps chipList and chipViewModels index-aligned,
	 * one BitmapItem per ShopItem.
	 */
	private void loadChipList()
	{
		// While a fetch is in flight, further calls are ignored. The field is cleared in onItems and onError.
		if (chipRequest != null)
		{
			// 再起していたら実行しない。
			return;
		}

		chipRequest = ShopItem.fetchItemList(app.getApiClient(), "6", null, new ShopItem.ItemsCallback() {
			@Override
			public void onItems(ShopItem[] items) {
				chipRequest = null;
				// With null items, chipList becomes empty and the method returns without calling
				// refreshChipList; chipViewModels keeps its previous value.
				if (items == null) {
					chipList = new ArrayList<ShopItem>();
					return;
				}

				chipList = new ArrayList<ShopItem>();
				chipViewModels = new ArrayList<BitmapItem>();
				for (ShopItem item : items) {
					chipList.add(item);
					chipViewModels.add(new BitmapItem(item));
				}
				refreshChipList();
			}

			@Override
			public void onError(JSONObject json) {
				chipRequest = null;
			}
		});
	}

	/**
	 * Loads messages newer than the adapter's scroll anchor. With no anchor the offset stays 0, so
	 * loadMessages sends no min_offset_id.
	 */
	public void loadLatestMessages()
	{
		ChatMessage anchor = messageAdapter.getScrollAnchor();

		int offsetId = 0;
		if (anchor != null)
		{
			offsetId = anchor.id;
		}

		direction = Direction.Newer;
		loadMessages(offsetId, 0);
	}

	/**
	 * Starts a message_list call unless one is pending or no partner is bound. Only positive
	 * offsets are sent. Newer loads pass a minimum and Older loads pass a maximum, so
	 * loadOlderMessages with a first message id of 120 sends max_offset_id=120.
	 */
	private void loadMessages(int minOffsetId, int maxOffsetId)
	{
		if (pendingRequest != null || partnerUserId == null)
		{
			return;
		}

		setProgressVisibility(View.VISIBLE);

		pendingRequest = app.getApiClient().newApiCall(handler, "message_list");
		pendingRequest.setCallback(loadCallback);
		pendingRequest.putString("user_id", partnerUserId);
		if (minOffsetId > 0)
		{
			pendingRequest.putInt("min_offset_id", minOffsetId);
		}

		if (maxOffsetId > 0)
		{
			pendingRequest.putInt("max_offset_id", maxOffsetId);
		}
		pendingRequest.execute(false);
	}
	/**
	 * Uses the last loaded message id as the lower bound; an empty adapter sends no offset.
	 */
	public void loadNewerMessages()
	{
		int offsetId = 0;
		ChatMessage last = messageAdapter.getLastMessage();
		if (last != null)
		{
			offsetId = last.id;
		}

		direction = Direction.Newer;
		loadMessages(offsetId, 0);
	}

	/**
	 * Uses the first loaded message id as the upper bound and marks the load as Older so the
	 * reading position is kept.
	 */
	private void loadOlderMessages()
	{
		int offsetId = 0;
		ChatMessage first = messageAdapter.getFirstMessage();
		if (first != null)
		{
			offsetId = first.id;
		}

		direction = Direction.Older;
		loadMessages(0, offsetId);
	}

	/**
	 * Fetches the partner profile outside pendingRequest, so it can run alongside a message load.
	 * The result feeds the adapter and the long-press partner menu, and a JSON or network problem
	 * shows the network error dialog.
	 */
	public void loadPartnerProfile()
	{
		if (partnerUserId == null)
		{
			return;
		}

		JsonClient request = app.getApiClient().newApiCall(handler, "user_profile_get_partner");
		request.setCallback(new JsonClient.JsonCallback(this)
		{
			@Override
			public void onCancel()
			{
				setProgressVisibility(View.GONE);
			}

			@Override
			public void onSuccess(JSONObject json)
			{
				setProgressVisibility(View.GONE);

				try
				{
					JSONObject data = json.getJSONObject("data");
					partnerProfile = new UserProfile(data);

					messageAdapter.setProfile(partnerProfile);
					messageAdapter.notifyDataSetChanged();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					showNetworkErrorDialog(null);
				}
			}

			@Override
			public void onError()
			{
				setProgressVisibility(View.GONE);
				showNetworkErrorDialog(null);
			}

			@Override
			public void onFailure(JSONObject json)
			{
				onError();
			}
		});
		request.putString("partner_user_id", partnerUserId);
		request.execute(false);
	}

	/**
	 * Does nothing until a thread has loaded. The helper is created once and reused, and load is
	 * called again on every call.
	 */
	private void loadRewardAds()
	{
		if (thread == null)
		{
			return;
		}

		if (rewardAdLoader == null)
		{
			rewardAdLoader = new MaxRewardedHelper(getActivity(), AdsIds.rewardedUnitId);
		}

		rewardAdLoader.load();

		Exception exc = new Exception("loadRewardAds---");
		exc.printStackTrace();
	}

	/**
	 * An empty or null reason, or any code other than ALREADY_GET, shows the network error dialog;
	 * ALREADY_GET shows the already-received text.
	 */
	private void handlePresentResult(String reason)
	{
		if (reason == null || reason.isEmpty())
		{
			showNetworkErrorDialog(null);
			return;
		}

		String message = null;

		if (reason.equals("ALREADY_GET"))
		{
			message = getString(R.string.message_present_already_get);
		}

		if (message != null)
		{
			showOkDialog(message);
		}
		else
		{
			showNetworkErrorDialog(null);
		}
	}

	/**
	 * Expands chip_data into one list entry per chip unit.
	 * [{chip_id:"3",count:2},{chip_id:"5",count:1}] gives [3,3,5]. chip_id is read as a string and
	 * parsed, and a missing array gives an empty list.
	 */
	private void showChipSelectDialog(JSONObject json)
	{
		ArrayList<Integer> chipIndexList = new ArrayList<Integer>();
		JSONArray chipArray = json.optJSONArray("chip_data");
		if (chipArray != null)
		{
			for (int i = 0; i < chipArray.length(); ++i)
			{
				JSONObject chipJson = chipArray.optJSONObject(i);
				int chipId = Integer.valueOf(chipJson.optString("chip_id"));
				int chipCount = chipJson.optInt("count");
				for (int j = 0; j < chipCount; ++j)
				{
					chipIndexList.add(chipId);
				}
			}
		}

		ChipResultDialog2 newFragment = ChipResultDialog2.newInstance(chipViewModels, chipIndexList);

		// プレゼント
		newFragment.setListener(new ChipResultDialog2.DismissListener() {
			@Override
			public void onSend() {
				// Pre-fills the input with a thank-you text when the dialog reports onSend.
				showChipThanksText();
			}
		});
		newFragment.setDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				// 既読表示
				messageAdapter.markAsRead(selectedMessageId);
				messageAdapter.notifyDataSetChanged();
			}
		});

		newFragment.show(getFragmentManager());
	}

	private void showChipThanksText()
	{
		messageInput.setText(getString(R.string.message_received_chips_thanks));
	}

	/**
	 * Parses everything after the first "id=" to the end of the string, and returns 0 if that
	 * fails. "x?id=42" gives 42, but "x?id=42&a=1" throws NumberFormatException inside and gives
	 * 0.
	 */
	private int parseIdParam(String url)
	{
		try
		{
			String key = "id=";
			int keyLen = key.length();
			int keyIndex = url.indexOf(key);

			int broadcastId = Integer.valueOf(url.substring(keyIndex + keyLen));
			return broadcastId;
		}
		catch (Exception exc)
		{
			exc.printStackTrace();

			return 0;
		}
	}

	/**
	 * Own messages, whose userId equals the login user id, get the own-message menu; others get
	 * the partner menu, which stays closed until the partner profile has loaded. Returning true
	 * consumes the long press.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
		ChatMessage message = (ChatMessage)messageAdapter.getItem(position);
		if (message == null)
		{
			return false;
		}

		if (message.userId != null && message.userId.equals(app.getLoginUserId()))
		{
			showMyMessageMenu(position);
		}
		else
		{
			showPartnerMessageMenu(position, partnerProfile);
		}

		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		this.firstVisibleItem = firstVisibleItem;
	}

	/**
	 * Loads an older page when scrolling stops with row 0 first and the server reports more pages.
	 * loadMessages ignores calls while a request is pending, so repeated idle events do not stack
	 * requests.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if (scrollState == SCROLL_STATE_IDLE && firstVisibleItem <= 0 && pagination != null && pagination.hasNext)
		{
			loadOlderMessages();
		}
	}

	/**
	 * Opens the partner menu only after a thread has loaded. The item order must match the case
	 * numbers in handleProfileMenuItem.
	 */
	private void showPartnerMenu()
	{
		if (thread == null)
		{
			return;
		}

		final CharSequence[] items = new CharSequence[] {
				getString(R.string.message_show_partner_profile),
				getString(R.string.block),
				getString(R.string.report)};

		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.CommentActionsDialogTheme);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		builder.setTitle(getString(R.string.message_menu_title));
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				handleProfileMenuItem(item);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Maps menu index 0 to the profile, 1 to the block confirmation and 2 to the report screen.
	 */
	private void handleProfileMenuItem(int position)
	{
		switch (position)
		{
			case 0:
			{
				openProfile(partnerUserId);
				break;
			}
			case 1:
			{
				confirmBlockUser(partnerProfile);
				break;
			}
			case 2:
			{
				// 通報
				openReport(partnerUserId);
				break;
			}
		}
	}

	/**
	 * Opens the BuyItemDialog with type 12 for the partner, the same call postReportDialog makes.
	 */
	@Override
	public void onMyMessageClick()
	{
		showReportDialog(12, partnerUserId);
	}

	/**
	 * Opens the own-message menu with four items, for the message content, own name, own user id
	 * and own profile. Their order matches the cases in handleMessageMenuItem, and position is the
	 * list row pressed.
	 */
	public void showMyMessageMenu(final int position)
	{
		final UserProfile me = app.getLoginUser();
		if (me == null) {
			return;
		}

		final CharSequence[] items = new CharSequence[] {
				getString(R.string.message_copy_message_content),
				getString(R.string.message_copy_myself_name),
				getString(R.string.message_copy_myself_user_id),
				getString(R.string.message_myself_profile)};

		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.CommentActionsDialogTheme);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		builder.setTitle(getString(R.string.message_menu_title));
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				handleMessageMenuItem(item, position, me);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Same menu for a partner message, using the loaded partner profile; a null profile opens
	 * nothing.
	 */
	public void showPartnerMessageMenu(final int position, final UserProfile partner)
	{
		if (partner == null) {
			return;
		}

		final CharSequence[] items = new CharSequence[] {
				getString(R.string.message_copy_message_content),
				getString(R.string.message_copy_partner_name),
				getString(R.string.message_copy_partner_user_id),
				getString(R.string.message_partner_profile)};

		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.CommentActionsDialogTheme);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		builder.setTitle(getString(R.string.message_menu_title));
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				handleMessageMenuItem(item, position, partner);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * position is the chosen menu index and messageIndex is the list row. Case 0 copies the row's
	 * text, and cases 1 to 3 use the given profile, which is the login user or the partner
	 * depending on the menu.
	 */
	private void handleMessageMenuItem(int position, int messageIndex, UserProfile profile)
	{
		if (profile == null)
		{
			return;
		}

		switch (position)
		{
			case 0:
			{
				// メッセージ内容コピー
				ChatMessage m = (ChatMessage) messageAdapter.getItem(messageIndex);
				if (m != null)
				{
					copyText(m.getText());
				}
				break;
			}
			case 1:
			{
				// 人名
				copyText(profile.getDisplayName(getResources()));
				break;
			}
			case 2:
			{
				// ユーザID
				copyText(profile.id);
				break;
			}
			case 3:
			{
				// プロフィール
				openProfile(profile.id);
				break;
			}
		}
	}

	private String getInputText()
	{
		// Strips leading and trailing whitespace, then leading and trailing U+3000 ideographic
		// spaces, so input made only of such spaces counts as empty.
		return org.apache.commons.lang3.StringUtils.strip(org.apache.commons.lang3.StringUtils.strip(messageInput.getText().toString()), "\u3000");
	}

	/**
	 * Checks run in this order: pending request or missing partner, then length, then block
	 * status. The trimmed text must be 1 to 200 UTF-16 chars; 201 shows the too-long toast.
	 */
	private void     sendMessage() {
		String text = getInputText();
		int length = text.length();

		if (pendingRequest != null || partnerUserId == null)
		{
			return;
		}

		if (length <= 0)
		{
			Toast.makeText(getActivity(), R.string.message_send_nothing, Toast.LENGTH_SHORT).show();
			return;
		}
		else if (200 < length)
		{
			Toast.makeText(getActivity(), R.string.message_send_too_long, Toast.LENGTH_SHORT).show();
			return;
		}

		UserProfile profile = app.getLoginUser();
		// When isBlocked is true for the partner, the user must confirm before sending, and
		// declining sends nothing.
		if (profile.isBlocked(partnerUserId))
		{
			CloudAlertDialog dialog = CloudAlertDialog.configure(new CloudAlertDialog(), null,
					getString(R.string.blocked_user_common_quest),
					getString(R.string.yes),
					getString(R.string.no));

			dialog.setPositiveListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					sendWithChipCheck();
				}
			});

			dialog.setCancelable(false);

			dialog.showDialog(getFragmentManager(), null);
		}
		else
		{
			sendWithChipCheck();
		}
	}

	/**
	 * A call link in a message opens the calling screen for the given broadcast user id.
	 */
	@Override
	public void onCallLinkClick(String broadcastUserId) {
		Intent intent = CallingActivity.createNumberIntent(getActivity(), broadcastUserId);
		startActivity(intent);
	}

	/**
	 * Offers to watch a video to reveal the message. The positive button hands the message to
	 * showRewardAdForMessage; close does nothing more.
	 */
	@Override
	public void onTempOpenClick(ChatMessage message)
	{

		CloudAlertDialog dialog = showDialog(null,
				null,
				null,
		getString(R.string.message_temp_open_view_video),
		getString(R.string.close));

		dialog.setMessageResId(R.string.message_temp_open_desciption);
		dialog.setPositiveListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 広告を表示し、広告を閉じたらメッセージを表示しつける。

				showRewardAdForMessage(message);
			}
		});

	}

	@Override
	public void onGetPresentClick(ChatMessage chatMessage)
	{
		handlePresentRequest(chatMessage);
	}

	/**
	 * Sends the trimmed text and any selected chips. A chip cost above the user's points stops the
	 * send: cost 50 with 30 points gives rest 20 and a dialog offering the shop. A cost of 0 skips
	 * the point check.
	 */
	private void sendPushMessage()
	{
		if(CommonUtils.isEmpty(partnerUserId) )
		{
			return;
		}

		int cost = chipSelectView.getSelectedChipsCost();
		int currentPoint = app.getLoginUser().getTotalPoints();
		if( 0 < cost && cost > currentPoint )
		{
			int rest = cost - currentPoint;
			showLackPointDialog(rest);
			return;
		}

		setProgressVisibility(View.VISIBLE);
		pendingRequest = app.getApiClient().newApiCall(handler, "message_push");
		pendingRequest.setCallback(sendCallback);
		pendingRequest.putString("user_id", partnerUserId);
		pendingRequest.putString("text", getInputText());

		String json = chipSelectView.getSelectedChipJsonArray();
		// Chip data is attached only when the picker returns a non-empty JSON string.
		if (json != null && ! json.isEmpty())
		{
			pendingRequest.putString("chip_data",json);
		}
		pendingRequest.execute(false);
	}

	/**
	 * Requests the chips attached to a message. Messages without chips are ignored. While the
	 * thread cannot be read, a dialog asks the user to open it first, and its positive button runs
	 * onPartnerMessageClick.
	 */
	private void handlePresentRequest(ChatMessage chatMessage)
	{
		if (pendingRequest != null || chatMessage == null)
		{
			return;
		}
		if (chatMessage.hasChips() == false)
		{
			return;
		}

		if (! thread.canRead)
		{
			// アナウンスを表示して終わる。

			// 開封してねのメッセージ
			CloudAlertDialog dialog = CloudAlertDialog.configure(new CloudAlertDialog(), getString(R.string.message_get_present_fail_open_first_title),
					getString(R.string.message_get_present_fail_open_first_message),
					getString(R.string.open_message),
					getString(R.string.close));

			dialog.setPositiveListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onPartnerMessageClick();
				}
			});

			dialog.showDialog(getFragmentManager(), null);
			return;
		}

		// Stored before the request so the result dialog's dismiss handler can mark this message
		// read.
		selectedMessageId = chatMessage.id;

		setProgressVisibility(View.VISIBLE);
		pendingRequest = app.getApiClient().newApiCall(handler, "message_chip_receive");
		pendingRequest.setCallback(presentCallback);
		pendingRequest.putInt("message_id", chatMessage.id);
		pendingRequest.execute(false);
	}

	/**
	 * Shows or hides the chip picker along with the clear button and the hint icon. Showing it
	 * also passes the current point total, so the picker has the latest balance.
	 */
	private void setChipSelectMode(boolean enabled)
	{
		chipSelectMode = enabled;
		if (enabled)
		{
			chipClearButton.setVisibility(View.VISIBLE);
			chipHintImage.setImageResource(2131231692);

			// 表示と同時に所持点数を更新。
			chipSelectView.showWithPoint(app.getLoginUser().getTotalPoints());
		}
		else
		{
			chipClearButton.setVisibility(View.GONE);
			chipHintImage.setImageResource(2131231691);

			// 非表示で選択をやめる。
			chipSelectView.hide();
		}
	}

	/**
	 * Binds the conversation partner. messageInput and the header fragment must already exist, so
	 * call it after onCreateView. Loads started while partnerUserId is null return without
	 * requesting, and this method starts none itself. The warning flag pre-fills the input with a
	 * text built from the session's tel value.
	 */
	public void bindPartner(String partnerUserId, boolean shouldShowWarning, boolean showPartnerProfile) {
		this.partnerUserId = partnerUserId;

		if (shouldShowWarning) {
			messageInput.setText(String.format(getString(R.string.message_send_tel), app.getTelSession().getTel()));
		}

		HeaderFragment hf = (HeaderFragment) getFragmentManager().findFragmentById(R.id.Fragment_Header);
		if (showPartnerProfile && hf != null) {
			hf.showOthersProfileButton(0);
			hf.setProfileClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (MessageListFragment.this.partnerUserId != null) {
						openProfile(MessageListFragment.this.partnerUserId);
					}
				}
			});
		}
	}

	/**
	 * Opens a BuyItemDialog through the activity's support fragment manager. A purchase marks the
	 * activity result OK and loads messages newer than the last one.
	 */
	private void showReportDialog(int type, String partnerUserId)
	{
		BuyItemDialog dialog = BuyItemDialog.newInstance(type, partnerUserId);
		dialog.setPurchaseListener(new BuyItemDialog.PurchaseListener()
		{
			@Override
			public void onPurchased(ShopItem item)
			{
				getActivity().setResult(Activity.RESULT_OK);
				loadNewerMessages();
			}
		});
		dialog.showDialog(getActivity().getSupportFragmentManager(), null);
	}

	private void showLackPointDialog(int rest)
	{
		// rest, the missing point count, is formatted into the shortage message.
		String message1 = String.format(getString(R.string.not_enought_number_point_buy_now), rest);

		CloudAlertDialog dialog = CloudAlertDialog.configure(new CloudAlertDialog(),
				getString(R.string.ac_host_create_paying_lack_point_title),
				message1,
				getString(R.string.yes),
				getString(R.string.no));

		dialog.setPositiveListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openShopInApp();
			}
		});

		dialog.showDialog(getFragmentManager(), null);
	}

	/**
	 * Shows the cost and the selected chips for confirmation. This fragment receives the result:
	 * notifySend sends, and notifyBuy opens the shop.
	 */
	private void showChipPurchaseDialog()
	{
		int cost = chipSelectView.getSelectedChipsCost();

		ArrayList<ChipItem> items = chipSelectView.getSelectedChips();

		PointConfirmDialog dialog = PointConfirmDialog.newInstance(chipViewModels, items, cost);
		dialog.setListener(this);
		dialog.showDialog(getFragmentManager(), null);
	}

	@Override
	public void notifySend() {
		sendPushMessage();
	}

	@Override
	public void notifyBuy() {

		openShopInApp();
	}

	/**
	 * Sets Globals.shopReferrer to MESSAGE before the shop activity starts.
	 */
	private void openShopInApp()
	{
		// ショップの遷移元としてメッセージを記録する
		Globals.shopReferrer = Globals.ShopReferrer.MESSAGE;
		startActivity(ShopInAppActivity.createIntent(getActivity()));
	}

	/**
	 * Called after the first successful reload following a send. When the thread reports that the
	 * partner cannot read, it posts the type-12 dialog through handler instead of opening it
	 * during the load callback.
	 */
	private void postReportDialog()
	{
		if (thread != null && ! thread.partnerCanRead)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					showReportDialog(12, partnerUserId);
				}
			});
		}
	}
}
