/*
 * Acknowledges the room_finish_join emit. It logs the reply, and unless the activity is finishing,
 * it posts the reply and the paid point count to the UI thread through a FinishJoinRunnable.
 */
package yudo.work.saitosan.activity;

import io.socket.client.Ack;

import app.log2.Logger;

public class FinishJoinAck implements Ack {
    public final KaraokeRoomActivity activity;
    public final int point;

    public FinishJoinAck(KaraokeRoomActivity activity, int point) {
        this.activity = activity;
        this.point = point;
    }

    @Override
    public void call(Object... args) {
        Logger.log("ACTION_FINISH_JOIN_ROOM", args);
        if (this.activity.isFinishing()) {
            return;
        }
        this.activity.runOnUiThread(new FinishJoinRunnable(this, args));
    }
}
