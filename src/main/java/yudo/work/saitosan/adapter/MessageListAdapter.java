/*
 * Holds a chat thread's messages sorted by id and shows each one as a MessageView. A message gets
 * the own-side view when its userId equals myUserId and the partner-side view otherwise.
 * addMessagesFromJson parses server JSON, replaces messages whose id is already present or appends
 * new ones, then sorts again. Chip ids named by messages are queued in a ChipListLoader as rows
 * are bound, and the list refreshes when the loader reports all loaded. setChatPartner has to run
 * before rows are shown, since view typing and binding read myUserId and partner.
 */
package yudo.work.saitosan.adapter;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.log.SafeJsonObject;
import app.model.ChatMessage;
import app.model.MessageThread;
import app.model.UserProfile;
import app.model2.BitmapItem;
import app.ui2.MessageView;
import app.util.ChipListLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * メッセージリスト用アダプタ
 */
public class MessageListAdapter extends BaseAdapter
    implements MessageView.MessageListener
            , ChipListLoader.ChipCallback
{
    // インターフェース：各部クリックリスナ
    public interface MessageListener {
        void onTextSubmit(String text);
        void onPartnerMessageClick();
        void onGetPresentClick(ChatMessage message);
        void onTempOpenClick(ChatMessage message);
        void onMyMessageClick();
        void onCallLinkClick(String roomInfo);
    }

    /**
     * ME and PARTNER are the two view types, and TYPE_NUM gives their count.
     */
    public enum MessageType {
        ME,
        PARTNER,
        TYPE_NUM;

        /**
         * Returns null for numbers outside 0 to 2.
         */
        public static MessageType fromOrdinal(int i) {
            for(MessageType element : values()) {
                if(element.ordinal() == i) return element;
            }
            return null;
        }
    }

    public UserProfile profile;
    public String myUserId;
    public Context context;
    public ChipListLoader chipLoader;
    public ArrayList<ChatMessage> messages;

    public MessageThread partner;
    public MessageListener listener;

    /**
     * The adapter registers itself as the chip loader's callback, so onAllLoaded refreshes this
     * list.
     */
    public MessageListAdapter(Context context, MessageListener l) {

        this.context = context;
        this.listener = l;

        messages = new ArrayList<ChatMessage>();

        chipLoader = new ChipListLoader();
        chipLoader.setCallback(this);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        // メッセージタイプはユーザーごとになる
        if (messages.get(position).userId.compareTo(myUserId) == 0) {
            return MessageType.ME.ordinal();
        }
        else {
            return MessageType.PARTNER.ordinal();
        }
    }

    @Override
    public int getViewTypeCount() {
        return MessageType.TYPE_NUM.ordinal();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView = null;
        final ChatMessage message = messages.get(position);

        // 画像読み込み予約
        chipLoader.queueChipIds(message.getChipIds());

        MessageType msgtype = MessageType.fromOrdinal(getItemViewType(position));

        // View取得（再生成）
        if (convertView == null) {

            // The side-specific click listener and link handling are set only when a view is
            // created; a recycled view keeps its side because it is reused only for the same view
            // type.
            View.OnClickListener l = null;

            switch (msgtype) {
                // default shares the partner branch, so any other type builds a partner row.
                default:
                case PARTNER:
                {
                    rowView = new MessageView(context, false, chipLoader);

                    l = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) listener.onPartnerMessageClick();
                        }
                    };
                }
                    break;
                case ME:
                {
                    rowView = new MessageView(context, true, chipLoader);

                    l = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) listener.onMyMessageClick();
                        }
                    };
                }
                    break;
            }

            // イベント設定
            ((MessageView)rowView).setListener(this);
            ((MessageView)rowView).setOnOpenMessageButtonClick(l);
            ((MessageView)rowView).setOriginalLinkMovementMethod(new SpanLinkMovementMethod());
        }
        else {
            rowView = convertView;
        }

        // 一時公開のイベント設定
        ((MessageView)rowView).setOnTempOpenButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTempOpenClick(message);
            }
        });

        // ギフトのイベント設定
        ((MessageView)rowView).setOnGetPresentButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) listener.onGetPresentClick(message);
            }
        });

        // 内容を設定
        boolean partner_can_read = false;
        // Partner rows use the thread's canRead flag and own rows its partnerCanRead flag; both
        // read partner, so setChatPartner must have run. The ME case falls into default, which
        // only breaks.
        switch (msgtype) {
            case PARTNER:
                partner_can_read = partner.canRead;
                break;
            case ME:
                partner_can_read = partner.partnerCanRead;
            default:
                break;
        }
        ((MessageView)rowView).bindMessage(myUserId, profile, message, partner_can_read);

        return rowView;
    }

    /**
     * MessageView calls this with an action key, which is sent on as message text.
     */
    @Override
    public void onActionClick(String actionKey) {

        // アクションに応じたメッセージを送信する
        if (listener != null) listener.onTextSubmit(actionKey);
    }

    @Override
    public void onAllLoaded() {

        // Called by the chip loader once the queued chips are in, so rows are drawn again with
        // them.
        notifyDataSetChanged();
    }

    /**
     * メッセージを追加する
     * @return 追加したメッセージ数
     */
    public int addMessagesFromJson(JSONArray messages_json) {

        // A null array adds nothing and returns 0.
        if (messages_json == null) return 0;

        // JSONをオブジェクトに変換
        ArrayList<ChatMessage> messages_temp = new ArrayList<ChatMessage>();

        for (int i = 0; i < messages_json.length(); i++) {

            SafeJsonObject message_json = null;
            try {
                // An entry that is not a JSON object is logged and skipped, and the rest still
                // load.
                message_json = SafeJsonObject.fromJsonObject(messages_json.getJSONObject(i));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            if (message_json != null) {
                messages_temp.add(new ChatMessage(context, message_json));
            }
        }

        // When nothing parses, the list is neither changed nor sorted.
        if (messages_temp.size() == 0) return 0;

        // メッセージのID補正
        ChatMessage first_message = getFirstMessage();
        ChatMessage last_message = getLastMessage();
        // div_id splits the held id range: new ids below it are searched from the oldest end and
        // the others from the newest end. For held ids 100 to 200 it is 150, so id 120 is looked
        // up from the front and id 180 from the back. With an empty list it stays 0, nothing is
        // found, and every message is appended.
        int div_id = 0; // 初回はどちらでも入る

        if (first_message != null && last_message != null) {

            div_id = (first_message.id + last_message.id) / 2;
        }

        // 既にあるなら置き換えとする
        int count = 0;
        for (ChatMessage new_message : messages_temp) {

            // Replacements add 0 and new messages add 1.
            count += insertMessage(new_message, div_id);
        }

        // 新しくできた配列をソートする
        Collections.sort(messages, new MessageOrderComparator());

        // The returned count leaves out replaced messages. The sort above restores id order after
        // appends, which getFirstMessage, getLastMessage and the div_id split rely on.
        return count;
    }

    /**
     * メッセージ挿入アルゴリズム
     */
    public final int insertMessage(ChatMessage new_message, int div_id) {

        // 過去メッセージの場合
        if (new_message.id < div_id) {
            // Search direction only affects speed. Both scans replace the first matching id in
            // place and return 0; without a match the message is appended and 1 is returned, which
            // breaks id order until the caller sorts.
            for (int j = 0; j < messages.size(); j++) {

                if (messages.get(j).id == new_message.id) {

                    messages.set(j, new_message);
                    return 0;
                }
            }
        }
        // 新しいメッセージの場合
        else {
            for (int j = messages.size() - 1; j >= 0; j--) {

                if (messages.get(j).id == new_message.id) {

                    messages.set(j, new_message);
                    return 0;
                }
            }
        }

        // 無いなら追加
        messages.add(new_message);
        return 1;
    }

    /**
     * スクロール位置を保持するためのアンカー
     */
    public ChatMessage getScrollAnchor() {

        // 追加前にスクロール位置の情報としてアンカーを取得する（10メッセージ分ずらしてみる）
        int index = messages.size();

        // With more than 10 messages, the anchor is the tenth from the end, for example index 15
        // of 25. With 10 or fewer it is the first message, or null when the list is empty.
        if (index > 10) {
            index = index - 10;
            return messages.get(index);
        }
        else {
            return getFirstMessage();
        }
    }

    /**
     * 最新メッセージを取得
     */
    public ChatMessage getLastMessage() {

        int index = messages.size();

        // Returns null when the list is empty.
        if (index > 0) {

            return messages.get(index - 1);
        }
        else {
            return null;
        }
    }

    /**
     * 最古メッセージの取得
     */
    public ChatMessage getFirstMessage() {

        if (messages.size() > 0) {
            return messages.get(0);
        }
        else {
            return null;
        }
    }

    /**
     * チップを追加する
     */
    public void addChips(ArrayList<BitmapItem> chips) {
        chipLoader.addChips(chips);
    }

    /**
     * Walking from the newest message, the first partnerUnreadCount own messages get isVisible
     * false and older own messages get true. For example, with partnerUnreadCount 2 and own
     * messages with ids 5, 7 and 9, messages 9 and 7 are hidden and 5 is shown. Partner messages
     * are left unchanged.
     */
    public void setChatPartner(String userId, MessageThread partner) {

        myUserId = userId;
        this.partner = partner;

        int haveCount = 0;
        for (int j = messages.size() - 1; j >= 0; j--) {

            ChatMessage message = messages.get(j);

            if (message.userId.equals(myUserId)) {

                haveCount++;
                if (haveCount > partner.partnerUnreadCount) {
                    message.isVisible = true;
                }
                else message.isVisible = false;
            }
        }
    }

    public void markAsRead(int message_id) {

        // messages is set in the constructor, so this returns early only if the public field was
        // set to null.
        if (messages == null) return;

        // Searches from the newest end and stops at the first matching id.
        for (int j = messages.size() - 1; j >= 0; j--) {

            ChatMessage message = messages.get(j);

            if (message.id == message_id) {
                message.received = true;
                return;
            }
        }
    }

    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }

    /**
     * Message ID Sort Key
     *
     */
    public class MessageOrderComparator implements Comparator<ChatMessage>
    {

        @Override
        public int compare(ChatMessage msg_0, ChatMessage msg_1) {

            // Ascending by id, so the oldest message comes first.
            return msg_0.id - msg_1.id;
        }
    }

    /**
     * リンクのタップを処理するMovementMethod（saitotel:リンクはリスナへ渡す）
     *
     */
    public class SpanLinkMovementMethod extends LinkMovementMethod
    {

        /**
         * Handles only down and up on a link: down selects the link text and up opens it, passing
         * saitotel: links to the listener without that prefix. Other actions go to the default
         * LinkMovementMethod; so do touches off a link, after the selection is cleared.
         */
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
        {
            int action = event.getAction();

            if (MotionEvent.ACTION_UP == action
                    || MotionEvent.ACTION_DOWN == action) {

                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts the touch point to text coordinates by removing padding and adding
                // scroll, so the layout lookup finds the character under the finger.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link != null && link.length > 0) {
                    if (action == MotionEvent.ACTION_DOWN) {

                        Selection.setSelection(buffer
                            , buffer.getSpanStart(link[0])
                            , buffer.getSpanEnd(link[0]));
                    }
                    else if (MotionEvent.ACTION_UP == action) {

                        URLSpan span = (URLSpan)link[0];

                        if(span.getURL().startsWith("saitotel:")) {
                            // saitotel:リンク（リスナ経由で処理）
                            if (listener != null) {
                                // replaceAll removes every occurrence of the prefix, not only the
                                // leading one.
                                listener.onCallLinkClick(span.getURL().replaceAll("saitotel:", ""));
                            }
                        }
                        else {
                            link[0].onClick(widget);
                        }
                    }

                    // Returning true consumes the event, so the default handling does not also act
                    // on the link.
                    return true;
                } else {
                    Selection.removeSelection(buffer);
                }
            }

            return super.onTouchEvent(widget, buffer, event);
        }
    }
}
