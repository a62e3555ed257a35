/*
 * Holds one chat message's icon URL, chip image, label, id and HTML, plus decoded bitmaps for the
 * two images. The text fields are filled from JSON or from a ShopItem.
 */
package app.model;

import android.graphics.Bitmap;

import org.json.JSONObject;

import app.model2.ShopItem;

public class ChatData
{
	public String receivedIcon;
	public String chipImage;
	public String chipLabel;
	public String html;
	public int chipId;

	public Bitmap receivedIconBitmap;
	public Bitmap chipBitmap;

	public ChatData()
	{
		receivedIconBitmap = null;
		chipBitmap = null;
		receivedIcon = null;
		chipImage = null;
		chipLabel = null;
		chipId = 0;
	}

	/***
	 * 項目の内容を反映したチャットを作る。
	 * @param post 出典となる項目
	 */
	public ChatData(ShopItem post)
	{
		// this() runs first and leaves the fields null, so applyMessage's null checks always take
		// the item's icon and chip image here.
		this();
		applyMessage(post);
	}

	public boolean hasBitmaps()
	{
		// Reports true only when both images have been decoded.
		return (receivedIconBitmap != null && chipBitmap != null);
	}

	public void loadFromJson(JSONObject object)
	{
		if(object != null) {
			// Missing keys become "" rather than null, and a later applyMessage then keeps those
			// empty values.
			this.receivedIcon = object.optString("received_icon");
			this.chipImage = object.optString("chip_image");
			this.chipId = object.optInt("chip_id");
			this.html = object.optString("html");
		}
	}

	public void applyMessage(ShopItem post)
	{
		this.chipId = post.chipId;
		// Icon and chip image fill only unset fields. Chip id, HTML and label are always
		// overwritten.
		if(this.receivedIcon == null) this.receivedIcon = post.getIconUrl();
		if(this.chipImage == null) this.chipImage = post.chipImage;
		this.html = post.html;
		this.chipLabel = post.name;
	}
}
