/*
 * Shows an avatar image loaded by Picasso with a progress indicator on top, and falls back to a
 * fixed placeholder image when loading fails. Both constructors call initViews to inflate the
 * child views. setPicasso must be called before loadAvatar or loadAvatarSized, because without a
 * loader they do nothing. The progress view is shown while a request runs and hidden on success or
 * error, and showPlaceholder cancels any pending request before it sets the placeholder.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import app.util.ApiClient;

import yudo.work.saitosan.R;

public class AvatarIconView extends FrameLayout {

    public ImageView avatarView;
    public View progressBar;
    public Picasso imageLoader;

    public AvatarIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();

    }

    public AvatarIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Cancels the pending Picasso request for avatarView so a late result is not written over
     * whatever is shown next; without a loader there is nothing to cancel.
     */
    public void unloadImage() {
        if (imageLoader != null) {
            imageLoader.cancelRequest(avatarView);
        }
    }

    /**
     * Children are removed first so that a repeat call does not stack a second inflated layout;
     * the layout must contain Image_Avatar and Progress_Avatar, or the later calls on these fields
     * fail.
     */
    public final void initViews() {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.view_avatar_icon, this);
        avatarView = findViewById(R.id.Image_Avatar);
        progressBar = findViewById(R.id.Progress_Avatar);
    }

    public void loadAvatar(String avatarUrl) {
        // Uses a fixed size hint of 76 for the thumbnail URL.
        loadAvatarSized(avatarUrl, 76);
    }

    public void loadAvatarSized(String avatarUrl, int sizeHint) {
        // A null URL or a missing loader leaves the current image and progress state unchanged.
        if (imageLoader != null && avatarUrl != null) {
            // relative paths are turned into a sized thumbnail url
            if (!avatarUrl.startsWith("http")) {
                // The "http" prefix also matches "https", so only paths without a scheme are
                // turned into thumbnail URLs.
                avatarUrl = ApiClient.getThumbUrl(avatarUrl, sizeHint);
            }
            progressBar.setVisibility(VISIBLE);
            imageLoader.load(avatarUrl)
                    .into(avatarView, new Callback() {
                        @Override
                        public void onSuccess() {
                            AvatarIconView.this.progressBar.setVisibility(GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            AvatarIconView.this.progressBar.setVisibility(GONE);
                            showPlaceholder();
                        }
                    });
        }
    }

    public void showPlaceholder() {
        unloadImage();
        avatarView.setImageResource(R.drawable.img_noimg);
        progressBar.setVisibility(GONE);
    }

    public ImageView getAvatarView() {
        return avatarView;
    }

    public View getProgressBar() {
        return progressBar;
    }

    public void setPicasso(Picasso imageLoader) {
        this.imageLoader = imageLoader;
    }

}
