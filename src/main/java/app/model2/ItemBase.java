/*
 * Holds the item fields shared by the model classes, filled from a JSON object, a shop item or
 * another item. The JSONObject constructor wraps its input and reuses the SafeJsonObject path, and
 * imageBytes is carried along only by the copy constructor.
 */
package app.model2;

import java.io.Serializable;

import org.json.JSONObject;

import app.log.SafeJsonObject;

public class ItemBase
	implements Serializable {

	public String	name;
	public String	description;
	public int		chipId;
	public int		score;
	public int		point;
	public int		count;
	public int		limit;
	public String	icon;
	public byte[]	imageBytes;


	/**
	 * The result can be negative. For example, limit 0 and count 3 give -3, and every constructor
	 * except the copy one sets limit to 0.
	 */
	public int getRemaining() {
		return limit - count;
	}


	public String getIcon() {
		return icon;
	}


	public ItemBase ( SafeJsonObject item ) {
		name		= item.optString("name");
		description = item.optString("description");
		// Double spaces in the text are turned into line breaks.
		if (description != null)
			description = description.replace("  ", "\n");
		// chip_id is read as a string and then parsed, so a non-numeric value throws
		// NumberFormatException.
		chipId		= Integer.parseInt(item.optString("chip_id", "0"));
		score		= item.optInt("score");
		point		= item.optInt("point");
		count		= item.optInt("count");
		limit		= 0;
		icon		= item.optString("icon");
		imageBytes	= null;
	}


	public ItemBase ( JSONObject item ) {
		this(SafeJsonObject.fromJsonObject(item));
	}


	public ItemBase ( ShopItem item ) {
		name		= item.name;
		chipId		= item.chipId;
		score		= item.score;
		count		= 0;
		limit		= 0;
		icon		= item.getIconUrl();
		imageBytes	= null;
	}


	/**
	 * A null source leaves every field at its default. description and point are not copied.
	 */
	public ItemBase ( ItemBase item ) {
		if (item != null) {
			name		= item.name;
			chipId		= item.chipId;
			score		= item.score;
			count		= item.count;
			limit		= item.limit;
			icon		= item.icon;
			imageBytes	= item.imageBytes;
		}
	}

}
