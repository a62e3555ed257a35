/*
 * Adds network actions to a parsed shop item: static fetchers that query the item master endpoint
 * for a category's list or for one item, a lazy icon download that ends with a local broadcast,
 * and purchase through a buy endpoint. The request fields imageRequest and buyRequest double as
 * in-flight guards and are cleared in their callbacks. The fetchers return a CancelHandle whose
 * listener cancels the request and is cleared once a result arrives. Purchase outcomes are
 * broadcast locally with the item id and a PurchaseResult ordinal, then posted to the callback on
 * the given Handler.
 */
package app.model2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import yudo.work.saitosan.SaitoApplication;
import app.log.SafeJsonObject;
import app.net.JsonClient;
import app.net.SignedHttpTask;
import app.security.Signer;
import app.state.ExpiryRegistry;
import app.util.ApiClient;

public class ShopItem
		extends ItemInfo {

	
	public interface ItemsCallback {
		public void onError(JSONObject data);
		public void onItems(ShopItem items[]);
	}


	/**
	 * Non-null while the icon download is pending. image caches the decoded result.
	 */
	public JsonClient			imageRequest;
	public Bitmap				image;


	public interface BitmapCallback {
		public void onLoaded(Bitmap bitmap);
	}


	/**
	 * Returns the cached image directly. Otherwise it starts one download and returns null, so
	 * callers get the result through the callback or the broadcast. icon is set to null once a
	 * download starts, so later calls return null without retrying, even after an error or cancel.
	 */
	public Bitmap loadImage( final Context context, final BitmapCallback callback ) {
		if ( image != null ) {
			return image;
		} else if (icon != null && imageRequest == null) {
			// The Handler is created on the calling thread, so that thread must have a Looper.
			imageRequest = new JsonClient(new Handler());
			imageRequest.setUrl(icon);
			imageRequest.setCallback(new SignedHttpTask.ResponseCallback(null) {
				@Override
				public void onError() {
					imageRequest = null;
				}

				@Override
				public void onCancel() {
					imageRequest = null;
				}

				@Override
				public void handleResponse( byte[] data ) {
					// The broadcast is sent for every response. is_success is added, and
					// imageBytes kept, only when the bytes decode into a bitmap.
					Intent intent = new Intent("saitou_item_image_did_load_broadcast");
					intent.putExtra("item_id", itemId);

					imageRequest = null;
					if ( data != null ) {
						image = BitmapFactory.decodeByteArray(data, 0, data.length);
						if (image != null) {
							imageBytes = data;
							intent.putExtra("is_success", true);
						}
					}

					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

					if (callback != null)
						callback.onLoaded(image);
				}
			});
			imageRequest.execute(true);
			icon = null;
		}

		return null;
	}


	public String getIconUrl() {
		return icon;
	}


	public boolean isCategoryThree() {
		// True only when the category id is "3".
		return categoryId != null && "3".equals(categoryId);
	}


	public boolean isPassItem() {
		// Pass items are the three ids listed. itemId must parse as an int, or this throws.
		int itemIdValue = Integer.parseInt(itemId);
		return itemIdValue == 11 || itemIdValue == 12 || itemIdValue == 200003;
	}


	public ShopItem ( SafeJsonObject item, long acquired ) {
		super(item, acquired);
	}


	/**
	 * Sends path as category_id, plus an optional option, to the item master call, and builds a
	 * ShopItem from each element of the data array. Unlike fetchItem, the callbacks run wherever
	 * the response is delivered, with no Handler post. Any parse exception, including a
	 * non-numeric item_id, turns the whole list into onError with null data. The handle is cleared
	 * before either callback, so cancelling after completion does nothing.
	 */
	public static CancelHandle fetchItemList(ApiClient session, String path, String listKey, final ItemsCallback callback) {
		final CancelHandle	handle	= new CancelHandle();
		final JsonClient	request	= session.newApiCall(null, "item_master");

		request.setCallback(new JsonClient.JsonCallback() {
			@Override
			public void onCancel() {}

			@Override
			public void onError() {
				// Transport errors reuse the failure path with null data.
				onFailure(null);
			}

			@Override
			public void onFailure(JSONObject data) {
				handle.setListener(null);
				callback.onError(data);
			}

			@Override
			public void onSuccess(JSONObject response) {
				ArrayList<ShopItem> items = new ArrayList<>();

				try {
					long currentTime = SystemClock.elapsedRealtime();
					JSONArray list = response.getJSONArray("data");
					for (int i = 0; i < list.length(); i++) {
						SafeJsonObject itemObj = SafeJsonObject
								.fromJsonObject(list.getJSONObject(i));
						ShopItem item = new ShopItem(itemObj, currentTime);
						items.add(item);
					}
				} catch ( Exception e ) {
					e.printStackTrace();
					onError();
					return;
				}

				handle.setListener(null);
				callback.onItems(items.toArray(new ShopItem[0]));
			}
		});

		request.putString("category_id", path);
		if ( listKey != null )
			request.putString("option", listKey);

		request.execute( false );

		final JsonClient theRequest = request;

		handle.setListener(new CancelHandle.CancelListener() {
			@Override
			public void onCancel() { theRequest.cancel(); }
		});

		return handle;
	}

	public static CancelHandle fetchItem(ApiClient session, final Handler handler, int itemId, String listKey, final ItemsCallback callback) {
		final CancelHandle	handle;
		final JsonClient	request;

		// Special ids go through the signed shop endpoint and all others through the plain item
		// master call. The handle is created the same way in both branches.
		if ( ShopItem.isSpecialId( itemId ) ) {
			handle		= new CancelHandle();
			request		= session.newTelSignedCall(null, "shop/item_master");
		} else {
			handle		= new CancelHandle();
			request		= session.newApiCall(null, "item_master");
		}

		request.setCallback(new JsonClient.JsonCallback() {
			@Override
			public void onCancel() {}

			@Override
			public void onError() {
				onFailure(null);
			}

			@Override
			public void onFailure( final JSONObject data ) {
				handle.setListener(null);
				// The error is posted to handler, so the callback runs on that handler's thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onError(data);
					}
				});
			}

			@Override
			public void onSuccess(final JSONObject response) {
				ArrayList<ShopItem> items = new ArrayList<>();

				try {
					long currentTime = SystemClock.elapsedRealtime();
					// Here data is a single object rather than an array, but it is still handed
					// over as a one-element array so the same callback serves both fetchers.
					SafeJsonObject itemObj = SafeJsonObject.fromJsonObject(
							response.getJSONObject("data"));
					ShopItem item = new ShopItem(itemObj, currentTime);
					items.add(item);
				} catch ( Exception e ) {
					e.printStackTrace();
					onError();
					return;
				}

				final ShopItem[] item = items.toArray(new ShopItem[0]);

				handle.setListener(null);
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onItems(item);
					}
				});
			}
		});

		request.putString("item_id", String.valueOf(itemId));
		if ( listKey != null )
			request.putString("option", listKey);

		request.execute( false );

		final JsonClient theRequest = request;

		handle.setListener(new CancelHandle.CancelListener() {
			@Override
			public void onCancel() { theRequest.cancel(); }
		});

		return handle;
	}


	/**
	 * Ignored while an earlier purchase is still in flight. Special items use the signed shop
	 * endpoint. Every outcome broadcasts an availability change with item_id and the result
	 * ordinal, posts the result to the callback on handler, and clears buyRequest so another
	 * purchase can start.
	 */
	public void purchase(
			final SaitoApplication application,
			final Handler handler,
			final Context context,
			final PurchaseCallback callback,
			JSONObject options ) {
		if ( buyRequest != null )
			return;

		if ( special ) {
			buyRequest = application.getApiClient().newTelSignedCall(null, "shop/buy_item");
		} else {
			buyRequest = application.getApiClient().newApiCall(null, "buy_item");
		}

		buyRequest.setCallback(new JsonClient.JsonCallback() {
			@Override
			public void onCancel() {}

			@Override
			public void onError() {
				Intent			intent	= new Intent( "saitou_item_availability_did_change_broadcast" );
				PurchaseResult	result	= PurchaseResult.FAILED;

				intent.putExtra("item_id", itemId);
				intent.putExtra("result", result.ordinal());
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

				handler.post(new Runnable() {
					public void run() {
						// Errors pass an empty JSONObject, so the callback does not receive null
						// here.
						callback.onResult(result, new JSONObject());
					}
				});

				buyRequest = null;
			}

			@Override
			public void onFailure( final JSONObject jObj ) {
				Intent			intent	= new Intent( "saitou_item_availability_did_change_broadcast" );
				PurchaseResult	result	= PurchaseResult.FAILED;
				String			reason	= jObj.optString("reason");

				// A missing or unrecognised reason stays FAILED.
				if ( reason != null ) {
					if ( reason.equals("LACK_POINT") ) {
						result = PurchaseResult.NOT_ENOUGH_POINTS;
					} else if ( reason.equals("LACK_CHIP") ) {
						result = PurchaseResult.NOT_ENOUGH_CHIPS;
					} else if ( reason.equals("ALREADY_ENABLED") ) {
						result = PurchaseResult.ALREADY_PURCHASED;
					} else if ( reason.equals("OVER_LIMIT") ) {
						result = PurchaseResult.OVER_LIMIT;
					}
				}

				intent.putExtra("item_id", itemId);
				intent.putExtra("result", result.ordinal());
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

				final PurchaseResult theResult = result;

				handler.post(new Runnable() {
					public void run() {
						callback.onResult(theResult, jObj);
					}
				});
				buyRequest = null;
			}

			@Override
			public void onSuccess( final JSONObject jObj ) {
				Intent			intent	= new Intent("saitou_item_availability_did_change_broadcast");
				PurchaseResult	result	= PurchaseResult.FAILED;

				intent.putExtra("item_id", itemId);

				long			time;

				// Uses elapsedRealtime, so expireAt counts milliseconds since boot, not wall-clock
				// time. For example, expire 3600 at time 5,000,000 gives expireAt 8,600,000.
				time	= SystemClock.elapsedRealtime();
				result	= PurchaseResult.COMPLETED;

				JSONObject		data;
				data	= SafeJsonObject.fromJsonObject(jObj.optJSONObject("data"));
				if ( data != null ) {
					JSONObject	user;
					user	= SafeJsonObject.fromJsonObject(data.optJSONObject("user"));
					expireSeconds = (user != null ? user.optInt( "expire" ) : 0);
					if ( expireSeconds > 0 ) {
						expireAt	= time + (expireSeconds * 1000L);
						ExpiryRegistry.getInstance().addItem(Integer.parseInt(itemId), expireSeconds);
					} else {
						// When the expiry is zero or missing, expireAt becomes -1 and the item is
						// removed from the expiry registry.
						expireAt	= -1;
						ExpiryRegistry.getInstance().removeItem(Integer.parseInt(itemId));
					}
				}

				// A tel object in the response makes the application refresh its status.
				if ( SafeJsonObject.fromJsonObject(jObj.optJSONObject("tel")) != null ) {
					application.refreshStatus(false);
				}

				intent.putExtra("result", result.ordinal());
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

				final PurchaseResult theResult = result;

				handler.post(new Runnable() {
					public void run() {
						callback.onResult(theResult, jObj);
					}
				});
				buyRequest = null;
			}
		});

		buyRequest.putString("item_id", itemId);
		// Pass items and category 3 items are signed with the app id and the item token
		if ( !special && (isPassItem() || isCategoryThree()) ) {
			// The option object is created whenever this branch runs, so with an empty token an
			// empty object is still sent. A signing exception is printed and the purchase goes
			// ahead without sig.
			if ( options == null )
				options = new JSONObject();
			try {
				if ( token != null && token.length() > 0 ) {
					// Signs the app id and the token joined by a colon, so id A and token T give
					// "A:T".
					options.put("sig", Signer.sign(
							application.getAppId() + ":" + token
					));
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}

		if ( options != null ) {
			buyRequest.putString("option", options.toString());
		}

		buyRequest.execute( false );
	}


	/**
	 * Sets expireSeconds from data.user.expire, or 0 when it is missing, and registers the item
	 * with that value. expireAt is left unchanged, and nothing changes when the data or user
	 * object is absent.
	 */
	public void updateExpire ( JSONObject jObj )
	{
		JSONObject	data;

		data	= jObj.optJSONObject( "data" );
		if ( data != null ) {
			JSONObject	user;
			user	= data.optJSONObject( "user" );
			if ( user != null ) {
				expireSeconds = user.optInt( "expire", 0 );
				ExpiryRegistry.getInstance().addItem(Integer.parseInt(itemId), expireSeconds);
			}
		}
	}


	public interface PurchaseCallback {
		public void onResult(PurchaseResult result, JSONObject jObj );
	}


	/**
	 * Non-null while a purchase request is in flight, which blocks further purchase calls.
	 */
	public JsonClient buyRequest;
}
