/*
 * Row view for one timeline reaction. bind fills the name, time, link-highlighted content, comment
 * count, an optional emotion image and the avatar, and starts the content at two lines unless
 * expanding is disabled. The EllipsizeTextView reports ellipsis changes: a change while
 * expandEnabled is set turns on the expand icon and the content area's click and long-click
 * handlers, and any other report turns them off. A click toggles between 2 and 100 lines while the
 * text is ellipsized, and a long click reports the bound position to the ItemListener.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.TimelineReaction;
import app.model.user.User;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.log.CommonUtils;

import java.util.regex.Pattern;

import yudo.work.saitosan.R;

public class RowTimelinePostView extends FrameLayout {

    public interface ItemListener {
        void onAction(int position);
    }
    public ItemListener listener;

    public TextView nameText;
    public TextView timeText;
    public View commentCountLayout;
    public TextView commentText;
    public ImageView emotionView;
    public ImageView avatarView;
    public View progressView;
    public ImageView postTypeView;
    public ImageView expandButton;
    public EllipsizeTextView contentText;
    public View contentLayout;

    public View newBadge;

    public Picasso imageLoader;

    public Resources resources;

    /**
     * Set by bind so the long-click handler reports the row it was last bound to.
     */
    public int position;

    public boolean expandEnabled = true;

    /**
     * True while the content may show up to 100 lines instead of 2.
     */
    public boolean expandedContent;
    public View.OnClickListener contentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When the whole text fits, a click leaves the line limit unchanged.
            if(contentText.isEllipsized()) {
                setExpandContent(!expandedContent);
            }
        }
    };
    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                listener.onAction(position);
            }
            // Returning true consumes the long press even with no listener set, so no click
            // follows it.
            return true;
        }
    };

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }
    
    public RowTimelinePostView(Context context) {
        super(context);
        initViews(context);
    }

    public RowTimelinePostView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public RowTimelinePostView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public final void initViews(Context context) {
        imageLoader = Picasso.get();
        resources = context.getResources();

        View view = FrameLayout.inflate(context, R.layout.row_timeline_post, this);

        newBadge = view.findViewById(R.id.Image_New);
        nameText = (TextView) view.findViewById(R.id.Text_Name);
        timeText = (TextView) view.findViewById(R.id.Text_Time);
        commentCountLayout = view.findViewById(R.id.Layout_Comment_Count);
        commentText = (TextView) view.findViewById(R.id.Text_Comment);
        emotionView = (ImageView) view.findViewById(R.id.Image_Emotion);
        avatarView = (ImageView) view.findViewById(R.id.Image_Avatar);
        progressView = view.findViewById(R.id.Progress_Avatar);
        postTypeView = (ImageView) view.findViewById(R.id.Image_Post_Type);
        expandButton = (ImageView) view.findViewById(R.id.Image_Expand);
        contentText = (EllipsizeTextView) view.findViewById(R.id.Text_Content);
        contentLayout = findViewById(R.id.Layout_Content);
        // Attached before any ellipsis report arrives; the listener below may later remove it.
        contentLayout.setOnClickListener(contentClickListener);
        contentText.setEllipsesListener(new EllipsizeTextView.EllipsizeListener() {
            @Override
            public void onEllipsisChanged(boolean changed, boolean state) {
                if (expandEnabled && changed) {
                    expandButton.setVisibility(VISIBLE);
                    // The ellipsis state passed in chooses which of the two expand icons is shown.
                    expandButton.setImageResource(state ? 2131232037 : 2131232032);
                    contentLayout.setOnClickListener(contentClickListener);
                    contentLayout.setOnLongClickListener(longClickListener);
                } else {
                    expandButton.setVisibility(GONE);
                    contentLayout.setOnClickListener(null);
                    contentLayout.setOnLongClickListener(null);
                }
            }
        });
    }

    public void bind(int position, TimelineReaction reaction) {
        this.position = position;
        // Reset before the null check, so even a null reaction clears the previous row's expansion
        // flag.
        expandedContent = false;
        if (reaction == null) { return; }

        newBadge.setVisibility(reaction.isNew ? VISIBLE : GONE);
        nameText.setText(reaction.user.displayName(resources));
        timeText.setText(reaction.formatTimeAgo(resources));
        // Shown here; the ellipsis listener may hide it again.
        expandButton.setVisibility(VISIBLE);
        contentText.reset();
        contentText.setText(reaction.content);
        // Matches http, https, ftp and file URLs up to the next whitespace; the empty scheme
        // prefix makes each link target the matched text as written.
        Pattern pattern = Pattern.compile("(https?|ftp|file)://\\S*");
        Linkify.addLinks(contentText, pattern, "");
        // With expanding disabled the content starts at the 100-line limit; otherwise it starts at
        // 2 lines.
        setExpandContent(!expandEnabled);
        commentCountLayout.setVisibility(VISIBLE);
        // Capped for display, e.g. 1500 comments shows "999".
        commentText.setText(String.valueOf(Math.min(reaction.commentCount, 999)));

        // A non-empty emotion is shown; otherwise the view goes INVISIBLE and keeps
        // its space.
        if (CommonUtils.isNotEmpty(reaction.emotion)) {
            emotionView.setVisibility(VISIBLE);
            emotionView.setImageBitmap(null);
            RequestCreator request = imageLoader.load(reaction.emotion);
            // Scaled to fit 200x200, but onlyScaleDown keeps smaller images at their own size.
            request.resize(200, 200);
            request.onlyScaleDown();
            request.into(emotionView);
        } else {
            // Cancelling keeps an earlier emotion request from filling this view after it is
            // hidden.
            imageLoader.cancelRequest(emotionView);
            emotionView.setVisibility(INVISIBLE);
        }

        loadAvatar(reaction.user, avatarView, progressView);

        postTypeView.setImageResource(reaction.getIconResId());
    }

    public final void resetAvatar(ImageView avatarView, View progressView) {
        progressView.setVisibility(GONE);
        avatarView.setImageResource(2131230981);
    }

    public final void loadAvatar(User user, ImageView avatarView, View progressView) {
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

        // Clearing first keeps the previous row's avatar from showing while the new one downloads.
        avatarView.setImageBitmap(null);
        progressView.setVisibility(VISIBLE);

        String url = user.resizedAvatarUrl(76);
        imageLoader
                .load(url)
                .into(avatarView, new Callback() {
                    @Override
                    public void onError(Exception e) {
                        resetAvatar(avatarView, progressView);
                    }

                    @Override
                    public void onSuccess() {
                        progressView.setVisibility(GONE);
                    }
                });
    }

    public void setCommentButtonClickListener(OnClickListener listener) {
        findViewById(R.id.Layout_Right).setOnClickListener(listener);
    }

    /**
     * Hides any expand icon at once; the new flag affects the next bind and later ellipsis
     * reports.
     */
    public void setEnableExpand(boolean enableExpand) {
        expandEnabled = enableExpand;
        if (expandButton != null) {
            expandButton.setVisibility(GONE);
        }
    }

    public void setExpandContent(boolean expand) {
        expandedContent = expand;
        if (expand) {
            contentText.setMaxLines(100);
        } else {
            contentText.setMaxLines(2);
        }
    }
}
