/*
 * Runnable posted by RemoveAck. When run, it passes the stored comment's id and the reply string
 * to onRemoveCommentResult.
 */
package app.home;

public class RemoveRunnable implements Runnable {
    public final RemoveAck removeAck;
    public final String response;

    public RemoveRunnable(RemoveAck removeAck, String response) {
        this.removeAck = removeAck;
        this.response = response;
    }

    @Override
    public void run() {
        removeAck.fragment.onRemoveCommentResult(this.removeAck.comment.id, this.response);
    }
}
