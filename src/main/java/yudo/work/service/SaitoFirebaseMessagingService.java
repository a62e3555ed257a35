/*
 * Receives Firebase Cloud Messaging pushes and turns each one into either an in-app local
 * broadcast or a system notification. onMessageReceived first hands the data payload to
 * dispatchDataMessage, which routes on the "message" value to one handler per type. Each handler
 * checks isAppInForeground, then either calls broadcastPushMessage or builds a notification. Every
 * notification goes through showNotification, directly or by way of showNotificationWithLink and
 * showSimpleNotification, and all of them share the static notificationId counter. A notification
 * payload is shown only when there is no data payload or it is not dispatched, and new
 * registration tokens are passed on to the application.
 */
package yudo.work.service;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.log2.Logger;
import app.log.CommonUtils;

import java.util.Map;

import yudo.work.saitosan.R;
import yudo.work.saitosan.SaitoApplication;
import yudo.work.saitosan.activity.CallReceiveActivity;

public class SaitoFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "SaitoFirebaseMessagingService";

    /**
     * Static counter shared by every post and incremented after each notify, so notifications in
     * this process get ids 1, 2, 3 and so on, and none replaces an earlier one.
     */
    public static int notificationId = 1;
    private static final String MESSAGE_TYPE_SEND = "send"; //新しいメッセージ
    private static final String MESSAGE_TYPE_OPEN = "open"; //メッセージがユーザーに開かれた
    private static final String MESSAGE_TYPE_CALL = "call"; //電話の着信
    private static final String MESSAGE_TYPE_BONUS = "bonus"; //ボーナス
    private static final String MESSAGE_TYPE_NOTICE = "n"; //通知（お知らせ）

    /**
     * データペイロードに含まれていればプッシュ通知送信メッセージを分配して処理
     * @return dispatched
     */
    public final boolean dispatchDataMessage(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String messageType = data.get("message");
        // Without a "message" key the data is not dispatched, so onMessageReceived falls back to
        // the notification payload.
        if (messageType==null) {
            return false;
        }
        boolean dispatched;
        switch (messageType) {
            case MESSAGE_TYPE_NOTICE:
                dispatched = handleNoticeMessage(data);
                break;
            case MESSAGE_TYPE_CALL:
                dispatched = handleCallMessage(data);
                break;
            case MESSAGE_TYPE_OPEN:
                dispatched = handleOpenMessage(data);
                break;
            case MESSAGE_TYPE_SEND:
                dispatched = handleSendMessage(data);
                break;
            case MESSAGE_TYPE_BONUS:
                // Bonus needs the notification payload's title and body, so it gets the whole
                // RemoteMessage rather than only the data map.
                dispatched = handleBonusMessage(remoteMessage);
                break;
            default:
                // Unknown types also return false, which still lets a notification payload be
                // shown.
                dispatched = false;
                break;
        }
        return dispatched;
    }

    /**
     * アプリがフォアグラウンドかどうかを判定する
     * @return アプリがSaitoApplicationでない場合はfalse
     */
    public final boolean isAppInForeground() {
        Application app = getApplication();
        // Only SaitoApplication can report a resumed screen; under any other Application the app
        // counts as in the background.
        if (app instanceof SaitoApplication) {
            return ((SaitoApplication)app).hasResumedScreen();
        } else {
            return false;
        }
    }

    /**
     * ダイレクトにボーナスメッセージを処理
     */
    public final boolean handleBonusMessage(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Returns false when the notification payload or the "code" key is missing; a bonus push
        // without "code" then falls through in onMessageReceived to showSimpleNotification with
        // the same title and body.
        if (notification!=null) {
            Map<String, String> data = remoteMessage.getData();
            if (data.containsKey("code")) {
                String deeplink = "saitousan://open?t=bonus&code=" + data.get("code");
                showNotificationWithLink(notification.getTitle(), notification.getBody(), deeplink);
                return true;
            }
        }
        return false;
    }

    /**
     * ダイレクトに着信メッセージを処理
     */
    public final boolean handleCallMessage(Map<String, String> data) {
        if (isAppInForeground()) {
            //アプリは表示中 : ローカルブロードキャストを送信
            broadcastPushMessage("", data);
        } else {
            String userName = data.get("name");
            String telNo = data.get("number");
            // The placeholder name is used only when both name and number are empty, and the
            // message then takes the name format; with a number but no name, it takes the
            // phone-number format.
            if (CommonUtils.isEmpty(userName) && CommonUtils.isEmpty(telNo)) {
                userName = getString(R.string.name_noname);
            }
            String message = CommonUtils.isNotEmpty(userName) ? String.format(getString(R.string.tel_incoming_message_name), userName) : String.format(getString(R.string.tel_incoming_message_tel), telNo);
            Intent intent = CallReceiveActivity.createIntent(getBaseContext(), data.get("call_id"), data.get("user_id"), userName, telNo);
            // Passing true makes showNotification post this as a call, with a full-screen intent
            // and the ringtone.
            showNotification(getString(R.string.app_name), message, intent, true);
        }
        // Always true, so a call push never falls back to the notification payload.
        return true;
    }

    /**
     * ダイレクトにお知らせメッセージを処理
     */
    public final boolean handleNoticeMessage(Map<String, String> data) {
        if (isAppInForeground()) {
            //アプリは表示中 : ローカルブロードキャストを送信
            String notificationText = data.get("te");
            broadcastPushMessage(notificationText, data);
        } else {
            // "tc" becomes the title and "te" the text; a missing deeplink falls back to the app's
            // root link in showNotificationWithLink.
            showNotificationWithLink(data.get("tc"), data.get("te"), data.get("deeplink"));
        }
        return true;
    }

    /**
     * ダイレクトに開封通知を処理
     * @param data
     * @return 処理が終了し、これ以上、処理が必要ない場合はtrue
     */
    public final boolean handleOpenMessage(Map<String, String> data) {
        if (isAppInForeground()) {
            //(アプリが表示中の) 開封メッセージの表示
            String notificationText = getString(R.string.push_message_opened);
            broadcastPushMessage(notificationText, data);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Tapping opens the message view for the given user_id through the app's own URI
            // scheme.
            intent.setData(Uri.parse("saitousan://open?t=message_view&id=" + data.get("user_id")));
            // A null title is replaced in showNotification by the saitosan_name string.
            String titleText = null;
            String contentText = getString(R.string.push_message_opened);
            showNotification(titleText, contentText, intent, false);
        }
        return true;
    }

    /**
     * ダイレクトに送信メッセージを処理
     * @param data
     * @return 処理が終了し、これ以上、処理が必要ない場合はtrue
     */
    public final boolean handleSendMessage(Map<String, String> data) {
        if (isAppInForeground()) {
            //メッセージ受信(表示中)
            String notificationText = getString(R.string.push_new_message);
            broadcastPushMessage(notificationText, data);
        } else {
            //新着メッセージの通知受信(非表示中)
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Uses the same message-view link as open notifications; only the text differs.
            intent.setData(Uri.parse("saitousan://open?t=message_view&id=" + data.get("user_id")));
            String titleText = null;
            String contentText = getString(R.string.push_new_message);
            showNotification(titleText, contentText, intent, false);
        }
        return true;
    }

    /**
     * Copies every data entry as a string extra after the text, so a data key named
     * saito_notification_text would overwrite the text. LocalBroadcastManager delivers only to
     * receivers registered in this process.
     */
    public final void broadcastPushMessage(String notificationText, Map<String, String> data) {
        Intent intent = new Intent("LB_EVENT_RECEIVE_PUSH_NOTIFICATION");
        intent.putExtra("saito_notification_text", notificationText);
        for (String key : data.keySet()) {
            intent.putExtra(key, data.get(key));
        }
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
    }

    public final void showSimpleNotification(String titleText, String contentText) {
        // Used for pushes that have only a notification payload; tapping just opens the app's root
        // link.
        showNotificationWithLink(titleText, contentText, "saitousan://open");
    }

    public final void showNotification(String title, String contentText, Intent intent, boolean callMessage) {
        // Request code 0 with FLAG_ONE_SHOT means the PendingIntent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);

        // Null or empty titles fall back to the app name string, which is why the open and send
        // handlers can pass null.
        String titleText = CommonUtils.isEmpty(title) ? getString(R.string.saitosan_name) : title;
        String channelId = this.getString(R.string.notification_channel_news_id);
        Bitmap intentBitmapIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setLargeIcon(intentBitmapIcon)
                .setContentTitle(titleText)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setGroup(getString(R.string.push_group_key));
        if (callMessage) {
            //ユーザーが電話を受け取った
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_CALL);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            // Calls use a full-screen intent instead of a content intent, so the incoming-call
            // screen can launch directly; the pattern {1000, 1000} waits one second, then vibrates
            // for one second.
            notificationBuilder.setFullScreenIntent(pendingIntent, true);
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            long[] vibrations = {1000, 1000};
            notificationBuilder.setVibrate(vibrations);
            Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            notificationBuilder.setSound(ringUri);
        } else {
            //お知らせメッセージを受け取った
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_SOCIAL);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            // Other notifications open their intent only when tapped and use the default
            // notification sound.
            notificationBuilder.setContentIntent(pendingIntent);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationBuilder.setSound(soundUri);
        }

        // 通知セットアップ
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //channel作成
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later a notification is shown only on an existing channel, so the
            // channel is created before notify. Creating an existing id again does not reset its
            // importance, and on these versions the channel importance, not the builder priority,
            // decides how it alerts.
            NotificationChannel channel = new NotificationChannel(channelId, this.getString(R.string.notification_channel_news_title), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        //通知送信
        if (callMessage) {
            // Call notifications are posted with notify, like all others.
            notificationManager.notify(notificationId++, notificationBuilder.build());
        } else {
            notificationManager.notify(notificationId++, notificationBuilder.build());
        }
    }

    public final void showNotificationWithLink(String title, String contentText, String deepLink) {
        // Null or empty links fall back to the app's root link, so every notification has a tap
        // target.
        if (deepLink==null || deepLink.length()==0) {
            deepLink = "saitousan://open";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(deepLink));
        showNotification(title, contentText, intent, false);
    }

    /**
     * 着信処理
     * ・アプリがバックグランドに在る場合はシステム通知テーブルに通知
     * ・アプリがフォアグランドに在る場合はローカルブロードキャストを送信
     *
     * @param remoteMessage データペイロード
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Logger.debug(TAG, "From: " + remoteMessage.getFrom() + " type: " + remoteMessage.getMessageType());

        //無条件にデータペイロードに含まれていれば送信者による通知を優先
        if (remoteMessage.getData().size() > 0) {
            // The data payload is tried first; the notification payload is used only when dispatch
            // returns false.
            if (dispatchDataMessage(remoteMessage)) {
                return;
            }
        }

        //通知ペイロードが含まれいれば送信者による通知を優先
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // With neither a dispatched data payload nor a notification payload, nothing is shown.
        if (notification!=null) {
            showSimpleNotification(notification.getTitle(), notification.getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        Logger.debug("fcm onNewToken", token);
        // The token goes to SaitoApplication.onTokenRefreshed; under any other Application it is
        // only logged.
        Application app = getApplication();
        if (app instanceof SaitoApplication) {
            ((SaitoApplication)app).onTokenRefreshed(token);
        }
    }
}
