/*
 * Banner view that is added to a parent at full width, slides down, scrolls its message and slides
 * back up before removing itself. show adds the view invisibly and posts slideIn, which animates
 * the content down over 300 ms and then starts scrollText. scrollText widens the text view to fit
 * the message and slides it in from the right edge. One second later, scrollRunnable moves the
 * text left by its own width and then calls dismiss, which slides the content up for 300 ms before
 * removeSelf detaches the view and notifies the callback.
 */
package app.ui.snackbar;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import yudo.work.saitosan.R;

/**
 * バナーがテキストスクロールしながら消えるように実装したView.
 */
public class TopSnackbar extends FrameLayout implements View.OnClickListener {
	public String text;
	public TextView messageView;

	public View contentView;
	public ViewGroup parent;
	/**
	 * shown blocks a repeated show() until removeSelf resets it, and dismissing makes dismiss()
	 * run only once per display.
	 */
	public boolean shown = false;
	public boolean dismissing = false;

	public TopSnackbar(Context context, ViewGroup parent) {
		super(context);
		this.parent = parent;
		inflateViews();
	}

	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	public Callback callback;

	public interface Callback {
		void onDismissed(TopSnackbar snackbar);

		void onShown(TopSnackbar snackbar);
	}

	public Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			ViewGroup.LayoutParams params = messageView.getLayoutParams();

			final float SPEED = 0.3f;
			// The scroll-out moves at 0.3 px per ms, so a 400 px wide text view takes 400 / 0.3 =
			// 1333 ms.
			int duration = (int) (params.width / SPEED);

			TranslateAnimation anim = new TranslateAnimation(0, -params.width, 0, 0);
			anim.setDuration(duration);
			anim.setInterpolator(new LinearInterpolator());
			messageView.clearAnimation();
			messageView.startAnimation(anim);

			// Dismissal is timed to the end of the scroll-out animation.
			messageView.postDelayed(dismissRunnable, duration);
		}
	};

	public Runnable dismissRunnable = new Runnable() {
		@Override
		public void run() {
			TopSnackbar.this.dismiss();
		}
	};

	public Runnable slideOutRunnable = new Runnable() {
		@Override
		public void run() {
			TopSnackbar.this.removeSelf();
		}
	};

	private final Runnable scrollTextRunnable = new Runnable() {
		@Override
		public void run() {
			scrollText();
		}
	};

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public void setText(String text) {
		this.text = text;
		if (messageView != null) {
			messageView.setText(text);
		}
	}

	@Override
	public void onClick(View v) {
		this.dismiss();
	}

	public final void inflateViews() {
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(R.layout.view_top_snackbar,
				this);

		// div container
		contentView = this.findViewById(R.id.Layout_Content);

		// text
		messageView = (TextView) contentView.findViewById(R.id.Text_Message);
		messageView.setText(this.text);
	}

	/**
	 * Clears the running text animation and removes the pending scroll, dismiss, slide-out and
	 * text-start steps, so a dismiss in the middle of the sequence does not later restart them.
	 */
	public final void cancelAnimations() {
		messageView.clearAnimation();
		messageView.removeCallbacks(scrollRunnable);
		messageView.removeCallbacks(dismissRunnable);
		messageView.removeCallbacks(slideOutRunnable);
		contentView.removeCallbacks(scrollTextRunnable);
	}

	public final void removeSelf() {
		this.dismissing = false;
		this.shown = false;
		this.setVisibility(View.GONE);

		try {
			// A failed removal is printed and ignored so that the callback below still runs.
			this.parent.removeView(TopSnackbar.this);
		} catch (final Exception exception) {
			exception.printStackTrace();
		}

		if (this.callback != null) {
			this.callback.onDismissed(TopSnackbar.this);
		}
	}

	public void dismiss() {

		if (this.dismissing) {
			return;
		}

		this.dismissing = true;
		this.cancelAnimations();

		// Removing the click listener stops taps from acting during the slide-out.
		this.setOnClickListener(null);
		this.messageView.setVisibility(View.INVISIBLE);

		// Slides the content up by its full height over 300 ms, and removeSelf is posted with the
		// same delay so that the view is detached when the slide ends.
		final int HEIGHT = contentView.getHeight();
		final TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -HEIGHT);
		animation.setFillAfter(false);
		animation.setDuration(300);

		contentView.clearAnimation();

		contentView.startAnimation(animation);
		contentView.postDelayed(slideOutRunnable, 300);
	}

	public void show(final Callback callback) {
		// The callback is replaced even when the banner is already shown, so a repeated call only
		// redirects notifications.
		this.callback = callback;

		if (this.shown) {
			return;
		}
		this.shown = true;
		this.dismissing = false;

		try {
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
			);
			this.parent.addView(this, params);

			// post: view描画後のメソッド
			this.setVisibility(View.INVISIBLE);
			// Posting defers slideIn until after layout, when contentView has a measured height;
			// the view stays invisible until then.
			this.post(new Runnable() {
				@Override
				public void run() {
					slideIn();
				}
			});
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public final void slideIn() {
		this.setVisibility(View.VISIBLE);
		messageView.setVisibility(View.INVISIBLE);

		final int HEIGHT = contentView.getHeight();
		final TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, -HEIGHT, 0.0f);
		animation.setFillAfter(false);
		animation.setDuration(300);

		contentView.clearAnimation();

		contentView.startAnimation(animation);
		contentView.postDelayed(scrollTextRunnable, 300);
	}

	public final void scrollText() {
		if (this.callback != null) {
			this.callback.onShown(this);
		}
		messageView.setVisibility(View.VISIBLE);

		// テキストWidthを調べる
		Rect bounds = new Rect();
		TextPaint paint = messageView.getPaint();
		// Requires text to have been set with setText before the banner is shown, because a null
		// text throws here.
		paint.getTextBounds(this.text, 0, this.text.length(), bounds);
		int textWidth = bounds.width();

		ViewGroup.LayoutParams params = messageView.getLayoutParams();
		// Widens the text view to the measured text plus 100 px, so 250 px of text gives a 350 px
		// view; the scroll-out later moves the text by this same width.
		params.width = textWidth + 100;
		messageView.setLayoutParams(params);
		messageView.requestLayout();

		final float SPEED = 1.7f;
		// The slide-in moves at 1.7 px per ms across the container, so 1080 px takes 635 ms, and
		// the scroll-out is posted one second after that.
		int duration = (int) (contentView.getWidth() / SPEED);

		TranslateAnimation anim = new TranslateAnimation(contentView.getWidth(), 0, 0, 0);
		anim.setDuration(duration);
		messageView.clearAnimation();
		messageView.startAnimation(anim);

		messageView.postDelayed(scrollRunnable, duration + 1000);
	}
}
