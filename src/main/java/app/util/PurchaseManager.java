/*
 * Runs in-app billing through a helper object and reports each outcome to the server. The
 * constructor starts helper setup, and the methods that start billing work check ready first, so
 * they do nothing useful until setup has answered. A launch method starts a purchase, a listener
 * built by createPurchaseListener or createSubscriptionListener receives the result, and
 * uploadReceipt or sendSubscription posts the receipt. queryInventory fetches owned items, merges
 * them into mInventory and uploads them one at a time through InAppConsumer and
 * SubscriptionConsumer. The product IDs it queried are saved in preferences so that
 * restoreSavedPurchases can repeat the query later.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import app.log.CommonUtils;
import app.log2.Logger;
import app.model.UserProfile;
import app.net.JsonClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.SaitoApplication;

/**
 * Handles in-app purchases and subscriptions and uploads their receipts to the server.
 */
public class PurchaseManager {

	/**
	 * Set only by the setup listener in the constructor, so it stays false until the helper
	 * reports back; restoreSavedPurchases, queryInventory, handleActivityResult and both launch
	 * methods check it.
	 */
	public boolean ready;
	public SaitoApplication app;
	public SharedPreferences prefs;
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, and every API call
	 * in uploadReceipt and sendSubscription is created with it.
	 */
	public Handler handler;
	public b.c.a.a.b_2 helper;

	public PurchaseManager(SaitoApplication app, SharedPreferences prefs) {
		this.app = app;
		this.prefs = prefs;
		this.handler = new Handler();
		this.helper = new b.c.a.a.b_2(app, Globals.buildEncodedKey());
		if (SaitoApplication.isDebugMode()) {
			helper.f(true, "IabHelper");
		}
		ready = false;
		// Setup finishes asynchronously through this listener, and ready takes result.d() from it,
		// so calls that arrive before it fires are turned away.
		helper.z(new b.c.a.a.b_2.g_2() {
			@Override
			public void a(b.c.a.a.c_2 result) {
				ready = result.d();
			}
		});
	}

	/**
	 * Repeats the inventory query for every product ID ever saved, but only after setup and while
	 * a user is logged in; the null callback means owned purchases are uploaded without anyone
	 * being told the outcome.
	 */
	public void restoreSavedPurchases() {
		if (!ready) return;
		if (app.getLoginUserId() == null) return;
		ArrayList<String> productIds = loadSavedProductIds();
		if (productIds == null || productIds.size() == 0) return;
		queryInventory(productIds, null);
	}

	/**
	 * In the error branch it records an exception carrying result.b() and result.a() and passes
	 * null to onError; otherwise it calls trackPurchase and hands the purchase to uploadReceipt,
	 * which calls callback later. callback must not be null, which launchPurchase checks.
	 */
	public final b.c.a.a.b_2.f_2 createPurchaseListener(final Globals.ScoreCallback callback) {
		return new b.c.a.a.b_2.f_2() {
			@Override
			public void a(b.c.a.a.c_2 result, b.c.a.a.e_2 purchase) {
				if (result.c()) {
				// handle error
					Exception exception = new Exception("onIabPurchaseFailure " + result.b() + ": " + result.a());
					exception.printStackTrace();
					CrashReporter.recordException2(exception);
					callback.onError(null);
				} else {
					trackPurchase(purchase);
					uploadReceipt(purchase, callback);
				}
			}
		};
	}
	/**
	 * Same shape as createPurchaseListener, but a successful purchase goes to sendSubscription
	 * instead of uploadReceipt.
	 */
	public final b.c.a.a.b_2.f_2 createSubscriptionListener(final Globals.ScoreCallback callback) {
		return new b.c.a.a.b_2.f_2() {
			@Override
			public void a(b.c.a.a.c_2 result, b.c.a.a.e_2 purchase) {
				if (result.c()) {
				// handle error
					Exception exception = new Exception("onIabSubscriptionFailure " + result.b() + ": " + result.a());
					exception.printStackTrace();
					CrashReporter.recordException2(exception);
					callback.onError(null);
				} else {
					trackPurchase(purchase);
					sendSubscription(purchase, callback);
				}
			}
		};
	}

	/**
	 * Holds the first inventory that queryInventory receives; later results are passed to its j
	 * method instead of replacing it, so it lasts for the life of this manager.
	 */
	public b.c.a.a.d_2 mInventory;

	/**
	 * Returns null when no query has finished yet or mInventory has nothing under this product ID.
	 */
	public b.c.a.a.g_2 findSkuDetails(String productId) {
		if (mInventory == null) return null;
		if (mInventory.i(productId)) return mInventory.h(productId);
		return null;
	}

