/*
 * Drawing screen that hosts a TegakiCanvasFragment and gives it control of the back key.
 * createCanvasIntent builds the intent through BaseActivity.createIntentForClass and adds the
 * avatar index under KEY_SUB_INDEX.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.TegakiCanvasFragment;

/**
 * お絵描き画面
 */
public class TegakiCanvasActivity extends BaseActivity {

    public TegakiCanvasFragment canvasFragment;


    public static Intent createCanvasIntent(Activity activity, int avatarIndex, int contentID, String headerTitle, int profEditVisible) {
        Intent intent = BaseActivity.createIntentForClass(activity, contentID, headerTitle, profEditVisible, TegakiCanvasActivity.class);
        intent.putExtra("KEY_SUB_INDEX", avatarIndex);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No layout is set in this method. canvasFragment is null unless the view exists after
        // super.onCreate, and the back key handler uses it without a check.
        canvasFragment = (TegakiCanvasFragment)getSupportFragmentManager().findFragmentById(R.id.Fragment_Body);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every back event is consumed, down and up, so the activity never closes on back by
        // itself; handleBack runs once per press, on key down.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                canvasFragment.handleBack();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

}
