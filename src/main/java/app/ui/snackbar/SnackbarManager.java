/*
 * Queues text messages and shows them one at a time as top banners on the current activity's
 * content view. enqueue adds a message and calls showNext, which does nothing while a banner is
 * still referenced and retries every 200 ms while no activity is current. Otherwise it builds a
 * TopSnackbar, registers itself as its callback, keeps a weak reference to it and schedules a
 * 5-second hide. When a banner reports its dismissal, onDismissed clears the reference, cancels
 * the hide and shows the next queued message.
 */
package app.ui.snackbar;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import yudo.work.saitosan.activity.BaseActivity;

public class SnackbarManager implements TopSnackbar.Callback {
	public static SnackbarManager instance;

	public static SnackbarManager getInstance() {
		if (instance == null) {
			instance = new SnackbarManager();
		}
		return instance;
	}

	public static void show(String text, String linkUrl) {
		SnackbarManager manager = SnackbarManager.getInstance();
		manager.enqueue(text, linkUrl);
	}

	public class Message {
		public String linkUrl = null;
		public String text = "";

		public Message(String text, String url) {
			this.text = text;
			this.linkUrl = url;
		}
	}

	public ArrayList<Message> queue = new ArrayList<>();
	public WeakReference<TopSnackbar> activeView = null;
	public Handler handler = new Handler();
	public Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			// Clears only the weak reference, which makes hasActiveView false so that the next
			// showNext may display another message.
			SnackbarManager.this.activeView.clear();
		}
	};

	public SnackbarManager() {
	}

	public final boolean hasActiveView() {
		return activeView != null && activeView.get() != null;
	}

	public final void enqueue(String text, String linkUrl) {
		Message message = new Message(text, linkUrl);
		queue.add(message);

		showNext();
	}

	public final void showNext() {
		if (queue.size() == 0 || hasActiveView()){
			return;
		}
		
		BaseActivity activity = BaseActivity.getCurrent();
		if (activity == null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					SnackbarManager.this.showNext();
				}
			}, 200);
			return;
		}

		final Message message = queue.remove(0);
		ViewGroup container = activity.findViewById(android.R.id.content);
		final TopSnackbar snackbar = new TopSnackbar(activity, container);
		snackbar.setText(message.text);
		snackbar.show(this);

		snackbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				snackbar.dismiss();
				// The link is followed only when the message carried one and the activity is not
				// closing.
				if (message.linkUrl != null && !activity.isFinishing()) {
					activity.handleDeepLink(message.linkUrl);
				}
			}
		});

		activeView = new WeakReference<>(snackbar);
		handler.postDelayed(hideRunnable, 5000);
	}

	// ===============
	// TopSnackbar.Callback
	// ===============

	@Override
	public void onDismissed(TopSnackbar snackbar) {
		// Ignores dismissals from a banner that is no longer the active one; if the reference is
		// already empty, it falls through and shows the next message.
		if (hasActiveView() && activeView.get() != snackbar) {
			return;
		}
		SnackbarManager.this.activeView.clear();
		handler.removeCallbacks(hideRunnable);
		
		showNext();
	}

	@Override
	public void onShown(TopSnackbar snackbar) {
	}
}
