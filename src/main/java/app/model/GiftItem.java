/*
 * Holds one gift's id, name, icon, description and point value, built either empty or from server
 * JSON whose missing keys fall back to the optInt and optString defaults.
 */
package app.model;

import android.content.res.Resources;

import java.io.Serializable;

import org.json.JSONObject;

import yudo.work.saitosan.R;

public class GiftItem implements Serializable {
    public int itemId;
    public String name;
    public String icon;
    public String description;
    public int point;

    public static GiftItem empty() {
        GiftItem result = new GiftItem();
        result.itemId = 0;
        return result;
    }

    public GiftItem() {

    }

    public GiftItem(Resources resources, JSONObject json) {
        itemId = json.optInt("id");
        name = json.optString("name");
        icon = json.optString("icon");
        point = json.optInt("point");

        // Only id 1001 gets a description from resources; every other item keeps description null.
        if (itemId == 1001) {
            description = resources.getString(R.string.timeline_emotion_shout_description);
        }
    }
}
