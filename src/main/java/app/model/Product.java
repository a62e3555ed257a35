/*
 * Parses a purchasable product's id, title, description, price text, icon and stock limits from
 * JSON. It exposes them through getters.
 */
package app.model;

import org.json.JSONObject;

public class Product {
	public String productId;
	public String title;
	public String description;
	public String price;
	public String icon;
	public boolean limited;
	public int remainCount;

	public Product(JSONObject object)
	{
		String temp;

		this.productId = object.optString("product_id");
		this.title = object.optString("title");

		temp = object.optString("description");
		// Each double space becomes a newline for display.
		if(temp != null) temp = temp.replace("  ", "\n");
		this.description = temp;

		this.price = object.optString("price");
		this.icon = object.optString("icon");
		this.limited = object.optBoolean("limited");
		this.remainCount = object.optInt("remain_count");
	}

	public String getDescription() { return description; }

	public String getIcon() { return icon; }

	public String getTitle() { return title; }
	public String getProductId() { return productId; }
	public String getPrice() { return price; }

	public boolean hasIcon()
	{
		// An empty URL counts as no icon, and a missing key reads as "".
		return (icon != null && icon.length() > 0);
	}

	/**
	 * Replaces the price text, which lets a caller override the value parsed from JSON.
	 */
	public void setPrice(String newPrice)
	{
		this.price = newPrice;
	}
}
