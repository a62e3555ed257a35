/*
 * Holds one banner read from a JSON object; a missing key gives an empty string for the text
 * fields or zero for the sizes.
 */
package app.model;

import org.json.JSONObject;

public class Banner {
    public String title;
    public String url;
    public String image;
    public int width;
    public int height;

    public Banner(JSONObject json) {
        title = json.optString("title");
        url = json.optString("url");
        image = json.optString("image");
        width = json.optInt("width");
        height = json.optInt("height");
    }
}
