/*
 * Shows a ranking list with an optional border row inserted at list position mBorderIndex that
 * displays mMessage. getCount adds one row for the border, and adjustPosition and getItem shift
 * later positions back by one to reach the ranking index. The two row types use different layouts,
 * and getView checks a recycled row for a marker view before reusing it. The top three ranks get
 * dedicated bitmaps, decoded once in the constructor. Other ranks show a generic bitmap with their
 * number, and avatars load through Picasso with a progress spinner.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.event.SeasonalTheme;
import app.model.User;
import app.model.UserProfile;
import app.util.ApiClient;

import java.util.ArrayList;

import yudo.work.saitosan.R;

public class RankingListAdapter extends BaseAdapter {
    public Context mContext;
    public Picasso mImageLoader;
    public ArrayList<UserProfile> mRankings;
    public LayoutInflater mInflater;
    public Bitmap mFirst;
    public Bitmap mSecond;
    public Bitmap mThird;
    public Bitmap mOther;
    public Resources mResources;
    /**
     * List position of the border row. Zero or less turns the border off, so it cannot be placed
     * at position 0.
     */
    public int mBorderIndex;
    public int mTextColor;
    public String mMessage;

    public RankingListAdapter(Context context) {
        mContext = context;
        mImageLoader = Picasso.get();
        mResources = context.getResources();
        mRankings = new ArrayList<>();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mBorderIndex = 0;
        Resources res = context.getResources();
        mFirst = BitmapFactory.decodeResource(res, 2131230931);
        mSecond = BitmapFactory.decodeResource(res, 2131230932);
        mThird = BitmapFactory.decodeResource(res, 2131230933);
        mOther = BitmapFactory.decodeResource(res, 2131230930);
        // Name colour comes from the seasonal theme and is applied to every ranking row.
        mTextColor = SeasonalTheme.seasonTitleColor(context);
    }

    @Override
    public boolean isEnabled(int position) {
        // The border row cannot be selected or clicked.
        return RankingRowType.HIRANK_BORDER.ordinal() != getItemViewType(position);
    }

    // Maps a list position to a ranking index, skipping the border row.
    public int adjustPosition(int position) {
        // Example with the border at 10: position 11 maps to index 10, while positions up to 10
        // are unchanged. Position 10 is the border itself and is never used as a data index.
        if (0 < mBorderIndex && mBorderIndex < position) {
            --position;
        }
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return RankingRowType.TYPE_NUM.ordinal();
    }

    public void setBorder(int index, String message) {
        mBorderIndex = index;
        mMessage = message;
    }

    public void setRankings(ArrayList<UserProfile> rankings) {
        // Null is ignored and the previous list is kept. A non-null list is adopted by reference.
        if (rankings != null) {
            mRankings = rankings;
        }
    }

    public void loadAvatar(User user, final ImageView imgAvatar, final ProgressBar progress) {
        // A null user clears the image and hides the spinner.
        if (user == null) {
            imgAvatar.setImageBitmap(null);
            progress.setVisibility(View.GONE);
            return;
        }
        if (!user.hasAvatarUrl()) {
            progress.setVisibility(View.GONE);
            // Cancelling stops an earlier load into this recycled view from replacing the
            // placeholder later.
            mImageLoader.cancelRequest(imgAvatar);
            imgAvatar.setImageResource(2131230981);
            return;
        }
        imgAvatar.setImageBitmap(null);
        progress.setVisibility(View.VISIBLE);
        // Requests a 76-pixel thumbnail of the avatar. Both callbacks hide the spinner, and an
        // error falls back to the placeholder image.
        String url = ApiClient.getThumbUrl(user.getAvatarUrl(), 76);
        RequestCreator request = mImageLoader.load(url);
        request.into(imgAvatar, new Callback() {
            @Override
            public void onSuccess() {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception e) {
                progress.setVisibility(View.GONE);
                imgAvatar.setImageResource(2131230981);
            }
        });
    }

    @Override
    public int getCount() {
        int count = mRankings.size();
        // The border adds a row only when it is enabled and there is at least one ranking.
        if (mBorderIndex > 0 && count > 0) {
            ++count;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // The border position itself returns null, as does any position before the border that
        // lies past the end of the list.
        if (mBorderIndex <= 0) {
            return mRankings.get(position);
        }
        if (mBorderIndex < position) {
            return mRankings.get(position - 1);
        }
        if (position < mBorderIndex) {
            if (mRankings.size() > position) {
                return mRankings.get(position);
            } else {
                return null;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        int firstListSize = mRankings.size();
        int drawIndex = -1;
        // A border at or beyond the list end is drawn right after the last ranking. With 5
        // rankings and mBorderIndex 8, getCount is 6 and position 5 is the border. With 20
        // rankings and the border at 10, only position 10 is the border and position 20 is ranking
        // index 19.
        if (firstListSize == position) {
            if (mBorderIndex >= position) {
                drawIndex = position;
            }
        } else {
            if (mBorderIndex > 0 && mBorderIndex == position) {
                drawIndex = position;
            }
        }
        if (drawIndex >= 0) {
            return RankingRowType.HIRANK_BORDER.ordinal();
        }
        return RankingRowType.RANKING.ordinal();
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        if (RankingRowType.HIRANK_BORDER.ordinal() == getItemViewType(position)) {
            if (row != null) {
                // A recycled view lacking this layout's marker is dropped so a fresh border row is
                // inflated.
                if (row.findViewById(R.id.Rank_Boder) == null) {
                    row = null;
                }
            }
            if (row == null) {
                row = mInflater.inflate(R.layout.border_ranking_list, parent, false);
            }
            TextView textMessage = row.findViewById(R.id.Text_Message);
            textMessage.setText(mMessage);
        } else {
            if (row != null) {
                // A recycled view lacking this layout's marker is dropped so a fresh ranking row
                // is inflated.
                if (row.findViewById(R.id.Image_Rank) == null) {
                    row = null;
                }
            }
            if (row == null) {
                row = mInflater.inflate(R.layout.row_ranking_list, parent, false);
            }
            ImageView imgRank = row.findViewById(R.id.Image_Rank);
            ImageView imgAvatar = row.findViewById(R.id.Image_Avatar);
            TextView textRank = row.findViewById(R.id.Text_Rank);
            TextView textName = row.findViewById(R.id.Text_Name);
            TextView textChips = row.findViewById(R.id.Text_Score);
            ProgressBar progress = row.findViewById(R.id.Progress_Avatar);

            textName.setTextColor(mTextColor);

            int index = adjustPosition(position);
            UserProfile ranking = mRankings.get(index);

            // Indexes 0 to 2 use the medal bitmaps and hide the number. For example, index 3 shows
            // the generic bitmap with "4".
            switch (index) {
                case 0:
                    imgRank.setImageBitmap(mFirst);
                    textRank.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    imgRank.setImageBitmap(mSecond);
                    textRank.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    imgRank.setImageBitmap(mThird);
                    textRank.setVisibility(View.INVISIBLE);
                    break;
                default: {
                    imgRank.setImageBitmap(mOther);
                    textRank.setText(String.valueOf(index + 1));
                    textRank.setVisibility(View.VISIBLE);
                }
                break;
            }

            loadAvatar(ranking, imgAvatar, progress);
            textName.setText(ranking.getDisplayName(mResources));
            textChips.setText(String.valueOf(ranking.chipScore));
        }
        return row;
    }

    public enum RankingRowType {
        RANKING,
        HIRANK_BORDER,
        TYPE_NUM,
    }
}
