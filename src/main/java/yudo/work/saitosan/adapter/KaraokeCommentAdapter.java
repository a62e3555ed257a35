/*
 * Renders the live karaoke room's event feed, newest first. The feed contains join notices, plain
 * text comments, comments carrying a chip, and chips sent to other users. The event list is
 * replaced from RoomSession on each notifyDataSetChanged, and member names and chip items are also
 * looked up there at bind time. A chip is tied to a text comment with prepareChip, and the next
 * bind of that comment's row plays a one-time animation. When the animation ends, it calls
 * notifyDataSetChanged again. Per-user hiding replaces a user's comment text with a placeholder
 * but still shows their name and avatar.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.karaoke.live.RoomSession;

import app.log.CommonUtils;

import app.model.ChatData;

import app.model.user.ChipNotice;
import app.model.user.CommentNotice;
import app.model.user.JoinRoomRequest;
import app.model.user.TextNotice;
import app.model.user.User;
import app.model.user.UserEvent;

import app.model2.ItemBase;
import app.model2.ItemInfo;
import app.model2.ShopItem;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import yudo.work.saitosan.R;

public class KaraokeCommentAdapter extends BaseAdapter {
    /**
     * Holds the events in oldest-first order; getItem reverses them for display. Each
     * notifyDataSetChanged replaces the list with RoomSession's events.
     */
    public ArrayList<UserEvent> comments = new ArrayList<UserEvent>();
    /**
     * A list rather than a set, so contains and remove scan it linearly. hideUser and
     * toggleUserHidden keep it free of duplicates.
     */
    public ArrayList<String> hiddenUserIds;
    public Context context;
    public Resources resources;
    public Picasso imageLoader;
    public LayoutInflater inflater;
    /**
     * When false, join notices use a generic "someone" string instead of the user's name.
     */
    public boolean showNames = true;

    public ArrayList<ShopItem> chipItems;
    public ArrayList<ChatData> chipIcons;

    /** <commentId, CommentNotice> */
    public HashMap<Integer, CommentNotice> chipAnimations;

    public KaraokeCommentAdapter(Context context) {
        super();
        this.context = context;
        resources = context.getResources();
        imageLoader = Picasso.get();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        hiddenUserIds = new ArrayList<String>();
        chipAnimations = new HashMap<>();
    }

    /**
     * チップとコメントを対応付ける。
     */
    public void prepareChip(CommentNotice chip) {
        // Only TextNotice events are searched, so a chip whose commentId matches no text comment
        // in the current list is ignored. It is neither enabled nor stored.
        UserEvent target = findChip(chip.commentId);
        if (target != null) {
            chip.enabled = true;
            chip.targetUserId = target.userId;
            // Keyed by comment id, so a later chip for the same comment replaces the earlier one.
            chipAnimations.put(chip.commentId, chip);
        }
    }

    /**
     * setChipItems must be called before rows render, because a null list throws here. Returns null
     * when no chip id matches.
     */
    public final ShopItem findChipItem(int chipId) {
        for (ShopItem chip : chipItems) {
            if (chip.chipId == chipId) return chip;
        }
        return null;
    }

    /**
     * setChipIcons must be called first, for the same reason. Returns null when no chip id matches.
     */
    public final ChatData findChipIcon(int chipId) {
        for (ChatData chip : chipIcons) {
            if (chip.chipId == chipId) return chip;
        }
        return null;
    }


    /**
     * Linear scan over the current events; the first TextNotice whose id matches wins.
     */
    public TextNotice findChip(int commentId) {
        for (UserEvent userEvent : comments) {
            if (!(userEvent instanceof TextNotice)) continue;

            TextNotice comment = (TextNotice) userEvent;
            if (comment.id == commentId) return comment;
        };
        return null;
    }

    // 部屋入室リクエストなどの、お知らせ一文表示。
    public final View getInfoView(JoinRoomRequest request, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row from another layout lacks Layout_Info, so it is inflated anew. The
        // adapter does not declare separate view types, so the list may hand over any row type.
        if (view == null || view.findViewById(R.id.Layout_Info) == null)  {
            view = inflater.inflate(R.layout.row_kara_comment_info, parent, false);
        }

        String message;
        if (request.action == JoinRoomRequest.RoomAction.JoinRoom) {
            // 入室メッセージを表示
            User requester = request.user;
            String name;
            if (requester != null && showNames) {
                name = requester.displayName(resources);
            } else {
                name = resources.getString(R.string.ac_room_join_someone);
            }
            message = String.format(context.getString(R.string.ac_room_join_message), name);
        } else {
            // Actions other than JoinRoom show the request's roomId string as the whole message.
            message = request.roomId;
        }

        TextView textMessage = view.findViewById(R.id.Text_Message);
        textMessage.setText(message);
        return view;
    }

    public void hideUser(String userId) {
        if (!hiddenUserIds.contains(userId)) {
            hiddenUserIds.add(userId);
        }
    }

    public boolean isUserVisible(String userId) {
        return !hiddenUserIds.contains(userId);
    }

    // コメント数
    @Override
    public int getCount() {
        return this.comments.size();
    }

    @Override
    public Object getItem(int position) {
        // Reverses the order so position 0 is the newest event. With 5 events, position 0 maps to
        // index 4 and position 4 maps to index 0.
        int i = this.getCount() - position - 1;
        if (i >= 0 && i < this.comments.size()) {
            return this.comments.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        UserEvent comment = (UserEvent)this.getItem(position);
        if (comment == null) {
            return view;
        }

        // 部屋入室リクエストなどのお知らせ
        if (comment instanceof JoinRoomRequest) {
            return getInfoView((JoinRoomRequest)comment, convertView, parent);
        }

        if (comment instanceof CommentNotice) { // チップ付きコメント
            return getChipCommentView((CommentNotice)comment, convertView, parent);
        } else if (comment instanceof ChipNotice) { // 他ユーザーへのチップ
            return getSharedChipView((ChipNotice)comment, convertView, parent);
        }

        return getCommentView((TextNotice)comment, convertView, parent);
    }

    /**
     * 送信したチップを対応するコメントの位置に描画するアニメーション<br/>
     * CommentNotice#enabledがtrueの時のみ実行する。
     * @param chip 送信したチップ
     * @param imageChip 表示先のImageView
     */
    public final void playChipAnimation(CommentNotice chip, ImageView imageChip) {

        // Without a matching icon in chipIcons, the chip image is hidden and no animation runs.
        ChatData stickerItem = findChipIcon(chip.chipId);
        if (stickerItem == null) {
            imageChip.setVisibility(View.GONE);
            return;
        }

        // アニメーション設定
        imageChip.clearAnimation();
        imageChip.setVisibility(View.VISIBLE);
        imageChip.setScaleX(1.0f);
        imageChip.setScaleY(1.0f);
        imageChip.setY(0);
        imageChip.setTranslationY(0);
        imageChip.setImageBitmap(stickerItem.receivedIconBitmap);

        // The tag records whether this view's animation is running or has finished. It becomes
        // "animation_done" both on normal end and when loading the animation fails.
        imageChip.setTag("animation_playing");

        try {
            Animation animation;
            animation = AnimationUtils.loadAnimation(context, R.anim.shake_comment_chip);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    imageChip.setTag("animation_done");
                    imageChip.setVisibility(View.GONE);

                    // Refreshes the events from RoomSession and rebinds the rows. The chip's
                    // enabled flag is already false by then, so the rebound row hides the chip
                    // instead of replaying it.
                    KaraokeCommentAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            imageChip.startAnimation(animation);

        } catch (Exception e) {
            e.printStackTrace();
            imageChip.setTag("animation_done");
        }
    }

    public void setChipItems(ArrayList<ShopItem> chipItems) {
        this.chipItems = chipItems;
    }

    public void setChipIcons(ArrayList<ChatData> chipIcons) {
        this.chipIcons = chipIcons;
    }

    // チップ付きコメント
    public final View getChipCommentView(final CommentNotice comment, View convertView, ViewGroup parent) {
        View view = convertView;
        // Image_Chip marks the chip row layout; any other recycled row is replaced by a fresh
        // inflation.
        if (view == null || view.findViewById(R.id.Image_Chip) == null)  {
            view = inflater.inflate(R.layout.row_kara_comment_chip, parent, false);
        }

        ItemInfo chipItem = findChipItem(comment.chipId);
        // With no matching chip item, the generic chip name is used and no icon is loaded.
        String itemName = chipItem != null ? chipItem.name : context.getString(R.string.chip);
        // An empty icon string sends the image branch below to clear the view instead of loading.
        String itemIcon = chipItem != null ? chipItem.getIcon() : "";

        // Both names fall back to a no-name string when the member is not in the room or has an
        // empty name.
        User gifter = RoomSession.getInstance().getMember(comment.userId);
        String fromName = gifter != null && CommonUtils.isNotEmpty(gifter.name)  ? gifter.name : context.getString(R.string.name_noname);
        User presetee = RoomSession.getInstance().getMember(comment.targetUserId);
        String toName = presetee != null && CommonUtils.isNotEmpty(presetee.name) ? presetee.name : context.getString(R.string.name_noname);
        String message = String.format(context.getString(R.string.karaoke_chip_comment), fromName, toName, itemName);


        TextView textComment = view.findViewById(R.id.Text_Comment);
        textComment.setText(message);

        ImageView imageChip = view.findViewById(R.id.Image_Chip);
        if (CommonUtils.isNotEmpty(itemIcon)) {
            imageLoader.load(itemIcon).into(imageChip);
        } else {
            // Cancelling first stops a request started for this view's previous row from filling
            // in an icon after it was cleared.
            imageLoader.cancelRequest(imageChip);
            imageChip.setImageDrawable(null);
        }

        return view;

    }

    /**
     * テキストコメントの表示。
     */
    public final View getCommentView(final TextNotice comment, View convertView, ViewGroup parent) {

        View view = convertView;

        // Image_Avatar marks the text comment layout, so rows of other layouts are re-inflated.
        if (view == null || view.findViewById(R.id.Image_Avatar) == null)  {
            view = inflater.inflate(R.layout.row_kara_comment_text, parent, false);
        }

        User commenter = RoomSession.getInstance().getMember(comment.userId);
        // 名前
        TextView textName = view.findViewById(R.id.Text_Name);
        textName.setText(commenter != null && CommonUtils.isNotEmpty(commenter.name) ? commenter.name : context.getString(R.string.name_noname));

        // コメント本文
        TextView textComment = view.findViewById(R.id.Text_Comment);
        // 非表示判定
        if (isUserVisible(comment.userId)) {
            textComment.setText(comment.text);
        } else {
            textComment.setText(context.getString(R.string.comment_hidden));
        }

        // アバター
        final ImageView avatar = view.findViewById(R.id.Image_Avatar);
        final View progress = view.findViewById(R.id.Progress_Avatar);
        // On a load error, the callback hides the progress view and swaps in the default small
        // avatar; the no-avatar branch does the same at once and cancels any pending load.
        if (commenter != null && commenter.hasAvatar()) {
            imageLoader.load(commenter.smallAvatarUrl()).into(avatar, new Callback() {
                @Override
                public void onSuccess() {
                    progress.setVisibility(View.GONE);
                }
                @Override
                public void onError(Exception e) {
                    progress.setVisibility(View.GONE);
                    avatar.setImageResource(yudo.work.saitosan.R.drawable.avatar_default_small);
                }
            });
        } else {
            imageLoader.cancelRequest(avatar);
            avatar.setImageResource(yudo.work.saitosan.R.drawable.avatar_default_small);
            progress.setVisibility(View.GONE);
        }

        // ギフト(チップ)画像の表示判定
        final ImageView commentChip = view.findViewById(R.id.Image_Commment_Chip);
        // The chip plays only if prepareChip enabled it. Clearing enabled before starting means
        // later rebinds of this row hide the chip image.
        CommentNotice chip = chipAnimations.get(comment.id);
        if (chip != null && chip.enabled) {
            chip.enabled = false; // 一度だけ再生する
            playChipAnimation(chip, commentChip);
        } else {
            commentChip.clearAnimation();
            commentChip.setVisibility(View.GONE);
        }

        return view;
    }

    // 他ユーザーへのチップ
    public final View getSharedChipView(ChipNotice chipNotice, View convertView, ViewGroup parent) {

        View view = convertView;
        // Uses the same layout and marker check as getChipCommentView.
        if (view == null || view.findViewById(R.id.Image_Chip) == null)  {
            view = inflater.inflate(R.layout.row_kara_comment_chip, parent, false);
        }

        // Shared chips look up the chip item in RoomSession rather than in this adapter's list.
        ItemBase chipItem = RoomSession.getInstance().findChipItem(chipNotice.chipId);
        String itemName = chipItem != null ? chipItem.name : context.getString(R.string.chip);
        String itemIcon = chipItem != null ? chipItem.getIcon() : "";

        User gifter = RoomSession.getInstance().getMember(chipNotice.userId);
        String fromName = gifter != null && CommonUtils.isNotEmpty(gifter.name)  ? gifter.name : context.getString(R.string.name_noname);
        User presetee = RoomSession.getInstance().getMember(chipNotice.targetUserId);
        String toName = presetee != null && CommonUtils.isNotEmpty(presetee.name) ? presetee.name : context.getString(R.string.name_noname);
        String message = String.format(context.getString(R.string.karaoke_chip_comment), fromName, toName, itemName);

        TextView textComment = view.findViewById(R.id.Text_Comment);
        textComment.setText(message);

        // Shares the empty-icon handling of the chip comment row: cancel any pending load, then
        // clear the image.
        ImageView imageChip = view.findViewById(R.id.Image_Chip);
        if (CommonUtils.isNotEmpty(itemIcon)) {
            imageLoader.load(itemIcon).into(imageChip);
        } else {
            imageLoader.cancelRequest(imageChip);
            imageChip.setImageDrawable(null);
        }
       return view;
    }


    public void setShowNames(boolean bool) {
        showNames = bool;
    }

    @Override
    public void notifyDataSetChanged() {
        // Takes the event list from RoomSession, so changes made directly to comments are lost on
        // the next refresh.
        this.comments = RoomSession.getInstance().getEvents();

        super.notifyDataSetChanged();
    }

    /**
     * 表示/非表示状態をトグルする。
     * @param userId 対象ユーザーID
     * @return 常にtrue
     */
    public boolean toggleUserHidden(String userId) {
        // Removes the user when present, otherwise adds them.
        if (hiddenUserIds.contains(userId)) {
            hiddenUserIds.remove(userId);
        } else {
            hiddenUserIds.add(userId);
        }
        return true;
    }

}
