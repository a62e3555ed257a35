/*
 * Keeps per-item expiry times in seconds on the SystemClock.elapsedRealtime clock, which counts
 * from device boot. Each item lives in a Counter whose count holds the item id and whose timestamp
 * holds the expiry second. addItem creates or extends an entry, load feeds JSON entries through
 * it, and remainingSeconds measures against the same clock.
 */
package app.state;

import android.os.SystemClock;

import app.model.Counter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 아이템 만료 시간 저장 (초 단위).
 */
public class ExpiryRegistry {
    public static ExpiryRegistry instance;

    public ArrayList<Counter> items = new ArrayList<>();

    public ExpiryRegistry() {
    }

    public static ExpiryRegistry getInstance() {
        if (instance == null) {
            instance = new ExpiryRegistry();
        }
        return instance;
    }

    public long remainingSeconds(int itemId) {
        Counter item = findItem(itemId);
        if (item == null) {
            return 0;
        }
        long nowSec = SystemClock.elapsedRealtime() / 1000;
        // The result is clamped at zero, so expired and unknown items both report 0.
        return Math.max(0, item.timestamp - nowSec);
    }

    public void addItem(int itemId, long durationSeconds) {
        Counter item = findItem(itemId);
        if (item == null) {
            item = new Counter(itemId);
            items.add(item);
        }

        long nowSec = SystemClock.elapsedRealtime() / 1000;
        long keepAt = nowSec + durationSeconds;
        // Expiry only ever moves later: with a stored 100, now at 50 and a duration of 20, keepAt
        // is 70 and the entry stays at 100.
        if (item.timestamp < keepAt) {
            item.timestamp = keepAt;
        }
    }

    public void load(JSONArray array) {
        if (array == null) {
            return;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null || !item.has("item_id") || !item.has("expire")) {
                continue;
            }

            // Entries that are not objects or lack either key are skipped. The expire value is
            // used as a duration in seconds counted from now.
            addItem(item.optInt("item_id"), item.optInt("expire"));
        }
    }

    public void removeItem(int itemId) {
        for (int i = 0; i < items.size(); i++) {
            Counter item = items.get(i);
            if (item.count == itemId) {
                items.remove(i);
                // Stepping the index back rechecks the shifted element, so every entry with this
                // id is removed.
                i--;
            }
        }
    }

    public Counter findItem(int itemId) {
        for (Counter item : items) {
            if (item.count == itemId) {
                return item;
            }
        }
        return null;
    }
}
