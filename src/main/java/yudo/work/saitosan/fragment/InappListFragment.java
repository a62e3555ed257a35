/*
 * Shows the shop's purchasable products, the user's point total and a countdown panel for an
 * active point2x ticket. onActivityCreated calls loadShopList, which fetches the list, applies the
 * user's points, builds the Magnification state, fills the adapter and then queries store prices
 * for the listed product ids. Tapping a row starts an in-app purchase through app.purchaseInApp;
 * on success the points are refreshed and the list reloads. selectedItem and pendingRequest
 * together keep a purchase and a list load from overlapping. A Timer ticks the countdown once a
 * second, is stopped in onPause and is corrected for the paused time in onResume.
 */
package yudo.work.saitosan.fragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.log2.Logger;

import app.net.JsonClient;

import app.model.Product;

import app.dialog.CloudAlertDialog;
import app.dialog.TicketUseDialog;

import app.fragment.live.UserActionFragment;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.ShopItemAdapter;

/**
 * ゲーム内での課金を行うための商品リスト
 *
 */
public class InappListFragment extends UserActionFragment implements AdapterView.OnItemClickListener {

	/**
	 * point2x情報
	 * 
	 */
	public class Magnification {
		/** アイテムID */
		public int itemId;
		/** チケットID */
		public int ticketId;
		/** 残り時間（秒） */
		public int remainTime;
		/** アイコンのURL */
		public String ticketIcon;
		/**
		 * Missing numeric keys read as 0 through optInt, so a response without expire gives
		 * remainTime 0, which updatePointView shows as a usable ticket rather than a countdown.
		 */
		public Magnification(JSONObject obj) {
			itemId = obj.optInt("item_id");
			ticketId = obj.optInt("ticket_id");
			// expire is treated as remaining seconds, not a timestamp; the countdown decrements
			// this field in place.
			remainTime = obj.optInt("expire");
			ticketIcon = obj.optString("ticket_icon");
		}
	}

	/** リストのアダプタ */
	private ShopItemAdapter adapter;
	/** リストView */
	private ListView listView;
	/** point2xボタン */
	private Button pointButton;
	/** point2xアイコン */
	private ImageView pointIcon;
	/** point2x残り時間 */
	private TextView remainTimeText;
	/** point2xテキスト */
	private TextView pointText;
	/** point2xの残り時間を算出するタイマー */
	private Timer pointTimer;
	/** point2xビュー */
	private View pointLayout;
	/** アイコンロード用 */
	private Picasso picasso;
	/** point2x情報 */
	private Magnification magnification;
	/** 選択した商品 */
	private Product selectedItem;
	/** onPauseした時刻（elapsedRealtime、未停止時は0） */
	private long pausedAt;


	/**
	 * Cancels and clears the timer so that pointTimer == null always means no countdown is
	 * running; updatePointView uses that to decide whether to start one.
	 */
	private void stopPointTimer() {
		if (pointTimer != null) {
			pointTimer.cancel();
			pointTimer = null;
		}
	}

	/**
	 * Redraws the point2x panel from magnification. Timer ticks and network callbacks can arrive
	 * after the fragment is detached, and getString needs an attached fragment, so the method
	 * returns early then.
	 */
	private void updatePointView() {
		if (!isAdded()) {
			return;
		}
		
		if (magnification == null) {
			pointLayout.setVisibility(View.GONE);
			return;
		}
		pointLayout.setVisibility(View.VISIBLE);

		int remain = magnification.remainTime;
		// While time remains, the button is disabled and the remaining time is shown; at zero or
		// below, the use text shows and the ticket can be used again.
		if (remain > 0) {
			pointButton.setEnabled(false);
			remainTimeText.setVisibility(View.VISIBLE);
			pointText.setVisibility(View.GONE);

			// A minute or more is rounded up to whole minutes: 61 s gives ceil(61/60) = 2 and 120
			// s gives 2, while 59 s takes the seconds branch.
			if (remain >= 60) {
				int minutes = (int)Math.ceil((float)remain / 60.0f);
				remainTimeText.setText(String.format(getString(R.string.remain_time_in_minute), minutes));
			} else {
				remainTimeText.setText(String.format(getString(R.string.remain_time_in_seconds), remain));
			}

			// Starts a countdown only when none is running, so the redraw on each tick does not
			// create extra timers.
			if (pointTimer == null) {
				startPointTimer();
			}
		} else {
			pointButton.setEnabled(true);
			remainTimeText.setVisibility(View.GONE);
			pointText.setVisibility(View.VISIBLE);

			pointText.setText(getString(R.string.ticket_point2x_use));
		}
	}


	/**
	 * Loads point values from a server response into the login user and refreshes the point label.
	 * It runs after a purchase and on each shop list load.
	 */
	public void applyPurchaseResult(JSONObject json) {
		app.getLoginUser().loadPoints(json);
		updatePointText();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must be set before loadShopList, whose success callback loads the ticket icon through
		// it.
		picasso = Picasso.get();

		loadShopList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_inapp_list, container, false);

