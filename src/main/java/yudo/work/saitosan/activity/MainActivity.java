/*
 * Hosts the main tab screen. On press down, the back key asks to quit unless the tab fragment
 * reports an open dialog; confirming sets the app state to QUIT and finishes. While resumed, the
 * activity listens on the local broadcast manager for top-notification events and shows their
 * texts in a notification view. That view is hidden again on pause. A resume without a login user
 * id restarts the app instead.
 */
package yudo.work.saitosan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.AnalyticsHelper;

import java.util.ArrayList;

import yudo.work.saitosan.R;
import yudo.work.saitosan.SaitoApplication;
import yudo.work.saitosan.fragment.MainTabFragment;
import yudo.work.saitosan.view.TopNotificationView;

public class
MainActivity
    extends BaseActivity
{
    public TopNotificationView          notificationView;
    public LocalBroadcastManager        broadcastManager2;

    public static Intent
    createIntent(Activity owner) {

        if (null == owner)
            return null;
        return new Intent(owner, MainActivity.class);
    }

    public static Intent
    createTabIntent(Activity owner, int index) {
        if (null == owner)
            return null;

        Intent  intent = new Intent(owner, MainActivity.class);
        intent.putExtra("tab", index);
        return intent;
    }

    public final void
    confirmQuit() {
        // 終了確認ダイアログ表示
        showDialog(null, null,
                getString(R.string.confirm_quit_app),
                getString(R.string.no),
                getString(R.string.yes) )
                .setPositiveListener(new View.OnClickListener() {
                    @Override
                    public void
                    onClick(View v) {
                        // 終了する
                        app.appState = SaitoApplication.AppState.QUIT;
                        finish();
                    }
                });

    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean
    dispatchKeyEvent(KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            FragmentManager manager = getSupportFragmentManager();
            Fragment        search_fragment = manager.findFragmentById(R.id.Fragment_Tab);
            // is_showing is false only when a MainTabFragment is present and reports an open
            // dialog; then no prompt appears.
            boolean         is_showing = (!(search_fragment instanceof MainTabFragment)
                    || !((MainTabFragment)search_fragment).isAnyDialogShowing());
            if (is_showing && KeyEvent.ACTION_DOWN == event.getAction())
                confirmQuit();  // 終了確認表示
            // Back is consumed for both down and up events, so the default handling never runs;
            // only the down event can open the prompt.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void
    onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView (R.layout.activity_main);

        notificationView = findViewById(R.id.Top_Notifications);
        broadcastManager2 = LocalBroadcastManager.getInstance(this);
        // Analytics gets the login user id at creation, before onResume checks it for null.
        AnalyticsHelper.setUserId2(this, app.getLoginUserId());
    }

    @Override
    public void
    onResume() {
        super.onResume();

        if (null == app.getLoginUserId()) {
            restartApp();
            return;
        }
        // refreshStatus runs only after the login check passes, and the receiver registered below
        // is removed in onPause.
        app.refreshStatus(true);

        IntentFilter filter = new IntentFilter("LB_EVENT_TOP_NOTIFICATIONS");
        broadcastManager2.registerReceiver (notificationReceiver, filter);
    }

    @Override
    public void
    onPause() {
        // Unregistering on every pause pairs with registering on every resume, so notifications
        // arrive only while the screen is in front; any shown notification is hidden too.
        broadcastManager2.unregisterReceiver (notificationReceiver);
        hideTopNotifications();

        super.onPause();
    }


    /**
     * Acts only on the LB_EVENT_TOP_NOTIFICATIONS action, the same one the filter registers in
     * onResume.
     */
    public BroadcastReceiver    notificationReceiver = new BroadcastReceiver() {

        @Override
        public void
        onReceive(Context context, Intent intent) {
            String      action = intent.getAction();
            if ("LB_EVENT_TOP_NOTIFICATIONS".equals(action))
                forwardNotificationIntent(MainActivity.this, intent);
        }
    };

    public final void
    hideTopNotifications() {

        notificationView.hide();
    }


    public static void
    forwardNotificationIntent(MainActivity that, Intent notify_intent) {

        that.handleNotificationIntent(notify_intent);
    }

    public final void
    handleNotificationIntent(Intent notify_intent) {

        showTopNotifications(notify_intent.getStringArrayListExtra("texts"));
    }

    public final void
    showTopNotifications(ArrayList<String> texts) {
        // A null or empty text list shows nothing, and nothing is shown once the activity is
        // finishing.
        if (null == texts || 0 == texts.size())
            return;
        if (!isFinishing())
            notificationView.show(texts);
    }

}
