/*
 * Sets up a live karaoke socket session. start releases any socket held by SocketHolder, asks the
 * "live_karaoke_start" API call for a server URL, then opens a Socket.IO connection to it with the
 * app id as a query. The session counts as ready only when the server emits "start"; that listener
 * posts handleSuccess to the given Handler, which hands the socket to SocketHolder and reports
 * onSuccess. A missing data object, a failed request, a socket creation error, a connect error or
 * a connect timeout each lead to handleFailure, which disconnects and reports onFailure.
 */
package app.karaoke.live;

import android.os.Handler;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

import app.log2.Logger;
import app.net.JsonClient;
import app.util.ApiClient;

public class SessionMaker {
    public interface ResultCallback {
        void onSuccess();
        void onFailure();
    }

    public Handler handler;
    public ApiClient apiClient;
    public JsonClient apiRequest;
    public ResultCallback resultCallback;

    public Socket socket;
    /**
     * Set once the listeners are attached, so registerSocketEvents does not add the same listeners
     * to the socket twice.
     */
    public boolean registered;

    public SessionMaker(ApiClient client, Handler handler) {
        this.apiClient = client;
        this.handler = handler;
    }

    /**
     * Listeners are detached first so the handlers here stop reacting to this socket; the field is
     * then cleared so later calls do nothing.
     */
    public final void disconnectSocket() {
        if(socket != null) {
            unregisterSocketEvents();

            socket.disconnect();
            socket = null;
        }
    }

    public final void openSocket(String appId, String url) {
        try {
            IO.Options options = new IO.Options();
            // With reconnection off and a 30000 ms connect timeout, a single failed attempt goes
            // to the connect_error or connect_timeout listener instead of being retried.
            options.reconnection = false;
            options.timeout = 30000;
            options.query = String.format("app_id=%s", appId);
            socket = IO.socket(url, options);

            registerSocketEvents();
            socket.connect();
        } catch (Exception e) {
            e.printStackTrace();
            handleFailure();
        }
    }

    public void start(final String appId, ResultCallback listener) {
        this.resultCallback = listener;

        // Dropping the previously held socket first means only this session's socket is stored
        // once it succeeds.
        SocketHolder.release();

        requestUrl(new UrlCallback() {
            public void onSuccess(String url) {
                openSocket(appId, url);
            }
            public void onFailure() {
                handleFailure();
            }
        });
    }

    public final void requestUrl(final UrlCallback callback) {
        // apiRequest holds the call in flight and is cleared when it answers; onCancel leaves it
        // set.
        apiRequest = apiClient.newApiCall(handler, "live_karaoke_start");
        apiRequest.setCallback(new JsonClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                apiRequest = null;
                JSONObject data = response.optJSONObject("data");
                // If the response has no "data" object, the failure callback is called.
                if(data != null) {
                    String url = data.optString("url");
                    callback.onSuccess(url);
                } else {
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(JSONObject response) {
                // A failure response from the server is handled the same way as a transport error.
                onError();
            }

            @Override
            public void onError() {
                apiRequest = null;
                callback.onFailure();
            }

            @Override
            public void onCancel() {

            }

        });
        apiRequest.execute(false);
    }

    public final void handleFailure() {
        disconnectSocket();

        if(resultCallback != null) {
            resultCallback.onFailure();
        }
    }

    /**
     * release disconnects the previous holder's socket and drops the instance, so getInstance
     * builds a fresh holder, and setSocket marks it as not idle.
     */
    public final void handleSuccess() {
        SocketHolder.release();
        SocketHolder.getInstance().setSocket(socket);

        if(resultCallback != null) {
            resultCallback.onSuccess();
        }
    }

    public final void registerSocketEvents() {
        Logger.log(SessionMaker.class.toString(),"registerSocketEvents: " + !registered + " " + socket);

        if (!registered && socket != null) {
            registered = true;

            socket.on("connect", onConnectListener);
            socket.on("connect_error", onConnectErrorListener);
            socket.on("connect_timeout", onConnectErrorListener);
            // Only "start" marks success; "connect" is just logged.
            socket.on("start", onStartListener);
        }
    }

    public final void unregisterSocketEvents() {
        Logger.log(SessionMaker.class.toString(), " unregisterSocketEvents: " + socket);

        if (socket != null) {

            socket.off("connect", onConnectListener);
            socket.off("connect_error", onConnectErrorListener);
            socket.off("connect_timeout", onConnectErrorListener);
            // "start" is cleared with off(name), which removes every listener for that event, not
            // only onStartListener.
            socket.off("start");
        }
    }

    public Emitter.Listener onConnectListener = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            String TAG = "SessionMaker";
            Logger.log(TAG,"Socket.EVENT_CONNECT");
        }
    };

    public Emitter.Listener onStartListener = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            String TAG = "SessionMaker";

            Logger.log(TAG,"_onStart");
            // Posting runs handleSuccess on the Handler's thread instead of the socket callback
            // thread; connect errors are posted the same way.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleSuccess();
                }
            });
        }
    };
    public Emitter.Listener onConnectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            String TAG = "SessionMaker";

            Logger.log(TAG,"_onConnectError");
            for (Object arg : args) {
                Logger.log(TAG," - _onConnectError: " + arg.toString());
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleFailure();
                }
            });
        }
    };

    public interface UrlCallback {
        void onSuccess(String url);
        void onFailure();
    }

}
