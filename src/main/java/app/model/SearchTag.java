/*
 * Reads one user search tag's id and name from JSON.
 */
package app.model;

import org.json.JSONObject;

/**
 * ユーザー検索タグ
 */
public class SearchTag {
	public int id;
	public String name;

	public SearchTag(JSONObject obj)
	{
		this.id = obj.optInt("id");
		this.name = obj.optString("name");
	}
}
