package app.ad.listener;

import org.json.JSONObject;

/**
 * Delivers one JSONObject result through onResult.
 */
public interface JsonCallback {
    void onResult(JSONObject json);
}
