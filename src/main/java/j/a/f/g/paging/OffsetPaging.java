/*
 * Offset-based paging read from JSON. A null wrapper leaves zero and false fields; otherwise limit
 * defaults to 20 and offset to 0.
 */
package j.a.f.g.paging;

import app.log.SafeJsonObject;

import org.json.JSONObject;

public class OffsetPaging {
    public int limit;
    public int offset;
    public boolean hasNext;

    public OffsetPaging(JSONObject jsonObject) {
        this(SafeJsonObject.fromJsonObject(jsonObject));
    }

    public int endOffset() {
        // Gives the offset to request next; for example, offset 40 with limit 20 gives 60.
        return this.offset + this.limit;
    }

    public OffsetPaging(SafeJsonObject data) {
        if(data == null) return;

        this.limit = data.optInt("limit", 20);
        this.offset = data.optInt("offset", 0);
        this.hasNext = data.optBoolean("has_next");
    }
}
