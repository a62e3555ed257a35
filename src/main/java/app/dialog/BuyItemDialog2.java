/*
 * Shows a purchase dialog for one gift item passed in the fragment arguments, with its name,
 * price, description and icon, and the user's point total in the title. On every resume the header
 * is drawn from local data, then the "get_user" call refreshes the points and draws it again, and
 * updatePurchaseButton decides whether the buy button or a shortfall message is shown. When points
 * are short, "get_shop_list" fills a product list, store prices are queried and applied to it, and
 * tapping a row starts an in-app purchase. selectedItem works as a lock so only one purchase runs
 * at a time, and purchaseCallback stores the new points and reloads the list. Both network calls
 * share the inherited apiRequest field, which each success or error handler sets back to null.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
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

import app.log2.Logger;
import app.model.GiftItem;
import app.model.Product;
import app.model.UserProfile;
import app.net.JsonClient;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.DialogShopItemAdapter;

/**
 * アイテム購入ダイアログ
 */
@SuppressLint("ValidFragment")
public class BuyItemDialog2 extends BaseDialog implements AdapterView.OnItemClickListener {

	/** 購入ボタン押下コールバック */
	public interface PurchaseListener {
		/** 購入ボタンが押され、ダイアログが閉じる直前に呼ぶ */
		void onPurchase();
	}

	// 引数のキー
	private static final String KEY_EMOTION_DATA = "KEY_EMOTION_DATA";

	/** 呼び出し元とのやりとり */
	public PurchaseListener listener;

	/** 引数 */
	public GiftItem emotionData;

	/** 画像読み込み */
	public Picasso imageLoader;

	/** 購入画面ビュー */
	public View itemView;

	/** リストアダプタ */
	public DialogShopItemAdapter adapter;

	/** 選択中の商品 */
	public Product selectedItem;

