/*
 * Opens a point box on the server as soon as the view is built, then shows the points that were
 * awarded. A progress view stays up until the point_box_open call returns. On success, the user's
 * balance is reloaded and the result text is filled in. The result layout is then revealed and an
 * LB_EVENT_BUY_ITEM_SUCCESS local broadcast is sent. At the last allowed opening, an end time one
 * hour ahead is saved to preferences; failures and network errors close the dialog.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.log.AndroidUtils;
import app.net.JsonClient;

import org.json.JSONObject;

import yudo.work.saitosan.R;

@SuppressLint("ValidFragment")
public class PointBoxDialog extends BaseDialog {
    // dialog state
    private View progressView, resultLayout;
    private TextView pointText;

    public static PointBoxDialog newInstance() {

        PointBoxDialog dlg = new PointBoxDialog();

        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    private void showResult(JSONObject response) {

        progressView.setVisibility(View.GONE);

        // The balance and the award come from two separate objects inside data: balance goes to
        // the login user, and got holds the award.
        JSONObject dataObj = response.optJSONObject("data");
        JSONObject userObj = dataObj.optJSONObject("balance");
        application.getLoginUser().loadPoints(userObj);

        JSONObject gotObj = dataObj.optJSONObject("got");
        int point = gotObj.optInt("point");
        int openedTimes = gotObj.optInt("opened_times");
        int totalOpenedTimes = gotObj.optInt("total_open_times");
        // Example: point 10, opened 2, total 5 shows the per-open message with 10, 2 and 5. At
        // opened 5 of 5, the last-open message shows 5 and a total of 50.
        if (openedTimes < totalOpenedTimes) {
            String msg = getString(R.string.point_box_get_point);
            msg = String.format(msg, point, openedTimes, totalOpenedTimes);
            pointText.setText(msg);
        } else {
            String msg = getString(R.string.point_box_get_point_last);
            // The total is point times totalOpenedTimes, not a sum of earlier awards.
            int totalPoint = totalOpenedTimes * point;
            msg = String.format(msg, totalOpenedTimes, totalPoint);
            pointText.setText(msg);
        }

        resultLayout.setVisibility(View.VISIBLE);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // This broadcast goes out on every successful opening, not only the last one.
            Intent intent = new Intent("LB_EVENT_BUY_ITEM_SUCCESS");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }

        // Same condition as the last-open branch above, so the end time is saved exactly when the
        // final message is shown.
        if (openedTimes >= totalOpenedTimes) {
            saveSearchEndTime();
        }
    }

    private void requestOpenBox() {

        // Only one open request at a time. apiRequest is cleared on success, failure, error and
        // cancel.
        if (apiRequest != null) {
            return;
        }

        apiRequest = application.getApiClient().newApiCall(handler, "point_box_open");
        apiRequest.setCallback(new JsonClient.JsonCallback(this) {

            @Override
            public void onSuccess(JSONObject obj) {
                apiRequest = null;
                showResult(obj);
            }

            @Override
            public void onFailure(JSONObject obj) {

                // apiRequest is cleared before the failure response is handled and the dialog
                // closes.
                apiRequest = null;
                createFromJson(obj);
                closeDialog();
            }

            @Override
            public void onError() {
                apiRequest = null;
                showNetworkError(null);
                closeDialog();
            }

            @Override
            public void onCancel() {
                apiRequest = null;
            }
        });
        apiRequest.execute(false);
    }
    
    private void saveSearchEndTime() {

        // Example: at a current time of 1,000,000 seconds, 1,003,600 is stored, one hour ahead.
        long endTime = AndroidUtils.currentTimeSeconds() + 3600L;
        preferences.edit().putLong("KEY_TEL_PUBLIC_SEARCH_END_TIME", endTime).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_point_box, null);
        progressView = view.findViewById(R.id.Progress_Load);
        resultLayout = view.findViewById(R.id.Layout_Result);
        pointText = view.findViewById(R.id.TextView_Point);
        // Hidden until showResult runs, so only the progress view shows while the request is
        // pending.
        resultLayout.setVisibility(View.GONE);

        // listeners
        View okBtn = view.findViewById(R.id.Button_Ok);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });

        // The request starts from onCreateView, so every new view triggers an open attempt unless
        // one is already pending.
        requestOpenBox();

        return view;
    }
}
