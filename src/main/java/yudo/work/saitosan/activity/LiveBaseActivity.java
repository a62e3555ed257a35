/*
 * Base for the live-broadcast screens. It tears down the socket and broadcast singletons on
 * finish, swallows the back key and hides the soft keyboard. It keeps the screen on only while
 * resumed, and calls restartApp when no login user id or login user is set.
 */
package yudo.work.saitosan.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import app.live.BroadcastState;
import app.live.LiveBroadcastSession;
import app.live.SocketManager;

public abstract class
LiveBaseActivity
    extends BaseActivity
{

    @Override
    public void
    finish() {
        // The socket is marked idle before its instance is released, and broadcast state and
        // session are dropped after it, all before super.finish runs.
        SocketManager.getInstance().markIdle();
        SocketManager.releaseInstance();
        BroadcastState.destroyInstance();
        LiveBroadcastSession.release();

        super.finish();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean
    dispatchKeyEvent(KeyEvent event) {
        // 戻るキーは無視する
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void
    onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (null == app.getLoginUserId() || null == app.getLoginUser())
          restartApp();
    }

    @Override
    public void
    onResume() {
        super.onResume();
        // This pairs with the clearFlags call in onPause, so the keep-on flag is held only between
        // resume and pause.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void
    onPause() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    public void
    onDestroy() {
        super.onDestroy();
    }
}
