/*
 * An item built from JSON that also records whether it can be exchanged, false when the key is
 * absent.
 */
package app.model2;

import java.io.Serializable;

import org.json.JSONObject;

public class ExchangeableItem extends ItemBase
		implements Serializable {

	public boolean exchangeable;


	public ExchangeableItem(JSONObject item) {
		super(item);
		exchangeable = item.optBoolean("is_exchangeable", false);
	}

}