	/**
	 * Short-circuits: before setup finishes the helper is not consulted and false is returned.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return ready && helper.l(requestCode, resultCode, data);
	}

	/**
	 * Queries the inventory for the given products and uploads the owned purchases to the server.
	 */
	public void queryInventory(ArrayList<String> productIds, final Globals.ScoreCallback callback) {
		// A null or empty list, or a manager that is not ready, ends here with onCancel, so a
		// non-null callback still hears back on these paths.
		if (!ready || productIds == null || productIds.size() <= 0) {
			if (callback != null) callback.onCancel();
			return;
		}
		// NOTE: Always query subscription status
		if (!productIds.contains("saito_subscription")) {
			productIds.add("saito_subscription");
		}
		// Saving happens before the query, so the IDs persist even if the query fails, and they
		// include the subscription ID added to the caller's list just above.
		saveProductIds(productIds);
		// An exception thrown while starting the query is only printed; callback is then never
		// called.
		try {
			helper.w(true, productIds, new b.c.a.a.b_2.h_2() {
				@Override
				public void a(b.c.a.a.c_2 result, b.c.a.a.d_2 inventory) {
					if (result.c()) {
						// handle failure here
						if (callback != null) callback.onCancel();
						return;
					}
					if (mInventory == null) {
						mInventory = inventory;
					} else {
						mInventory.j(inventory);
					}
					for (String sku: mInventory.f()) {
						Logger.debug("SaitosanIabHelper", "onQueryInventoryFinished sku: " + sku);
					}
					// onSuccess(null) only says the query finished, before any upload starts; the
					// same callback is then handed to InAppConsumer, which calls it again once its
					// queue drains.
					if (callback != null) callback.onSuccess(null);

					ArrayList<b.c.a.a.e_2> inAppPurchaseList = new ArrayList<b.c.a.a.e_2>();
					ArrayList<b.c.a.a.e_2> subsPurchaseList = new ArrayList<b.c.a.a.e_2>();
					// Only purchases in this query's inventory are sorted, not the merged
					// mInventory; an item whose a() is neither "inapp" nor "subs" is skipped.
					for (String sku: inventory.c()) {
						b.c.a.a.e_2 purchase = inventory.g(sku);
						if (purchase == null) continue;
						Logger.debug("SaitosanIabHelper", "getAllOwnedSkus: " + purchase);
						if ("inapp".equals(purchase.a())) {
							inAppPurchaseList.add(purchase);
						} else if ("subs".equals(purchase.a())) {
							subsPurchaseList.add(purchase);
						}
					}
					if (inAppPurchaseList.size() > 0) {
						new InAppConsumer(inAppPurchaseList, callback).processNext();
					}
					if (subsPurchaseList.size() > 0) {
						// Subscriptions get no callback, so their upload results never reach the
						// caller.
						new SubscriptionConsumer(subsPurchaseList, null).processNext();
					}
				}
			});
		} catch (Exception exception) {
			exception.printStackTrace();
			return;
		}
	}

