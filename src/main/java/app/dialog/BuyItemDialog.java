/*
 * A dialog fragment that shows one shop item and lets the user buy it with an in-app purchase,
 * with points, or by using a ticket. On each resume it may first check the subscription state,
 * which can swap itemId; then loadItem fetches the ShopItem once, and displayItem either queries
 * the store product or refreshes the user's points before showItemDetail binds the text, icon,
 * balance and buttons. The inherited apiRequest field acts as a busy flag: purchase and useTicket
 * return early while it is non-null, and callbacks clear it. When points run short, loadShopList
 * fills a list of point packs whose taps go through onItemClick and buyCallback. cancelHandle
 * holds the pending item fetch and is cancelled on pause and on dismiss.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.util.ArrayUtils;

import app.log2.Logger;
import app.log.SafeJsonObject;
import app.model.Product;
import app.model2.CancelHandle;
import app.model2.ItemInfo;
import app.model2.ShopItem;
import app.net.JsonClient;
import app.util.ErrorDialogs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.DialogShopItemAdapter;

@SuppressLint("ValidFragment")
public class BuyItemDialog extends BaseDialog implements AdapterView.OnItemClickListener {

	/**
	 * Every factory stores the id under "itemID" in the arguments Bundle, so the value survives
	 * fragment recreation; onCreate reads it back from there.
	 */
	public static BuyItemDialog newInstance(int itemID) {

		BuyItemDialog dlg = new BuyItemDialog();
		Bundle args = new Bundle();
		args.putInt("itemID", itemID);
		dlg.setArguments(args);
		return dlg;

	}

	/**
	 * A non-null userId is stored under KEY_USER_ID, and onCreate merges it into options as
	 * "user_id".
	 */
	public static BuyItemDialog newInstance(int itemID, String userId) {

		BuyItemDialog dlg = new BuyItemDialog();
		Bundle args = new Bundle();
		args.putInt("itemID", itemID);
		if (userId != null) {
			args.putString("KEY_USER_ID", userId);
		}
		dlg.setArguments(args);
		return dlg;

	}

	/**
	 * The JSONObject is stored as its string form because a Bundle cannot hold it; onCreate parses
	 * it again, and a parse failure leaves options null.
	 */
	public static BuyItemDialog newInstance(int itemId, JSONObject jsonOption) {
		BuyItemDialog dialog = new BuyItemDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("itemID", itemId);
		if (jsonOption != null) {
			bundle.putString("jsonOption", jsonOption.toString());
		}
		dialog.setArguments(bundle);
		return dialog;
	}

	/**
	 * The string must be a decimal integer, or parseInt throws NumberFormatException before any
	 * dialog is built.
	 */
	public static BuyItemDialog newInstance(String itemId) {
		return newInstance(Integer.parseInt(itemId));
	}

	/**
	 * With a null itemInfo no "itemID" key is written, so onCreate's getInt yields 0.
	 */
	public static BuyItemDialog newInstance(ItemInfo itemInfo, JSONObject jsonOption) {
		BuyItemDialog dialog = new BuyItemDialog();
		Bundle bundle = new Bundle();
		if (itemInfo != null) {
			bundle.putInt("itemID", Integer.parseInt(itemInfo.itemId));
		}
		if (jsonOption != null) {
			bundle.putString("jsonOption", jsonOption.toString());
		}
		dialog.setArguments(bundle);
		return dialog;
	}

	/**
	 * Can be rewritten by checkSubscription, so the id sent with ticket use may differ from the
	 * one passed to the factory.
	 */
	private int itemId;
	private View contentLayout;
	private TextView dialogTitle;
	/**
	 * Cached after the first successful fetch, so later onResume calls skip the network fetch and
	 * go straight to displayItem.
	 */
	private ShopItem item;
	private DismissListener dismissCallback;
	private DialogShopItemAdapter adapter;
	/**
	 * Also serves as a lock for point-pack purchases from the list: while it is non-null,
	 * onItemClick ignores taps, and every buyCallback outcome clears it.
	 */
	private Product selectedProduct;

	private Button purchaseButton, useTicketButton;
	private JSONObject options;
	private CancelHandle cancelHandle;

	private PurchaseListener purchaseListener;

	/**
	 * Used after loadShopList queries store prices; every outcome hides the progress bar, and
	 * success copies the fetched prices into the adapter and redraws the list.
	 */
	private Globals.ScoreCallback shopCallback = new Globals.ScoreCallback() {

		@Override
		public void onError(String productID) {
			setProgressVisibility(View.GONE);
		}

		@Override
		public void onSuccess(JSONObject callbackObj) {
			setProgressVisibility(View.GONE);
			if (null != adapter) {
				adapter.applyPrices(application);
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onCancel() {
			setProgressVisibility(View.GONE);
		}

	};

	/**
	 * Receives the result of a point-pack purchase started from onItemClick; each callback returns
	 * early once the fragment is detached, because getString and the fragment manager need an
	 * attached fragment.
	 */
	private Globals.ScoreCallback buyCallback = new Globals.ScoreCallback() {

		@Override
		public void onError(String productID) {
			if (!isAdded()) {
				return;
			}
			String title = null;
			String message = null;
			setProgressVisibility(View.GONE);
			selectedProduct = null;

			// Only the exact productID "invalid" selects the invalid-purchase texts; null or any
			// other value shows the generic failure texts.
			if (null != productID && productID.equals("invalid")) {
				title = getString(R.string.inapp_buy_invalid_title);
				message = getString(R.string.inapp_buy_invalid_message);
			} else {
				title = getString(R.string.inapp_buy_failed_title);
				message = getString(R.string.inapp_buy_failed_message);
			}

			CloudAlertDialog dialog = new CloudAlertDialog();
			dialog = CloudAlertDialog.configure(dialog, title, message, getString(R.string.ok), null);
			dialog.showDialog(getFragmentManager(), null);

		}

		@Override
		public void onSuccess(JSONObject callbackObj) {

			if (!isAdded()) {
				return;
			}
			setProgressVisibility(View.GONE);

			// Points from the callback are stored first so the updateBuyButtons(false) call
			// compares against the new balance; if points are still short, the existing list is
			// shown instead of triggering another reload.
			storeUserData(callbackObj);
			updateBuyButtons(false);
			selectedProduct = null;

			// インアップサーバーへ商品情報をリクエストして表示に反映
			loadShopList();
		}

		@Override
		public void onCancel() {
			// 購入をキャンセルしたので選択状態を無効に設定
			selectedProduct = null;
			setProgressVisibility(View.GONE);
		}

	};

	public BuyItemDialog() {
		super();

	}

	/**
	 * The window layout is set here, after the dialog exists, so the dialog spans the full screen
	 * width and wraps its content height.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// ダイアログの横幅をいっぱいに
		Dialog dialog = this.getDialog();
		if (null != dialog) {
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.WRAP_CONTENT;

			dialog.getWindow().setLayout(width, height);
		}
	}

	/**
	 * options is rebuilt from the arguments on every create: first from jsonOption, then "user_id"
	 * is added. For example, newInstance(5, "abc") yields itemId 5 and options {"user_id":"abc"}.
	 * If jsonOption fails to parse, a userId still produces a fresh options object holding only
	 * that key.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		options = null;

		Bundle args = getArguments();
		if (args == null) {
			return;
		}
		itemId = args.getInt("itemID");
		String jsonOption = args.getString("jsonOption");
		if (jsonOption != null) {
			try {
				options = new JSONObject(args.getString("jsonOption"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		String userId = args.getString("KEY_USER_ID");
		if (userId != null) {
			if (options == null) {
				options = new JSONObject();
			}
			try {
				options.put("user_id", userId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The item layout is inflated into the common frame's body. The title, the point-pack list and
	 * the ticket button start hidden until updateBuyButtons or showPointBalance decides their
	 * state. Only the purchase and close buttons get listeners here; the ticket listener is
	 * attached in updateBuyButtons.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frame_common_dialog, container, false);
		LinearLayout layoutBody = view.findViewById(R.id.Layout_Body);
		dialogTitle = (TextView) view.findViewById(R.id.Text_Dialog_Title);
		dialogTitle.setVisibility(View.INVISIBLE);

		View contents = inflater.inflate(R.layout.dialog_buy_item, layoutBody);
		contentLayout = contents.findViewById(R.id.Layout_Content);

		ListView lv = contents.findViewById(R.id.ListView_PointItems);
		lv.setVisibility(View.GONE);

		purchaseButton = (Button) contents.findViewById(R.id.purchase_button);

		purchaseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				purchase();
			}
		});

		useTicketButton = (Button) contents.findViewById(R.id.Button_UseTicket);
		useTicketButton.setVisibility(View.GONE);

		View closeBtn = contents.findViewById(R.id.success_button);
		closeBtn.setOnClickListener(createCloseListener());

		return view;
	}

	/**
	 * Handles taps on the point-pack list built by loadShopList.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (null != selectedProduct) {
			// 購入処理中のため処理しない
			return;
		}

		if (this.application.isBillingAvailable()) {
			this.selectedProduct = (Product) adapter.getItem(position);
			// A limited product with remainCount 0 or less is rejected, and the selection is
			// cleared so another row can be tapped.
			if (this.selectedProduct.limited && this.selectedProduct.remainCount <= 0) {
				// 個数が0の商品は処理しない
				Logger.log("BuyItemDialog", "NG");
				selectedProduct = null;
			} else {
				// A false return means no billing flow started, so the selection is dropped at
				// once instead of waiting for buyCallback.
				boolean initTransaction = application.purchaseInApp(this.getActivity(), selectedProduct.getProductId(), buyCallback);
				if (initTransaction) {
					Logger.log("BuyItemDialog", "goto BillingScreen");
					setProgressVisibility(View.VISIBLE);
				} else {
					Logger.log("BuyItemDialog", "NG");
					this.selectedProduct = null;
				}
			}
		} else {
			// When billing is unavailable, only an alert is shown and selectedProduct stays null.
			CloudAlertDialog dialog = new CloudAlertDialog();
			dialog = CloudAlertDialog.configure(dialog, getString(R.string.inapp_buy_locked_title),
					getString(R.string.inapp_buy_locked_message), getString(R.string.ok), null);
			dialog.showDialog(getFragmentManager(), null);
		}
	}

	/**
	 * Cancelling leaves item null if the fetch had not finished, so the next onResume fetches it
	 * again.
	 */
	@Override
	public void onPause() {
		if (cancelHandle != null) {
			cancelHandle.cancel();
			cancelHandle = null;
		}
		super.onPause();
	}

	/**
	 * The content stays invisible until showItemDetail fades it in. Because this runs on every
	 * resume, returning from the billing screen re-runs the whole loading chain; the cached item
	 * skips only the fetch.
	 */
	@Override
	public void onResume() {
		super.onResume();
		contentLayout.setVisibility(View.INVISIBLE);

		checkSubscription();
	}

	/**
	 * Only the four listed ids go through the subscription check; any other id loads directly. On
	 * success the id is swapped to match the premium state: premium turns 11 into 200003 and
	 * 100001 into 100004, non-premium reverses both, and other ids are left unchanged. Error and
	 * failure both close the dialog.
	 */
	private void checkSubscription() {
		if (!ArrayUtils.contains(new int[]{11, 200003, 100001, 100004}, itemId)) {
			loadItem();
			return;
		}
		setProgressVisibility(View.VISIBLE);
		apiRequest = application.getApiClient().newApiCall(handler, "check_subscription");
		apiRequest.setCallback(new JsonClient.JsonCallback(this) {

			@Override
			public void onError() {
				apiRequest = null;
				setProgressVisibility(View.GONE);
				showNetworkError(null);
				closeDialog();
			}

			@Override
			public void onFailure(JSONObject response) {
				apiRequest = null;
				if (isAdded()) {
					setProgressVisibility(View.GONE);
					createFromJson(response);
				}
				closeDialog();
			}

			@Override
			public void onSuccess(JSONObject response) {
				apiRequest = null;
				if (!isAdded()) {
					return;
				}
				// The stored subscription must be updated before isPremium is read, because the
				// swap depends on it.
				JSONObject data = response.optJSONObject("data");
				application.setSubscription(data.optJSONObject("subscription"));
				// 購読状態に合わせて表示するアイテムIDを切り替える
				if (application.isPremium()) {
					if (itemId == 11) {
						itemId = 200003;
					} else if (itemId == 100001) {
						itemId = 100004;
					}
				} else {
					if (itemId == 200003) {
						itemId = 11;
					} else if (itemId == 100004) {
						itemId = 100001;
					}
				}
				loadItem();
			}

			@Override
			public void onCancel() {
			}
		});
		apiRequest.execute(false);
	}

	/**
	 * The fetch asks for one id and uses only the first element of the result. An empty or null
	 * array is routed to onError(null), so both cases end in an alert whose OK button closes this
	 * dialog too.
	 */
	private void loadItem() {
		if (item != null) {
			displayItem();
		} else {
			setProgressVisibility(View.VISIBLE);
			cancelHandle = ShopItem.fetchItem(application.getApiClient(), handler, itemId, null, new ShopItem.ItemsCallback() {

				@Override
				public void onItems(ShopItem[] items) {
					cancelHandle = null;
					if (!isAdded()) {
						return;
					}
					if (items == null || items.length <= 0) {
						onError(null);
					} else {
						item = items[0];
						displayItem();
					}
				}

				@Override
				public void onError(JSONObject response) {
					if (!isAdded()) {
						return;
					}
					// 必要な情報の取得に失敗したためポップアップ表示して閉じる
					final CloudAlertDialog alert = createFromJson(response);
					alert.setPositiveListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							alert.closeDialog();
							BuyItemDialog.this.closeDialog();
						}

					});
				}
			});
		}
	}

	/**
	 * Refreshes the user's points before showItemDetail, so that updateBuyButtons compares the
	 * item's price with the current balance. Network errors and server failures both show a
	 * message whose OK button closes this dialog. A malformed "data" object is only logged, and
	 * the detail is shown with the old balance.
	 */
	private void loadUserInfo() {
		View view = getView();
		if (view == null) {
			return;
		}

		setProgressVisibility(View.VISIBLE);
		apiRequest = application.getApiClient().newApiCall(handler, "get_user");
		apiRequest.setCallback(new JsonClient.JsonCallback(this) {

			@Override
			public void onError() {
				final String message = ErrorDialogs.buildErrorInfo(getResources(), "").message;
				showError(message);
			}

			@Override
			public void onFailure(JSONObject response) {
				final String message = ErrorDialogs.buildErrorInfoFromResponse(getResources(), response).message;
				showError(message);
			}

			@Override
			public void onSuccess(JSONObject response) {
				apiRequest = null;
				setProgressVisibility(View.GONE);
				try {
					JSONObject data = response.getJSONObject("data");
					application.getLoginUser().loadPoints(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				showItemDetail();
			}

			@Override
			public void onCancel() {
			}

			private void showError(String message) {
				apiRequest = null;
				setProgressVisibility(View.GONE);
				final CloudAlertDialog alert = showOkMessage(message);
				alert.setPositiveListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.closeDialog();
						BuyItemDialog.this.closeDialog();
					}

				});
			}
		});
		apiRequest.execute(false);
	}

	/**
	 * Does nothing without an item or a view, or while another request holds apiRequest. Both
	 * buttons are disabled before branching, so a second tap cannot start a parallel purchase.
	 * INAPP items go through the store with their own callback, which closes the dialog after
	 * success or error. Other items go through item.purchase together with options.
	 */
	private void purchase() {

		View view = this.getView();
		if (null == item || null == view || apiRequest != null) {
			return;
		}

		purchaseButton.setEnabled(false);
		useTicketButton.setEnabled(false);
		setProgressVisibility(View.VISIBLE);

		if (item.type == ItemInfo.ItemType.INAPP) {

			if (application.isBillingAvailable()) {
				setProgressVisibility(View.VISIBLE);
				application.purchaseInApp(getActivity(), item.productId, new Globals.ScoreCallback() {

					@Override
					public void onSuccess(JSONObject callbackObj) {
						if (isAdded()) {
							String msg = getString(R.string.inapp_buy_succeed_message);
							showOkMessage(msg);
							// 購入完了ブロードキャスト送信
							sendPurchaseBroadcast();
							closeDialog();
						}
					}

					@Override
					public void onError(String productID) {
						if (isAdded()) {
							String msg = getString(R.string.inapp_buy_failed_message);
							showOkMessage(msg);
							closeDialog();
						}
					}

					@Override
					public void onCancel() {
					}
				});
			} else {
				showTitledMessage(getString(R.string.inapp_buy_locked_title), getString(R.string.inapp_buy_locked_message));
			}

		} else {
			// On COMPLETED, the points are stored, the purchase buttons are swapped for the close
			// button with the success text, the listener is told, and the purchase is broadcast.
			// Any other result re-enables the buttons and shows the server's error.
			item.purchase(application, handler, this.getActivity(), new ShopItem.PurchaseCallback() {

				@Override
				public void onResult(ItemInfo.PurchaseResult result, JSONObject response) {
					setProgressVisibility(View.GONE);
					if (ItemInfo.PurchaseResult.COMPLETED == result) {

						// 使用者のポイントやチケット残数を更新
						storeUserData(response);

						View succView = getView();
						if (null != succView) {
							(succView).findViewById(R.id.success_button).setVisibility(View.VISIBLE);
							useTicketButton.setVisibility(View.GONE);
							purchaseButton.setVisibility(View.GONE);

							TextView tvNotEnough = (TextView) (succView).findViewById(R.id.TextView_BI_NotEnough);
							tvNotEnough.setText(R.string.buy_item_success_purchase);
							tvNotEnough.setVisibility(View.VISIBLE);
						}

						if (purchaseListener != null) {
							purchaseListener.onPurchased(item);
						}

						sendPurchaseBroadcast();
					} else {
						if (getView() != null) {
							purchaseButton.setEnabled(true);
							useTicketButton.setEnabled(true);
						}
						createFromJson(response);
					}
				}
			}, options);
		}
	}

	public void setPurchaseListener(PurchaseListener listener) {
		this.purchaseListener = listener;
	}

	public void setDismissCallback(DismissListener listener) {
		dismissCallback = listener;
	}

	/**
	 * The change is posted to the root view's queue, so callers from billing or network callbacks
	 * need not be on the UI thread. isAdded is checked again inside run because the fragment can
	 * detach before the post executes. Nothing happens without an activity or a view.
	 */
	private void setProgressVisibility(final int visibility) {
		FragmentActivity act = this.getActivity();
		if (act == null) {
			return;
		}
		final View root = getView();
		if (root != null) {
			root.post(new Runnable() {

				@Override
				public void run() {
					if (isAdded()) {
						root.findViewById(R.id.progress_bar).setVisibility(visibility);
					}
				}
			});
		}
	}

	/**
	 * Besides updating the login user's points, this makes the title visible with the new balance,
	 * including for INAPP items where showItemDetail had hidden it.
	 */
	private void storeUserData(JSONObject data) {
		application.getLoginUser().loadPoints(data);
		showPointBalance();
	}

	/**
	 * Same guards as purchase. Special items use the tel-signed endpoint "shop/ticket_use", others
	 * "ticket_use". The request carries item_id, the possibly swapped itemId, and options as the
	 * string parameter "option". A network error is handled as a failure with a null response.
	 */
	private void useTicket() {
		if (item == null || apiRequest != null) {
			return;
		}

		purchaseButton.setEnabled(false);
		useTicketButton.setEnabled(false);
		setProgressVisibility(View.VISIBLE);
		if (item.special) {
			apiRequest = application.getApiClient().newTelSignedCall(handler, "shop/ticket_use");
		} else {
			apiRequest = application.getApiClient().newApiCall(handler, "ticket_use");
		}
		apiRequest.setCallback(new JsonClient.JsonCallback() {

			@Override
			public void onError() {
				onFailure(null);
			}

			@Override
			public void onCancel() {
				apiRequest = null;
			}

			@Override
			public void onFailure(JSONObject response) {
				apiRequest = null;
				setProgressVisibility(View.GONE);
				if (getView() != null) {
					useTicketButton.setEnabled(true);
					purchaseButton.setEnabled(true);
				}
				createFromJson(response);
			}

			@Override
			public void onSuccess(JSONObject response) {
				apiRequest = null;
				setProgressVisibility(View.GONE);
				// The ticket count in the message is always 1, matching one use per request.
				showOkMessage(String.format(getString(R.string.ticket_used), 1));
				if (getView() != null) {
					getView().findViewById(R.id.success_button).setVisibility(View.VISIBLE);
					TextView tvNotEnough = getView().findViewById(R.id.TextView_BI_NotEnough);
					tvNotEnough.setText(R.string.buy_item_success_purchase);
					tvNotEnough.setVisibility(View.VISIBLE);
					useTicketButton.setVisibility(View.GONE);
					purchaseButton.setVisibility(View.GONE);
				}

				// The app status is refreshed only when the response holds a "tel" object.
				final SafeJsonObject tel = SafeJsonObject.fromJsonObject(response.optJSONObject("tel"));
				if (tel != null) {
					application.refreshStatus(false);
				}
				// The item's expiry is updated from the response before the listener sees the
				// item. No purchase broadcast is sent on this path.
				item.updateExpire(response);
				if (purchaseListener != null) {
					purchaseListener.onPurchased(item);
				}
			}
		});
		apiRequest.putInt("item_id", itemId);
		if (options != null) {
			apiRequest.putString("option", options.toString());
		}
		apiRequest.setAcceptAnyStatus(true);
		apiRequest.execute(false);
	}

	/**
	 * Resets the shared Globals.viewType and cancels a pending item fetch before the normal
	 * dismissal.
	 */
	@Override
	public void dismiss() {

		Globals.viewType = Globals.ViewType.UNKNOW;

		if (cancelHandle != null) {
			cancelHandle.cancel();
			cancelHandle = null;
		}
		super.dismiss();
	}

	/**
	 * Text and icon are bound before the progress bar is hidden. INAPP items hide the title
	 * because no point balance applies. updateBuyButtons(true) lets a point shortage trigger one
	 * loadShopList. The content then fades from alpha 0 to 1 over 300 ms.
	 */
	private void showItemDetail() {

		bindItemInfo();
		loadItemIcon();
		setProgressVisibility(View.GONE);

		if (item.type == ItemInfo.ItemType.INAPP) {
			dialogTitle.setVisibility(View.GONE);
		} else {
			showPointBalance();
		}

		updateBuyButtons(true);

		contentLayout.setVisibility(View.VISIBLE);
		contentLayout.setAlpha(0);
		contentLayout.animate().setDuration(300).alpha(1).start();
	}

	/**
	 * allowRetry separates the first pass from the later passes: true loads the shop list when
	 * points are short, while false, used by loadShopList's success and buyCallback, just shows
	 * the list already loaded, which keeps the load from repeating. Example: a price of 120 points
	 * with a balance of 50 hides the purchase button and reports 70 more needed. A balance equal
	 * to the price is enough.
	 */
	private void updateBuyButtons(boolean allowRetry) {

		if (null == item || null == this.getView()) {
			return;
		}

		Button purchaseBtn = getView().findViewById(R.id.purchase_button);
		TextView notEnoughTv = getView().findViewById(R.id.TextView_BI_NotEnough);

		if (item.type == ItemInfo.ItemType.INAPP) {
			notEnoughTv.setVisibility(View.GONE);

			getView().findViewById(R.id.ListView_PointItems).setVisibility(View.GONE);

			purchaseBtn.setVisibility(View.VISIBLE);
			purchaseBtn.setText(R.string.buy_item_button_buy_inapp);

		} else if (item.type == ItemInfo.ItemType.POINT) {
			int currentPoint = this.application.getLoginUser().getTotalPoints();
			int requiredPoint = item.point;

			if (currentPoint >= requiredPoint) {

				notEnoughTv.setVisibility(View.GONE);

				purchaseBtn.setVisibility(View.VISIBLE);
				purchaseBtn.setText(R.string.buy_item_button_use_point);

				getView().findViewById(R.id.ListView_PointItems).setVisibility(View.GONE);

			} else {

				purchaseBtn.setVisibility(View.GONE);
				int more = requiredPoint - currentPoint;
				notEnoughTv.setText(String.format(getString(R.string.buy_item_not_enough_points), more));
				notEnoughTv.setVisibility(View.VISIBLE);
				if (allowRetry) {
					loadShopList();
				} else {
					getView().findViewById(R.id.ListView_PointItems).setVisibility(View.VISIBLE);
				}
			}
		}

		// Each call attaches a new listener, replacing any earlier one; the button is never hidden
		// here when ticketAvailable is false.
		if (item.ticketAvailable) {
			useTicketButton.setVisibility(View.VISIBLE);
			useTicketButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					useTicket();
				}
			});
		}
	}

	/**
	 * item.expire is read as seconds. Above 86400 it shows whole days by integer division (172800
	 * gives 2, 90000 gives 1). Exactly 86400 is not above that limit, so it shows 24 hours.
	 * Exactly 3600 shows 60 minutes, and under 60 shows 0 minutes. Zero or less hides the field
	 * but keeps its space.
	 */
	private void bindItemInfo() {
		if (item == null) {
			return;
		}

		View view = getView();
		if (view == null) {
			return;
		}

		TextView tv = view.findViewById(R.id.TextView_BI_ItemName);
		tv.setText(item.name);

		tv = (TextView) view.findViewById(R.id.TextView_BI_ItemDesc);
		tv.setText(item.confirmationText);

		tv = (TextView) view.findViewById(R.id.TextView_BI_Duration);
		if (item.expire > 0) {
			tv.setVisibility(View.VISIBLE);
			final int exp = item.expire;
			if (exp > 24 * 60 * 60) {
				final int day = exp / (24 * 60 * 60);
				tv.setText(getString(R.string.buy_item_duration_days, day));
			} else if (exp > 60 * 60) {
				final int hor = exp / (60 * 60);
				tv.setText(getString(R.string.buy_item_duration_hours, hor));
			} else {
				final int min = exp / 60;
				tv.setText(getString(R.string.buy_item_duration_minutes, min));
			}
		} else {
			tv.setVisibility(View.INVISIBLE);
		}

		if (item.type == ItemInfo.ItemType.INAPP) {
			tv = (TextView) view.findViewById(R.id.TextView_BI_ItemPoint_Suffix);
			tv.setText("");

			// The amount comes from the product info looked up by productId; displayItem reaches
			// showItemDetail for INAPP only after a non-null lookup or a finished product query.
			b.c.a.a.g_2 info = application.getProductInfo(item.productId);
			tv = (TextView) view.findViewById(R.id.TextView_BI_ItemPoint);
			tv.setText(String.valueOf(info.a()));

		} else if (item.type == ItemInfo.ItemType.POINT) {
			// A price of 0 or less shows the free text and leaves the suffix as it was.
			if (item.point > 0) {
				tv = (TextView) view.findViewById(R.id.TextView_BI_ItemPoint);
				tv.setText(String.valueOf(item.point));
				tv = (TextView) view.findViewById(R.id.TextView_BI_ItemPoint_Suffix);
				tv.setText(getString(R.string.buy_item_price_sp));
			} else {
				tv = (TextView) view.findViewById(R.id.TextView_BI_ItemPoint);
				tv.setText(getString(R.string.buy_item_price_free));
			}
		}
	}

	/**
	 * Sets whatever item.loadImage returns right away. The callback re-enters this method once the
	 * bitmap has loaded, so the view is set again with the loaded image. A missing view is caught
	 * as a NullPointerException and only logged.
	 */
	private void loadItemIcon() {
		if (item == null) {
			return;
		}

		ShopItem.BitmapCallback callback = new ShopItem.BitmapCallback() {

			@Override
			public void onLoaded(Bitmap bitmap) {
				loadItemIcon();
			}
		};

		try {
			ImageView iconImg = getView().findViewById(R.id.Image_BI_ItemIcon);
			iconImg.setImageBitmap(item.loadImage(getActivity(), callback));
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the login user's total points in the title.
	 */
	private void showPointBalance() {
		dialogTitle.setVisibility(View.VISIBLE);
		int point = application.getLoginUser().getTotalPoints();
		dialogTitle.setText(String.format(getString(R.string.buy_item_saitosanpoint), point));
	}

	/**
	 * Queries the store for this single product, so its info is available before showItemDetail
	 * binds the price. A cancel is handled like an error, which shows the failure message and
	 * closes the dialog.
	 */
	private void fetchInAppProduct(String productID) {
		setProgressVisibility(View.VISIBLE);

		ArrayList<String> list = new ArrayList<String>();
		list.add(productID);

		application.queryProducts(list, new Globals.ScoreCallback() {

			@Override
			public void onError(String productID) {
				if (isAdded()) {
					setProgressVisibility(View.GONE);
					String msg = getString(R.string.inapp_buy_failed_message);
					showOkMessage(msg);
					closeDialog();
				}
			}

			@Override
			public void onSuccess(JSONObject callbackObj) {
				setProgressVisibility(View.GONE);
				showItemDetail();
			}

			@Override
			public void onCancel() {
				onError(null);
			}

		});
	}

	/**
	 * Loads the point-pack list. The user data in the response is stored first, then a new adapter
	 * is bound to the list with this fragment as the click listener. Store prices are queried
	 * through shopCallback, which hides the progress bar; if the adapter returns no ids, it is
	 * hidden here. updateBuyButtons(false) runs even after a JSON error, so the list becomes
	 * visible without triggering another load.
	 */
	private void loadShopList() {

		setProgressVisibility(View.VISIBLE);

		apiRequest = application.getApiClient().newApiCall(handler, "get_shop_list");
		apiRequest.setCallback(new JsonClient.JsonCallback(this) {

			@Override
			public void onError() {
				apiRequest = null;
				setProgressVisibility(View.GONE);
			}

			@Override
			public void onFailure(JSONObject response) {
				onError();
			}

			@Override
			public void onSuccess(JSONObject response) {
				apiRequest = null;
				try {
					storeUserData(response);

					adapter = new DialogShopItemAdapter(getActivity(), handler);

					ListView lv = getView().findViewById(R.id.ListView_PointItems);
					lv.setScrollingCacheEnabled(false);
					lv.setOnItemClickListener(BuyItemDialog.this);
					lv.setAdapter(adapter);
					JSONArray productList = response.getJSONArray("data");
					adapter.loadItems(productList);
					adapter.notifyDataSetChanged();

					ArrayList<String> productIds = adapter.getProductIds();
					if (null != productIds) {
						application.queryProducts(productIds, shopCallback);
					} else {
						setProgressVisibility(View.GONE);
					}
				} catch (JSONException e) {
					setProgressVisibility(View.GONE);
					e.printStackTrace();
				}
				updateBuyButtons(false);
			}

			@Override
			public void onCancel() {
			}
		});
		apiRequest.execute(false);
	}

	/**
	 * The dialog is closed before dismissCallback runs; only this close button notifies that
	 * listener.
	 */
	private View.OnClickListener createCloseListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeDialog();
				if (dismissCallback != null) {
					dismissCallback.onDismissed();
				}
			}
		};
	}

	/**
	 * Called with the item after a completed point purchase or a ticket use; the INAPP path in
	 * purchase does not call it.
	 */
	public interface PurchaseListener {

		public void onPurchased(ShopItem item);

	}

	public interface DismissListener {

		public void onDismissed();

	}

	/**
	 * INAPP items need store product info before their price can be bound, so a missing entry is
	 * queried first. Point items refresh the user's points instead; both paths end in
	 * showItemDetail.
	 */
	private void displayItem() {
		if (item.type == ItemInfo.ItemType.INAPP) {
			b.c.a.a.g_2 info = application.getProductInfo(item.productId);
			if (info != null) {
				showItemDetail();
			} else {
				fetchInAppProduct(item.productId);
			}
		} else {
			loadUserInfo();
		}
	}

	/**
	 * Sends the local action LB_EVENT_BUY_ITEM_SUCCESS with the item's item_id as an extra. It is
	 * skipped once the fragment has no activity.
	 */
	private void sendPurchaseBroadcast() {
		FragmentActivity act = this.getActivity();
		if (act == null) {
			return;
		}

		Intent intent = new Intent("LB_EVENT_BUY_ITEM_SUCCESS");
		intent.putExtra("item_id", item.itemId);
		LocalBroadcastManager.getInstance(act).sendBroadcast(intent);
	}

}
