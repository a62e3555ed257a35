/*
 * Redeems a bonus code passed in the launching Intent. onCreate inflates the view binding and
 * points the header's back button at restartApp. It calls restartApp when the extras or the code
 * are missing, and otherwise calls requestBonus, which sends a "get_bonus" call carrying the code.
 * On success a reward dialog is built from the response's "bonus" object. On failure or a network
 * error an error dialog is shown. In each of these three paths showBonusDialog makes the dismissal
 * call restartApp. The pending call is held in the inherited activeRequest and cleared in each
 * result callback.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import j.a.f.view.GetBonusBinding;
import app.dialog.BaseDialog;
import app.dialog.CloudAlertDialog;
import app.dialog.GetItemBonusDialog;
import app.net.JsonClient.JsonCallback;

import app.log2.Logger;

import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

public class GetBonusActivity extends BaseActivity {

    /**
     * Assigned in onCreate; its root view becomes the content view.
     */
    public GetBonusBinding binding;

    public static Intent createIntent(Activity context, String code) {
        // Unlike the other screens' createIntent, there is no null check on context here;
        // "KEY_BONUS_CODE" must match the key read in onCreate.
        Intent intent = new Intent(context, GetBonusActivity.class);
        intent.putExtra("KEY_BONUS_CODE", code);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = GetBonusBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The lookup follows setContentView(binding.getRoot()) so that the layout's header
        // fragment exists; it is null-checked here.
        HeaderFragment headerFragment = (HeaderFragment)getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        if (headerFragment != null) {
            headerFragment.setTitle("");
            headerFragment.showProfileButton(View.GONE);
            // Back in the header calls restartApp instead of just closing this screen.
            headerFragment.setBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    restartApp();
                }
            });
        }

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            restartApp();
            return;
        }

        String code = extras.getString("KEY_BONUS_CODE");
        // With no code there is nothing to redeem, so the screen goes straight to restartApp.
        if (code == null) {
            restartApp();
            return;
        }

        requestBonus(code);
    }

    public final void requestBonus(String code) {
        activeRequest = app.getApiClient().newApiCall(handler, "get_bonus");

        // Each result callback clears activeRequest first, then skips all UI work if the activity
        // is already finishing.
        activeRequest.setCallback(new JsonCallback(this) {
            @Override
            public void onSuccess(JSONObject json) {
                activeRequest = null;
                if (isFinishing() == false) {
                    setProgressVisibility(View.GONE);
                    showBonus(json);
                }
            }

            @Override
            public void onFailure(JSONObject json) {
                activeRequest = null;
                if (isFinishing() == false) {
                    setProgressVisibility(View.GONE);
                    // If showErrorDialog returns null, showBonusDialog attaches nothing and no
                    // restart happens on dismissal.
                    CloudAlertDialog dialog = showErrorDialog(json);
                    showBonusDialog(dialog);
                }
            }

            @Override
            public void onError() {
                activeRequest = null;
                if (isFinishing() == false) {
                    setProgressVisibility(View.GONE);
                    CloudAlertDialog dialog = showNetworkErrorDialog();
                    showBonusDialog(dialog);
                }
            }

            @Override
            public void onCancel() {}
        });

        activeRequest.putString("code", code);
        activeRequest.execute(false);
    }

    // Returns to the app's start once the dialog is dismissed
    public final void showBonusDialog(BaseDialog dialog) {
        // A null dialog gets no listener, so nothing calls restartApp for that outcome.
        if (dialog == null) return;
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (isFinishing() == false) {
                    restartApp();
                }
            }
        });
    }

    public final void showBonus(JSONObject response) {
        // optJSONObject gives null when "bonus" is absent or is not an object, and that case calls
        // restartApp without any dialog.
        JSONObject bonus = response.optJSONObject("bonus");
        if (bonus == null) {
            Logger.error(tag, "bonus data is null");
            restartApp();
            return;
        }

        // optString yields an empty string when "text" is missing, so the dialog still opens.
        String message = bonus.optString("text");

        int ID_DIALOG_GET_REWARD = R.layout.dialog_bonus_success;
        // The dialog is shown before showBonusDialog attaches its dismiss listener.
        BaseDialog dialog = GetItemBonusDialog.newInstance(null, ID_DIALOG_GET_REWARD, bonus.optString("icon"), message);
        dialog.showDialog(getSupportFragmentManager(), null);

        showBonusDialog(dialog);
    }
}
