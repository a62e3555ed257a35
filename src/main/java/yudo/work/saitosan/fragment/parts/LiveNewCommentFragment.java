/*
 * Comment input bar for a live room that sends the typed text over the socket and reports the
 * outcome to a CommentSendListener. A click runs sendComment, which reports empty input or hands
 * the text to emitComment. emitComment checks attachment, connection, email confirmation and a
 * two-second throttle, then locks the input, shows progress and emits room_comment with an ack.
 * The ack is passed to runOnUi as a CommentAckRunnable that calls handleSendResponse, which
 * reports success or shows an error and always unlocks the input.
 */
package yudo.work.saitosan.fragment.parts;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import app.live.SocketManager;
import app.dialog.CloudAlertDialog;
import app.fragment.live.UserActionFragment;
import app.util.IconCache;
import app.model.User;
import app.model.UserProfile;
import app.log.CommonUtils;
import app.log.SafeJsonObject;

import io.socket.client.Ack;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;

public class LiveNewCommentFragment extends UserActionFragment
{
	public EditText commentInput;
	public Button sendButton;
	public View progressView;
	public ImageView avatarImage;
	/**
	 * Despite the name, this holds the earliest time in milliseconds at which the next send is
	 * accepted.
	 */
	public long lastSendTime;
	public CommentSendListener sendListener;

	public interface CommentSendListener {
		void onEmptyComment();
		void onCommentSent(String message, int messageId, long timestamp);
	}

	/**
	 * Static forwarders used by the nested ack classes and anonymous callbacks to reach this
	 * fragment's members.
	 */
	public static void dispatchSendResponse(LiveNewCommentFragment fragment, String message, String response) {
		fragment.handleSendResponse(message, response);
	}

	public static void postToUi(LiveNewCommentFragment fragment, Runnable action) {
		fragment.runOnUi(action);
	}

	public static CloudAlertDialog showErrorMessage(LiveNewCommentFragment fragment, String message) {
		return fragment.showOkDialog(message);
	}

	public static EditText getCommentInput(LiveNewCommentFragment fragment) {
		return fragment.commentInput;
	}

	public static Button getSendButton(LiveNewCommentFragment fragment) {
		return fragment.sendButton;
	}

	public static View getProgressView(LiveNewCommentFragment fragment) {
		return fragment.progressView;
	}

	public final void sendComment() {
		String text= commentInput.getText().toString();
		// Only the empty-input case reaches the listener; the other reasons emitComment gives up
		// are silent or show a dialog.
		if (CommonUtils.isNotEmpty(text)) {
			emitComment(text);
		} else {
			if (sendListener != null) {
				sendListener.onEmptyComment();
			}
		}
	}

	public static void triggerSend(LiveNewCommentFragment fragment) {
		fragment.sendComment();
	}

