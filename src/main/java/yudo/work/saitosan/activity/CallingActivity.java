/*
 * Ringing screen shown while a direct call is placed or answered. It reads the call id, user or
 * number from the intent extras, plays a looping ring tone, shows a random tip picture and starts
 * a CallDirectClient. The client reports through onReady, onMatch or onError: a match passes the
 * token to CallDirectActivity and closes this screen, while an error plays a matching sound and
 * shows a dialog that closes the screen when dismissed. stopCallSounds is the shared teardown,
 * called from finish, onDestroy and onError; it can run repeatedly because it nulls or clears what
 * it stops.
 */
package yudo.work.saitosan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import app.log.SafeJsonObject;
import app.call.CallDirectClient;

import app.util.ErrorDialogs;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import yudo.work.receiver.FcmReceiveAll;
import yudo.work.receiver.FcmReceiveIgnoreCall;
import yudo.work.saitosan.R;

@SuppressLint("ValidFragment")
public class CallingActivity extends BaseActivity implements CallDirectClient.CallDirectListener {
    public MediaPlayer ringtonePlayer;
    public ArrayList<Integer> soundStreamIds;
    public String callId;
    public String number;
    public String toUserId;
    public TextView statusText;
    public Animation blinkAnimation;
    public CallDirectClient callClient;
    public ImageView tipImage;
    public boolean callEnded = false;

    //==============================================================================================
    // Static methods
    //==============================================================================================
    public static Intent createCallIntent(Activity activity, final String userId, final String userName, final String number, final String callId) {
        // All three factories return null for a null activity, so callers must check before
        // startActivity.
        if (activity == null) {
            return null;
        }
        // A call id marks an incoming call: onCreate shows the incoming text, and startCall
        // answers by id instead of dialing.
        final Intent intent = new Intent(activity, CallingActivity.class);
        intent.putExtra("KEY_USER_ID", userId);
        intent.putExtra("KEY_USER_NAME", userName);
        intent.putExtra("KEY_NUMBER", number);
        intent.putExtra("KEY_CALL_ID", callId);
        return intent;
    }

    /**
     * No user name is passed here, so onCreate shows the number itself in the status text.
     */
    public static Intent createNumberIntent(final Activity activity, final String iNumber) {
        if (activity == null) {
            return null;
        }
        final Intent intent = new Intent(activity, CallingActivity.class);
        intent.putExtra("KEY_NUMBER", iNumber);
        return intent;
    }

    /**
     * Dials a user by id; the number stays null.
     */
    public static Intent createUserIntent(final Activity activity, final String userId, final String userName) {
        if (activity == null) {
            return null;
        }
        final Intent intent = new Intent(activity, CallingActivity.class);
        intent.putExtra("KEY_USER_ID", userId);
        intent.putExtra("KEY_USER_NAME", userName);
        return intent;
    }

    //==============================================================================================
    // Override methods for BaseActivity
    //==============================================================================================
    @Override
    public FcmReceiveAll createFcmReceiver() {
        return new FcmReceiveIgnoreCall(this, getSupportFragmentManager(), prefs);
    }

