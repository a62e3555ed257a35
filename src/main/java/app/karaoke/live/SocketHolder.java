/*
 * Process-wide holder for the single live socket. getInstance creates it lazily, setSocket stores
 * a socket and marks the holder busy, and release disconnects that socket and discards the
 * instance, so the next getInstance starts empty.
 */
package app.karaoke.live;

import io.socket.client.Socket;

public class SocketHolder {
    public boolean idle = true;
    public Socket socket;
    public static SocketHolder instance;
    public SocketHolder() {

    }

    public static void release() {
        if(instance != null) {
            instance.disconnect();
            instance = null;
        }
    }

    public static SocketHolder getInstance() {
        if(instance == null) instance = new SocketHolder();
        return instance;
    }

    public static boolean isConnected() {
        // Returns false when no holder exists, without creating one.
        return instance != null && instance.checkConnected();
    }

    public final boolean checkConnected() {
        return socket != null && socket.connected();
    }

    public final void disconnect() {
        if(socket != null) {
            // idle is reset only when a socket was actually held.
            idle = true;
            socket.disconnect();
            socket = null;
        }
    }

    public Socket getSocket() {
        return socket;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
        this.idle = false;
    }

    public boolean isIdle() {
        return idle;
    }
}
