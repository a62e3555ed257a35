/*
 * Holds a chip notice parsed from JSON. It keeps the chip id and target user on top of the user
 * and timestamp that UserEvent reads.
 */
package app.model.user;

import org.json.JSONObject;

public class ChipNotice extends UserEvent {
    public int chipId;
    public String targetUserId;
    public boolean enabled = true;

    public ChipNotice() { }

    public ChipNotice(JSONObject jsonObject) {
        super(jsonObject);
        this.chipId = jsonObject.optInt("chip_id");
        this.targetUserId = jsonObject.optString("target_user_id");
    }
}
