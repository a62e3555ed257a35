/*
 * Feeds a list with two kinds of live rows: notice entries from specialItems come first, then
 * normal lives from normalItems, so each adapter position maps into whichever list covers it.
 * getItemViewType picks the row kind by comparing the position with the two list sizes. getView
 * binds normal rows itself, through bindNormalView and the tag setup, and hands notice rows to
 * getSpecialView. Both row kinds load the owner's avatar through loadAvatar with Picasso and
 * report taps through the one shared listener. removeItemsByUserId and setNormalItems change the
 * lists but neither calls notifyDataSetChanged.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.log2.Logger;
import app.model.Live;
import app.model.Notice;
import app.model.PriorityLevel;
import app.model.RoomType2;
import app.model.UserProfile;
import app.util.ApiClient;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;

import yudo.work.saitosan.R;
import yudo.work.saitosan.SaitoApplication;
import yudo.work.saitosan.view.BroadcastTagsView;

/**
 * ライブリスト用アダプタ
 */
public class LiveListAdapter extends BaseAdapter
{
    // インターフェース：各部クリックリスナ
    public interface OnLiveSelectListener {
        /**
         * Receives the Notice for notice rows or the Live for normal rows; since a Notice is
         * passed here, Notice is a kind of Live.
         */
        void onSelect(Live item);
    }

    /**
     * The ordinals of these constants are the view type numbers returned by getItemViewType, and
     * getViewTypeCount reports all three.
     */
    public enum LiveViewType {
        NOTHING,
        LIVE_NORMAL,
        LIVE_SPECIAL;

        /**
         * Maps a view type number back to its constant; a number with no matching ordinal, such as
         * -1 or 3, gives NOTHING.
         */
        public static LiveViewType fromOrdinal(int i) {
            for(LiveViewType element : values()) {
                if(element.ordinal() == i) return element;
            }
            return NOTHING;
        }
    }

    /**
     * Set from outside after construction; every click handler checks it for null, so taps do
     * nothing while it is unset.
     */
    public OnLiveSelectListener    listener;                   // クリックリスナ
    public Picasso                       imageLoader;                // アイコン取得用
    public Context                 context;                    // コンテキスト
    /**
     * Shown first, at positions 0 to size-1.
     */
    public ArrayList<Notice>       specialItems;               // お知らせライブ
    /**
     * Shown after the notice rows; setNormalItems may replace this with the caller's own list
     * object.
     */
    public ArrayList<Live>         normalItems;                // ライブリスト
    public LayoutInflater          inflater;


