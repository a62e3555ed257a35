/*
 * Asks the user to accept the terms and offers a button to read them first. The text is fetched
 * with a "get_aup" API call and cached in terms, then shown in TextDetailActivity, after which
 * this dialog closes. Accepting sets a flag and dismisses, and onDismiss then calls the
 * DismissCallback once.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.net.JsonClient;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.TextDetailActivity;

public class TermsDialog extends BaseDialog {
    private String terms;
    /**
     * Set only by the accept button, so closing any other way does not count as acceptance in
     * onDismiss.
     */
    private boolean accepted;

    private DismissCallback callback;

    public static TermsDialog newInstance(Fragment target, DismissCallback callback) {
        TermsDialog frg = new TermsDialog();
        // The callback lives in a field, not the arguments. An instance the framework recreates
        // therefore has none, and onDismiss skips it.
        frg.callback = callback;

        if (target != null) {
            frg.setTargetFragment(target, 0);
        }
        return frg;
    }

    private void acceptTerms() {
        accepted = true;
        dismiss();
    }

    private void loadTerms() {
        // A pending request makes repeated taps do nothing, and cached terms skip the network
        // entirely.
        if (apiRequest != null) {
            return;
        }

        if (terms != null) {
            openTermsDetail();
            return;
        }

        apiRequest = application.getApiClient().newApiCall(handler, "get_aup");
        apiRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onSuccess(JSONObject response) {
                apiRequest = null;
                try {
                    // The text is read from data.content. A missing field throws JSONException and
                    // is reported as a network error.
                    JSONObject data = response.getJSONObject("data");
                    terms = data.getString("content");
                    openTermsDetail();
                } catch (JSONException e) {
                    e.printStackTrace();
                    onError();
                }
            }

            @Override
            public void onFailure(JSONObject response) {
                // Failures go through onError, which clears the pending request and shows the
                // network error.
                onError();
            }

            @Override
            public void onCancel() {
                apiRequest = null;
            }

            @Override
            public void onError() {
                apiRequest = null;
                showNetworkError(null);
            }
        });
        apiRequest.execute(false);
    }

    public static interface DismissCallback {
        public void onAccepted();
    }


    private void openTermsDetail() {
        // Disabled so a second tap cannot start the activity again; onResume enables it once the
        // user is back.
        getView().findViewById(R.id.Button_Terms).setEnabled(false);
        startActivity(TextDetailActivity.createIntent(getActivity(), getString(R.string.menu_about), getString(R.string.about_terms), null, terms));
        closeDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(Globals.getDialogLayout(), container, false);

        LinearLayout parent = v.findViewById(R.id.Layout_Body);
        if (parent.findViewById(R.id.Button_Close) != null) {
            parent.findViewById(R.id.Button_Close).setVisibility(View.GONE);
        }
        View view = inflater.inflate(R.layout.dialog_first_terms, null);
        parent.addView(view);

        view.findViewById(R.id.Button_Yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptTerms();
            }
        });

        view.findViewById(R.id.Button_Terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTerms();
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Clears the cache whenever the activity is created, so the terms are fetched again in
        // that case.
        terms = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        getView().findViewById(R.id.Button_Terms).setEnabled(true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs before the base onDismiss. The callback is nulled after use, so onAccepted fires at
        // most once.
        if (accepted && callback != null) {
            callback.onAccepted();
            callback = null;
        }
        super.onDismiss(dialog);
    }
}
