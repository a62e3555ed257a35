/*
 * Socket acknowledgement for a comment delete. It logs the reply, clears the fragment's removing
 * flag so new deletes are accepted, and posts a RemoveRunnable that reports the result for this
 * comment.
 */
package app.home;

import app.model.user.TextNotice;

import io.socket.client.Ack;

import app.log2.Logger;

public class RemoveAck implements Ack {
    public final LiveCommentFragment fragment;
    public final TextNotice comment;

    public RemoveAck(LiveCommentFragment fragment, TextNotice comment) {
        this.fragment = fragment;
        this.comment = comment;
    }

    @Override
    public void call(Object... args) {
        Logger.debug(fragment.getLogTag(), "ACTION_ROOM_REMOVE_COMMENT response " + args[0].toString());
        fragment.removing = false;
        fragment.postToUi(new RemoveRunnable(this, args[0].toString()));
    }
}
