/*
 * Socket acknowledgement for a kick request. It logs the server's reply and posts a KickRunnable
 * carrying the reply text, so LiveCommentFragment.handleKickResult receives the user id and
 * callback captured when the kick was emitted.
 */
package app.home;

import io.socket.client.Ack;

import app.log2.Logger;

public class KickAck implements Ack {
    public final LiveCommentFragment fragment;
    public final String userId;
    public final LiveCommentFragment.ResultCallback callback;

    public KickAck(LiveCommentFragment fragment, String userId, LiveCommentFragment.ResultCallback callback) {
        this.fragment = fragment;
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    public void call(Object... args) {
        Logger.debug(fragment.getLogTag(), "ACTION_ROOM_KICK_USER response " + args[0].toString());
        // The reply is handed to postToUi rather than handled inside the socket callback.
        fragment.postToUi(new KickRunnable(this, args[0].toString()));
    }
}
