/*
 * Fetches a tel value from tel/get_tel and counts it down once per second, notifying TelListeners
 * of each new value and each tick. requestTel starts a call only when none is pending, and
 * requestListener clears the pending call on every outcome. On success it stores the values and
 * starts the Timer if it is not already running. When the countdown reaches zero it requests
 * again, so the cycle repeats until reset. The publicMe flag is persisted in SharedPreferences.
 */
package app.state;

import android.content.SharedPreferences;

import app.net.JsonClient;
import app.util.ApiClient;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TelSession {
    public int endRes;
    public int updateRes;
    public boolean limited;
    public boolean publicMe;
    public ArrayList<TelListener> callbacks;

    public SharedPreferences prefs;
    public ApiClient loader;
    public JsonClient request;
    public Timer timer;
    public String tel;

    public interface TelListener {
        void onTick(int remaining_res);
        void onTel(String tel);
    }

    public JsonClient.JsonCallback requestListener = new JsonClient.JsonCallback() {
        @Override
        public void onCancel() {
            // Clearing request on every outcome lets requestTel issue the next call. A cancel
            // leaves tel and the listeners untouched.
            request = null;
        }

        @Override
        public void onError() {
            request = null;
            tel = null;
            for (TelListener c: callbacks) {
                c.onTel(null);
            }
        }

        @Override
        public void onFailure(JSONObject json) {
            request = null;
            tel = null;
            for (TelListener c: callbacks) {
                c.onTel(null);
            }
        }

        @Override
        public void onSuccess(JSONObject json) {
            request = null;

            JSONObject res = null;
            try {
                // Only the first entry of tels is used. A missing or empty array throws, leaves
                // res null, and the method returns without notifying anyone.
                res = json.getJSONArray("tels").getJSONObject(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (res == null)
                return;

            synchronized(TelSession.this) {
                tel = res.optString("tel");
                // Five is added to the server value: end_res 30 gives 35 ticks before the next
                // request.
                endRes = 5 + res.optInt("end_res");
                updateRes = res.optInt("update_res");
                limited = res.optBoolean("limited");

                // A timer is created only when none is running, so a success during an active
                // countdown updates the values without adding a second task.
                if (timer == null) {
                    timer = new Timer();
                    timer.scheduleAtFixedRate(createTask(), 1000, 1000);
                }
            }

            for (TelListener c: callbacks) {
                c.onTel(tel);
            }
        }
    };

    public TelSession(ApiClient loader, SharedPreferences prefs) {
        this.prefs = prefs;
        this.loader = loader;

        request = null;
        callbacks = new ArrayList<>();
        timer = null;
        tel = null;

        publicMe = prefs.getBoolean("KEY_IS_PUBLIC_ME", false);
    }

    public void addCallback(TelListener callback) {
        if (callback == null)
            return;

        synchronized(this) {
            callbacks.remove(callback);
            callbacks.add(callback);
        }
    }

    public void reset() {
        synchronized(this) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            tel = null;
            endRes = 0;
            updateRes = 0;
            // Only the in-memory flag is cleared here; the stored preference keeps its value.
            publicMe = false;
        }
    }

    public int getRemaining() {
        return endRes;
    }

    public String getTel() {
        return tel;
    }

    public void requestTel() {
        if (request != null)
            return;

        request = loader.newTelSignedCall(null, "tel/get_tel");
        request.setCallback(requestListener);
        request.execute(false);
    }

    public boolean isUpdateRequired() {
        return updateRes > 0;
    }

    public boolean isPublicMe() {
        return publicMe;
    }

    public final TimerTask createTask() {
        return new TimerTask() {
            @Override
            public void run()
            {
                synchronized(TelSession.this) {
                    // A run that starts after reset, or after the countdown ended, sees timer null
                    // and does nothing.
                    if (timer == null)
                        return;
                    endRes--;
                    if (endRes <= 0) {
                        timer.cancel();
                        timer = null;

                        // requestTel runs on the Timer thread while holding the lock; its
                        // pending-request guard prevents overlapping calls.
                        requestTel();
                    }
                    else {
                        for (TelListener c: callbacks) {
                            c.onTick(endRes);
                        }
                    }

                    // updateRes counts down to zero alongside endRes, so isUpdateRequired stays
                    // true for that many ticks.
                    if (updateRes > 0)
                        updateRes--;
                }
            }
        };
    }

    public void removeCallback(TelListener callback) {
        if (callback == null)
            return;

        synchronized(this) {
            callbacks.remove(callback);
        }
    }

    public void setPublicMe(boolean publicMe) {
        // Unchanged values return early, so the preference is written only on a real change.
        if (this.publicMe == publicMe)
            return;

        this.publicMe = publicMe;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_IS_PUBLIC_ME", this.publicMe);
        editor.apply();
    }
}
