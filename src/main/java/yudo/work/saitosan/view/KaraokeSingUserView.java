/*
 * Shows one karaoke performer's avatar and reports taps on it. setUser loads the avatar through
 * Picasso with a spinner, and falls back to a fixed placeholder for users without an avatar or
 * when loading fails. setClickData stores the user id and listener that a tap reports.
 * setSingerAnimation starts or stops the kara_singer_avatar animation on the whole view.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.model.user.User;

import yudo.work.saitosan.R;

/**
 * カラオケライブの出演者1人の表示View
 */
public class KaraokeSingUserView extends FrameLayout implements View.OnClickListener
{
    // 変数系
    public ImageView avatarView;
    public View avatarProgress;
    /**
     * Loaded on first use by setSingerAnimation and reused afterwards. It stays null until the
     * animation is first started.
     */
    public Animation singerAnimation;

    public String userId;
    public UserClickListener listener;

    /**
     * Created in initViews, so it posts to the looper of the thread that built the view.
     */
    public Handler handler;
    public Picasso imageLoader;

    public KaraokeSingUserView(Context context)
    {
        super(context);
        initViews(context);
    }

    public KaraokeSingUserView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    public KaraokeSingUserView(Context context, AttributeSet attrs, int defStyles)
    {
        super(context, attrs, defStyles);
        initViews(context);
    }

    public final void initViews(Context context)
    {
        View view = inflate(getContext(), R.layout.view_karaoke_sing_user, this);

        avatarView = (ImageView) view.findViewById(R.id.Image_Avatar);
        avatarProgress = view.findViewById(R.id.Progress_Avatar);

        handler = new Handler();
        imageLoader = Picasso.get();

        // inflate with this view as parent attaches into this view, so taps anywhere on the
        // performer view are handled here.
        view.setOnClickListener(this);
    }

    public void setClickData(String userId, UserClickListener listener)
    {
        this.userId = userId;
        this.listener = listener;
    }

    @Override
    public void onClick(View view)
    {
        // The tap is forwarded in a later message rather than inside the click dispatch. listener
        // and userId are read when it runs, so a setClickData call made in between takes effect.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener == null) return;

                listener.onUserClick(userId);
            }
        });
    }

    public void setSingerAnimation(boolean singing)
    {
        if (singing)
        {
            if (singerAnimation == null)
            {
                singerAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.kara_singer_avatar);
            }
            // Calling again with true restarts the same Animation object from its start.
            startAnimation(singerAnimation);
        }
        else
        {
            // Stopping before any start does nothing, because no animation has been loaded yet.
            if (singerAnimation != null)
            {
                singerAnimation.cancel();
                clearAnimation();
            }
        }
    }

    public void setUser(User user)
    {
        bindUser(user, avatarView, avatarProgress);
    }
    public final void bindUser(
            User user,
            final ImageView avatar,
            final View progress
    )
    {
        if (user == null)
        {
            // A null user cancels any pending load for this view so a late result cannot fill it,
            // then leaves the view empty with no spinner.
            imageLoader.cancelRequest(avatar);
            avatar.setImageBitmap(null);
            progress.setVisibility(GONE);
        }
        else if (!user.hasAvatar())
        {
            // A user without an avatar gets imageLoader.cancelRequest on the view, then the fixed placeholder
            // image.
            imageLoader.cancelRequest(avatar);
            progress.setVisibility(GONE);
            avatar.setImageResource(2131230981);
        }
        else
        {
            // The old image is cleared and the spinner stays until a callback hides it. onError also
            // sets the same placeholder as the no-avatar case.
            avatar.setImageBitmap(null);
            progress.setVisibility(VISIBLE);

            RequestCreator req = imageLoader.load(user.smallAvatarUrl());
            // noFade makes the loaded image appear without Picasso's fade-in.
            req.noFade();

            req.into(avatar, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    progress.setVisibility(GONE);
                }
                @Override
                public void onError(Exception e)
                {
                    progress.setVisibility(GONE);
                    avatar.setImageResource(2131230981);
                }
            });
        }
    }

    public interface UserClickListener
    {
        public void onUserClick(String userId);
    }
}
