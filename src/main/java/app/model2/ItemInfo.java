/*
 * Describes a shop item parsed from a server JSON object: top-level fields, a nested user object
 * giving the remaining expiry, a nested content object with texts, images and a token, and an
 * exchange array of requirements. Most fields are final, while the expiry values, icon and image
 * bytes stay writable for later updates. isExchangeable checks each exchange requirement against
 * what the user holds.
 */
package app.model2;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.log.SafeJsonObject;

public class ItemInfo
		implements Serializable {

	public enum ItemType {
		POINT, CHIP, INAPP
	}


	public enum PurchaseResult {
		FAILED, COMPLETED, NOT_ENOUGH_POINTS, ALREADY_PURCHASED, NOT_ENOUGH_CHIPS, OVER_LIMIT
	}


	/**
	 * One exchange requirement, pairing the count needed with the count the user holds
	 * (user_hold).
	 */
	public class Exchange {

		public int		count;
		public int		userHold;
		public String	url;

		public Exchange ( JSONObject exchange ) {
			SafeJsonObject exchangeObj;

			exchangeObj = SafeJsonObject.fromJsonObject(exchange);

			exchangeObj.optInt("chip_id");
			count		= exchangeObj.optInt("count");
			userHold	= exchangeObj.optInt("user_hold");
			url			= exchangeObj.optString("url");
		}

	}


	public final ItemType					type;
	public final boolean					special;
	public final String						itemId;
	public final String						categoryId;
	public final String						productId;
	public final String						name;
	public final String						listIcon;
	public final String						description;
	public final String						confirmationText;
	public final String						token;
	public final int						chipId;
	public final int						point;

	public final String						chipImage;
	public final String						html;

	public int								expireSeconds;
	public long								expireAt;
	public final int						expire;
	public final int						score;
	public final boolean					ticketAvailable;

	public final ArrayList<Exchange>		exchanges;

	public String icon;
	public byte[] imageBytes;


	/**
	 * Starts as true and stops at the first entry whose count exceeds userHold, so an empty list
	 * yields true. For example, count 3 with userHold 2 gives false.
	 */
	public boolean isExchangeable () {
		Exchange e;
		boolean x;

		x = true;
		for ( int i = 0; x && i < exchanges.size(); i++ ) {
			e = exchanges.get(i);
			if ( e.count > e.userHold )
				x = false;
		}

		return x;
	}


	public String getIcon() {
		return icon;
	}


	/**
	 * A null array keeps the current list, and any other array replaces it entry by entry.
	 */
	public void setExchanges ( JSONArray exchange ) {
		Exchange		e;

		if ( exchange == null )
			return;

		exchanges.clear();
		for ( int i = 0; i < exchange.length(); i++ ) {
			e = new Exchange(exchange.optJSONObject(i));
			exchanges.add(e);
		}
	}


	/**
	 * True only for the four ids listed. Such items use the signed shop endpoints in ShopItem.
	 */
	public static boolean isSpecialId (int id) {
		boolean x = false;

		switch (id) {
			case 100001:
			case 100002:
			case 100003:
			case 100004:
				x = true;
				break;
		}

		return  x;
	}


	public ItemInfo( SafeJsonObject item, long acquired ) {
		final String typeStr;

		itemId			= item.optString("item_id");
		categoryId		= item.optString("category_id");
		productId		= item.optString("product_id", null);
		name			= item.optString("name");
		point			= item.optInt("point");
		expire			= item.optInt("expire");
		score			= item.optInt("score");
		icon			= item.optString("icon");
		typeStr			= item.optString("type");
		// A missing or unknown type falls back to POINT.
		if ( "chip".equals(typeStr) )
			type		= ItemType.CHIP;
		else if ( "inapp".equals(typeStr) )
			type	= ItemType.INAPP;
		else
			type		= ItemType.POINT;

		// When the wrapped user object is null, expireSeconds stays 0.
		JSONObject user = SafeJsonObject.fromJsonObject(item.optJSONObject("user"));
		if ( user != null ) {
			expireSeconds	= user.optInt( "expire" );
		} else {
			expireSeconds	= 0;
		}

		SafeJsonObject content;

		content = SafeJsonObject.fromJsonObject(item.optJSONObject("content"));
		if ( content != null ) {
			String text;

			text				= content.optString( "description" );
			// Double spaces become line breaks, as in ItemBase.
			description			= ( text != null ? text.replace("  ", "\n") : text );
			text				= content.optString( "confirmation_dialog_text" );
			confirmationText	= ( text != null ? text.replace("  ", "\n") : text );
			content.optString( "expiration_dialog_text" );
			token				= content.optString("token");

			chipId			= content.optInt( "chip_id" );
			listIcon		= content.optString( "list_icon" );
			chipImage		= content.optString( "chip_image" );
			html			= content.optString("html");
		} else {
			description			= null;
			confirmationText	= null;
			token				= null;
			chipId				= 0;
			listIcon			= null;
			chipImage			= null;
			html				= null;
		}

		ticketAvailable	 = item.optBoolean( "ticket_available" );

		// The list is created before setExchanges so that method can clear and fill it. It stays
		// empty when there is no exchange key.
		exchanges = new ArrayList<>();
		if ( item.has( "exchange" ) ) {
			setExchanges( item.optJSONArray( "exchange" ) );
		}

		// item_id must parse as an int, otherwise NumberFormatException is thrown and the object
		// is not built.
		special = isSpecialId(Integer.parseInt(itemId));
	}

}
