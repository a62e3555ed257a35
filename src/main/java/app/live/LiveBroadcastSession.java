/*
 * Runs one broadcast session: it opens a Socket.IO connection carrying the room's hashed id and
 * starts a LiveMediaMaker that encodes microphone audio and video. Muxed media goes out as "m"
 * events and small thumbnails as "t" events. Socket and encoder callbacks arrive off the main
 * thread, so they are reposted through the supplied Handler; SessionListener calls and media emits
 * therefore run on that Handler's thread. start replaces any earlier session, and startMediaMaker
 * must run before onPreviewFrame, which feeds each camera frame to both the encoder and the
 * thumbnail compressor.
 */
package app.live;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Handler;

import app.log.ImageCompressor;
import app.log2.Logger;
import app.log.Size;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * ライブ配信のセッション管理。
 */
public class LiveBroadcastSession implements LiveMediaMaker.MediaListener, ImageCompressor.OnCompressedListener {

    /**
     * Receives session events on the Handler's thread, except connection failures raised
     * synchronously inside connectSocket.
     */
    public interface SessionListener {
        void onConnected();

        void onDisconnected();

        void onError(LiveMediaMaker.MediaError error);

    }

    /**
     * The single live session; start replaces it, and release stops it and clears it.
     */
    public static LiveBroadcastSession instance;

    public Context context;
    public String avatarPath;
    public LiveMediaMaker mediaMaker;
    public Socket socket;
    public Handler handler;
    public SessionListener listener;
    /**
     * Set by stop and cleared by connectSocket; reportDisconnected stays silent while it is true.
     */
    public boolean stopped;
    /**
     * Running total of media payload bytes, used only in the onMediaUpdate log line.
     */
    public long bytesSent = 0;
    /**
     * Epoch milliseconds before which onPreviewFrame skips thumbnail compression; both
     * onPreviewFrame and onCompressed move it.
     */
    public long jpegThrottleUntil;

    /**
     * Stored here so the choice survives a new LiveMediaMaker; startMediaMaker copies this flag
     * and rawVideo into each new one.
     */
    public boolean micEnabled = true;
    public boolean rawVideo = false;


    public static LiveBroadcastSession getInstance() {
        if (instance == null) {
            instance = new LiveBroadcastSession();
        }
        return instance;
    }

    public static boolean isRunning() {
        return instance != null && instance.isSocketConnected();
    }

    public static void start(Context context,
                             String avatarPath,
                             String broadcastUrl,
                             String hashedId,
                             Handler handler,
                             SessionListener listener) {
        // 既存セッションの解除
        release();
        // 新規インスタンスの作成
        LiveBroadcastSession session = getInstance();
        // Context and avatar path are read only later, when startMediaMaker builds the
        // LiveMediaMaker; start itself does not begin media capture.
        session.setContextAndAvatar(context, avatarPath);
        // ソケット接続開始
        session.connectSocket(broadcastUrl, hashedId, handler, listener);
    }


    public static void release() {
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }


    /**
     * ライブ通信開始に必要なパラメータ設定
     */
    public final void setContextAndAvatar(
            Context context,
            String avatarPath) {
        this.context = context;
        this.avatarPath = avatarPath;
    }


    /**
     * ソケット接続
     */
    public final void connectSocket(String broadcastUrl,
                                    String hashedId,
                                    Handler handler,
                                    SessionListener listener) {
        this.handler = handler;
        this.listener = listener;
        // Cleared so that disconnects on this new socket reach the listener again after an earlier
        // stop.
        stopped = false;

        try {
            IO.Options opts = new IO.Options();
            // Each call makes a fresh connection with no automatic reconnection, so a dropped link
            // is reported once through onDisconnected rather than retried; the timeout is 30000
            // ms.
            opts.forceNew = true;
            opts.reconnection = false;
            opts.timeout = 30000;
            // The hashed room id goes to the server as the hid query parameter.
            opts.query = String.format("version=1&hid=%s", hashedId);

            socket = IO.socket(broadcastUrl, opts);
            socket.on(Socket.EVENT_CONNECT, connectListener);
            socket.on(Socket.EVENT_CONNECT_ERROR, connectErrorListener);
            // Connect errors and timeouts share one listener, and both end in
            // reportConnectionFailure.
            socket.on("connect_timeout", connectErrorListener);
            socket.on(Socket.EVENT_DISCONNECT, disconnectListener);
            socket.connect();
            Logger.debug("LiveBroadcastSession", "connect: " + broadcastUrl + " " + opts.query);
        } catch (Exception e) {
            e.printStackTrace();
            // On this path the failure is reported synchronously on the calling thread, not
            // through the Handler.
            reportConnectionFailure();
        }

    }

