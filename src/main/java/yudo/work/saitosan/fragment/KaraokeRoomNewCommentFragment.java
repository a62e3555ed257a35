/*
 * Runs the comment input bar: the send button checks the EditText text and emits it as
 * "room_comment" on the shared socket. While the request is out, the field is disabled and the
 * progress view shown. The ack hides the progress and, on success, clears the input and hands a
 * TextNotice with the server's comment id and timestamp to the registered CommentSentListener. The
 * login user's avatar is loaded into the bar when the view is created.
 */
package yudo.work.saitosan.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.karaoke.live.SocketHolder;
import app.fragment.live.SocketFragment;
import app.util.IconCache;
import app.model.UserProfile;
import app.model.user.TextNotice;

import io.socket.client.Ack;
import io.socket.client.Socket;

import app.log.CommonUtils;
import app.log.SafeJsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;

public class KaraokeRoomNewCommentFragment extends SocketFragment {

	/**
	 * Receives each comment the server accepted.
	 */
	public interface CommentSentListener {
		void onCommentSent(TextNotice notice);
	}

	public EditText editText;
	public View rootView;
	public ImageView avatar;
	public View tapButton;
	public View tapView;
	/**
	 * Earliest time in milliseconds at which the next send may go out.
	 */
	public long lastSendTime;
	public KaraokeRoomNewCommentFragment.CommentSentListener listener;

	public void hideRootView() {
		rootView.setVisibility(View.GONE);
	}

	/**
	 * Runs on the UI thread from the ack, building the notice from the server's id and timestamp
	 * and the login user id.
	 */
	public final void publishComment(int commentId, String message, long timestamp) {
		editText.getText().clear();
		if (listener != null) {
			listener.onCommentSent(new TextNotice(commentId, app.getLoginUserId(), message, timestamp));
		}
	}

	/**
	 * Sends only with a connected socket and a confirmed email.
	 */
	public final void sendComment() {
		Socket socket = SocketHolder.getInstance().getSocket();
		if (socket == null || !socket.connected()) {
			return;
		}
		UserProfile currentUser = app.getLoginUser();
		if (!currentUser.hasEmail) {
			showInfoDialog(getString(R.string.need_confirm_email));
			return;
		}
		long currentTime = System.currentTimeMillis();
		// For example, a send at 10000 sets 12000, so a tap at 11500 returns here.
		if (currentTime < lastSendTime) {
			return;
		}
		// The window starts before the text checks, so an empty or over-long try also blocks
		// sending for 2 s.
		lastSendTime = currentTime + 2 * 1000; // 連続送信を2秒間制限する
		String trimed = editText.getText().toString().trim();
		if (CommonUtils.isEmpty(trimed)) {
			return;
		}
		// More than 40 characters after trimming is refused with the excess count; 45 characters
		// gives 5.
		if (trimed.length() > 40) {
			String msg = String.format(getString(R.string.karaoke_comment_too_long), trimed.length() - 40);
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			return;
		}
		JSONObject requestJson = new JSONObject();
		try {
			requestJson.put("text", trimed);
		} catch (JSONException e) {
			e.printStackTrace();
			showInfoDialog(getString(R.string.error_common_message));
		}
		editText.setEnabled(false);
		setSendingState(View.VISIBLE);
		final String text = trimed;
		socket.emit("room_comment", requestJson, new Ack() {
			@Override
			public void call(Object... args) {
				// The ack may arrive after the fragment is detached; then nothing is touched.
				if (!isAdded()) {
					return;
				}
				// setSendingState posts to tapView, so it can run from the socket's callback
				// thread.
				setSendingState(View.GONE);
				final SafeJsonObject result = SafeJsonObject.fromString(args[0].toString());
				if (result.optBoolean("ok")) {
					runOnUi(new Runnable() {
						@Override
						public void run() {
							publishComment(result.optInt("comment_id"), text, result.optLong("ts"));
						}
					});
				} else {
					showJsonError(result);
				}
			}
		});
	}

	public void setMentionBtnEnabled(boolean enabled) {
		tapButton.setEnabled(enabled);
	}

	public void setCommentListener(CommentSentListener commentListener) {
		listener = commentListener;
	}

	/**
	 * A visible progress view disables the input and GONE enables it again; posting to the view
	 * applies both on the UI thread.
	 */
	public final void setSendingState(final int visibility) {
		tapView.post(new Runnable() {
			@Override
			public void run() {
				editText.setEnabled(visibility != View.VISIBLE);
				tapView.setVisibility(visibility);
			}
		});
	}

	public void showRootView() {
		rootView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = inflater.inflate(yudo.work.saitosan.R.layout.fragment_karaoke_new_comment, container, false);
		rootView = mainView;
		tapView = mainView.findViewById(R.id.Progress_SendNewMessage);
		tapButton = mainView.findViewById(R.id.Button_Send);
		tapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendComment();
			}
		});
		editText = mainView.findViewById(R.id.EditText_Comment);
		avatar = mainView.findViewById(R.id.Image_AvatarNewComment);
		avatar.setVisibility(View.GONE);
		UserProfile currentUser = app.getLoginUser();
		// Without a login user the avatar stays hidden.
		if (currentUser == null) {
			return mainView;
		}
		IconCache cache = new IconCache();
		// The avatar becomes visible only after the icon loads; onFailed leaves it hidden.
		cache.showIcon(getActivity(), currentUser.id, currentUser.getAvatarUrl(), 76, new IconCache.IconCallback(this) {
			@Override public void onLoaded(Bitmap result) {
				avatar.setVisibility(View.VISIBLE);
				avatar.setImageBitmap(result);
			}
			@Override public void onFailed() {
			}
		});
		return mainView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
