/*
 * Starts a live broadcast session in two stages: an API call named "live_broadcast_start" returns
 * a server URL in data.url, then a socket.io connection is opened to that URL with the app
 * instance id in the query. The session counts as started only when the server emits "start". At
 * that point the socket is handed to the SocketManager singleton and callback.onSuccess runs. An
 * API error, missing data, connect error or timeout, or an exception while building the socket
 * goes through handleFailure, which disconnects and calls callback.onFailure. Socket events are
 * posted to the handler, so handleStarted and handleFailure run on the handler's thread.
 */
package app.live;

import android.os.Handler;

import app.log2.Logger;
import app.net.JsonClient;
import app.net.JsonClient.JsonCallback;
import app.util.ApiClient;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

public class SessionMaker {

    /**
     * Replaced on every startLive call and read only by handleStarted and handleFailure; both skip
     * it when null.
     */
    private SessionCallback callback;
    /**
     * Created in connectSocket and cleared in disconnectSocket; on "start" the same instance is
     * also attached to SocketManager.
     */
    private Socket socket;
    /**
     * The pending API call; set back to null once a success or error result arrives.
     */
    private JsonClient liveRequest;
    private ApiClient apiClient;

    interface ServerIpCallback {
        void onSuccess(String ip);

        void onFailure();
    }

    public interface SessionCallback {
        void onSuccess();

        void onFailure();
    }

    private Handler handler;
    /**
     * Guards registerSocketEvents so the same listeners are not attached twice.
     */
    private boolean socketRegistered;

    public SessionMaker(ApiClient apiClient, Handler h) {
        this.apiClient = apiClient;
        this.handler = h;
    }

    public void startLive(String appInstanceId, SessionCallback callback) {
        this.callback = callback;
        // SocketManager is released here before any request and again in handleStarted, right
        // before the new socket is attached.
        SocketManager.releaseInstance();

        requestLiveStart(new ServerIpCallback() {
            @Override
            public void onSuccess(String ip) {
                connectSocket(appInstanceId, ip);
            }

            @Override
            public void onFailure() {
                handleFailure();
            }
        });
    }

    private void requestLiveStart(final ServerIpCallback serverIpCallback) {
        liveRequest = apiClient.newApiCall(handler, "live_broadcast_start");
        liveRequest.setCallback(new JsonCallback() {
            @Override
            public void onSuccess(JSONObject root) {
                liveRequest = null;
                // Only reached when JsonClient saw result "ok". For {"data":{"url":"<host>"}} the
                // host goes on to connectSocket. If url is absent, optString yields an empty
                // string and that is still passed on as a success.
                JSONObject data = root.optJSONObject("data");
                if (data != null) {
                    String url = data.optString("url");
                    Logger.info("KaraBaseActivity", "got server ip: " + url);
                    serverIpCallback.onSuccess(url);
                } else {
                    serverIpCallback.onFailure();
                }
            }

            @Override
            public void onError() {
                liveRequest = null;
                serverIpCallback.onFailure();
            }

            @Override
            public void onFailure(JSONObject root) {
                // A server reply with a non-ok result is handled exactly like a network error.
                onError();
            }

            // A cancelled request leaves liveRequest set and reports nothing to the session
            // callback.
            @Override
            public void onCancel() {
            }
        });
        liveRequest.execute(false);
    }

    private void connectSocket(String appInstanceId, String host) {
        try {
            IO.Options opts = new IO.Options();
            // With reconnection off, a failed attempt surfaces once as connect_error or
            // connect_timeout and ends in handleFailure instead of retrying. The timeout of 30000
            // ms is 30 seconds.
            opts.reconnection = false;
            opts.timeout = 30000;
            // For appInstanceId "abc" the query is "app_id=abc".
            opts.query = String.format("app_id=%s", appInstanceId);
            socket = IO.socket(host, opts);

            // Listeners are attached before connect() so events fired by an early connection are
            // not missed.
            registerSocketEvents();
            socket.connect();
        } catch (Exception ex) {
            ex.printStackTrace();
            handleFailure();
        }
    }

    private void disconnectSocket() {
        if (this.socket != null) {
            // All listeners are removed before disconnecting so later events from this socket
            // cannot call back into the session.
            unregisterSocketEvents();
            this.socket.disconnect();
            this.socket = null;
        }
    }

    private void handleStarted() {
        // Ownership of the live socket passes to SocketManager here, although this.socket still
        // references it.
        SocketManager.releaseInstance();
        SocketManager.getInstance().attachSocket(this.socket);
        if (this.callback != null) {
            this.callback.onSuccess();
        }
    }

    private void handleFailure() {
        // The socket is torn down before the callback hears of the failure.
        disconnectSocket();
        if (this.callback != null) {
            this.callback.onFailure();
        }
    }

    /***********************************
     * socket event handling
     ***********************************/

    private void registerSocketEvents() {
        if (!socketRegistered && this.socket != null) {
            Logger.info(SessionMaker.class.toString(), "registerSocketEvents: " + !socketRegistered + " " + this.socket);
            socketRegistered = true;
            this.socket.on(Socket.EVENT_CONNECT, onConnectListener);
            this.socket.on(Socket.EVENT_CONNECT_ERROR, onConnectErrorListener);
            // A timeout is treated the same as a connection error.
            this.socket.on("connect_timeout", onConnectErrorListener);
            // The server's "start" event, not the connection itself, completes the session.
            this.socket.on("start", onStartListener);
        }
    }

    private void unregisterSocketEvents() {
        if (this.socket != null) {
            this.socket.off();
            Logger.info(SessionMaker.class.toString(), " unregisterSocketEvents: " + this.socket);
        }
    }

    /**
     * socket.io calls listeners on its own thread, so work is posted to the handler.
     */
    private Emitter.Listener onConnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.info(SessionMaker.class.getSimpleName(), "Socket.EVENT_CONNECT");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onConnected();
                }
            });

        }
    };

    private Emitter.Listener onConnectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.info(SessionMaker.class.getSimpleName(), "_onConnectError");
            for (Object arg : args) {
                Logger.info(SessionMaker.class.getSimpleName(), " - _onConnectError: " + arg.toString());
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleFailure();
                }
            });
        }
    };

    private Emitter.Listener onStartListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.info(SessionMaker.class.getSimpleName(), "on start");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleStarted();

                }
            });
        }
    };

    private void onConnected() {

    }

}
