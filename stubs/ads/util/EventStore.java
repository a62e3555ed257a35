// Stand-in for the event store of the ad SDK that ads.event.EventQueue belongs to (no registry
// serves that SDK): a first-in first-out list of JSON events kept in a SharedPreferences file of
// the given name, so queued events survive a restart.
package ads.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class EventStore {
    private final SharedPreferences prefs;
    private final ArrayList<JSONObject> events = new ArrayList<>();

    private EventStore(SharedPreferences prefs) {
        this.prefs = prefs;
        try {
            JSONArray saved = new JSONArray(prefs.getString("events", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                events.add(saved.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static EventStore create(String name, Context context) {
        return new EventStore(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public synchronized void add(JSONObject event) {
        events.add(event);
        save();
    }

    /** The oldest event, left in the store until remove(); null when empty. */
    public synchronized JSONObject poll() {
        return events.isEmpty() ? null : events.get(0);
    }

    /** Removes the first event with the same content. */
    public synchronized void remove(JSONObject event) {
        String text = event.toString();
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i) == event || events.get(i).toString().equals(text)) {
                events.remove(i);
                save();
                return;
            }
        }
    }

    public synchronized int size() {
        return events.size();
    }

    private void save() {
        prefs.edit().putString("events", new JSONArray(events).toString()).apply();
    }
}
