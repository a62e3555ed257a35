/*
 * Holds one prefecture id and name read from JSON.
 */
package app.model;

import org.json.JSONObject;

public class Prefecture {
    public int id;
    public String name;

    public Prefecture(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
    }
}