	/**
	 * Uploads one purchase at a time: each upload's callback calls processNext again, so the next
	 * upload starts only after the previous one ends, and the list passed in is emptied as it
	 * goes.
	 */
	public class InAppConsumer {
		public ArrayList<b.c.a.a.e_2> purchases = new ArrayList<b.c.a.a.e_2>();
		public final ArrayList<JSONObject> responses = new ArrayList<>();
		public final ArrayList<String> errorMessages = new ArrayList<>();
		public Globals.ScoreCallback callback;
		public InAppConsumer(ArrayList<b.c.a.a.e_2> purchases, Globals.ScoreCallback callback) {
			this.purchases = purchases;
			this.callback = callback;
		}
		/**
		 * Any success wins over any error, and only the latest of each is kept. Example: three
		 * uploads ending in success, error, cancel leave the first response and the second
		 * message, so onSuccess gets that response; all cancels give onCancel.
		 */
		public final void deliverResult() {
			if (callback == null) return;
			if (responses.size() > 0) callback.onSuccess(responses.get(0));
			else if (errorMessages.size() > 0) callback.onError(errorMessages.get(0));
			else callback.onCancel();
		}
		public void processNext() {
			if (purchases.size() <= 0) {
				deliverResult();
				return;
			}
			b.c.a.a.e_2 purchase = purchases.get(0);
			purchases.remove(0);
			uploadReceipt(purchase, new Globals.ScoreCallback() {
				@Override
				public void onCancel() {
					continueQueue();
				}
				@Override
				public void onError(String errorMessage) {
					errorMessages.clear();
					errorMessages.add(errorMessage);
					continueQueue();
				}
				@Override
				public void onSuccess(JSONObject response) {
					responses.clear();
					responses.add(0, response);
					continueQueue();
				}
				public final void continueQueue() {
					processNext();
				}
			});
		}
	}
	/**
	 * Mirror of InAppConsumer that sends each purchase through sendSubscription; queryInventory
	 * builds it with no callback, so deliverResult returns at once.
	 */
	public class SubscriptionConsumer {
		public ArrayList<b.c.a.a.e_2> purchases = new ArrayList<b.c.a.a.e_2>();
		public final ArrayList<JSONObject> responses = new ArrayList<>();
		public final ArrayList<String> errorMessages = new ArrayList<>();
		public Globals.ScoreCallback callback;
		public SubscriptionConsumer(ArrayList<b.c.a.a.e_2> purchases, Globals.ScoreCallback callback) {
			this.purchases = purchases;
			this.callback = callback;
		}
		public final void deliverResult() {
			if (callback == null) return;
			if (responses.size() > 0) callback.onSuccess(responses.get(0));
			else if (errorMessages.size() > 0) callback.onError(errorMessages.get(0));
			else callback.onCancel();
		}
		public void processNext() {
			if (purchases.size() <= 0) {
				deliverResult();
				return;
			}
			b.c.a.a.e_2 purchase = purchases.remove(0);
			sendSubscription(purchase, new Globals.ScoreCallback() {
				@Override
				public void onCancel() {
					continueQueue();
				}
				@Override
				public void onError(String errorMessage) {
					errorMessages.clear();
					errorMessages.add(errorMessage);
					continueQueue();
				}
				@Override
				public void onSuccess(JSONObject response) {
					responses.clear();
					responses.add(0, response);
					continueQueue();
				}
				public final void continueQueue() {
					processNext();
				}
			});
		}
	}

	public boolean isReady() { return ready; }