	public static ImageView getAvatarImage(LiveNewCommentFragment fragment) {
		return fragment.avatarImage;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		User user = app.getLoginUser();
		// Without a logged-in user, onWithdrawalDone is run.
		if (user == null) {
			onWithdrawalDone();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_live_newcomment, container, false);

		progressView = root.findViewById(R.id.Progress_SendNewMessage);
		commentInput = (EditText) root.findViewById(R.id.EditText_Comment);

		sendButton = (Button) root.findViewById(R.id.Button_Send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				triggerSend(LiveNewCommentFragment.this);
			}
		});

		avatarImage = (ImageView) root.findViewById(R.id.Image_AvatarNewComment);

		User user = app.getLoginUser();
		if (user != null) {
			// The avatar stays hidden until the icon loads at size 76. It then shows the loaded
			// bitmap, or the default icon on failure.
			avatarImage.setVisibility(View.GONE);

			IconCache avatarCache = new IconCache();
			avatarCache.showIcon(getActivity(), user.id, user.getAvatarUrl(), 76,
				new IconCache.IconCallback(this) {
					@Override
					public void onLoaded(Bitmap bitmap)
					{
						getAvatarImage(LiveNewCommentFragment.this).setVisibility(View.VISIBLE);
						getAvatarImage(LiveNewCommentFragment.this).setImageBitmap(bitmap);
					}

					@Override
					public void onFailed()
					{
						getAvatarImage(LiveNewCommentFragment.this).setVisibility(View.VISIBLE);
						getAvatarImage(LiveNewCommentFragment.this).setImageResource(R.drawable.icon_one);
					}
				});
		} else {
			avatarImage.setVisibility(View.VISIBLE);
			avatarImage.setImageResource(R.drawable.icon_one);
		}


		return root;
	}

	public final void handleSendResponse(final String message, String response)
	{
		// Success requires ok to be true; the id and ts fields default to 0 when absent, as optInt
		// and optLong return.
		final JSONObject result = SafeJsonObject.fromString(response);
		if (result.optBoolean("ok")) {
			if (sendListener != null) {
				sendListener.onCommentSent(message, result.optInt("id"), result.optLong("ts"));
			}
		} else {
			String errMsg = null;
			JSONObject error = result.optJSONObject("error");
			if (error != null) {
				// The server message is taken from error.msg; a missing or empty one is replaced
				// by the generic error text.
				errMsg = error.optString("msg");
			}

			if (CommonUtils.isEmpty(errMsg)) {
				errMsg = getString(R.string.error_common_message);
			}

			final String msg = errMsg;
			runOnUi(new Runnable() {
				@Override
				public void run() {
					showErrorMessage(LiveNewCommentFragment.this, msg);
				}
			});
		}

		// Runs for both outcomes and undoes the lock set in emitComment.
		runOnUi(new Runnable() {
			@Override
			public void run() {
				getCommentInput(LiveNewCommentFragment.this).setEnabled(true);
				getSendButton(LiveNewCommentFragment.this).setEnabled(true);
				getProgressView(LiveNewCommentFragment.this).setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Carries the raw ack text together with the sent message to handleSendResponse.
	 */
	public static class CommentAckRunnable implements Runnable {
		public final CommentAckCallback callback;
		public final String response;

		public CommentAckRunnable(CommentAckCallback callback, String response) {
			this.callback = callback;
			this.response = response;
		}

		@Override
		public void run() {
			dispatchSendResponse(callback.fragment, callback.text, response);
		}
	}

	public static class CommentAckCallback implements Ack {
		public final LiveNewCommentFragment fragment;
		public final String text;

		public CommentAckCallback(LiveNewCommentFragment fragment, String text) {
			this.fragment = fragment;
			this.text = text;
		}

		@Override
		public void call(final Object... args) {
			// Only the first ack argument is used, as text.
			String result = args[0].toString();
			postToUi(fragment, new CommentAckRunnable(CommentAckCallback.this, result));
		}
	}

	public final void emitComment(String message)
	{
		// Each guard below returns before the input is locked, so a refused send leaves the field
		// editable with its text in place.
		if (!isAdded())
			return;

		if (!SocketManager.isConnected())
			return;

		if (CommonUtils.isEmpty(message))
			return;

		UserProfile user = app.getLoginUser();
		// Users without a confirmed email get a dialog, and nothing is sent.
		if (!user.hasEmail) {
			showOkDialog(getString(R.string.need_confirm_email));
			return;
		}

		//flooding check
		long time = System.currentTimeMillis();
		// Example: a send at 10000 ms sets the limit to 12000, so a tap at 11500 is dropped
		// silently and one at 12000 goes through.
		if (time < lastSendTime) {
			//do nothing
			return;
		}

		// The window is set before the emit, so it applies even if the send later fails.
		lastSendTime = time + 2000L;

		JSONObject obj = new JSONObject();
		try {
			obj.put("text", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		CommentAckCallback callback = new CommentAckCallback(LiveNewCommentFragment.this, message);
		// The input and button stay disabled until handleSendResponse re-enables them.
		commentInput.setEnabled(false);
		sendButton.setEnabled(false);
		progressView.setVisibility(View.VISIBLE);
		SocketManager.getInstance().getSocket().emit("room_comment", obj, callback);
	}

	public void setSendListener(CommentSendListener listener)
	{
		this.sendListener = listener;
	}

	public void clearCommentInput()
	{
		// The clear is posted through handler instead of done inline, so it runs later on that
		// handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				getCommentInput(LiveNewCommentFragment.this).getText().clear();
			}
		});
	}
}
