package app.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

import app.log.SafeJsonObject;

public class MessageThread implements Serializable {
    public UserProfile partner;

    /**
     * TYPE_NUM counts the real states and is never returned by getStatus.
     */
    public enum ThreadStatus {
        NOTHING,
        NEW,
        NOT_OPEN,

        TYPE_NUM // 3
    }

    public int id;
    public int unreadCount;
    public boolean canRead;
    public boolean partnerCanRead;
    public int partnerUnreadCount;
    public boolean favorite;
    public boolean editing;
    public String draft;
    public long updatedAt;

    public MessageThread() {
        reset();
    }

    /**
     * The unread count is cleared only when the thread can be read.
     */
    public void markRead() {
        if (this.canRead) {
            unreadCount = 0;
        }
    }

    /**
     * Unread messages in a thread that cannot be read report NOT_OPEN instead of NEW.
     */
    public ThreadStatus getStatus() {
        if (unreadCount > 0) {
            if (!canRead) {
                return ThreadStatus.NOT_OPEN;
            } else {
                return ThreadStatus.NEW;
            }
        }

        return ThreadStatus.NOTHING;
    }

    /**
     * Clears only draft state. Parsed fields are left as they are.
     */
    public final void reset() {
        this.draft = null;
        this.editing = false;
    }

    public boolean isNew() {
        return ThreadStatus.NEW == getStatus();
    }

    public MessageThread(JSONObject json) {
        this(SafeJsonObject.fromJsonObject(json));
    }

    public MessageThread(SafeJsonObject json) {
        reset();

        this.id = json.optInt("id");
        this.unreadCount = json.optInt("unread_count");
        this.canRead = json.optBoolean("can_read");
        this.partnerCanRead = json.optBoolean("partner_can_read");
        this.partnerUnreadCount = json.optInt("partner_unread_count", 0);
        this.favorite = json.optBoolean("is_favorite");

        // Missing timestamps fall back to the current time. A parse failure leaves updatedAt at 0.
        try {
            long createdAtInMillis = System.currentTimeMillis();
            String createdAt = json.optString("created_at");
            if (createdAt != null && !createdAt.isEmpty())
            {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.JAPAN);
                createdAtInMillis = format.parse(createdAt).getTime();
            }

            long updatedAtInMillis = System.currentTimeMillis();
            String updatedAt = json.optString("updated_at");
            if (updatedAt != null && !updatedAt.isEmpty())
            {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.JAPAN);
                updatedAtInMillis = format.parse(updatedAt).getTime();
            }

            // timestampに変換しているので単位を秒にする
            this.updatedAt = updatedAtInMillis / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // ユーザプロフィール
        JSONObject userJson = json.optJSONObject("user");
        if (userJson != null) {
            this.partner = new UserProfile(userJson);
        }
    }
}
