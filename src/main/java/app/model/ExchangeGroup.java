/*
 * Adds an amount held, an icon, a description and a list of exchange options to the id and name
 * parsed by IdName.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeGroup extends IdName {
    public int havingAmount;
    public String icon;
    public String description;
    public ArrayList<ExchangeOption> exchanges;

    public ExchangeGroup(JSONObject object)
    {
        super(object);
        this.havingAmount = object.optInt("having_amount");
        this.icon = object.optString("icon");
        String temp = object.optString("description");
        // Each double space becomes a line break; for example, "a  b" becomes "a\nb".
        if(temp != null) temp = temp.replace("  ", "\n");
        this.description = temp;

        exchanges = new ArrayList<ExchangeOption>();
        JSONArray array = object.optJSONArray("exchanges");
        // A missing or non-array "exchanges" key leaves the list empty rather than null.
        for(int i = 0; array != null && i < array.length(); i++) {
            exchanges.add(new ExchangeOption(array.optJSONObject(i)));
        }
    }
}
