/*
 * Socket acknowledgement for a room_kick_user emit: it logs the first reply argument as a string
 * and passes that string, through KickUserResultRunnable on the fragment's UI runner, to
 * handleKickResult.
 */
package yudo.work.saitosan.fragment;

import io.socket.client.Ack;

import app.log2.Logger;

public class KickUserAck implements Ack {

	public final KaraokeRoomCommentListFragment fragment;
	public final String userId;

	public KickUserAck(KaraokeRoomCommentListFragment fragment, String userId) {
		this.fragment = fragment;
		this.userId = userId;
	}

	@Override
	public void call(Object... args) {
		Logger.log("TAG", "room_kick_user response " + args[0].toString());
		final String msg = args[0].toString();
		fragment.runOnUi(new KickUserResultRunnable(this, msg));
	}
}
