/*
 * A User with a phone number, whose id is given by the caller instead of being read from the JSON.
 */
package app.model;

import java.io.Serializable;

import app.log.SafeJsonObject;

public class PhoneUser extends User implements Serializable {
	public String telNumber;

	public PhoneUser()
	{
	}

	public PhoneUser(SafeJsonObject object, String id)
	{
		// Uses the id argument instead of the "id" or "user_id" keys.
		super(object, id);
		this.telNumber = object.optString("tel");
		object.optBoolean("extended");
	}
}
