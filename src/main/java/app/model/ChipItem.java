/*
 * Holds a chip id and count read from JSON, zero when missing.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ChipItem implements Serializable {
    public int chipId;
    public int count;

    public ChipItem() {}

    public ChipItem(JSONObject json) {
        chipId = json.optInt("chip_id");
        count = json.optInt("count");
    }
}
