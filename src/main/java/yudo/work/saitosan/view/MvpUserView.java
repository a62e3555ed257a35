/*
 * Shows one ranked user entry. setData reads rank, score and a nested user object from JSON, picks
 * a rank image, writes the display name and a grouped score, and hands the avatar to
 * loadAvatarOrDefault. Avatar loading goes through Picasso, which initViews obtains only outside
 * the layout editor. While a request runs, the spinner view stays visible until Picasso's success
 * or error callback hides it.
 */
package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.user.User;
import app.util.ApiClient;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import app.log.CommonUtils;

import java.text.DecimalFormat;

import org.json.JSONObject;

import yudo.work.saitosan.R;

public class MvpUserView extends FrameLayout {

    public ImageView avatarView;
    public View progressView;
    public ImageView rankView;
    public TextView nameView;
    public TextView scoreView;

    /**
     * Stays null in the layout editor preview, so the avatar methods check it before use.
     */
    public Picasso imageLoader;

    public MvpUserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MvpUserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public final void cancelAvatarLoad() {
        if (imageLoader != null) {
            imageLoader.cancelRequest(avatarView);
        }
    }

    public final void initViews(Context context) {
        // Clears earlier children so a repeated call does not stack a second copy of the layout.
        removeAllViews();
        View root = LayoutInflater.from(getContext()).inflate(R.layout.view_mvp_user, this);
        avatarView = root.findViewById(R.id.Image_Avatar);
        progressView = root.findViewById(R.id.Progress_Avatar);
        rankView = root.findViewById(R.id.Image_Rank);
        nameView = root.findViewById(R.id.Text_Name);
        scoreView = root.findViewById(R.id.Text_Score);

        if (!isInEditMode()) {
            imageLoader = Picasso.get();
        }
    }

    public final void loadAvatarOrDefault(String avatarUrl) {
        if (CommonUtils.isEmpty(avatarUrl)) {
            showDefaultAvatar();
        } else {
            // For relative paths, loadAvatar builds a thumbnail URL at size 76.
            loadAvatar(avatarUrl, 76);
        }
    }

    public final void loadAvatar(String avatarUrl, int size) {
        // A null URL leaves the current image and spinner untouched.
        if (imageLoader == null || avatarUrl == null) { return; }

        // relative paths are turned into a sized thumbnail URL
        String url;
        // Anything starting with "http", including "https", is used as given and the size is
        // ignored.
        if (avatarUrl.startsWith("http")) {
            url = avatarUrl;
        } else {
            url = ApiClient.getThumbUrl(avatarUrl, size);
        }
        progressView.setVisibility(VISIBLE);
        imageLoader
                .load(url)
                .into(avatarView, new Callback() {
                    @Override
                    public void onError(Exception e) {
                        progressView.setVisibility(GONE);
                        // On failure the default avatar replaces whatever Picasso left in the
                        // view.
                        showDefaultAvatar();
                    }

                    @Override
                    public void onSuccess() {
                        progressView.setVisibility(GONE);
                    }
                });
    }

    public final void showDefaultAvatar() {
        // Cancelling first stops a pending load from overwriting the default image when it
        // completes later.
        cancelAvatarLoad();
        avatarView.setImageResource(2131230981);
        progressView.setVisibility(GONE);
    }

    public void setData(JSONObject data) {
        // Missing keys default to 0, so a missing rank shows the rank-0 image and a missing score
        // shows "0".
        int rank = data.optInt("rank", 0);
        int score = data.optInt("score", 0);
        User user = new User(data.optJSONObject("user"));

        switch (rank) {
            // default sits above case 0 and falls through to it, so any rank other than 1 or 2,
            // e.g. 5 or -1, gets the rank-0 image.
            default:
            case 0: { rankView.setImageResource(2131232082); } break;
            case 1: { rankView.setImageResource(2131232080); } break;
            case 2: { rankView.setImageResource(2131232081); } break;
        }

        loadAvatarOrDefault(user.avatarUrl);
        nameView.setText(user.displayName(getResources()));

        // Groups thousands with no decimals, e.g. 1234567 shows as "1,234,567" in an English
        // locale.
        DecimalFormat format = new DecimalFormat("#,###,###,###,###,###");
        scoreView.setText(format.format(score));
    }
}