	/**
	 * true only means the purchase flow was started; the outcome reaches callback later through
	 * createPurchaseListener. false covers a manager not ready, a null callback or activity, an
	 * empty product ID, or an exception from helper.m.
	 */
	public boolean launchPurchase(Activity activity, String productId, Globals.ScoreCallback callback) {
		if (!ready || callback == null || activity == null || CommonUtils.isEmpty(productId)) {
			return false;
		}
		try {
			helper.m(activity, productId, 255, createPurchaseListener(callback));
			return true;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}

	/**
	 * Launches the subscription purchase flow.
	 */
	public boolean launchSubscription(Activity activity, String productId, Globals.ScoreCallback callback) {
		// Same checks and return meaning as launchPurchase, with the outcome routed through
		// createSubscriptionListener.
		if (!ready || callback == null || activity == null || CommonUtils.isEmpty(productId)) {
			return false;
		}
		try {
			helper.p(activity, productId, 255, createSubscriptionListener(callback));
			return true;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}

	/**
	 * Uploads an in-app purchase receipt to the server and consumes the purchase
	 * when the server accepts it or reports it as invalid.
	 */
	public final void uploadReceipt(final b.c.a.a.e_2 purchase, final Globals.ScoreCallback callback) {
		JsonClient client = app.getApiClient().newApiCall(handler, "upload_receipt");
		client.setCallback(new JsonClient.JsonCallback() {
			@Override
			public void onCancel() {
				if (callback != null) callback.onCancel();
			}
			@Override
			public void onError() {
				if (callback != null) callback.onError(null);
			}
			@Override
			public void onFailure(JSONObject response) {
				String result = response.optString("result");
				String reason = response.optString("reason", null);
				// reason is used when present, else result; if it is "invalid", the purchase goes
				// to helper.d and callback fires only from its listener. Example:
				// {"result":"ng","reason":"invalid"} takes that path and calls onError("ng"),
				// because result, not reason, is passed on.
				if ("invalid".equals(reason == null ? result : reason)) {
					helper.d(purchase, new b.c.a.a.b_2.d_2() {
						@Override
						public void a(b.c.a.a.e_2 consumedPurchase, b.c.a.a.c_2 consumeResult) {
							if (callback != null) callback.onError(result);
						}
					});
				} else {
					if (callback != null) callback.onError(result);
				}
			}
			@Override
			public void onSuccess(JSONObject response) {
				// Points from the response are loaded into the logged-in user first, and onSuccess
				// waits for the helper.d listener.
				UserProfile user = app.getLoginUser();
				if (user != null) user.loadPoints(response);
				// NOTE: consume purchase immediately
				helper.d(purchase, new b.c.a.a.b_2.d_2() {
					@Override
					public void a(b.c.a.a.e_2 consumedPurchase, b.c.a.a.c_2 consumeResult) {
						if (callback != null) callback.onSuccess(response);
					}
				});
			}
		});
		String receipt = purchase.b();
		String signature = purchase.c();
		try {
			// Every Java platform supports UTF-8, so the catch is not expected to run; if it did,
			// the raw strings would be sent.
			receipt = URLEncoder.encode(receipt, "UTF-8");
			signature = URLEncoder.encode(signature, "UTF-8");
		} catch (UnsupportedEncodingException exception) {
			exception.printStackTrace();
		}
		client.putString("receipt", receipt);
		client.putString("signature", signature);
		client.putInt("in_app_version", 3);
		client.putString("device_type", Globals.environmentCode);
		client.execute(false);
	}

	/**
	 * Sends a subscription receipt to the server.
	 */
	public final void sendSubscription(final b.c.a.a.e_2 purchase, final Globals.ScoreCallback callback) {
		JsonClient client = app.getApiClient().newApiCall(handler, "subscription");
		client.setCallback(new JsonClient.JsonCallback() {
			@Override
			public void onCancel() {
				if (callback != null) callback.onCancel();
			}
			@Override
			public void onError() {
				if (callback != null) callback.onError(null);
			}
			@Override
			public void onFailure(JSONObject response) {
				// The failure is only printed, not sent to CrashReporter, and callback receives
				// the response's result string.
				new Exception("call API subscription failured: " + response.toString()).printStackTrace();
				String result = response.optString("result");
				if (callback != null) callback.onError(result);
			}
			@Override
			public void onSuccess(JSONObject response) {
				// optJSONObject yields null when data is missing or is not an object, and that
				// null goes to setSubscription as is. Unlike uploadReceipt, nothing here passes
				// the purchase to helper.d.
				JSONObject jsonData = response.optJSONObject("data");
				app.setSubscription(jsonData);
				if (callback != null) callback.onSuccess(response);
			}
		});
		String receipt = purchase.b();
		String signature = purchase.c();
		try {
			receipt = URLEncoder.encode(receipt, "UTF-8");
			signature = URLEncoder.encode(signature, "UTF-8");
		} catch (UnsupportedEncodingException exception) {
			exception.printStackTrace();
		}
		client.putInt("in_app_version", 3);
		client.putString("device_type", Globals.environmentCode);
		client.putString("receipt", receipt);
		client.putString("signature", signature);
		client.execute(false);
	}

	/**
	 * Acts only when mInventory has details under purchase.d(), the same lookup findSkuDetails
	 * uses; it then sets Globals.viewType and writes a debug log.
	 */
	public final void trackPurchase(final b.c.a.a.e_2 purchase) {
		if (mInventory == null || !mInventory.i(purchase.d())) return;
		b.c.a.a.g_2 skuDetails = mInventory.h(purchase.d());
		if (skuDetails == null) return;
		Globals.viewType = Globals.ViewType.UNKNOW;
		SaitoApplication.logDebug("trackPurchase: ", purchase.toString());
	}

	/**
	 * IDs are stored as one comma-joined string, and null means nothing usable was saved. Example:
	 * "a,b" gives [a, b]. Copying into a new ArrayList makes the result growable, which
	 * queryInventory needs when it adds the subscription ID.
	 */
	public final ArrayList<String> loadSavedProductIds() {
		String prefKey = "KEY_SAVED_PRODUCT_IDS";
		if (!prefs.contains(prefKey)) return null;
		String productIds = prefs.getString(prefKey, null);
		if (productIds == null) return null;
		String[] productIdArray = productIds.split(",");
		if (productIdArray.length == 0) return null;
		ArrayList<String> productIdList = new ArrayList<String>(Arrays.asList(productIdArray));
		return productIdList;
	}

	/**
	 * Merges into the saved IDs instead of overwriting them: saved order is kept, new IDs are
	 * appended and duplicates are skipped. An ID containing a comma would come back split in two,
	 * and apply writes in the background.
	 */
	public final void saveProductIds(ArrayList<String> productIds) {
		if (productIds == null || productIds.size() == 0) return;
		ArrayList<String> productIdList = loadSavedProductIds();
		if (productIdList == null) {
			productIdList = new ArrayList<>();
		}
		for(String productId: productIds) {
			if (!productIdList.contains(productId)) productIdList.add(productId);
		}
		String value = org.apache.commons.lang3.StringUtils.join(productIdList, ",");
		prefs.edit().putString("KEY_SAVED_PRODUCT_IDS", value).apply();
	}

}
