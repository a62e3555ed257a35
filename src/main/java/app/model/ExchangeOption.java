/*
 * Reads one exchange choice (id, name, icon, cost and whether it can be exchanged) from JSON,
 * using org.json defaults for missing keys.
 */
package app.model;

import org.json.JSONObject;

public class ExchangeOption {
    public int exchangeId;
    public String name;
    public String icon;
    public int cost;
    public boolean exchangeable;

    public ExchangeOption(JSONObject object)
    {
        this.exchangeId = object.optInt("exchange_id");
        this.name = object.optString("name");
        this.icon = object.optString("icon");
        this.cost = object.optInt("cost");
        this.exchangeable = object.optBoolean("exchangeable");
    }
}
