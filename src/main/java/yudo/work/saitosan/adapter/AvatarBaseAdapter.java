/*
 * Gives list adapters shared helpers that load an avatar into an ImageView through the shared
 * Picasso instance, with a ProgressBar showing while it loads. The bind methods choose between a
 * URL to load and the fallback image, and loadAvatar and resetAvatar carry out that choice on the
 * same view pair.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import app.model.User;
import app.util.ApiClient;

public abstract class AvatarBaseAdapter extends BaseAdapter {

	public Picasso imageLoader;

	public AvatarBaseAdapter(Context context) {
		imageLoader = Picasso.get();
	}

	public void resetAvatar(final ImageView view, final ProgressBar progress) {
		// Cancelling first stops a pending load for a recycled row from landing after the fallback
		// image is set.
		imageLoader.cancelRequest(view);
		view.setImageBitmap(null);
		progress.setVisibility(View.GONE);
		// default avatar drawable
		view.setImageResource(2131230981);
	}

	public void loadAvatar(String url, final ImageView view, final ProgressBar progress) {
		if (url == null) {
			resetAvatar(view, progress);
		} else {
			// Clearing the old bitmap keeps a recycled row from showing a previous avatar while
			// the new one loads.
			view.setImageBitmap(null);
			progress.setVisibility(View.VISIBLE);
			imageLoader.load(url).into(view, new Callback() {
				// Both callbacks hide the spinner; onError also restores the default drawable.
				@Override
				public void onSuccess() {
					progress.setVisibility(View.GONE);
				}

				@Override
				public void onError(Exception e) {
					progress.setVisibility(View.GONE);
					view.setImageResource(2131230981);
				}
			});
		}
	}

	public void bindUserAvatar(User user, final ImageView view, final ProgressBar progress) {
		if (user != null && user.hasAvatarUrl()) {
			String url = ApiClient.getThumbUrl(user.getAvatarUrl(), 76);
			loadAvatar(url, view, progress);
		} else {
			resetAvatar(view, progress);
		}
	}

	/**
	 * Takes the other User model class, whose smallAvatarUrl is loaded as it is.
	 */
	public void bindGroupAvatar(app.model.user.User user, final ImageView view, final ProgressBar progress) {
		if (user != null && user.hasAvatar()) {
			loadAvatar(user.smallAvatarUrl(), view, progress);
		} else {
			resetAvatar(view, progress);
		}
	}
}
