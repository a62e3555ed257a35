/*
 * Runnable posted by KickAck. When run, it passes the stored user id, the reply string and the
 * callback to the fragment's handleKickResult.
 */
package app.home;

public class KickRunnable implements Runnable {
    public final KickAck kickAck;
    public final String response;

    public KickRunnable(KickAck kickAck, String response) {
        this.kickAck = kickAck;
        this.response = response;
    }

    @Override
    public void run() {
        kickAck.fragment.handleKickResult(this.kickAck.userId, response, this.kickAck.callback);
    }
}