    //==============================================================================================
    // Override methods for Activity
    //==============================================================================================
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_calling);

        // ログインチェック
        if (app.getLoginUser() == null) {
            // Without a logged-in user or extras, the screen closes before any sound or call
            // starts. finish still runs stopCallSounds, which skips the fields that are still
            // null.
            finish();
            return;
        }

        // パラメータ取得
        final Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        callId = bundle.getString("KEY_CALL_ID");
        toUserId = bundle.getString("KEY_USER_ID");
        number = bundle.getString("KEY_NUMBER");
        String userName = bundle.getString("KEY_USER_NAME");
        // For example, an intent from createNumberIntent has no name, so the dialed number fills
        // the status message.
        if (userName == null) {
            userName = number;
        }

        statusText = (TextView) findViewById(R.id.TextView_Searching);

        if (callId != null) {
            final String message = String.format(getString(R.string.tel_incoming), userName);
            statusText.setText(message);
        } else {
            final String message = String.format(getString(R.string.tel_outgoing), userName);
            statusText.setText(message);
        }
        statusText.setVisibility(View.VISIBLE);

        // アニメーションをロード
        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink);

        // 通信停止イベントの初期化
        findViewById(R.id.Button_Stop_Matching).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // お役立ちTIPSのイラストをセット
        showRandomTip();

        // 効果音ストリームのリスト
        soundStreamIds = new ArrayList<>();

        // 呼出音を再生
        ringtonePlayer = MediaPlayer.create(this, R.raw.hasshin_slow);
        // MediaPlayer.create returns null when no player can be made; the call still starts, just
        // without a ring tone.
        if (ringtonePlayer != null) {
            ringtonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Loops until stopCallSounds stops and releases it.
            ringtonePlayer.setLooping(true);
            ringtonePlayer.start();
        }

        // Started last, so listener callbacks find the views and the sound list ready.
        startCall();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopCallSounds();
        recycleTipImage();
    }

    @Override
    public void onPause() {
        // The blink stops while paused and restarts in onResume, unless callEnded is set, in which
        // case the screen closes.
        statusText.clearAnimation();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (callEnded) {
            finish();
        } else {
            statusText.startAnimation(blinkAnimation);
        }
    }

    @Override
    public void finish() {
        // Sounds and the call client stop before finishing, so every exit, including the stop
        // button, also disconnects the client.
        stopCallSounds();
        super.finish();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Returning false for a back-key press swallows it, so back can't leave this
                // screen; the stop button is the way out.
                return false;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    //==============================================================================================
    // Implementations for CallDirectClient.CallDirectListener
    //==============================================================================================
    @Override
    public void onReady(SafeJsonObject json) {
        // 相手のユーザーIDを保持
        toUserId = json.optString("to_user_id");
    }

    @Override
    public void onMatch(SafeJsonObject json) {
        // 接続音を再生
        app.playSoundEffect(R.raw.setsuzoku);

        // トークンを渡して通話画面へ遷移
        final String token = json.optString("token");
        // The token goes with toUserId from onReady or the intent. setFlags replaces any flags
        // with NEW_TASK, and the finish that follows stops the ring tone and disconnects this
        // client.
        final Intent intent = CallDirectActivity.createIntent(this, toUserId, token);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onError(String errorCode) {
        // The ring tone and client stop first, so the error sound plays alone. Its stream id is
        // kept so stopSoundEffects can cut it off later.
        stopCallSounds();
        int rawId;
        // Comparing on the literal also handles a null code. For example, TIMEOUT plays
        // denakatta2, INVALID_NUMBER plays tsukawaretenai_bgm, and any other code plays
        // otsunagidekinai_bgm.
        if ("INVALID_NUMBER".equals(errorCode)) {
            rawId = R.raw.tsukawaretenai_bgm;
        } else if ("TIMEOUT".equals(errorCode)) {
            rawId = R.raw.denakatta2;
        } else {
            rawId = R.raw.otsunagidekinai_bgm;
        }
        final int soundStreamId = app.playSoundEffect(rawId);
        soundStreamIds.add(soundStreamId);
        final Resources resources = getResources();
        final ErrorDialogs.ErrorInfo errorInfo = ErrorDialogs.buildErrorInfo(resources, errorCode);
        // Codes the error table doesn't know fall back to a generic not-available message.
        final String message = errorInfo.isUnknown ? getString(R.string.error_call_not_avaiable) : errorInfo.message;
        showOkDialog(message).setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!CallingActivity.this.isFinishing()) {
                    CallingActivity.this.finish();
                }
            }
        });
    }

    //==============================================================================================
    // Helper methods
    //==============================================================================================
    public final void startCall() {
        // A new client is made on each call. With no call id it dials toUserId or the number from
        // the intent; otherwise it joins the existing call by id.
        callClient = new CallDirectClient(handler, app.getApiClient());
        if (callId == null) {
            callClient.startDirectCall(app.getAppId(), toUserId, number, this);
        } else {
            callClient.startCallById(app.getAppId(), callId, this);
        }
    }

    public final void recycleTipImage() {
        if (tipImage == null) {
            return;
        }
        // The drawable is detached before its bitmap is recycled, so the view never draws a
        // recycled bitmap. The cast relies on showRandomTip having set a bitmap.
        BitmapDrawable drawable = (BitmapDrawable) tipImage.getDrawable();
        tipImage.setImageDrawable(null);
        if ((drawable != null) && (drawable.getBitmap() != null)) {
            drawable.getBitmap().recycle();
        }
        tipImage = null;
    }

    public final void stopCallSounds() {
        // Each step checks and then nulls or clears its resource, so a second call finds nothing
        // left to stop.
        stopSoundEffects();

        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        if (callClient != null) {
            callClient.disconnect2();
            callClient = null;
        }
        if (statusText != null) {
            statusText.clearAnimation();
            // Alpha is reset to full, so the text isn't left half faded when the blink stops
            // mid-cycle.
            statusText.setAlpha(1.0f);
        }
    }

    public final void showRandomTip() {
        // 既に表示している画像はリサイクルする
        recycleTipImage();
        // お役立ちTIPSのイラストファイルIDのリスト
        final int[] tipArray = {
                R.drawable.usefull_tips_1, R.drawable.usefull_tips_2,
                R.drawable.usefull_tips_3, R.drawable.usefull_tips_4,
                R.drawable.usefull_tips_5, R.drawable.usefull_tips_6,
                R.drawable.usefull_tips_7, R.drawable.usefull_tips_8,
        };
        // ランダムでお役立ちTIPSを表示
        final Random random = new Random();
        // nextInt(8) yields 0 to 7, one per entry in tipArray; adding a tip means changing both
        // the array and this bound.
        final int index = random.nextInt(8);
        final int resourceId = tipArray[index];
        final InputStream stream = getResources().openRawResource(resourceId);
        final Bitmap bitmap;
        try {
            // The stream is closed even if decoding throws; a null bitmap just leaves the view
            // empty.
            bitmap = BitmapFactory.decodeStream(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                // 閉じられなくても表示は続ける
            }
        }
        tipImage = (ImageView) findViewById(R.id.imageView_Tips);
        tipImage.setImageBitmap(bitmap);
    }

    public final void stopSoundEffects() {
        if (soundStreamIds != null) {
            // Stops each effect stream recorded here through the app's SoundPool, then forgets the
            // ids.
            for (int id : soundStreamIds) {
                app.getSoundPool().stop(id);
            }
            soundStreamIds.clear();
        }
    }
}
