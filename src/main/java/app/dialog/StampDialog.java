/*
 * Shows a ten-slot stamp card and lets the user exchange full cards for presents. After the
 * activity is created, it requests get_stamps and turns the returned count into full cards and lit
 * slots. The present button is enabled only when there is at least one full card. Pressing it
 * calls exchange_stamps and hands the raw response to the StampListener. Failures and network
 * errors close the dialog and show a network error. While a request runs, the progress bar is
 * visible and the button is disabled.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.log.SafeJsonObject;
import app.net.JsonClient;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class StampDialog extends BaseDialog {

    /**
     * Only set through setListener; with none, exchange results are dropped.
     */
    private StampListener listener;

    private TextView presentCountText;
    private View getPresentButton;
    private View progressBar;
    /**
     * Ten views looked up by the ids Image_LB_Icon_0 to Image_LB_Icon_9.
     */
    private ImageView[] stampIcons;
    
    public static StampDialog newInstance(Fragment fragment) {
        
        StampDialog dlg = new StampDialog();
        if (fragment != null) {
            dlg.setTargetFragment(fragment, 0);
        }
        return dlg;
    }
    
    public void setListener(StampListener listener) {
        
        this.listener = listener;
    }
    
    // loading stamps
    private void loadStamps() {

        getPresentButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        apiRequest = application.getApiClient().newApiCall(handler, "get_stamps");
        apiRequest.setCallback(new JsonClient.JsonCallback(this) {

            public void onSuccess(JSONObject obj) {

                progressBar.setVisibility(View.GONE);
                try {
                    SafeJsonObject sjData = SafeJsonObject.fromJsonObject(obj.getJSONObject("data"));
                    applyStampInfo(sjData);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response without a data object is handled like a network error, so the
                    // dialog closes.
                    onError();
                }
            }

            public void onFailure(JSONObject obj) {
                onError();
            }

            public void onError() {

                closeDialog();
                showNetworkError(null);
            }

            public void onCancel() {
            }

        });
        apiRequest.execute(false);
    }

    private void applyStampInfo(SafeJsonObject sjData) {

        // optInt gives 0 when count is absent, which shows an empty card and no presents.
        int stampCount = sjData.optInt("count");
        updateStampIcons(stampCount);
    }
    
    private void updateStampIcons(int count) {
        
        // Example: a count of 27 gives 2 presents and 7 lit slots. A count of 9 gives 0 presents,
        // a disabled button and 9 lit slots.
        int n = count / 10;
        presentCountText.setText(String.valueOf(n));
        getPresentButton.setEnabled(n > 0);

        int x = count % 10;
        for (int i = 0; i < 10; ++i) {
            // The icons start INVISIBLE in onCreateView and are shown only once stamp data has
            // arrived.
            stampIcons[i].setVisibility(View.VISIBLE);
            int resId = i < x ? R.drawable.bar_on : R.drawable.bar_off;
            stampIcons[i].setImageResource(resId);
        }
    }

    // event handlers
    private void exchangeStamps() {
        
        getPresentButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        apiRequest = application.getApiClient().newApiCall(handler, "exchange_stamps");
        apiRequest.setCallback(new JsonClient.JsonCallback(this) {

            public void onSuccess(JSONObject obj) {

                progressBar.setVisibility(View.GONE);
                // The card is not reloaded after an exchange and the button stays disabled; the
                // listener receives the response and decides what follows.
                dispatchResult(obj);
            }

            public void onFailure(JSONObject obj) {
                onError();
            }

            public void onError() {

                closeDialog();
                showNetworkError(null);
            }

            public void onCancel() {
            }

        });
        apiRequest.execute(false);
    }
    
    private void dispatchResult(JSONObject obj) {
        if(listener != null) {
            listener.onResult(obj);
        }
    }

    // callbacks
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Loading starts here, after onCreateView has assigned getPresentButton, progressBar and
        // stampIcons.
        loadStamps();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(Globals.getDialogLayout(), container, false);
        LinearLayout container_main = view.findViewById(R.id.Layout_Body);
        View close_button = view.findViewById(R.id.Button_Close);
        if (close_button != null) {
            // Only hidden when the outer layout actually has a close button.
            container_main.findViewById(R.id.Button_Close).setVisibility(View.GONE);
        }

        View parent = inflater.inflate(R.layout.dialog_gacha_stamp, null);
        container_main.addView(parent);

        // resource ids
        stampIcons = new ImageView[10];

        String packageName = getActivity().getPackageName();
        for (int i = 0; i < 10; ++i) {
            String idName = "Image_LB_Icon_" + i;
            // The ids are resolved by name at runtime, so the layout must declare all ten names.
            int stampIconRid = getResources().getIdentifier(idName, "id", packageName);
            stampIcons[i] = parent.findViewById(stampIconRid);
            stampIcons[i].setVisibility(View.INVISIBLE);
        }

        getPresentButton = parent.findViewById(R.id.Button_Get_Present);
        progressBar = parent.findViewById(R.id.Progress_Bar);
        presentCountText = parent.findViewById(R.id.Text_Present_Count);

        // The button starts disabled with a count of 0 until loadStamps returns.
        getPresentButton.setEnabled(false);
        progressBar.setVisibility(View.GONE);
        presentCountText.setText("0");

        // listeners
        getPresentButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                exchangeStamps();
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    public interface StampListener {
        void onResult(JSONObject response);
    }

}
