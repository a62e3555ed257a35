/*
 * Adapter for a ranking list whose rows show rank, member name, avatar and a count for each Genre
 * entry. getView numbers rows from position, looks up each entry's label as a member in the
 * RoomSession singleton and blanks the row when no member matches. bindAvatar loads the member's
 * small avatar with Picasso, keeps a progress view visible until the load finishes, and falls back
 * to the no_avatar image.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.karaoke.model.Genre;
import app.model.user.User;
import app.karaoke.live.RoomSession;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import app.log.CommonUtils;

import java.util.ArrayList;

import yudo.work.saitosan.R;

public class KaraokeRoomRankingAdapter extends BaseAdapter {
    public Context context;
    public ArrayList<Genre> rankings;
    public LayoutInflater inflater;
    public Picasso picasso;

    public KaraokeRoomRankingAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rankings = new ArrayList<>();

        picasso = Picasso.get();
    }

    /**
     * A null argument is ignored and the current list kept; otherwise the passed list is used by
     * reference.
     */
    public void setRankings(ArrayList<Genre> rankings) {
        if (rankings != null) {
            this.rankings = rankings;
        }
    }

    /**
     * アバターを表示する
     */
    public final void bindAvatar(User user, ImageView imageView, View progress) {
        // A null user clears the image and hides progress without touching any pending Picasso
        // request.
        if (user == null) {
            imageView.setImageBitmap(null);
            progress.setVisibility(View.GONE);
            return;
        }

        // The old image is cleared and progress is shown until a callback runs. onError hides progress
        // and falls back to no_avatar, and onSuccess only hides progress.
        if (user.hasAvatar()) {
            imageView.setImageBitmap(null);
            progress.setVisibility(View.VISIBLE);

            final View imageProgress = progress;
            final ImageView finalImageView = imageView;
            picasso.load(user.smallAvatarUrl()).into(finalImageView, new Callback() {
                @Override
                public void onError(Exception e) {
                    imageProgress.setVisibility(View.GONE);
                    finalImageView.setImageResource(R.drawable.no_avatar);
                }

                @Override
                public void onSuccess() {
                    imageProgress.setVisibility(View.GONE);
                }
            });
        } else {
            progress.setVisibility(View.GONE);
            // Any pending load for this reused view is cancelled first so it can't later overwrite
            // the no_avatar image.
            picasso.cancelRequest(imageView);
            imageView.setImageResource(R.drawable.no_avatar);
        }
    }

    @Override
    public int getCount() {
        return rankings.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike the room list adapter this returns the entry, and an out-of-range position throws
        // from ArrayList.
        return rankings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.row_karaoke_room_ranking, parent, false);
        }

        TextView textRank = view.findViewById(R.id.Text_Rank);
        TextView textName = view.findViewById(R.id.Text_Name);
        TextView textScore = view.findViewById(R.id.Text_Score);

        // Rank is position plus one, so the top row reads "1.".
        textRank.setText(String.valueOf(position + 1) + ".");

        Genre ranking = rankings.get(position);
        RoomSession roomSession = RoomSession.getInstance();
        // The entry's label is used as the member key in the current room session.
        User user = roomSession.getMember(ranking.label);
        ImageView imageAvatar = view.findViewById(R.id.Image_Avatar);
        View progressAvatar = view.findViewById(R.id.Progress_Avatar);
        // When the label matches no member, the rank is set and name, score and avatar are cleared.
        if (user == null) {
            // The pending request is cancelled before clearing, since bindAvatar with null doesn't
            // cancel it.
            picasso.cancelRequest(imageAvatar);
            bindAvatar(null, imageAvatar, progressAvatar);
            textName.setText("");
            textScore.setText("");
            return view;
        }

        bindAvatar(user, imageAvatar, progressAvatar);

        String userName = user.name;
        // An empty or null name falls back to the name_noname string.
        String name = CommonUtils.isNotEmpty(userName) ? userName : context.getString(R.string.name_noname);
        textName.setText(name);

        // The entry's count is shown as the score.
        textScore.setText(String.valueOf(ranking.count));

        return view;
    }
}