    public Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.debug("LiveBroadcastSession", "Socket.EVENT_CONNECT");
            // コネクション成功コールバックを実行
            // メインスレッドへ移行
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reportConnected();
                }
            });
        }
    };


    public Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.debug("LiveBroadcastSession", "Socket.EVENT_CONNECT_ERROR || Socket.EVENT_CONNECT_TIMEOUT");
            // args may be empty; each argument is only logged.
            int len = args.length;
            for (int i = 0; i < len; i++) {
                Logger.debug("IO.Socket", " - _onConnectError: " + args[i].toString());
            }
            // コネクション失敗を通知
            // メインスレッドへ移行
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reportConnectionFailure();
                }
            });
        }
    };


    public Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.debug("LiveBroadcastSession", "Socket.EVENT_DISCONNECT");
            int len = args.length;
            for (int i = 0; i < len; i++) {
                Logger.debug("IO.Socket", "_onDisconnect: " + args[i].toString());
            }
            // disconnect を通知
            // メインスレッドへ移行
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reportDisconnected();
                }
            });
        }
    };


    public final void disconnectSocket() {
        Logger.debug("LiveBroadcastSession", "disconnectSocket");
        if (socket != null) {
            // Listeners are removed before disconnecting, so this session's own disconnect
            // produces no callback.
            socket.off(Socket.EVENT_CONNECT, connectListener);
            socket.off(Socket.EVENT_CONNECT_ERROR, connectErrorListener);
            socket.off("connect_timeout", connectErrorListener);
            socket.off(Socket.EVENT_DISCONNECT, disconnectListener);
            socket.disconnect();
            socket = null;
        }
    }


    /**
     * マイク ON/OFF
     */
    public void setMicEnabled(boolean enabled) {
        micEnabled = enabled;
        // With no LiveMediaMaker running, the flag is only stored for startMediaMaker to apply.
        if (mediaMaker != null) {
            mediaMaker.setMicOn(enabled);
        }
    }

    public boolean getMicEnabled() {
        return micEnabled;
    }

    /**
     * カメラ映像の生データを MediaMaker の映像に使うかどうかのフラグ
     */
    public void setRawVideo(boolean enabled) {
        rawVideo = enabled;
        if (mediaMaker != null) {
            // LiveMediaMaker also drops its last raw frame whenever this flag is set.
            mediaMaker.setRawVideo(enabled);
        }
    }

    public boolean getRawVideo() {
        return rawVideo;
    }


    /**
     * Socket.IO が接続済みのとき true
     */
    public final boolean isSocketConnected() {
        return socket != null && socket.connected();
    }

    /**
     * Any earlier LiveMediaMaker is stopped and released before its replacement is built.
     */
    public void startMediaMaker() {
        if (mediaMaker != null) {
            mediaMaker.stop();
            mediaMaker = null;
        }
        // メディア処理 MediaMaker 開始
        mediaMaker = new LiveMediaMaker(context, avatarPath);
        mediaMaker.setListener(this);
        // Both stored flags are applied before start, so the first audio chunk already uses them.
        mediaMaker.setMicOn(micEnabled);
        mediaMaker.setRawVideo(rawVideo);
        mediaMaker.start();
    }

    public void stop() {
        Logger.debug("LiveBroadcastSession", "stop");
        // Set before disconnecting, so any disconnect callback that still arrives is ignored by
        // reportDisconnected.
        stopped = true;
        // ライブソケット切断
        disconnectSocket();
        if (mediaMaker != null) {
            mediaMaker.stop();
            mediaMaker = null;
        }
    }


    @Override
    public void onMediaError(final LiveMediaMaker.MediaError error) {
        Logger.debug("LiveBroadcastSession", "onMediaError");
        // エラー場所通知
        // メインスレッドへ移行
        if (listener != null) {
            // Encoder and recorder errors arrive on their own threads and are moved to the
            // Handler's thread here.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(error);
                }
            });

        }
    }

    @Override
    public void onMediaUpdate(final byte[] data) {
        // Example: three updates of 40000 bytes give bytesSent 120000, logged as 120 KB.
        bytesSent += data.length;
        Logger.debug("LiveBroadcastSession", "onMediaUpdate: " + data.length + " bytes => " + (bytesSent / 1000) + " KB");
        // Socket.io バイナリ送信 (メインスレッドの Handler から送信)
        if (isSocketConnected()) {
            // The connection is checked before posting and again when the Runnable runs, because
            // the socket may close or be set to null in between.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isSocketConnected()) {
                        socket.emit("m", data);
                    }
                }
            });
        }
    }


    /**
     * JPEG のフレームを Socket.io で送信
     */
    @Override
    public void onCompressed(byte[] data) {
        // Results over 6096 bytes are dropped, and the next attempt is allowed 100 ms later
        // instead of after the usual 5 seconds.
        if (data.length > 6096) {
            // サイズが大きければ送信しない。
            jpegThrottleUntil = System.currentTimeMillis() + 100;
            Logger.warn("LiveBroadcastSession", "skip onJpegResult: " + data.length);
            return;
        }
        // Unlike media updates, this emit runs on whatever thread delivers the compression result.
        if (socket != null && socket.connected()) {
            socket.emit("t", data);
        }
    }


    /**
     * プレビューフレームを MediaMaker に渡し、一定間隔で縮小 JPEG を生成する
     */
    public void onPreviewFrame(byte[] data, int width, int height, int format) {
        // mediaMaker must be non-null, so startMediaMaker has to run before the first preview
        // frame.
        mediaMaker.setRawFrame(data, format, width, height);
        // Example: a frame at time T starts compression and blocks further ones until T+5000 ms,
        // unless an oversized result moves the limit to 100 ms after it arrives.
        if (System.currentTimeMillis() >= jpegThrottleUntil) {
            // Thumbnails are requested at 160x90 and come back through onCompressed.
            ImageCompressor.compressAsync(data,
                    ImageFormat.NV21,
                    format,
                    new Size(width, height),
                    new Size(160, 90),
                    this);
            jpegThrottleUntil = System.currentTimeMillis() + 5000;
        }
    }


    public final void reportConnectionFailure() {
        if (listener != null) {
            listener.onError(LiveMediaMaker.MediaError.ConnectionFailure);
        }
    }

    public final void reportConnected() {
        if (listener != null) {
            listener.onConnected();
        }
    }

    public final void reportDisconnected() {
        // Suppresses the callback for disconnects that stop caused.
        if (!stopped) {
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    }


    public void setCameraParams(int imageFormat, int width, int height) {
        // Ignored when no LiveMediaMaker exists; LiveMediaMaker's setCameraParams ignores the
        // values as well.
        if (mediaMaker != null) {
            mediaMaker.setCameraParams(imageFormat, width, height);
        }
    }


}
