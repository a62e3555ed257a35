package app.call;

import android.os.Handler;
import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Exchanges the session descriptions and ICE candidates of one call with the signalling server
 * over a socket. Every listener method runs on the handler given to the constructor.
 *
 * Server events: "ready" (this side makes the offer), "offer" and "answer" ({"sdp": text}),
 * "candidate" ({"sdpMid", "sdpMLineIndex", "candidate"}) and "done" (both sides are connected; its
 * object goes to onSignallingDone). A failed connection, an "error" event or a disconnect before
 * disconnect() was called ends in onSignallingError.
 */
public class Signaller {
    private static final String TAG = "Signaller";

    private final Handler handler;
    private final SignallerListener listener;
    private Socket socket;
    // set once disconnect() ran, so the socket's own disconnect is not reported as an error
    private boolean closed;

    public Signaller(Handler handler, SignallerListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Connects to url with the user's token, the call id and, when not null, the feature flag
     * ("allow_capture") in the query.
     */
    public void start(String url, String token, String callId, String feature) {
        IO.Options options = new IO.Options();
        options.reconnection = false;
        options.query = "token=" + token + "&call_id=" + callId + (feature != null ? "&feature=" + feature : "");
        try {
            socket = IO.socket(url, options);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            dispatchError("URISyntaxException");
            return;
        }
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                handler.post(new Runnable() {
                    public void run() {
                        listener.onConnected();
                    }
                });
            }
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                dispatchError("connect_error");
            }
        });
        socket.on("error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                dispatchError(args.length > 0 ? String.valueOf(args[0]) : "error");
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (!closed) {
                    dispatchError("disconnect");
                }
            }
        });
        socket.on("ready", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                handler.post(new Runnable() {
                    public void run() {
                        listener.onReadyForOffer();
                    }
                });
            }
        });
        socket.on("offer", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                final SessionDescription description = new SessionDescription(SessionDescription.Type.OFFER, toJson(args).optString("sdp"));
                handler.post(new Runnable() {
                    public void run() {
                        listener.onOfferReceived(description);
                    }
                });
            }
        });
        socket.on("answer", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                final SessionDescription description = new SessionDescription(SessionDescription.Type.ANSWER, toJson(args).optString("sdp"));
                handler.post(new Runnable() {
                    public void run() {
                        listener.onAnswerReceived(description);
                    }
                });
            }
        });
        socket.on("candidate", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject json = toJson(args);
                final IceCandidate candidate = new IceCandidate(json.optString("sdpMid"), json.optInt("sdpMLineIndex"), json.optString("candidate"));
                handler.post(new Runnable() {
                    public void run() {
                        listener.onRemoteIceCandidate(candidate);
                    }
                });
            }
        });
        socket.on("done", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                final JSONObject json = toJson(args);
                handler.post(new Runnable() {
                    public void run() {
                        listener.onSignallingDone(json);
                    }
                });
            }
        });
        socket.connect();
        Log.d(TAG, "connect socket: " + url);
    }

    /**
     * Sends {"type": type, "sdp": description} as the event named by type ("offer" or "answer").
     */
    public void sendSessionDescription(String type, SessionDescription description) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("sdp", description.description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        emit(type, json);
    }

    /**
     * Sends the candidate as the event named by type, in the form the "candidate" event arrives in.
     */
    public void sendIceCandidate(String type, IceCandidate candidate) {
        JSONObject json = new JSONObject();
        try {
            json.put("sdpMid", candidate.sdpMid);
            json.put("sdpMLineIndex", candidate.sdpMLineIndex);
            json.put("candidate", candidate.sdp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        emit(type, json);
    }

    /**
     * Sends the JSON text data as the event named by status, e.g. ("done", "{}").
     */
    public void sendStatus(String status, String data) {
        try {
            emit(status, new JSONObject(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Listeners are removed first, so this fires no callbacks.
     */
    public void disconnect() {
        closed = true;
        if (socket != null) {
            socket.off();
            socket.disconnect();
            socket = null;
        }
    }

    private void emit(String event, JSONObject json) {
        if (socket == null) {
            Log.e(TAG, "emit " + event + " failured! socket == null");
            return;
        }
        socket.emit(event, json);
    }

    /**
     * The first argument as an object; an event with none, or with text that is not a JSON
     * object, gives an empty object.
     */
    private static JSONObject toJson(Object... args) {
        if (args.length == 0) {
            return new JSONObject();
        }
        if (args[0] instanceof JSONObject) {
            return (JSONObject) args[0];
        }
        try {
            return new JSONObject(String.valueOf(args[0]));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void dispatchError(final String error) {
        Log.e(TAG, "signalling error: " + error);
        handler.post(new Runnable() {
            public void run() {
                listener.onSignallingError(error);
            }
        });
    }

    public interface SignallerListener {
        void onConnected();

        void onOfferReceived(SessionDescription description);

        void onAnswerReceived(SessionDescription description);

        void onRemoteIceCandidate(IceCandidate iceCandidate);

        void onReadyForOffer();

        void onSignallingError(String error);

        void onSignallingDone(JSONObject message);
    }
}
