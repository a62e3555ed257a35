/*
 * Opens a socket.io session to a call-matching server, either for an existing call id or for a
 * direct call to a user or number, and reports readiness, a match or an error to a listener on the
 * thread of the given Handler. Each start method stores the query params and listener, clears
 * closed, then calls connectSocket. If no server URL is known yet, requestMatchingServer asks the
 * API for one, and its success stores the URL and calls connectSocket again. Socket events become
 * dispatch calls that post to the handler. Match, failure, timeout and disconnect2 set closed so
 * that the disconnect that follows is not reported as an error.
 */
package app.call;

import android.os.Handler;
import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.log.SafeJsonObject;
import app.net.JsonClient;
import app.text.QueryStrings;
import app.util.ApiClient;

public class CallDirectClient
{
    public ApiClient client;
    public Handler handler;
    /**
     * Replaced on each start and read by buildQuery at connect time, including the deferred
     * connect after the server lookup.
     */
    public HashMap<String, String> params;
    public CallDirectListener listener;
    /**
     * Null means no server is known yet; once fetched, the URL is kept and reused by later calls.
     */
    public String serverUrl = null;
    public Socket socket;
    // set once the session ended on purpose, so a disconnect is not reported as an error
    public boolean closed;

    public CallDirectClient(Handler handler, ApiClient client)
    {
        this.handler = handler;
        this.client = client;
    }

    public void startCallById(String appId, String callId, CallDirectListener listener)
    {
        params = new HashMap<>();
        params.put("app_id", appId);
        params.put("call_id", callId);
        this.listener = listener;
        // Reset so that a new session reports unexpected disconnects again after an earlier one
        // was closed.
        closed = false;
        this.connectSocket();
    }

    public void startDirectCall(String appId, String toUserId, String toNumber, CallDirectListener listener)
    {
        params = new HashMap<>();
        params.put("app_id", appId);
        // Only targets that are given are added, so the query carries just those keys.
        if (toUserId != null) {
            params.put("to_user_id", toUserId);
        }
        if (toNumber != null) {
            params.put("to_number", toNumber);
        }
        this.listener = listener;
        closed = false;
        this.connectSocket();
    }

    /**
     * Runs in two phases: the first call with no URL only starts the lookup and returns, and the
     * lookup's success callback calls this method again.
     */
    public final void connectSocket() {
        if (this.serverUrl == null) {
            this.requestMatchingServer();
            return;
        }

        Log.d("CallDirectClient", "start connectSocket");
        try {
            IO.Options options = new IO.Options();
            // With reconnection off, a dropped connection ends the session and is reported through
            // disconnectListener unless closed is set.
            options.reconnection = false;
            options.query = this.buildQuery();
            socket = IO.socket(this.serverUrl, options);
            // Both connection failures share one listener and reach the listener as the same
            // reason, "_onConnectError".
            socket.on("connect_error", connectErrorListener);
            socket.on("connect_timeout", connectErrorListener);
            socket.on("error", errorListener);
            socket.on("connect", connectListener);
            socket.on("disconnect", disconnectListener);
            socket.on("ready", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d("CallDirectClient", "on ready: " + args[0].toString());
                    dispatchReady(args[0].toString());
                }
            });
            socket.on("match", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d("CallDirectClient", "on match: " + args[0].toString());
                    dispatchMatch(args[0].toString());
                }
            });
            socket.on("failure", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d("CallDirectClient", "on failure: " + args[0].toString());
                    // Set before dispatching so the disconnect the server sends next does not
                    // produce a second error.
                    closed = true;

                    SafeJsonObject data = SafeJsonObject.fromString(args[0].toString());
                    dispatchError(data.optString("reason"));
                }
            });
            socket.on("timeout", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d("CallDirectClient", "on timeout");
                    closed = true;
                    dispatchError("TIMEOUT");
                }
            });
            // Handlers are registered before connecting so that no early event is missed.
            socket.connect();
            Log.d("CallDirectClient", "connect socket: " + this.serverUrl + " - query: " + options.query);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            this.dispatchError("URISyntaxException");
        }
    }

    /**
     * Logs each argument of an error event on its own line.
     */
    public final void logAll(Object ... objs) {
        for (Object object : objs) {
            Log.d("CallDirectClient", object.toString());
        }
    }

    public Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.i("CallDirectClient", "_onConnect");
        }
    };

    public Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.e("CallDirectClient", "_onConnectError");
            logAll(args);
            dispatchError("_onConnectError");
        }
    };

    public Emitter.Listener errorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.e("CallDirectClient", "_onError");
            logAll(args);
            dispatchError("_onError");
        }
    };

    public Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.e("CallDirectClient", "_onDisconnect");
            logAll(args);
            // A disconnect after a match, failure, timeout or disconnect2 is expected and stays
            // silent.
            if (!closed) {
                dispatchError("_onDisconnect");
            }
        }
    };

    /**
     * closed is set first; off() then removes every handler so that no later event reaches the
     * listener, and nulling socket makes a repeat call only set the flag.
     */
    public void disconnect2() {
        Log.d("CallDirectClient", "try to disconnect()");
        closed = true;
        if (socket != null) {
            socket.off();
            socket.disconnect();
            socket = null;
        }
    }

    /**
     * Appends "key=value&" for each entry, for example "app_id=a&call_id=c&" with HashMap order,
     * and then passes the result to QueryStrings.normalize. Values are not encoded here.
     */
    public final String buildQuery() {
        if (params == null) return "";

        String query = "";
        for( Map.Entry<String,String> entry : params.entrySet()) {
            query += String.format("%s=%s&", entry.getKey(), entry.getValue());
        }
        return QueryStrings.normalize(query);
    }

    public final void requestMatchingServer()
    {
        JsonClient jsonClient = client.newApiCall(handler, "phone_get_matching_server");
        // onCancel does nothing, so a cancelled lookup sends no callback to the listener.
        jsonClient.setCallback(new JsonClient.JsonCallback() {

            @Override
            public void onCancel() {
            }

            @Override
            public void onSuccess(JSONObject object) {
                serverUrl = object.optString("url");

                connectSocket();
            }

            @Override
            public void onError() {
                dispatchError("phone_get_matching_server failured");
            }

            @Override
            public void onFailure(JSONObject object) {
                dispatchError(object.optString("reason"));
            }
        });
        jsonClient.execute(false);
    }

    /**
     * listener is read when the runnable runs, so a listener replaced by a newer start receives
     * the pending result.
     */
    public final void dispatchError(final String reason)
    {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(reason);
            }
        });
    }

    public final void dispatchMatch(String data)
    {
        // A match ends the session, so closed is set right away on the socket's thread, before the
        // post.
        closed = true;

        final SafeJsonObject json = SafeJsonObject.fromString(data);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onMatch(json);
            }
        });
    }

    public final void dispatchReady(String data)
    {
        final SafeJsonObject json = SafeJsonObject.fromString(data);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReady(json);
            }
        });
    }

    /**
     * Every method is called on the handler's thread.
     */
    public interface CallDirectListener
    {
        void onReady(SafeJsonObject data);
        void onMatch(SafeJsonObject data);
        void onError(String reason);
    }
}
