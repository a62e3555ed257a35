/*
 * Base holder for an integer id and a name read from the "id" and "name" JSON keys.
 */
package app.model;

import org.json.JSONObject;

public class IdName {
	public int id;
	public String name;

	public IdName(JSONObject obj)
	{
		this.id = obj.optInt("id");
		this.name = obj.optString("name");
	}
}
