/*
 * Shared base for the karaoke screens. Its helpers show a MessageDialog and can finish the
 * activity when that dialog is dismissed, and they can turn a JSON error response into a message
 * and code. On creation it sets the audio mode to normal and turns the speakerphone off. The other
 * lifecycle overrides only call through to BaseActivity.
 */
package yudo.work.saitosan.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;

import app.dialog.MessageDialog;

import app.log.CommonUtils;

import org.json.JSONObject;

import yudo.work.saitosan.R;

public abstract class KaraokeBaseActivity extends BaseActivity {

    public MessageDialog showMessageDialog(String message) {
        MessageDialog dialog = MessageDialog.newInstance(message);
        dialog.showDialogWithTag(getSupportFragmentManager(), null);
        return dialog;
    }

    /**
     * The dialog stays cancelable here, unlike in showError, so any dismissal ends the screen.
     */
    public void showMessageAndFinish(String message) {
        MessageDialog dialog = showMessageDialog(message);
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (isFinishing() == false) {
                    finish();
                }
            }
        });
    }

    /**
     * A null or empty message falls back to error_common_message. The dialog cannot be cancelled,
     * and its dismissal finishes the activity only when finish is true.
     */
    public void showError(int code, String message, final boolean finish) {
        if (CommonUtils.isNotEmpty(message) == false) {
            message = getString(R.string.error_common_message);
        }
        final MessageDialog dialog = showMessageDialog(message);
        dialog.setCancelable(false);
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (finish && isFinishing() == false) {
                    finish();
                }
            }
        });
    }

    /**
     * Reads "code" and "msg" from the response's "error" object. With a null response or no
     * "error" object it passes 0 and null, so showError shows the generic message; optInt also
     * gives 0 when "code" is absent.
     */
    public void showErrorResponse(JSONObject response, boolean finish) {
        JSONObject error = null;
        if (response != null) {
            error = response.optJSONObject("error");
        }
        if (error != null) {
            showError(error.optInt("code"), error.optString("msg"), finish);
        } else {
            showError(0, null, finish);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Runs after super.onCreate, so every subclass starts with normal audio routing and the
        // speakerphone off.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Subclasses that hold resources, such as KaraokeListActivity, free them before calling
     * through to this.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
