/*
 * Row view for one timeline shout or comment. bind writes the name, relative time and text, shows
 * a badge image for non-shout types, and starts the avatar load. loadAvatar clears the image and
 * shows a spinner, then Picasso fetches a size-76 avatar URL; its callback hides the spinner, or
 * falls back to the default image on error.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.TimelinePost;
import app.model.TimelineShout;
import app.model.user.User;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import yudo.work.saitosan.R;

public class RowTimelineCommentView extends FrameLayout {

    public ImageView avatarView;
    public View progressView;
    public ImageView postTypeView;
    public TextView nameText;
    public TextView timeText;
    public TextView contentText;

    public Picasso imageLoader;

    public Resources resources;

    public RowTimelineCommentView(Context context) {
        super(context);
        initViews(context);
    }

    public RowTimelineCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public RowTimelineCommentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public final void initViews(Context context) {
        // The loader and resources are fetched once here so every bind reuses them.
        imageLoader = Picasso.get();
        resources = context.getResources();

        View view = FrameLayout.inflate(context, R.layout.row_timeline_comment, this);

        avatarView = view.findViewById(R.id.Image_Avatar);
        progressView = view.findViewById(R.id.Progress_Avatar);
        postTypeView = view.findViewById(R.id.Image_Post_Type);
        nameText = view.findViewById(R.id.Text_Name);
        timeText = view.findViewById(R.id.Text_Time);
        contentText = view.findViewById(R.id.Text_Content);
    }

    public void bind(int position, TimelineShout shout) {
        // A null shout leaves the row showing whatever it was last bound to.
        if (shout == null) { return; }

        nameText.setText(shout.user.displayName(resources));
        timeText.setText(shout.formatTimeAgo(resources));
        contentText.setText(shout.content);

        if (shout.getType() == TimelinePost.PostType.Shout) {
            // INVISIBLE rather than GONE keeps the badge's space, so the row layout is the same
            // with or without a badge.
            postTypeView.setVisibility(INVISIBLE);
        } else {
            postTypeView.setVisibility(VISIBLE);
            postTypeView.setImageResource(shout.getBadgeResId());
        }

        loadAvatar(shout.user, avatarView, progressView);
    }

    public final void resetAvatar(ImageView avatarView, View progressView) {
        progressView.setVisibility(GONE);
        avatarView.setImageResource(2131230981);
    }

    public final void loadAvatar(User user, ImageView avatarView, View progressView) {
        // Without a user the avatar is left blank rather than set to the default image.
        if (user == null) {
            avatarView.setImageBitmap(null);
            progressView.setVisibility(GONE);
            return;
        }
        if (!user.hasAvatar()) {
            // No new request is made on this path, so a pending one for this ImageView is
            // cancelled to keep it from overwriting the default image.
            imageLoader.cancelRequest(avatarView);
            resetAvatar(avatarView, progressView);
            return;
        }

        // Clearing first keeps the previous image from showing while the new one downloads.
        avatarView.setImageBitmap(null);
        progressView.setVisibility(VISIBLE);

        String url = user.resizedAvatarUrl(76);
        imageLoader
                .load(url)
                .into(avatarView, new Callback() {
                    @Override
                    public void onError(Exception e) {
                        // resetAvatar both hides the spinner and shows the default image.
                        resetAvatar(avatarView, progressView);
                    }

                    @Override
                    public void onSuccess() {
                        progressView.setVisibility(GONE);
                    }
                });
    }
}
