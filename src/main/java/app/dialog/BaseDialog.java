/*
 * Base DialogFragment for the app's dialogs: it sets up shared app objects when created, applies
 * an optional title and close button once the view exists, and offers helpers to show alert
 * dialogs, open URLs and fetch user items. onCreate stores the application, a Handler and
 * SharedPreferences. onCreateDialog removes the window title and makes the background transparent,
 * so the inflated layout draws the whole frame. Title text and close-button state can be set
 * before the view exists, because the fields keep the wanted state and onActivityCreated applies
 * it. onPause cancels any running apiRequest, and onResume logs the screen and loads an ad if the
 * layout has an ad view.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.ad.listener.BoolCallback;
import app.log.CommonUtils;
import app.net.JsonClient;
import app.state.ExpiryRegistry;
import app.util.AnalyticsHelper;
import app.util.CrashReporter;
import app.util.DialogHelper;
import app.util.ErrorDialogs;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import yudo.work.saitosan.R;

import org.json.JSONArray;
import org.json.JSONObject;

import yudo.work.saitosan.SaitoApplication;

public class BaseDialog extends DialogFragment {
    /**
     * Simple name of the runtime class, so each subclass gets its own value.
     */
    public final String tag = getClass().getSimpleName();

    public SharedPreferences preferences;
    public SaitoApplication application;
    /**
     * Request a subclass currently has running; onPause cancels and clears it, and subclasses test
     * it for null before starting another.
     */
    public JsonClient apiRequest;
    public Handler handler;

    /**
     * Wanted close-button state, kept so a call made before the view exists is applied later in
     * onActivityCreated.
     */
    public boolean closeVisible;
    public String titleText;
    public ImageButton closeButton;
    public TextView titleView;
    public DialogInterface.OnDismissListener dismissListener;

    public CloudAlertDialog createFromReason(String reason) {
        ErrorDialogs.ErrorInfo alert = ErrorDialogs.buildErrorInfo(getResources(), reason);
        return create(alert);
    }

    public CloudAlertDialog createFromJson(JSONObject json) {
        ErrorDialogs.ErrorInfo alert = ErrorDialogs.buildErrorInfoFromResponse(getResources(), json);
        return create(alert);
    }

    /**
     * A maintenance error is made non-cancelable, so back press or an outside touch will not
     * dismiss it.
     */
    public CloudAlertDialog create(ErrorDialogs.ErrorInfo alert) {
        CloudAlertDialog result =  showTitledMessage(alert.title, alert.message);
        if (alert.isMaintenance) {
            result.setCancelable(false);
        }
        return result;
    }

    public CloudAlertDialog showOkMessage(String message) {
        return show(null, null, message, getString(R.string.ok), null);
    }

    public CloudAlertDialog showTitledMessage(String title, String message) {
        return show(null, title, message, getString(R.string.ok), null);
    }

    /**
     * Reuses the given dialog or makes a new one, configures its texts and shows it through
     * getFragmentManager. The dialog is returned so callers can, for example, attach a dismiss
     * listener. showOkMessage and showTitledMessage pass null here for both the dialog and the
     * negative action.
     */
    public CloudAlertDialog show(CloudAlertDialog dialog, String title, String message, String posAction, String negAction) {
        if (dialog == null) {
            dialog = new CloudAlertDialog();
        }
        dialog = CloudAlertDialog.configure(dialog, title, message, posAction, negAction);
        dialog.showDialog(getFragmentManager(), null);
        return dialog;
    }

    /**
     * Shows fixed network-error texts on the activity's support fragment manager, and records a
     * new exception to CrashReporter each time so every shown network error is also logged there.
     */
    public CloudAlertDialog showNetworkError(CloudAlertDialog dialog) {
        if (dialog == null) {
            dialog = new CloudAlertDialog();
        }
        dialog = CloudAlertDialog.configure(dialog,
                getString(yudo.work.saitosan.R.string.network_error_common_title),
                getString(yudo.work.saitosan.R.string.network_error_common_message),
                getString(R.string.ok), null);
        dialog.showDialog(getActivity().getSupportFragmentManager(), null);

        Exception exception = new Exception("DialogNetworkError");
        CrashReporter.recordException2(exception);
        return dialog;
    }

    /**
     * Runs the "user_item" call, loads the response's "data" array into the ExpiryRegistry
     * singleton and then reports true. Errors and failures report false, and a cancel reports
     * nothing. The request is not stored in apiRequest, so onPause does not cancel it.
     */
    public void loadUserItems(final BoolCallback callback) {
        JsonClient client = application.getApiClient().newApiCall(handler, "user_item");
        client.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onCancel() {}

            @Override
            public void onError() {
                if (callback != null) {
                    callback.onResult(false);
                }
            }

            @Override
            public void onFailure(JSONObject data) {
                onError();
            }

            @Override
            public void onSuccess(JSONObject data) {
                // optJSONArray yields null when "data" is missing or not an array, and that null
                // is what reaches load.
                JSONArray array = data.optJSONArray("data");
                final ExpiryRegistry inst = ExpiryRegistry.getInstance();
                inst.load(array);
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        });
        client.execute(true);
    }

    public void hideCloseButton() {
        closeVisible = false;
        if (closeButton != null) {
            closeButton.setVisibility(View.GONE);
        }
    }

    public void openUrl(String url) {
        if (CommonUtils.isEmpty(url)) return;

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Uri.decode(url)));
        try {
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeDialog() {
        DialogHelper.dismissSafely(this);
    }

    /**
     * Shows this dialog with no tag and passes back the boolean from DialogHelper.showSafely.
     */
    public boolean show(FragmentManager fm) {
        return showDialog(fm, null);
    }

    public boolean showDialog(FragmentManager fm, String tag) {
        return DialogHelper.showSafely(this, fm, tag);
    }

    /**
     * The text is stored even without a view, so onActivityCreated can apply it later. With a view
     * present, empty text hides the title and any other text shows it.
     */
    public void setTitleText(String titleText) {
        this.titleText = titleText;
        if (titleView == null) return;

        if (CommonUtils.isNotEmpty(titleText)) {
            titleView.setText(this.titleText);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * When the button exists, it is made visible and set to call closeDialog. Before the view
     * exists, only the flag is set.
     */
    public void showCloseButton() {
        closeVisible = true;
        if (closeButton != null) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDialog();
                }
            });
        }
    }

    /**
     * Runs after onCreateView, so the title view and close button can be looked up and the state
     * stored earlier by the setters can be applied. A layout without these ids leaves the fields
     * null, and the setters check for that.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        if (view != null) {
            titleView = view.findViewById(yudo.work.saitosan.R.id.Text_Dialog_Title);
            setTitleText(titleText);

            try {
                closeButton = view.findViewById(yudo.work.saitosan.R.id.Button_Close);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (closeVisible) {
                showCloseButton();
            } else {
                hideCloseButton();
            }
        }
    }

    /**
     * Needs an attached activity whose application is a SaitoApplication, or the cast fails.
     * apiRequest starts null so subclasses see no running request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        application = (SaitoApplication) activity.getApplication();
        apiRequest = null;
        handler = new Handler();
        preferences = activity.getSharedPreferences(getString(yudo.work.saitosan.R.string.preferences), 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(0));
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        if (apiRequest != null) {
            apiRequest.cancel();
            apiRequest = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.trackFragmentScreen(this);
        View view = getView();
        if (view != null) {
            PublisherAdView adView = view.findViewById(yudo.work.saitosan.R.id.PublisherAdView);
            if (adView != null) {
                PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }
    }
}
