/*
 * Shows a shop item obtained by exchanging chips, lists its exchange entries in a grid, and runs
 * the purchase. The item comes either serialized in the arguments or, when only an id is given, is
 * fetched in onResume through ShopItem.fetchItem. refreshItemView then fills in the name, price,
 * description, icon and chip adapter. Optional user and broadcast ids travel as a JSON string in
 * the arguments and are passed to the purchase call as options. After a purchase result, a success
 * button that closes the dialog replaces the purchase button.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model2.CancelHandle;
import app.model2.ItemInfo;
import app.model2.ShopItem;
import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.ExchangeChipDataAdapter;

@SuppressLint("ValidFragment")
public class BuyItemByChipDialog extends BaseDialog {
	
	/**
	 * Used only when no serialized item was passed; it stays zero if the arguments held no id.
	 */
	private int itemId;
	
	private JSONObject options;
	
	private ShopItem item;
        
	/**
	 * Called after a completed purchase; it is set through setExchangeListener and is not kept in
	 * the arguments.
	 */
	private ExchangeListener exchangeListener;
	
	private View progressView; 

	private ImageView itemIcon;
	
	private ExchangeChipDataAdapter chipAdapter;
	
	private View purchaseButton;
	
	private View successButton;
	
	private TextView messageText;
	
	/**
	 * Handle for the pending item fetch. onPause cancels it, and onResume starts a new fetch while
	 * the item is still missing.
	 */
	private CancelHandle exchangeRequest = null;
	
	public static interface ExchangeListener {
		public void onExchanged();
	}
	
	public static BuyItemByChipDialog newInstance(ShopItem item) {
		
		BuyItemByChipDialog dlg = new BuyItemByChipDialog();
		Bundle bundle = new Bundle();
		if (item != null) {
			bundle.putSerializable("KEY_ITEM_DATA", item);
		}
		dlg.setArguments(bundle);
		return dlg;
	}
	
	/**
	 * With a null user id no option string is stored, so onCreate leaves options null.
	 */
	public static BuyItemByChipDialog newInstance(int itemId, String userId) {
		
		BuyItemByChipDialog dlg = new BuyItemByChipDialog();
		Bundle bundle = new Bundle();
		
		bundle.putInt("KEY_ITEM_ID", itemId);
		if (userId != null) {
			JSONObject optionObj = new JSONObject();
			try {
				optionObj.put("user_id", userId);
				String optionStr = optionObj.toString();
				bundle.putString("KEY_JSON_OPTION", optionStr);
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
		dlg.setArguments(bundle);
		return dlg;
	}
	
	/**
	 * Both keys are always written. With org.json, putting a null userId removes that key instead
	 * of storing null.
	 */
	public static BuyItemByChipDialog newInstance(ShopItem item, String userId, int broadcastId) {
		BuyItemByChipDialog dlg = new BuyItemByChipDialog();
		Bundle bundle = new Bundle();
		
		if (item != null) {
			bundle.putSerializable("KEY_ITEM_DATA", item);
		}

		try {
			JSONObject optionObj = new JSONObject();
			optionObj.put("user_id", userId);
			optionObj.put("broadcast_id", broadcastId);
			bundle.putString("KEY_JSON_OPTION", optionObj.toString());
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		dlg.setArguments(bundle);
		return dlg;
	}
	
	/**
	 * Shows whatever bitmap loadImage returns now and runs again from the callback once the image
	 * has loaded. A NullPointerException during loading is logged and ignored.
	 */
	private void loadItemIcon() {
		
		if (item == null)
			return;
				
		ShopItem.BitmapCallback callback = new ShopItem.BitmapCallback() {
			
			@Override
			public void onLoaded(Bitmap bitmap) {
				loadItemIcon();
			}
		};
		
		try{
			Bitmap bitmap = item.loadImage(getActivity(), callback);
			itemIcon.setImageBitmap(bitmap);
		}catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	
	private void loadItem() {
		
		setProgressVisibility(View.VISIBLE);
		// A null or empty result is sent down the same error path as a failed request, with a null
		// payload.
		exchangeRequest = ShopItem.fetchItem(application.getApiClient(), handler, itemId, null, new ShopItem.ItemsCallback() {
			
			@Override
			public void onItems(ShopItem[] items) {
				
				exchangeRequest = null;
				if (items != null && items.length > 0) {
					item = items[0];
					refreshItemView();
					
				}else{
					onError(null);
				}
			}
	
			@Override
			public void onError(JSONObject json) {
				// Closing the error alert also closes this dialog, since nothing can be shown
				// without an item.
				CloudAlertDialog alert = createFromJson(json);
				alert.setPositiveListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alert.closeDialog();
						closeDialog();
					}
				});
			}
		});
	}
	
	/**
	 * Posts the change to the UI thread so any caller can use it. Does nothing when detached or
	 * before the view exists.
	 */
	private void setProgressVisibility(final int v) {
		Activity activity = getActivity();
		if(activity == null || progressView == null)
			return;
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressView.setVisibility(v);
			}
		});
	}
	
	private void purchaseItem() {
		
		if(item == null)
			return;
		
		// If the item cannot currently be exchanged, a message is shown and no request is made.
		if (!item.isExchangeable())
		{
			showOkMessage(getString(R.string.not_enought_chip_for_exchange));
			return;
		}
		
		// The purchase button is disabled while the request runs and hidden afterwards, whatever
		// the result.
		purchaseButton.setEnabled(false);
		setProgressVisibility(View.VISIBLE);
		item.purchase(application, handler, getActivity(),new ShopItem.PurchaseCallback() {
			@Override
			public void onResult(ItemInfo.PurchaseResult r, JSONObject json) {
				if (isAdded() == false)
					return;
				
				setProgressVisibility(View.GONE);
				purchaseButton.setVisibility(View.GONE);
				successButton.setVisibility(View.VISIBLE);
				 
				if (r == ItemInfo.PurchaseResult.COMPLETED) {
					if (getView() != null) {
						messageText.setVisibility(View.VISIBLE);
						messageText.setText(getString(R.string.buy_item_success_purchase));
					}
					
					// The returned exchange list replaces the item's list, so the grid and the
					// price count reflect the purchase. Without a data object, both stay as they
					// were.
					JSONObject jsonData = json.optJSONObject("data");
					JSONArray exchanges = null;
					if(jsonData != null){
						exchanges = jsonData.optJSONArray("exchange");	
						item.setExchanges(exchanges);
						refreshItemView();
					}
					
					if (exchangeListener != null) {
						exchangeListener.onExchanged();
					}

				} else {
					// For any result other than COMPLETED, the alert is built from the server's
					// JSON.
					createFromJson(json);
				}
			}
		}, options);
	}
	
	/**
	 * Does nothing until an item is present and the view is attached, so onResume and the fetch
	 * callback can both call it.
	 */
	private void refreshItemView() {
		
		if (item == null || getView() == null || isAdded() == false)
			return;
			
		setProgressVisibility(View.GONE);
		
		// load item's icon
		loadItemIcon();
		
		// load item's name
		TextView itemName = getView().findViewById(R.id.Text_ItemName);
		itemName.setText(item.name);
		
		// load item's price
		TextView itemPrice = getView().findViewById(R.id.Text_ItemPrice);
		// The price shown is the number of exchange entries wrapped in a font color tag, e.g. 3
		// entries gives "<font color=#c8584b>3</font>", which is then placed into the
		// buy_item_by_chip_price format.
		String html = String.format("<font color=#c8584b>%d</font>", item.exchanges.size());
		itemPrice.setText(Html.fromHtml(String.format(getString(R.string.buy_item_by_chip_price),html)));
		
		// load item's description
		TextView itemDescription = getView().findViewById(R.id.Text_ItemDescription);
		itemDescription.setText(item.confirmationText);
		
		// refresh chips container
		chipAdapter.setItems(item.exchanges);
		chipAdapter.notifyDataSetChanged();
	}
	
	public void setExchangeListener(ExchangeListener l) {
		exchangeListener = l;
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reset on each creation, so a missing or unparsable option string means the purchase is
		// sent with no options.
		options = null;
		Bundle args = getArguments();
		
		if(args == null)
			return;

		if (args.containsKey("KEY_ITEM_ID")) {
			itemId = args.getInt("KEY_ITEM_ID");
		}
		
		if (args.containsKey("KEY_ITEM_DATA")) {
			item = (ShopItem) args.getSerializable("KEY_ITEM_DATA");
		}
		
		if (args.containsKey("KEY_JSON_OPTION")) {
			try {
				options = new JSONObject(args.getString("KEY_JSON_OPTION"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View layout = inflater.inflate(R.layout.frame_common_dialog, container, false);

		LinearLayout bodyLayout = layout.findViewById(R.id.Layout_Body);
		// Inflating with bodyLayout as root attaches the content and returns bodyLayout itself, so
		// the lookups below search the whole body.
		View v = inflater.inflate(R.layout.dialog_buy_item_by_chip, bodyLayout );

		progressView = v.findViewById(R.id.progress_bar);
		itemIcon = (ImageView) v.findViewById(R.id.Image_ItemIcon);
		messageText = (TextView) v.findViewById(R.id.Text_Message);
		messageText.setVisibility(View.INVISIBLE);
		
		chipAdapter = new ExchangeChipDataAdapter(getActivity(), handler);
		GridView gridView = v.findViewById(R.id.grid_view);
		gridView.setAdapter(chipAdapter);
		// Alpha 0 hides the grid's selection highlight.
		gridView.getSelector().setAlpha(0);
		
		purchaseButton = v.findViewById(R.id.purchase_button);
		purchaseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				purchaseItem();
			}
		});
		successButton = v.findViewById(R.id.success_button);
		successButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeDialog();
			}
		});
		
		return layout;
	}
	
	@Override
	public void onPause() {
		if (exchangeRequest != null) {
			exchangeRequest.cancel();
			exchangeRequest = null;
		}
		super.onPause();
	}
	
	/**
	 * Runs on every resume, so a fetch cancelled in onPause is started again here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (item != null) {
			refreshItemView();
		} else {
			loadItem();
		}
	}

}