    /**
     * The app argument is not read here; the inflater comes from the given context and images use
     * the shared Picasso instance.
     */
    public LiveListAdapter(SaitoApplication app
        , Context context
    ) {
        imageLoader = Picasso.get();
        this.context = context;

        specialItems = new ArrayList<Notice>();
        normalItems = new ArrayList<Live>();

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 行表示（特殊枠）
     */
    public final View getSpecialView(int position, View convertView, ViewGroup parent) {

        // An out-of-range position yields null instead of a row.
        if (position < 0 || specialItems.size() <= position) return null;

        View rowView = null;

        // 古いviewが異なるviewなら使用しない
        if (convertView != null && convertView.findViewById(R.id.Layout_LiveUsing) == null) {
            // A recycled normal row lacks Layout_LiveUsing, so it is dropped and the notice layout
            // is inflated instead.
            convertView = null;
        }

        if (convertView == null) {
            // View生成
            rowView = inflater.inflate(R.layout.row_live_list_special, parent, false);
        }
        else rowView = convertView;

        // 表示項目
        final Notice item = specialItems.get(position);

        // A fresh click listener is set on every bind, so a recycled row reports this notice and
        // never the one it showed before.
        View button2 = rowView.findViewById(R.id.Button_Setting);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (listener != null) listener.onSelect(item);
            }
        });

        View rentLayout = rowView.findViewById(R.id.Layout_LiveUsing);
        View chargeButton = rowView.findViewById(R.id.Button_LiveRent);
        View blockedLayout = rowView.findViewById(R.id.Blocked_Message);
        TextView userCountView = rowView.findViewById(R.id.Text_LiveMember);

        // There are three display states: in use shows the title, viewer count and owner; blocked
        // shows only the blocked message and settings button; otherwise only the rent button
        // shows. Each branch sets the visibility of every toggled view, because a recycled row may
        // carry any earlier state.
        if(item.isInUse()) {
            rentLayout.setVisibility(View.VISIBLE);
            chargeButton.setVisibility(View.GONE);
            blockedLayout.setVisibility(View.GONE);
            button2.setVisibility(View.VISIBLE);

            ((TextView)rowView.findViewById(R.id.Text_LiveTitle)).setText(item.title);

            // 現在の位置表示
            userCountView.setText(String.format(context.getString(R.string.ac_list_current_position)
                , item.viewerCount
                , item.viewerCapacity
                ));
            userCountView.setVisibility(View.VISIBLE);

            // --- ユーザプロファイル ---
            UserProfile userProfile = item.owner;
            ((TextView)rowView.findViewById(R.id.Text_UserName)).setText(userProfile.name);

            // A zero resource id means no gender text, so the field is cleared instead of keeping
            // a recycled row's text.
            int resGender = userProfile.getGenderResId();
            if (resGender != 0) {
                ((TextView)rowView.findViewById(R.id.Text_Gender)).setText(resGender);
            }
            else ((TextView)rowView.findViewById(R.id.Text_Gender)).setText("");

            // Age is turned into a string resource the same way, and zero clears the field.
            int age = UserProfile.getAgeResId(userProfile.age);
            if (age != 0) {
                ((TextView)rowView.findViewById(R.id.Text_Age)).setText(age);
            }
            else ((TextView)rowView.findViewById(R.id.Text_Age)).setText("");

            ImageView imageAvatar = rowView.findViewById(R.id.Image_Avatar);
            ProgressBar progAvatar = rowView.findViewById(R.id.Progress_Avatar);

            loadAvatar(userProfile, imageAvatar, progAvatar);
        }
        else if(item.isBlocked()){
            userCountView.setVisibility(View.GONE);
            rentLayout.setVisibility(View.GONE);
            chargeButton.setVisibility(View.GONE);
            button2.setVisibility(View.VISIBLE);
            blockedLayout.setVisibility(View.VISIBLE);
        }
        else {
            userCountView.setVisibility(View.GONE);
            rentLayout.setVisibility(View.GONE);
            chargeButton.setVisibility(View.VISIBLE);
            blockedLayout.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);

            // Only this free state sets a listener on the rent button; in the other states the
            // button is hidden.
            chargeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (listener != null) listener.onSelect(item);
                }
            });
        }

        return rowView;
    }

    /**
     * 指定ユーザーのライブを削除する（お知らせライブは無効化する）
     */
    public boolean removeItemsByUserId(int userId) {

        // Returns true if any notice or live belonged to the user. Notices stay in the list and
        // are only invalidated, so notice rows keep their positions; matching lives are removed.
        boolean found = false;

        // 特殊枠
        for (int i = 0; i < specialItems.size(); i++) {
            Notice noticeInfo = specialItems.get(i);
            // Every matching notice is invalidated, not only the first.
            if (noticeInfo.owner.getIdNumber() == userId) {
                // お知らせ情報の無効化
                noticeInfo.invalidate();
                found = true;
            }
        }

        // 通常枠
        Iterator<Live> ite = normalItems.iterator();
        while (ite.hasNext()) {

            Live liveInfo = ite.next();

            if (liveInfo.owner.getIdNumber() == userId) {
                // Removing through the iterator lets the loop keep walking without skipping
                // entries or throwing ConcurrentModificationException.
                ite.remove();
                found = true;
            }
        }

        return found;
    }

    /**
     * Fills the parts of a normal row that do not depend on tags: the menu button, owner name,
     * gender, age, type icon, avatar, viewer gauge and SP icon. getView calls it for both new and
     * recycled rows, so every field it touches is set again on each call.
     */
    public void bindNormalView(View rowView, final Live item) {

        ImageView imageAvatar = rowView.findViewById(R.id.Image_Avatar);
        ImageView imageGauge = rowView.findViewById(R.id.Image_Gauge);
        TextView nameView = rowView.findViewById(R.id.Text_Name);
        TextView ageView = rowView.findViewById(R.id.Text_Age);
        TextView genderView = rowView.findViewById(R.id.Text_Gender);
        ProgressBar progAvatar = rowView.findViewById(R.id.Progress_Avatar);

        // The menu image reports this live; the listener is set anew on each bind to match the
        // current item.
        rowView.findViewById(R.id.Image_Menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onSelect(item);
            }
        });

        // 名前
        nameView.setText(item.owner.getDisplayName(context.getResources()));

        // 性別
        int resGender = item.owner.getGenderResId();
        if (resGender != 0) {
            genderView.setText(resGender);
        }
        else genderView.setText("");

        // 年齢
        int age = UserProfile.getAgeResId(item.owner.age);
        if (age != 0) {
            ageView.setText(age);
        }
        else ageView.setText("");

        // --- ライブ表示 ---
        ImageView imageLiveType = rowView.findViewById(R.id.Image_LiveType);
        // Starts with the image for room types not matched below; Premium, Radio and ChatRoom each
        // replace it.
        int resimg = 2131231813;

        switch (item.type) {
            case Premium:   resimg = 2131231814; break;
            case Radio:     resimg = 2131231815; break;
            case ChatRoom:  resimg = 2131231812; break;
            default: break;
        }

        imageLiveType.setImageResource(resimg);

        // アバター画像
        loadAvatar(item.owner, imageAvatar, progAvatar);

        // 参加者ゲージ
        if (item.viewerCount > 0 && item.viewerCapacity > 0) {
            // The float cast makes this a real division; with two ints, 5 / 10 would be 0.
            double user_rate = (float)item.viewerCount / item.viewerCapacity;

            if (0.8 <= user_rate) {
                imageGauge.setImageResource(2131231060);
            }
            else if (0.4 <= user_rate) {
                imageGauge.setImageResource(2131231059);
            }
            else {
                imageGauge.setImageResource(2131231058);
            }
        }
        else {
            imageGauge.setImageResource(2131231058);
        }

        // SPユーザーアイコン
        View spIconView = rowView.findViewById(R.id.Image_SpUserIcon);
        // The null check lets the row work without this view; when the view is present it is
        // always hidden.
        if(spIconView != null) {
            spIconView.setVisibility(View.GONE);
        }
    }

    /**
     * A non-null list is kept by reference, so the caller's later changes to it show in the
     * adapter; null empties the current list instead.
     */
    public void setNormalItems(ArrayList<Live> items) {
        if (items != null) {
            normalItems = items;
        }
        else {
            normalItems.clear();
        }
    }

    /**
     * With no user, the image is blanked and the progress view hidden. With no avatar URL, any
     * pending Picasso request for the view is cancelled before the fallback image is set, so a
     * late download cannot overwrite it. Otherwise the image is blanked, the progress view shown
     * and the thumbnail requested; success and error both hide the progress view, and error also
     * sets the same fallback image.
     */
    public final void loadAvatar(final UserProfile user_profile, final ImageView imageSet, final View progView)
    {
        // ユーザーがいない場合
        if (user_profile == null) {

            imageSet.setImageBitmap(null);
            progView.setVisibility(View.GONE);
            return;
        }
        // アバター設定無し
        if (user_profile.hasAvatarUrl() == false) {

            progView.setVisibility(View.GONE);
            imageLoader.cancelRequest(imageSet);
            imageSet.setImageResource(2131230981);
        }
        // 画像あり
        else {
            imageSet.setImageBitmap(null);
            progView.setVisibility(View.VISIBLE);

            // Kept final so the error callback can log the exact URL that failed.
            final String avatarUrl = ApiClient.getThumbUrl(user_profile.getAvatarUrl(), 76);

            // Picasso ties the request to imageSet, so a new load into a recycled view replaces
            // the earlier request for that view.
            imageLoader.load(avatarUrl).into(imageSet, new Callback() {

                @Override
                public void onSuccess() {
                    // 進捗表示を非表示にする
                    progView.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    Logger.error("LiveListAdapter", "load avatar error: " + avatarUrl);
                    progView.setVisibility(View.GONE);
                    imageSet.setImageResource(2131230981);
                }
            });
        }
    }

    @Override
    public int getCount() {
        // Notice rows and normal rows share one position range, with notices first.
        return specialItems.size() + normalItems.size();
    }

    @Override
    public Object getItem(int position) {

        // For example, with 2 notices and 3 lives, positions 0 and 1 give notices, positions 2 to
        // 4 give normalItems 0 to 2, and position 5 or higher gives null.
        if (position < specialItems.size()) {
            return specialItems.get(position);
        }
        else if (position < getCount()) {
            return normalItems.get(position - specialItems.size());
        }
        else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The position itself is the id, so ids change whenever the lists change.
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        // お知らせ
        if (position < specialItems.size()) {
            return LiveViewType.LIVE_SPECIAL.ordinal();
        }
        // 通常
        else if (position < specialItems.size() + normalItems.size()) {
            return LiveViewType.LIVE_NORMAL.ordinal();
        }
        // それ以上（何もしない）
        else {
            return LiveViewType.NOTHING.ordinal();
        }
    }

    @Override
    public int getViewTypeCount() {
        // Three types, including NOTHING, which getItemViewType returns for positions past the
        // end.
        return LiveViewType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = null;

        // NOTHING falls to the default case, which returns null as the row.
        switch (LiveViewType.fromOrdinal(getItemViewType(position))) {

            case LIVE_NORMAL:
            {
                // 古いviewが異なるviewなら使用しない
                if (convertView != null && convertView.findViewById(R.id.Image_Gauge) == null) {
                    // A recycled row without Image_Gauge is a notice row, so the normal layout is
                    // inflated instead.
                    convertView = null;
                }

                if (convertView == null) {
                    // 通常のライブ
                    // View生成
                    rowView = inflater.inflate(R.layout.row_live_list, parent, false);
                }
                else {
                    rowView = convertView;
                }

                // 表示項目
                Live item = normalItems.get(position - specialItems.size());

                // 共通パーツ
                bindNormalView(rowView, item);

                // タグ設定
                Resources res = context.getResources();
                // Only Premium lives get extra tags: one for the public scope when it matches a
                // listed case, and one when video quality is High. Other types pass null to
                // setTags.
                ArrayList<String> tagList = null;
                if(item.type == RoomType2.Premium) {
                    tagList = new ArrayList<String>();

                    switch (item.publicScope) {
                        case Saito_Days_7:
                            tagList.add(res.getString(R.string.ac_host_create_public_scope_saito_days_7));
                            break;
                        case Saito_Days_30:
                            tagList.add(res.getString(R.string.ac_host_create_public_scope_saito_days_30));
                            break;
                        case Friend:
                            tagList.add(res.getString(R.string.ac_host_create_public_scope_friend));
                            break;
                        case App:
                            tagList.add(res.getString(R.string.ac_host_create_public_scope_app));
                            break;
                        default: break;
                    }
                    if(item.videoQuality == PriorityLevel.High) {
                        tagList.add(res.getString(R.string.live_list_video_quality_high));
                    }
                }

                BroadcastTagsView tagsView = rowView.findViewById(R.id.View_Tags);
                // The boolean from setTags decides visibility; false sets GONE so an empty tag
                // area takes no space in the row.
                if(tagsView.setTags(tagList, item.tags)) {
                    tagsView.setVisibility(View.VISIBLE);
                }
                else {
                    tagsView.setVisibility(View.GONE);
                }
            }
                break;
            case LIVE_SPECIAL:
                // Notice rows are built by getSpecialView, which does its own check on the
                // recycled view.
                rowView = getSpecialView(position, convertView, parent);
                break;
            default:
                break;
        }

        return rowView;
    }
}
