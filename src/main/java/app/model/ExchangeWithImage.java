/*
 * Extends ExchangeItem with a decoded Bitmap, a per-chip cost map read from JSON, and a lazy image
 * download. loadImage returns a cached bitmap at once, or starts one SignedHttpTask for the icon
 * URL. The task's callbacks clear imageLoader and, on success, store both the bytes and the
 * decoded bitmap. The loader field is shared state that marks a download in flight.
 */
package app.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.SparseIntArray;

import org.json.JSONArray;
import org.json.JSONException;

import app.log.SafeJsonObject;
import app.model2.ShopItem;
import app.net.SignedHttpTask;

public class ExchangeWithImage extends ExchangeItem {
    public Bitmap image;
    public SignedHttpTask imageLoader;
    public SparseIntArray chipCosts;

    public ExchangeWithImage(ExchangeItem item)
    {
        super(item);
        // Copies decode the copied bytes at once, so an item that was already downloaded needs no
        // new request.
        if(this.imageBytes != null) {
            image = BitmapFactory.decodeByteArray(this.imageBytes, 0, this.imageBytes.length);
        }
    }

    public ExchangeWithImage(SafeJsonObject object)
    {
        super(object);
        JSONArray chipArray = object.optJSONArray("chip");
        // Only this constructor creates chipCosts; the copy constructor leaves it null.
        chipCosts = new SparseIntArray();
        if(chipArray != null) {
            for(int i = 0; i < chipArray.length(); i++) {
                try {
                    SafeJsonObject chip = SafeJsonObject.fromJsonObject(chipArray.getJSONObject(i));
                    int chipId = -1;
                    // chip_id is read as text and parsed. A missing id gives "-1" and is skipped,
                    // and non-numeric text throws NumberFormatException.
                    if(chip != null) chipId = Integer.parseInt(chip.optString("chip_id", "-1"));
                    if(chipId >= 0) {
                        // getInt throws JSONException when "cost" is absent. The catch below then
                        // skips only this chip and the loop continues.
                        chipCosts.put(chipId, chip.getInt("cost"));
                    }
                } catch(JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public Bitmap getImage()
    {
        return image;
    }

    public void loadImage(Handler handler, final ShopItem.BitmapCallback callback)
    {
        // A cached bitmap is delivered at once, without a request.
        if(image != null) {
            if(callback != null) callback.onLoaded(image);
            return;
        }
        // A non-null loader means a download is already running. A second call then does nothing,
        // and its callback is never invoked.
        if(this.icon != null && this.imageLoader == null) {
            this.imageLoader = new SignedHttpTask(handler);
            this.imageLoader.setUrl(this.icon);
            this.imageLoader.setCallback(new SignedHttpTask.ResponseCallback() {
                @Override
                public void onCancel()
                {
                    // Clearing the loader on cancel or error lets a later loadImage call retry.
                    ExchangeWithImage.this.imageLoader = null;
                }

                @Override
                public void onError()
                {
                    ExchangeWithImage.this.imageLoader = null;
                }

                @Override
                public void handleResponse(byte[] data)
                {
                    // Cleared first, so a new loadImage is allowed once this response has arrived.
                    ExchangeWithImage.this.imageLoader = null;
                    if(data != null) {
                        ExchangeWithImage self = ExchangeWithImage.this;
                        self.imageBytes = data;
                        self.image = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                    // Runs even when data is null, passing whatever image is cached, which may be
                    // null.
                    if(callback != null) callback.onLoaded(ExchangeWithImage.this.image);
                }
            });
            this.imageLoader.execute(true);
        }
    }
}
