/*
 * Holds an item whose icon can be downloaded once and decoded into a bitmap that is kept in
 * memory. loadBitmap issues the download. Copying from another ItemBase decodes that item's stored
 * image bytes straight away.
 */
package app.model2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.Serializable;

import org.json.JSONObject;

import app.log.SafeJsonObject;
import app.net.JsonClient;
import app.net.SignedHttpTask;

public class BitmapItem
		extends ItemBase
		implements Serializable {
	
	public transient JsonClient	request;
	public transient Bitmap		bitmap;
	
	
	/**
	 * Hands an already decoded bitmap to the callback at once. Otherwise it starts a download only
	 * when an icon URL exists and no request is pending, so a second call during a download does
	 * nothing and gets no callback. Errors and cancels clear the request without telling the
	 * callback, which lets a later call try again.
	 */
	public void loadBitmap(Handler handler, final ShopItem.BitmapCallback callback) {
		if (bitmap != null) {
			if (callback != null)
				callback.onLoaded(bitmap);
		} else if (icon != null && request == null) {
			request = new JsonClient(handler);
			request.setUrl(icon);
			request.setCallback(new SignedHttpTask.ResponseCallback(null) {
				@Override
				public void onError() {
					request = null;
				}
				@Override
				public void onCancel() {
					request = null;
				}
				@Override
				public void handleResponse(byte[] data) {
					// The callback runs even when no data arrived, and it gets null in that case
					// or when decoding fails.
					request = null;
					if (data != null) {
						imageBytes = data;
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
				if (callback != null)
					callback.onLoaded(bitmap);
				}
			});
			request.execute(true);
		}
	}
	
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	
	public BitmapItem(SafeJsonObject json) {
		super(json);
	}
	
	public BitmapItem(JSONObject item) {
		super(item);
	}
	
	public BitmapItem(ShopItem item) {
		super(item);
	}
	
	public BitmapItem(ItemBase item) {
		super(item);
		if (imageBytes != null)
			bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
	}
	
}