	/**
	 * ファクトリー
	 * @param emotionData 引数
	 * @return インスタンス
	 */
	public static BuyItemDialog2 newInstance(GiftItem emotionData) {
		// The item is kept in the fragment arguments rather than a field, so onCreate can read it
		// back even when the framework recreates the fragment; putSerializable requires GiftItem
		// to be Serializable.
		BuyItemDialog2 d = new BuyItemDialog2();
		Bundle b = new Bundle();
		b.putSerializable(KEY_EMOTION_DATA, emotionData);
		d.setArguments(b);
		return d;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Full Widthにする
		Dialog d = getDialog();
		// With no dialog window there is nothing to size, so the method stops here.
		if (d == null) {
			return;
		}

		// Makes the window fill the screen width while its height follows the content.
		d.getWindow().setLayout(
			ViewGroup.LayoutParams.MATCH_PARENT,	// width = fill_parent
			ViewGroup.LayoutParams.WRAP_CONTENT);	// height = wrap_content
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 画像読み込みの初期化
		this.imageLoader = Picasso.get();

		// パラメータを抜き出す
		Bundle pExtra = getArguments();
		// Without arguments emotionData stays null, and showItemHeader then returns early, leaving
		// the item header empty.
		if (pExtra == null) {
			Logger.log(tag, "pExtra: " + pExtra );
			return;
		}

		emotionData = (GiftItem) pExtra.getSerializable(KEY_EMOTION_DATA);
		Logger.log(tag, "_emotionData: " + emotionData );
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 共通枠の上に画面追加
		View root = inflater.inflate(R.layout.frame_common_dialog, container, false);
		// The item layout goes inside the common frame's body, so views such as the title are
		// looked up from getView() (the root) rather than from itemView.
		LinearLayout bodyLayout = root.findViewById(R.id.Layout_Body);

		itemView = inflater.inflate(R.layout.dialog_buy_item, null);
		bodyLayout.addView(itemView);

		// ポイントで購入ボタン
		itemView.findViewById(R.id.purchase_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The caller is notified before the dialog closes; the dialog closes whether or
				// not a listener was set.
				if (listener != null) {
					listener.onPurchase();
				}
				closeDialog();
			}
		});

		// アイテムリスト
		itemView.findViewById(R.id.ListView_PointItems).setVisibility(View.GONE);

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Because this runs on every resume, coming back from the billing screen also refetches
		// the points and redraws the header.
		updatePointsTitle();
		showItemHeader();
		loadUserPoints();
	}

	/**
	 * 購入コールバック設定
	 * @param listener 利用者実装コールバック
	 */
	public void setListener(PurchaseListener listener) {
		this.listener = listener;
	}

	/**
	 * プログレス表示切り替え
	 * @param visibility 表示状態
	 */
	public final void setProgressBarVisibility (final int visibility) {
		// The change is posted to the view's queue so callbacks from other threads can call this;
		// isAdded is checked again inside because the fragment may be detached before the runnable
		// runs.
		if (getActivity() == null) {
			return;
		}
		final View view = getView();
		if (view == null) {
			return;
		}

		view.post(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					view.findViewById(R.id.progress_bar).setVisibility(visibility);
				}
			}
		});
	}

	/** タイトルに所持ポイントを表示する */
	public final void updatePointsTitle() {
		UserProfile profile = application.getLoginUser();
		if (profile == null || getView() == null) {
			return;
		}

		final TextView effectTitle = getView().findViewById(R.id.Text_Dialog_Title);
		// The total points fill the format specifier in the buy_item_saitosanpoint string.
		effectTitle.setText(String.format(getString(R.string.buy_item_saitosanpoint), profile.getTotalPoints()));
	}

	/** アイテム説明　表示 */
	public final void showItemHeader() {

		Logger.log(tag, "dispItemHeader _emotionData " + this.emotionData);
		// 有効なアイテムが無いので処理停止
		if(this.emotionData == null) { return; }

		View v = getView();
		if(v == null) { return; }
		TextView itemName = v.findViewById(R.id.TextView_BI_ItemName);
		itemName.setText(emotionData.name);

		// アイテム値段
		// 料金表示開始
		int price = emotionData.point;

		// Only a positive price shows a number plus the unit suffix; 0 or less shows the free
		// label, and the suffix view then keeps the text from the layout.
		if ( price > 0 ) {
			TextView suffix = v.findViewById(R.id.TextView_BI_ItemPoint);
			suffix.setText(String.valueOf(price));
			suffix = (TextView) v.findViewById(R.id.TextView_BI_ItemPoint_Suffix);
			suffix.setText(getString(R.string.buy_item_price_sp));
		} else {
			TextView suffix = v.findViewById(R.id.TextView_BI_ItemPoint);
			suffix.setText(getString(R.string.buy_item_price_free));
		}

		// アイテム有効期間
		// 非表示
		TextView duration = v.findViewById(R.id.TextView_BI_Duration);
		// INVISIBLE hides the duration but keeps its space in the layout, unlike GONE.
		duration.setVisibility(View.INVISIBLE);

		// アイテム説明
		TextView itemDesc = v.findViewById(R.id.TextView_BI_ItemDesc);
		itemDesc.setText(emotionData.description);

		// アイテムアイコン
		ImageView itemGif = getView().findViewById(R.id.Image_BI_ItemIcon);
		// Picasso scales the icon down to at most 128 by 128; onlyScaleDown stops smaller images
		// from being enlarged.
		RequestCreator request = this.imageLoader.load(emotionData.icon);
		request.resize(128, 128);
		request.onlyScaleDown();
		request.into(itemGif);

	}

	/**
	 * ポイントを読み込み
	 */
	public final void loadUserPoints() {
		if (getView() == null) {
			return;
		}
		// The progress bar stays visible until one of the callbacks below hides it.
		setProgressBarVisibility(View.VISIBLE);

		apiRequest = application.getApiClient().newApiCall(handler, "get_user");
		apiRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				apiRequest = null;
				setProgressBarVisibility(View.GONE);

				try {
					// Points come from the "data" object; a parse failure is only printed, and the
					// redraw below still runs with the points already held.
					JSONObject res = jsonObject.getJSONObject("data");
					application.getLoginUser().loadPoints(res);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// ポイントの内容を再表示
				updatePointsTitle();

				// アイテムの内容を反映
				showItemHeader();

				// 購入可否の表示を更新（不足時はリストを読み込む）
				updatePurchaseButton(true);
			}

			@Override
			public void onFailure(JSONObject jsonObject) {
				apiRequestError();
			}

			@Override
			public void onError() {
				apiRequestError();
			}

			@Override
			public void onCancel() { }

			/** エラー時の処理 */
			private void apiRequestError () {
				apiRequest = null;
				setProgressBarVisibility(View.GONE);
				// Any failure shows a network error whose OK button closes both that alert and
				// this dialog, so buying cannot go on without a fresh balance.
				final CloudAlertDialog dialog = showNetworkError(null);
				dialog.setPositiveListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						dialog.closeDialog();
						closeDialog();
					}
				});
			}
		});
		apiRequest.execute(false);
	}

	/**
	 * ポイント不足時の購入可否表示切り替え
	 * @param reload 不足時にショップリストを読み込み直すか？
	 */
	public final void updatePurchaseButton(boolean reload) {

		if (getView() == null) {
			return;
		}

		// Both the buy button and the shortfall text live in itemView and are reached through the
		// root view.
		Button inappButton = getView().findViewById(R.id.purchase_button);

		// 足りないかも知れない
		TextView textNotEnough = getView().findViewById(R.id.TextView_BI_NotEnough);

		// 必要ポイント
		int point_need = emotionData.point;

		// ローカルで集計した残ポイント
		int point_hold = application.getLoginUser().getTotalPoints();

		// 残ポイント　減算
		int point_rest = (point_hold - point_need);

		// 足りないか判定
		if (point_rest < 0) {
			// 購入ボタン非表示
			inappButton.setVisibility(View.GONE);

			// 足りない描画
			textNotEnough.setText(String.format(getString(R.string.buy_item_not_enough_points), (point_need - point_hold )));
			textNotEnough.setVisibility(View.VISIBLE);

			// APIから足りないリストを取得
			if (reload) {
				// With reload false the list already loaded by loadShopList is simply shown again.
				loadShopList(); // リスト表示
			} else {
				getView().findViewById(R.id.ListView_PointItems).setVisibility(View.VISIBLE);
			}

		} else {
			// 購入ボタン表示
			inappButton.setVisibility(View.VISIBLE);

			// 足りない描画
			textNotEnough.setVisibility(View.GONE);

			// リスト非表示
			getView().findViewById(R.id.ListView_PointItems).setVisibility(View.GONE);

			// ポイント購入ボタン変える
			if ( point_need > 0 ) {
				// An item costing 0 or less gets the free label instead of the use-points label.
				inappButton.setText(R.string.buy_item_button_use_point);
			} else {
				inappButton.setText(R.string.buy_item_button_use_free);
			}
		}
	}

	/** ショップリスト読み込み */
	public final void loadShopList() {
		setProgressBarVisibility(View.VISIBLE);
		// This replaces whatever is in apiRequest, the same field used by loadUserPoints.
		this.apiRequest = application.getApiClient().newApiCall(handler, "get_shop_list");
		this.apiRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				// キャンセルして画面が閉じている可能性あり
				apiRequest = null;

				// The shop response also carries the points, so the title is updated from it
				// before the list is built.
				try {
					// ポイントを保存
					storeUserData(jsonObject);

					// リストを読み込む
					adapter = new DialogShopItemAdapter(getActivity(), handler);
					adapter.loadItems(jsonObject.getJSONArray("data"));

					// リスト設定
					final ListView listView = getView().findViewById(R.id.ListView_PointItems);
					listView.setScrollingCacheEnabled(false);
					listView.setOnItemClickListener(BuyItemDialog2.this);
					listView.setAdapter(adapter);

					//プロダクトIDの取得し、ストアから詳細を取得
					ArrayList<String> ids =adapter.getProductIds();
					// When product IDs exist, shopCallback hides the progress after the store
					// answers; otherwise it is hidden here.
					if(ids != null){
						application.queryProducts(ids, shopCallback);
					}else{
						setProgressBarVisibility(View.GONE);
					}
				} catch (JSONException e) {
					setProgressBarVisibility(View.GONE);
					e.printStackTrace();
				}

				// 購入可否の表示を更新
				updatePurchaseButton(false);

			}

			@Override
			public void onFailure(JSONObject jsonObject) {
				// キャンセルして画面が閉じている可能性あり
				onError();
			}

			@Override
			public void onError() {
				// キャンセルして画面が閉じている可能性あり
				apiRequest = null;
				setProgressBarVisibility(View.GONE);
			}

			@Override
			public void onCancel() { }
		});

		apiRequest.execute(false);
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A non-null selectedItem means a purchase is in progress, so further taps are ignored
		// until purchaseCallback clears it.
		if (this.selectedItem != null) {
			//決済中
			return;
		}
	
		if(application.isBillingAvailable()) {
			this.selectedItem = (Product)adapter.getItem(position);

			//リミテッドチェック
			if(this.selectedItem.limited == true && (this.selectedItem.remainCount <= 0)){
				Logger.log("BuyItemDialog","NG" );
				this.selectedItem = null;
			}else if(this.application.purchaseInApp(this.getActivity(), this.selectedItem.getProductId(), this.purchaseCallback)){
				Logger.log("BuyItemDialog","goto BillingScreen" );
				//ローディング
				this.setProgressBarVisibility(View.VISIBLE);
			} else {
				//失敗
				Logger.log("BuyItemDialog","NG" );
				this.selectedItem = null;
			}
		} else {
			// Without billing only an alert is shown, and selectedItem stays null.
			CloudAlertDialog dialog = CloudAlertDialog.configure(new CloudAlertDialog(),
				getString(R.string.inapp_buy_locked_title), getString(R.string.inapp_buy_locked_message),
				getString(R.string.ok), null);
			dialog.showDialog(getFragmentManager(), null);
		}
	}


	/** ユーザーデータ保存 */
	public void storeUserData(JSONObject resp){
		// Unlike loadUserPoints, points are read from the whole response object here, not its
		// "data" member.
		application.getLoginUser().loadPoints(resp);

		updatePointsTitle();
	}

	/** ストア詳細取得 コールバック */
	public Globals.ScoreCallback shopCallback = new Globals.ScoreCallback() {
		@Override public void onSuccess(JSONObject result) {
			// Runs after the store query started in loadShopList; prices are copied into the
			// adapter and the list is redrawn.
			setProgressBarVisibility(View.GONE);

			//詳細に値段を表示
			adapter.applyPrices(application);
			adapter.notifyDataSetChanged();
		}
		
		@Override public void onError(String reason) {
			setProgressBarVisibility(View.GONE);
		}
		
		@Override public void onCancel() {
			setProgressBarVisibility(View.GONE);
		}
	};
	
	/** 購入コールバック */
	public Globals.ScoreCallback purchaseCallback = new Globals.ScoreCallback() {
		@Override public void onSuccess(JSONObject result) {
			// After a purchase the new points are stored, the button state is redrawn without a
			// fetch, the lock is released, and the list is loaded again.
			setProgressBarVisibility(View.GONE);
			
			storeUserData(result);

			//UIの更新
			updatePurchaseButton(false);

			//選択中を消す
			selectedItem = null;

			//リストを再読み込み
			loadShopList();
		}
		
		@Override public void onError(String reason) {
			setProgressBarVisibility(View.GONE);
			selectedItem = null;
			
			String title = null, message = null;
			// Only the reason "invalid" gets the invalid-purchase text; null or any other reason
			// gets the generic failure text.
			if (reason != null && reason.equals("invalid")) {
				title = getString(R.string.inapp_buy_invalid_title);
				message = getString(R.string.inapp_buy_invalid_message);
			} else {
				title = getString(R.string.inapp_buy_failed_title);
				message = getString(R.string.inapp_buy_failed_message);
			}
						
			CloudAlertDialog dialog = CloudAlertDialog.configure(new CloudAlertDialog(),
				title, message, getString(R.string.ok), null);
			dialog.showDialog(getFragmentManager(), null);
		}
		
		@Override public void onCancel() {
			// A cancelled purchase releases the lock without any message.
			setProgressBarVisibility(View.GONE);
			selectedItem = null;
		}
	};
}
