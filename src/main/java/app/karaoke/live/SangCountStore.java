/*
 * Keeps a per-room counter in SharedPreferences as one JSON array of objects with "room_id" and
 * "count", stored under a single key. Each static helper wraps the given preferences in a new
 * store and calls one instance method. Every method reads the whole array, works on it, and writes
 * it back through saveRecords, which removes the key once the array is empty. A missing value
 * reads as zero entries, and parse errors are only printed.
 */
package app.karaoke.live;

import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.CommonUtils;

public class SangCountStore {
    public SharedPreferences prefs;

    public SangCountStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static void keepRooms(SharedPreferences prefs, ArrayList<Integer> listRoomId) {
        SangCountStore ls = new SangCountStore(prefs);
        ls.filterRooms(listRoomId);
    }

    public static int getSangCount(SharedPreferences prefs, int roomId) {
        SangCountStore ls = new SangCountStore(prefs);
        return ls.getCount(roomId);
    }

    public static void increaseSangCount(SharedPreferences prefs, int roomId) {
        SangCountStore ls = new SangCountStore(prefs);
        ls.increment(roomId);
    }

    /**
     * Keeps only the entries whose room_id is in listRoomId; the int is boxed, so contains
     * compares by value. If no entry survives, saveRecords removes the key, and nothing is written
     * when the key is absent to begin with.
     */
    public final void filterRooms(ArrayList<Integer> listRoomId) {
        String value = prefs.getString("KEY_KARAOKE_SANG_COUNT", null);
        if(CommonUtils.isEmpty(value)) return;

        try {
            JSONArray arr = new JSONArray();
            JSONArray old = new JSONArray(value);
            for(int i=0; i<old.length(); i++) {
                JSONObject obj = old.getJSONObject(i);
                // Entries without a room_id read as 0, so they survive only when 0 is in the list.
                int roomId = obj.optInt("room_id",0);
                if(listRoomId.contains(roomId)) {
                    arr.put(obj);
                }
            }

            saveRecords(arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final int getCount(int roomId) {
        String value = prefs.getString("KEY_KARAOKE_SANG_COUNT", null);
        if(CommonUtils.isEmpty(value)) return 0;

        try {
            JSONArray arr = new JSONArray(value);
            for(int i=0; i<arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                int id = item.optInt("room_id",0);
                if(roomId == id) {
                    // The first matching entry wins, and a missing count reads as 0.
                    return item.optInt("count");
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public final void increment(int roomId) {
        boolean needAdd = true;
        String value = prefs.getString("KEY_KARAOKE_SANG_COUNT", null);
        if(CommonUtils.isEmpty(value)) value = "[]";
        try {
            JSONArray arr = new JSONArray(value);
            // The loop does not stop at a match, so a room_id stored twice would have each copy
            // bumped. E.g. [{room_id:7,count:2}] becomes count 3 for room 7, while room 9 appends
            // {room_id:9,count:1}.
            for(int i=0; i<arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);

                int id = item.optInt("room_id",0);
                if(roomId == id) {
                    needAdd = false;

                    int count = item.optInt("count",0) + 1;
                    item.put("count", count);
                    arr.put(i, item);
                }
            }
            if(needAdd) {
                JSONObject item = new JSONObject();
                item.put("room_id", roomId);
                item.put("count",1);
                arr.put(item);
            }
            saveRecords(arr);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty array clears the key instead of storing an empty array, so readers see no
     * value at all. Writes go through apply, so they are saved asynchronously.
     */
    public final void saveRecords(JSONArray arr) {
        if(arr == null || arr.length() == 0) {
            prefs.edit().remove("KEY_KARAOKE_SANG_COUNT").apply();
            return;
        }
        prefs.edit().putString("KEY_KARAOKE_SANG_COUNT", arr.toString()).apply();
    }
}
