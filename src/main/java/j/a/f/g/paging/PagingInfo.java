package j.a.f.g.paging;

import app.log.SafeJsonObject;

import org.json.JSONObject;

public class PagingInfo {
    public boolean hasNext;

    public PagingInfo(JSONObject jsonObject) {
        this(SafeJsonObject.fromJsonObject(jsonObject));
    }

    public PagingInfo(SafeJsonObject data) {
        // Null data leaves hasNext at its field default of false.
        if(data == null) return;

        // Only has_next is kept; the other paging values are read and ignored.
        data.optInt("limit", 20);
        data.optInt("min_offset_id", 0);
        data.optInt("max_offset_id", 0);
        this.hasNext = data.optBoolean("has_next", false);
    }
}
