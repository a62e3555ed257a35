/*
 * Runs on the UI thread with the finish-join reply. It checks isFinishing again because the
 * activity may start finishing after the post; if not, it hides progress and passes point and
 * reply to handleRoomInfo.
 */
package yudo.work.saitosan.activity;

import android.view.View;

public class FinishJoinRunnable implements Runnable {
    public final FinishJoinAck ack;
    public final Object[] args;

    public FinishJoinRunnable(FinishJoinAck ack, Object[] args) {
        this.ack = ack;
        this.args = args;
    }

    @Override
    public void run() {
        if (!ack.activity.isFinishing()) {
            ack.activity.setProgressVisibility(View.GONE);
            ack.activity.handleRoomInfo(ack.point, args);
        }
    }
}
