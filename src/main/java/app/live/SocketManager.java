/*
 * Keeps one process-wide holder for a Socket.IO socket created elsewhere, together with an idle
 * flag that attachSocket clears and markIdle sets. It never opens a connection itself;
 * releaseInstance disconnects the held socket and drops the holder.
 */
package app.live;

import io.socket.client.Socket;

/**
 * ライブ ソケット接続管理
 */
public class SocketManager {

    public static SocketManager instance;

    /**
     * Starts true and is cleared by attachSocket.
     */
    public boolean idle = true;
    public Socket socket;


    public static SocketManager getInstance() {
        if (instance == null) {
            instance = new SocketManager();
        }
        return instance;
    }


    public static void releaseInstance() {
        if (instance != null) {
            // Socket.io 切り離し
            instance.disconnectSocket();
            // インスタンス解放
            instance = null;
        }
    }


    public static boolean isConnected() {
        return instance != null && instance.isSocketConnected();
    }


    /**
     * Socket.io ソケット切断
     */
    public final void disconnectSocket() {
        if (socket != null) {
            // ソケットを切断する
            socket.disconnect();
            // The idle flag is left unchanged by a disconnect.
            socket = null;
        }
    }


    public Socket getSocket() {
        return socket;
    }


    public void attachSocket(Socket socket) {
        // Replaces any socket already held without disconnecting it.
        this.socket = socket;
        // 現在のアイドルを取り消す
        idle = false;
    }


    public boolean isIdle() {
        return idle;
    }


    /**
     * Socket.io が接続済みのとき true
     */
    public final boolean isSocketConnected() {
        return socket != null && socket.connected();
    }


    public void markIdle() {
        idle = true;
    }
}
