/*
 * A timeline post built from JSON exactly as the base post is.
 */
package app.model;

import org.json.JSONObject;

public class TimelineShout extends TimelinePost {
    public TimelineShout() {

    }

    public TimelineShout(JSONObject nativeObject) {
        super(nativeObject);
    }
}