		pointLayout = view.findViewById(R.id.Layout_TicketPoint2x);

		pointButton = (Button)view.findViewById(R.id.Button_TicketPoint2x);
		pointIcon = (ImageView)view.findViewById(R.id.Image_TicketPoint2Icon);

		pointText = (TextView)view.findViewById(R.id.Text_TicketPoint2x);
		remainTimeText = (TextView)view.findViewById(R.id.Text_RemainTime);

		// The panel stays hidden until loadShopList reports a magnification_up entry.
		pointLayout.setVisibility(View.GONE);
		remainTimeText.setVisibility(View.GONE);

		pointButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTicketUseDialog();
			}
		});

		listView = (ListView)view.findViewById(R.id.List_View);

		listView.setScrollingCacheEnabled(false);
		listView.setOnItemClickListener(this);

		adapter = new ShopItemAdapter(getActivity(), handler);

		listView.setAdapter(adapter);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Ignores taps while a purchase awaits its callback or the shop list is loading. Every
		// purchase callback and the early returns clear selectedItem, and every request callback
		// clears pendingRequest.
		if (selectedItem != null || pendingRequest != null) {
			return;
		}

		/* 購入処理 */
		if (app.isBillingAvailable()) {

			selectedItem = (Product)adapter.getItem(position);

			// Limited items with no stock left are rejected before billing. For example, limited
			// with remainCount 0 returns here and frees selectedItem for the next tap.
			if (selectedItem.limited && selectedItem.remainCount <= 0) {
				Logger.debug("BuyItemDialog", "NG");
				selectedItem = null;
				return;
			}

			final Globals.ScoreCallback callback = new Globals.ScoreCallback() {

				@Override
				public void onSuccess(JSONObject json) {
					if (!isAdded()) {
						return;
					}

					setProgressVisibility(View.GONE);

					// Points are applied and selectedItem cleared before loadShopList, so the
					// reloaded list and the point label reflect the purchase.
					applyPurchaseResult(json);
					selectedItem = null;
					loadShopList();

					CloudAlertDialog dialog = CloudAlertDialog.configure(
							new CloudAlertDialog(), 
							getString(R.string.inapp_buy_succeed_title), 
							getString(R.string.inapp_buy_succeed_message), 
							getString(R.string.ok), 
							null);
					dialog.showDialog(getFragmentManager(), null);

				}

				@Override
				public void onCancel() {
					setProgressVisibility(View.GONE);
					selectedItem = null;
				}

				@Override
				public void onError(String errorCode) {
					setProgressVisibility(View.GONE);
					selectedItem = null;

					String title = "";
					String message = "";
					// Only the error code "invalid" gets its own message; null or any other code
					// shows the generic failure dialog.
					if (errorCode != null && errorCode.equals("invalid")) {
						title = getString(R.string.inapp_buy_invalid_title);
						message = getString(R.string.inapp_buy_invalid_message);
					} else {
						title = getString(R.string.inapp_buy_failed_title); 
						message = getString(R.string.inapp_buy_failed_message);
					}

					CloudAlertDialog dialog = CloudAlertDialog.configure(
							new CloudAlertDialog(),
							title, message,
							getString(R.string.ok), 
							null);
					dialog.showDialog(getFragmentManager(), null);
				}
			};
			// When purchaseInApp returns false, the purchase is treated as not started and
			// selectedItem is cleared so taps work again.
			if (!app.purchaseInApp(getActivity(), selectedItem.getProductId(), callback)) {
				Logger.debug("BuyItemDialog", "NG");
				selectedItem = null;
				return;
			} else {

				Logger.debug(tag, "goto BillingScreen");
				
				// 課金画面遷移中はモーダル表示
				setProgressVisibility(View.VISIBLE);
			}
		} else {

			// 購入できない状態
			CloudAlertDialog dialog = CloudAlertDialog.configure(
					new CloudAlertDialog(),
					getString(R.string.inapp_buy_locked_title), 
					getString(R.string.inapp_buy_locked_message),
					getString(R.string.ok), null);
			dialog.showDialog(getFragmentManager(), null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The countdown stops while the fragment is paused. onResume subtracts the time spent
		// paused and calls updatePointView, which starts it again when time remains.
		pausedAt = SystemClock.elapsedRealtime();
		stopPointTimer();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (magnification != null && pausedAt > 0) {
			// Subtracts the whole seconds spent paused, so a pause of 2,500 ms removes 2 seconds.
			// pausedAt > 0 skips this on the first resume, when no pause has happened.
			magnification.remainTime -= (int)((SystemClock.elapsedRealtime() - pausedAt) / 1000);
		}
		// Reset so that a later resume without a pause does not subtract again.
		pausedAt = 0;
		updatePointView();
	}

	/**
	 * Formats the login user's total points into the Text_Point label. It reads getView(), so the
	 * view must already be created.
	 */
	public void updatePointText() {
		String text = String.format(
				getString(R.string.buy_item_saitosanpoint), 
				app.getLoginUser().getTotalPoints());
		TextView textView = getView().findViewById(R.id.Text_Point);
		textView.setText(text);
	}

	/*
	 * サーバーからアイテム情報を取得する
	 */
	private void loadShopList() {

		// Only one shop list request runs at a time; a call made while one is loading is dropped,
		// not queued.
		if (pendingRequest != null) {
			return;
		}

		// The progress indicator is hidden on every callback path, including the later price query
		// and the JSON error catch.
		setProgressVisibility(View.VISIBLE);

		pendingRequest = app.getApiClient().newApiCall(handler, "get_shop_list");
		pendingRequest.setCallback(new JsonClient.JsonCallback(this) {

			@Override
			public void onCancel() {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
			}

			@Override
			public void onError() {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
				showNetworkErrorDialog(null);
			}

			@Override
			public void onFailure(JSONObject json) {
				onError();
			}

			@Override
			public void onSuccess(JSONObject json) {
				pendingRequest = null;
				try {
					// The shop list response also carries the user's points, so the purchase
					// result handler is reused here.
					applyPurchaseResult(json);

					// A magnification_up object means a point2x ticket exists. Its absence sets
					// magnification to null, which hides the panel.
					JSONObject mag = json.optJSONObject("magnification_up");
					if (mag != null) {
						magnification = new Magnification(mag);

						RequestCreator request = picasso.load(magnification.ticketIcon);
						// Large icons are scaled down to fit 100x100, and onlyScaleDown leaves
						// smaller images at their own size.
						request.resize(100, 100);
						request.onlyScaleDown();
						request.into(pointIcon);
					} else {
						magnification = null;
					}

					updatePointView();

					// getJSONArray throws when data is missing, which lands in the catch; the
					// points and magnification above are already applied by then.
					JSONArray array = json.getJSONArray("data");
					adapter.loadItems(array);
					adapter.notifyDataSetChanged();

					// The progress indicator stays visible until the price query answers. On
					// success, adapter.applyPrices(app) runs and the list is redrawn.
					ArrayList<String> productIds = adapter.getProductIds();
					if (productIds != null) {
						/*
						 * 出品済みの全商品の商品情報を取得する
						 */
						app.queryProducts(productIds, new Globals.ScoreCallback() {
							
							@Override
							public void onSuccess(JSONObject json) {
								setProgressVisibility(View.GONE);
								
								adapter.applyPrices(app);
								adapter.notifyDataSetChanged();
							}
							
							@Override
							public void onError(String errorCode) {
								setProgressVisibility(View.GONE);
							}
							
							@Override
							public void onCancel() {
								setProgressVisibility(View.GONE);
							}
						});
					} else {
						setProgressVisibility(View.GONE);
					}
				} catch (JSONException e) {
					setProgressVisibility(View.GONE);
					e.printStackTrace();
				}
			}
		});
		pendingRequest.execute(false);
	}

	/**
	 * Does nothing without a ticket. When the ticket is used, the expire value from data.user
	 * becomes remainTime and the shop list reloads, and that reload rebuilds magnification from
	 * the fresh response.
	 */
	public void showTicketUseDialog() {
		if (magnification == null) {
			return;
		}

		TicketUseDialog dialog = TicketUseDialog.newInstance(magnification.itemId, magnification.ticketId);
		FragmentManager fm = getFragmentManager();
		dialog.show(fm);
		dialog.setListener(new TicketUseDialog.UseListener() {

			@Override
			public void onUsed(JSONObject json) {
				JSONObject data = json.optJSONObject("data");
				JSONObject user = data.optJSONObject("user");

				magnification.remainTime = user.optInt("expire");

				loadShopList();
			}
		});
	}

	/**
	 * Restarts from scratch: any previous timer is cancelled, and no timer starts unless the
	 * remaining time is positive.
	 */
	private void startPointTimer() {
		Logger.debug(tag, "startPoint2xTimer");
		stopPointTimer();

		if (magnification == null || magnification.remainTime <= 0) {
			return;
		}

		this.pointTimer = new Timer();
		// The first tick comes 1 s after start and then one every second. The decrement of
		// remainTime and the view update are both posted to the UI thread.
		this.pointTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				runOnUi(new Runnable() {
					public void run() {
						// A reload can replace or null magnification between ticks, so it is
						// checked on each tick. A 90 s ticket reads 2 minutes, then 1 minute from
						// 60 s, then 59 s, 58 s and so on.
						if (magnification != null) {
							magnification.remainTime--;
						}

						updatePointView();
					}
				});
			}
		}, 1000, 1000);
	}

}
