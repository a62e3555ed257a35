/*
 * A process-wide queue that stores outgoing tracking requests in an EventStore and sends them one
 * at a time on a Handler. The static send methods fill URL placeholders, add an event (URL,
 * method, optional POST body) to the store and post the send runnable. processQueue takes the next
 * event unless a request is in flight, the queue is paused or the network is down, then
 * sendCurrentEvent issues the HTTP request. The response callback either finishes the event and
 * posts the next one, or goes through handleSendFailure, which schedules retries with a growing
 * delay. init must run before any other static method, because it creates the handler, store and
 * params map.
 */
package ads.event;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import ads.device.DeviceInfo;
import ads.log.Logger;
import ads.http.HttpRequest;
import ads.http.HttpRequestConfig;
import ads.http.HttpResponse;
import ads.util.EventStore;
import ads.util.HandlerUtils;
import ads.util.Prefs;
import ads.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EventQueue {
    /**
     * Spacing, in seconds, between two sends of the same event; processQueue turns it into 3000 ms
     * with the default.
     */
    public static int minIntervalSec = 3;
    /**
     * Used by sendCurrentEvent when the stored event has no sendType.
     */
    public static String defaultSendType = "GET";

    public Context appContext;

    /**
     * Created once by init and kept if init runs again, so queued events are not lost.
     */
    public EventStore eventStore = null;
    /**
     * RUNNING marks a request or retry in progress and makes processQueue return at once; PAUSE
     * blocks processQueue and retryEvent.
     */
    public State state;
    public int maxRetries = 5;
    /**
     * handleSendFailure waits retryFactor * count² seconds before each retry, so the default 30
     * gives 0, 30, 120, 270 and 480 seconds for counts 0 to 4.
     */
    public int retryFactor = 30;

    /**
     * Stamped at each send attempt and cleared by reset; processQueue compares against it to
     * throttle repeats.
     */
    public long lastSendTime = 0;

    /**
     * The event being sent; it stays set through retries until finishCurrentEvent removes it.
     */
    public JSONObject currentEvent;
    public Handler handler;
    /**
     * Read only when the handler is first created and by the runnable getters, so it must be set
     * before init.
     */
    public boolean useMainLooper;

    /**
     * Placeholder-to-value pairs applied by buildUrl; init replaces it with an empty map each time
     * it runs.
     */
    public HashMap<String, String> params;
    public SendListener listener;

    /**
     * One shared instance, so pause can cancel it with removeCallbacks.
     */
    public Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchQueue(EventQueue.this);
        }
    };

    public Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchRetry(EventQueue.this);
        }
    };

    /**
     * onUrlReady fires before each send attempt, onUrlSent reports the decoded URL with the
     * outcome, and onRetryUrl gives the stored retry count.
     */
    public interface SendListener {
        void onUrlReady(String url);
        void onUrlSent(String url, boolean success);
        void onRetryUrl(String url, int count);
    }

    public enum State {
        IDLE, RUNNING, PAUSE
    }

    public static EventQueue getInstance() {
        return SingletonHolder.getInstance();
    }

    public EventQueue() {
    }

    /**
     * Holder class: INSTANCE is built when getInstance first touches this class.
     */
    public static class SingletonHolder {
        public static final EventQueue INSTANCE = new EventQueue();

        public static EventQueue getInstance() {
            return INSTANCE;
        }
    }

    public static void init(Context appContext) {
        EventQueue instance = getInstance();
        instance.appContext = appContext;
        instance.state = State.IDLE;
        instance.handler = instance.getHandler();
        instance.params = new HashMap<>();

        // Keeps an existing store so a second init does not replace queued events.
        if (instance.eventStore == null) {
            instance.eventStore = EventStore.create("event", appContext);
        }

        // A nonzero stored retry count means an event was still being retried, so it is loaded as
        // current and is sent before newer ones.
        if (instance.hasPendingRetry()) {
            instance.currentEvent = instance.getNextEvent();
        }
    }

    public static void setListener(SendListener listener) {
        EventQueue instance = getInstance();
        instance.listener = listener;
    }

    public static void dispatchQueue(EventQueue instance) {
        instance.processQueue();
    }

    /**
     * Placeholders are filled now, so __SDK_TIME__ holds the enqueue time, not the send time.
     */
    public static void sendEvent(String url) {
        EventQueue instance = getInstance();
        sendRequest("GET", instance.buildUrl(url), null, null);
    }

    /**
     * The body is stored under the caller's key, but getParamString and isSameEvent read only
     * "pramString", so only that key acts as the POST body. Any sendType other than "GET" is later
     * sent as POST.
     */
    public static void sendRequest(String sendType, String url, String key, String value) {
        EventQueue instance = getInstance();

        Map<String, String> map = new HashMap<>();
        map.put("sendType", sendType);
        map.put("url", url);

        if (sendType.equals("POST") && StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
            map.put(key, value);
        }

        instance.eventStore.add(new JSONObject(map));
        // Enqueueing always posts a send, which runs processQueue on the handler's thread.
        instance.handler.post(instance.getSendRunnable());
    }

    public static void sendEventWithParams(String url, HashMap<String, String> params) {
        EventQueue instance = getInstance();
        // Caller params are applied after buildUrl, so they only reach tokens that the instance
        // params and fixed tokens left in place.
        sendRequest("GET", instance.replaceParams(instance.buildUrl(url), params), null, null);
    }

    /**
     * A response already in flight still arrives; finishCurrentEvent then removes the event but
     * posts nothing while paused.
     */
    public static void pause() {
        EventQueue instance = getInstance();
        instance.handler.removeCallbacks(instance.sendRunnable);
        instance.handler.removeCallbacks(instance.retryRunnable);
        instance.state = State.PAUSE;
    }

    public static void dispatchRetry(EventQueue instance) {
        instance.retryEvent();
    }

    public static void resume() {
        EventQueue instance = getInstance();
        // With a stored retry count, resume re-enters the failure path, which bumps the count
        // again and schedules a retry instead of a plain send.
        if (instance.hasPendingRetry()) {
            instance.handleSendFailure();
        } else {
            instance.state = State.IDLE;
            instance.handler.post(instance.sendRunnable);
        }
    }

    public static void reset() {
        EventQueue instance = getInstance();
        // A zero lastSendTime means the next event is never throttled.
        instance.lastSendTime = 0;
        instance.state = State.IDLE;
    }

    public static void onSendSuccess(EventQueue instance) {
        instance.finishCurrentEvent();
    }

    public static void onSendFailure(EventQueue instance) {
        instance.handleSendFailure();
    }

    /**
     * Dropping the event and zeroing the retry count lets the next event start at count 0 and
     * without delay.
     */
    public final void finishCurrentEvent() {
        removeCurrentEvent();
        Prefs.putInt(appContext, "GlossomAdsLibrary", "eventRetry", 0);

        if (state == State.PAUSE) {
            return;
        }

        state = State.IDLE;
        handler.post(getSendRunnable());
    }

    /**
     * Returns the held event first, so an event that was not finished is sent again rather than
     * skipped; returns null when the store is empty.
     */
    public final synchronized JSONObject getNextEvent() {
        if (currentEvent != null) {
            return currentEvent;
        }

        JSONObject event = null;
        if (eventStore.size() > 0) {
            event = eventStore.poll();
        }

        return event;
    }

    public final void removeCurrentEvent() {
        if (currentEvent != null) {
            eventStore.remove(currentEvent);
            currentEvent = null;
        }
    }

    public final void sendCurrentEvent() {
        // The timestamp is set before the request so processQueue can throttle an immediate resend
        // of this event.
        lastSendTime = System.currentTimeMillis();

        String url = getUrl();
        String pramString = getParamString();

        if (listener != null) {
            listener.onUrlReady(url);
        }

        Logger.log("sQueue urlStr : " + url);
        // An empty URL cannot be sent; it is reported as failed and finished so the queue moves
        // on.
        if (StringUtils.isEmpty(url)) {
            if (listener != null) {
                String decodedUrl = StringUtils.decode(url);

                if (decodedUrl != null)
                    listener.onUrlSent(decodedUrl, false);
                else
                    Logger.log("send finish event failed. decoded url is null");
            }

            finishCurrentEvent();
            return;
        }

        String sendType = getSendType();
        if (StringUtils.isEmpty(sendType))
            sendType = defaultSendType;

        HttpRequest config;

        if (appContext != null) {
            if ("GET".equals(sendType)) {
                config = new HttpRequest(appContext, getSendCallback(), url,
                        HttpRequestConfig.HttpMethod.GET, 60000, 60000);
            } else {
                config = new HttpRequest(appContext, getSendCallback(), url,
                        HttpRequestConfig.HttpMethod.POST, pramString, 60000, 60000);
            }

            // A false result is a failure to start the request; it is not counted as a retry but
            // resent after 1000 ms through processQueue.
            boolean success = config.execute();

            if (!success) {
                if (listener != null) {
                    String decodedUrl = StringUtils.decode(url);

                    if (decodedUrl != null)
                        listener.onUrlSent(decodedUrl, false);
                    else
                        Logger.log("send finish event failed. decoded url is null");
                }

                config.cancel();
                // IDLE is required here, or processQueue would see RUNNING and never resend.
                state = State.IDLE;

                HandlerUtils.postDelayed(handler, getSendRunnable(), 1000L);
            }
        }
    }

    /**
     * Built lazily once and reused for every request.
     */
    public HttpRequestConfig.ResponseCallback sendCallback;

    public final HttpRequestConfig.ResponseCallback getSendCallback() {
        if (sendCallback == null) {
            sendCallback = new HttpRequestConfig.ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    // Success needs both a non-failed response and a body. A failure with a URL
                    // goes to the retry path; a failure without one is reported and finished,
                    // which drops the event.
                    if (!response.isFailed() && response.hasResponse()) {
                        if (getListener(EventQueue.this) != null) {
                            String decodedUrl = StringUtils.decode(response.getUrl());
                            if (decodedUrl != null) {
                                getListener(EventQueue.this).onUrlSent(decodedUrl, true);
                            } else
                                Logger.log("send finish event failed. decoded url is null");
                        }

                        Logger.log("send event url = " + StringUtils.decode(response.getUrl()));
                        onSendSuccess(EventQueue.this);
                    } else {
                        String reason = response.getReason();
                        Logger.log("failed to send event url = " + StringUtils.decode(response.getUrl()) + ", reason = " + reason);
                        if (StringUtils.isNotEmpty(response.getUrl())) {
                            onSendFailure(EventQueue.this);
                        } else {
                            if (getListener(EventQueue.this) != null) {
                                String decodedUrl = StringUtils.decode(response.getUrl());
                                if (decodedUrl != null) {
                                    getListener(EventQueue.this).onUrlSent(decodedUrl, false);
                                } else
                                    Logger.log("send finish event failed. decoded url is null");
                            }

                            onSendSuccess(EventQueue.this);
                        }
                    }
                }
            };
        }

        return sendCallback;
    }

    public static SendListener getListener(EventQueue instance) {
        return instance.listener;
    }

    /**
     * Without a network the method returns before changing the count, and a RUNNING state goes
     * back to IDLE. The event then waits for the next resume() or send.
     */
    public final void handleSendFailure() {
        if (!StringUtils.isNetworkAvailable(appContext)) {
            if (state == State.RUNNING)
                state = State.IDLE;
            return;
        }

        state = State.RUNNING;
        // The count is read before the increment, so the first failure retries at once (0 s), the
        // second after 30 s, and after five failures (count 5 = maxRetries) the event is reported
        // failed and dropped.
        int retryCount = getRetryCount();
        incrementRetryCount();

        if (retryCount < maxRetries) {

            if (!StringUtils.isNetworkAvailable(appContext))
                return;

            int delay = retryFactor * (retryCount * retryCount) * 1000;
            Logger.log("wait before retry event(" + (delay / 1000) + " sec)");
            HandlerUtils.postDelayed(handler, getRetryRunnable(), delay);
        } else {
            if (listener != null) {
                String decodedUrl = StringUtils.decode(getUrl());
                if (decodedUrl != null) {
                    listener.onUrlSent(decodedUrl, false);
                } else
                    Logger.log("send finish event failed. decoded url is null");
            }

            finishCurrentEvent();
        }
    }

    /**
     * Defaults to 0 when nothing was stored; the value is shared by every event, since only one is
     * current at a time.
     */
    public final int getRetryCount() {
        return Prefs.getInt(appContext, "GlossomAdsLibrary", "eventRetry", 0);
    }

    public final boolean hasPendingRetry() {
        return getRetryCount() > 0;
    }

    public final void incrementRetryCount() {
        int retryCount = getRetryCount() + 1;
        Prefs.putInt(appContext, "GlossomAdsLibrary", "eventRetry", retryCount);
    }

    /**
     * GET events match on URL only; other types must also match the stored body.
     */
    public final boolean isSameEvent(JSONObject event) {
        if (event == null || currentEvent == null)
            return false;

        String pramString = getParamString();

        String sendType = getSendType();
        if (StringUtils.isEmpty(sendType) || "GET".equals(sendType)) {
            return event.optString("url", "").equals(getUrl());
        } else {
            return event.optString("url", "").equals(getUrl())
                    && event.optString("pramString", "").equals(getParamString());
        }
    }

    /**
     * Instance params are applied first, then the fixed tokens, each value encoded with
     * StringUtils.encode; __SDK_TIME__ is seconds since the epoch. Context-based tokens stay in
     * the URL when appContext is null.
     */
    public final String buildUrl(String url) {
        String formatted = replaceParams(url, params);
        formatted = formatted.replace("__SDK_TIME__", StringUtils.encode(String.valueOf(System.currentTimeMillis() / 1000)));
        formatted = formatted.replace("__USER_AGENT__", StringUtils.encode(DeviceInfo.getUserAgent()));
        formatted = formatted.replace("__OS_VERSION__", StringUtils.encode(DeviceInfo.getOsVersion()));
        formatted = formatted.replace("__OS__", StringUtils.encode(DeviceInfo.getOs()));
        formatted = formatted.replace("__MODEL__", StringUtils.encode(DeviceInfo.getModel()));
        formatted = formatted.replace("__HARDWARE_VERSION__", StringUtils.encode(String.valueOf(1)));
        formatted = formatted.replace("__MAKER__", StringUtils.encode(DeviceInfo.getMaker()));

        if (appContext != null) {
            formatted = formatted.replace("__LANGUAGE__", StringUtils.encode(DeviceInfo.getLanguage(appContext)));
            formatted = formatted.replace("__DEVICE_TYPE__", StringUtils.encode(String.valueOf(DeviceInfo.getDeviceType(appContext))));
            formatted = formatted.replace("__COUNTRY__", StringUtils.encode(DeviceInfo.getCountry(appContext)));
            formatted = formatted.replace("__CONNECTION_TYPE__", StringUtils.encode(String.valueOf(DeviceInfo.getConnectionType(appContext))));
            formatted = formatted.replace("__CARRIER_NAME__", StringUtils.encode(DeviceInfo.getCarrierName(appContext)));
            formatted = formatted.replace("__APP_VERSION__", StringUtils.encode(DeviceInfo.getAppVersion(appContext)));
            formatted = formatted.replace("__APP_BUNDLE__", StringUtils.encode(DeviceInfo.getAppBundle(appContext)));
            formatted = formatted.replace("__IFA__", StringUtils.encode(DeviceInfo.getIfa(appContext)));
        }

        return formatted;
    }

    /**
     * Each key is a plain substring replaced everywhere, in HashMap iteration order, with only the
     * value encoded; a null map leaves the URL unchanged.
     */
    public final String replaceParams(String url, HashMap<String, String> params) {
        String formatted = url;

        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                formatted = formatted.replace(key, StringUtils.encode(value));
            }
        }

        return formatted;
    }

    /**
     * Returns null when there is no current event or the key is missing.
     */
    public String getUrl() {
        if (currentEvent != null) {
            return currentEvent.optString("url", null);
        }
        return null;
    }

    public String getSendType() {
        if (currentEvent != null) {
            return currentEvent.optString("sendType", null);
        }
        return null;
    }

    public String getParamString() {
        if (currentEvent != null) {
            return currentEvent.optString("pramString", null);
        }
        return null;
    }

    /**
     * Created once: on the main looper or on a new started HandlerThread, which then serialises
     * all queue work.
     */
    public final Handler getHandler() {
        if (handler == null) {
            if (useMainLooper) {
                handler = new Handler(Looper.getMainLooper());
            } else {
                HandlerThread ht = new HandlerThread("glossomAdsLibraryEvent");
                ht.start();
                handler = new Handler(ht.getLooper());
            }
        }
        return handler;
    }

    /**
     * On the main looper each call makes a new runnable; otherwise the shared field is returned.
     */
    public final Runnable getSendRunnable() {
        return useMainLooper
                ? new Runnable() {
            @Override
            public void run() {
                dispatchQueue(EventQueue.this);
            }
        }
                : sendRunnable;
    }

    public final void processQueue() {
        // Returning on RUNNING keeps at most one request in flight.
        if (state.equals(State.RUNNING) || isBlocked())
            return;

        JSONObject previous = currentEvent;
        currentEvent = getNextEvent();

        if (currentEvent != null) {
            boolean performRequest = true;

            // This applies only while an unfinished event is picked again. For example, when
            // execute fails at t=0, the resend at about 1 s falls inside the 3 s gap, is posted
            // again 3000 ms later and goes out at about 4 s.
            if (isSameEvent(previous)) {
                int gap = minIntervalSec * 1000; // minimum interval in millis
                if (System.currentTimeMillis() < (lastSendTime + gap)) {
                    performRequest = false;
                    HandlerUtils.postDelayed(handler, getSendRunnable(), gap);
                }
            }

            if (performRequest) {
                state = State.RUNNING;
                sendCurrentEvent();
            } else {
                state = State.IDLE;
            }
        } else {
            // An empty queue clears the throttle and returns to IDLE.
            reset();
        }
    }

    public final boolean isBlocked() {
        return state.equals(State.PAUSE) || !StringUtils.isNetworkAvailable(appContext);
    }

    public final Runnable getRetryRunnable() {
        return useMainLooper
                ? new Runnable() {
            @Override
            public void run() {
                dispatchRetry(EventQueue.this);
            }
        }
                : retryRunnable;
    }

    /**
     * Sends the held event directly, skipping processQueue's RUNNING and throttle checks; state
     * stays RUNNING from handleSendFailure.
     */
    public final void retryEvent() {
        if (isBlocked())
            return;

        // The count was already incremented before scheduling, so the first retry reports 1.
        int retry = Prefs.getInt(appContext, "GlossomAdsLibrary", "eventRetry", 0);

        if (listener != null) {
            String decoded = StringUtils.decode(getUrl());
            if (decoded != null) {
                listener.onRetryUrl(decoded, retry);
            } else
                Logger.log("retry event failed. decoded url is null");
        }

        Logger.log("retry event request (url = " + StringUtils.decode(getUrl()) + ", count = " + retry + ")");

        sendCurrentEvent();
    }
}
