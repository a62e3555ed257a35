/*
 * Carries a kick reply to the UI thread: run calls handleKickResult on the ack's fragment with the
 * ack's user id and the reply string.
 */
package yudo.work.saitosan.fragment;

public class KickUserResultRunnable implements Runnable {

    private final KickUserAck ack;
    private final String response;

    public KickUserResultRunnable(KickUserAck ack, String response) {
        this.ack = ack;
        this.response = response;
    }

    @Override
    public void run() {
        ack.fragment.handleKickResult(ack.userId, response);
    }
}
