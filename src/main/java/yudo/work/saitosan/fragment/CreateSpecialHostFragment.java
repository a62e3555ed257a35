/*
 * Screen for setting up a paid special broadcast in a room and starting it. onCreateView wires
 * inputs that save their values to shared prefs as soon as they change (host name, price point,
 * max viewers, notify flag), and onResume calls loadCreateInfo, whose result applyCreateInfo uses
 * to fill both spinners, preselect the saved values, enable the controls and show a point
 * confirmation dialog. createBroadcast checks points, message, title and the confirm box in that
 * order, then posts the choices; on success it opens the host live screen and finishes.
 * pendingRequest acts as a guard so only one load or create request runs at a time.
 */
package yudo.work.saitosan.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.Spinner;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import app.net.JsonClient;
import app.model.Notice;
import app.model.RoomTicket;
import app.dialog.CountdownDialog;
import app.dialog.CloudAlertDialog;
import app.dialog.RequirePointDialog;
import app.fragment.live.UserActionFragment;
import app.util.AnalyticsHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.LiveHostActivity;
import yudo.work.saitosan.activity.ShopInAppActivity;

public class CreateSpecialHostFragment extends UserActionFragment {
    // view references
    public EditText liveNameInput;
    /**
     * Shows notifyEnabled as an on or off check image.
     */
    public ImageView notifyCheck;
    public EditText messageInput;
    public Spinner viewerSpinner;
    public Spinner pointSpinner;
    public TextView gotPointText;
    public Button startButton;

    /**
     * Hold raw Integer values; spinner positions index directly into these adapters.
     */
    public ArrayAdapter<Integer> viewerAdapter;
    public ArrayAdapter<Integer> pointAdapter;

    /**
     * Set through setRoomId before onResume; sent as room_id on both requests.
     */
    public int roomId;
    /**
     * Loaded from KEY_MESSAGE_SETTING with a default of true; when true a non-empty message is
     * required and sent.
     */
    public boolean notifyEnabled;
    /**
     * Not saved, so it starts false for each new view and the user must tick it before every
     * creation.
     */
    public boolean confirmChecked;
    /**
     * Price from the create-info response, compared with the user's total points before creating.
     */
    public int pricePoint;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_special_host, container, false);

        liveNameInput = v.findViewById(R.id.EditText_LiveName);
        // Restores the last typed name; every edit is saved at once, so an unfinished name
        // survives leaving the screen.
        if (prefs.contains("KEY_HOST_NAME")) {
            liveNameInput.setText(prefs.getString("KEY_HOST_NAME", ""));
        }
        liveNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("KEY_HOST_NAME", s.toString());
                ed.apply();
            }
        });

        pointAdapter = new ArrayAdapter<>(getActivity(), R.layout.row_spinner_text);
        pointSpinner = v.findViewById(R.id.Spinner_Point);
        pointSpinner.setAdapter(pointAdapter);
        // Both spinners start empty and disabled; applyCreateInfo fills and enables them.
        pointSpinner.setEnabled(false);
        pointSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns an Integer that is unboxed; the value is saved so the next load
                // preselects it.
                int point = pointAdapter.getItem(position);
                savePricePointPref(point);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        viewerAdapter = new ArrayAdapter<>(getActivity(), R.layout.row_spinner_text);
        viewerSpinner = v.findViewById(R.id.Spinner_MaxViewer);
        viewerSpinner.setAdapter(viewerAdapter);
        viewerSpinner.setEnabled(false);
        viewerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The saved value is matched against the viewer list on the next load to preselect
                // it.
                SharedPreferences.Editor ed = prefs.edit();
                ed.putInt("KEY_MAX_VIEWER", viewerAdapter.getItem(position));
                ed.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        gotPointText = v.findViewById(R.id.Text_GotPointPercent);

        // A missing pref means notification starts on.
        notifyEnabled = prefs.getBoolean("KEY_MESSAGE_SETTING", true);
        notifyCheck = v.findViewById(R.id.Button_PushNotify_Check);
        notifyCheck.setImageResource(notifyEnabled ? R.drawable.btn_check_on_black : R.drawable.btn_check_off_black);
        notifyCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyEnabled = !notifyEnabled;
                notifyCheck.setImageResource(notifyEnabled ? R.drawable.btn_check_on_black : R.drawable.btn_check_off_black);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("KEY_MESSAGE_SETTING", notifyEnabled);
                ed.apply();
            }
        });

        messageInput = v.findViewById(R.id.EditText_Message);
        // A saved message wins over the default resource text; the message is saved only in
        // createBroadcast.
        String body = prefs.contains("KEY_MESSAGE")
                ? prefs.getString("KEY_MESSAGE", null)
                : getString(R.string.ac_host_create_friend_notify_message_defaul);
        messageInput.setText(body);
        messageInput.setScroller(new Scroller(getActivity()));
        messageInput.setVerticalScrollBarEnabled(true);
        messageInput.setMovementMethod(new ScrollingMovementMethod());

        final ImageButton confirmCheck = v.findViewById(R.id.Button_Confirm_Check);
        // Always starts unchecked, whatever was chosen on earlier visits.
        confirmCheck.setImageResource(R.drawable.btn_check_off_black);
        confirmCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmChecked = !confirmChecked;
                confirmCheck.setImageResource(confirmChecked ? R.drawable.btn_check_on_black : R.drawable.btn_check_off_black);
            }
        });

        startButton = v.findViewById(R.id.Button_Start);
        // Disabled until create info has loaded, so createBroadcast cannot run with an unknown
        // price and empty spinners.
        startButton.setEnabled(false);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createBroadcast();
            }
        });


        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, for example after returning from the shop; the pendingRequest
        // guard skips a reload while one is running.
        loadCreateInfo();
    }

    public final void loadCreateInfo() {
        if (pendingRequest != null) {
            return;
        }

        setProgressVisibility(View.VISIBLE);
        pendingRequest = app.getApiClient().newApiCall(handler, "special_broadcast_create_info");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onCancel() {
            }

            @Override
            public void onError() {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                showNetworkErrorDialog(null);
            }

            @Override
            public void onFailure(JSONObject response) {
                onError();
            }

            @Override
            public void onSuccess(JSONObject response) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                // Fills price, choices and rate, then shows the point dialog.
                applyCreateInfo(response);
            }
        });
        pendingRequest.putInt("room_id", roomId);
        pendingRequest.execute(false);
    }

    public final void applyCreateInfo(JSONObject root) {
        // Saved price choice, 0 when unset, which matches no entry unless the server lists 0.
        int currentPointPref = prefs.getInt("KEY_LIVE_PRICE_POINT", 0);
        TextView txt;
        int i;
        JSONArray array;

        // time limit
        int timeLimit = root.optInt("time_limit");
        // The format string is given one integer, the time limit from the response.
        final String LIVE_TIME_FORMAT = getString(R.string.ac_host_special_time);
        txt = getView().findViewById(R.id.Text_LiveTime);
        txt.setText(String.format(LIVE_TIME_FORMAT, timeLimit));

        // price
        pricePoint = root.optInt("price");
        final String LIVE_PRICE_FORMAT = getString(R.string.ac_host_special_point);
        txt = getView().findViewById(R.id.Text_LivePoint);
        txt.setText(String.format(LIVE_PRICE_FORMAT, pricePoint));

        // view point choices
        pointAdapter.clear();
        // Defaults to the first entry; if the saved price appears more than once, the last match
        // wins. For example, list [10, 50, 100] with a saved 50 gives position 1.
        int pointCmp = 0;
        array = root.optJSONArray("view_point");
        if (array != null) {
            for (i = 0; i < array.length(); i++) {
                int num = array.optInt(i);
                pointAdapter.add(num);

                if (currentPointPref == num) {
                    pointCmp = i;
                }
            }
        }
        pointAdapter.notifyDataSetChanged();
        pointSpinner.setSelection(pointCmp);

        // rate
        float rate = (float) root.optDouble("rate");
        // Rate is a fraction turned into a whole percent by truncation, so 0.5 shows 50 and 0.999
        // shows 99.
        gotPointText.setText(String.format(getString(R.string.ac_host_special_point_got), (int) (rate * 100)));
        SharedPreferences.Editor ed = prefs.edit();
        ed.putFloat("KEY_LIVE_GET_POINT_RATE", rate);
        // Writes back the preselected price so the pref matches what the spinner shows even when
        // the saved value is not in the new list; skipped for an empty list, where there is no
        // item 0.
        if (pointAdapter.getCount() > 0) {
            ed.putInt("KEY_LIVE_PRICE_POINT", pointAdapter.getItem(pointCmp));
        }
        ed.apply();

        int viewerCmp;
        int maxViewerLimitPref = prefs.getInt("KEY_MAX_VIEWER", 0);
        viewerAdapter.clear();
        viewerCmp = 0;
        array = root.optJSONArray("viewer_limit");
        if (array != null) {
            // Unlike the price list, the viewer default is the last entry, so [10, 30, 50] with no
            // saved match selects 50.
            viewerCmp = array.length() - 1;
            for (i = 0; i < array.length(); i++) {
                int num = array.optInt(i);
                viewerAdapter.add(num);

                if (maxViewerLimitPref == num) {
                    viewerCmp = i;
                }
            }
        }
        viewerAdapter.notifyDataSetChanged();
        viewerSpinner.setSelection(viewerCmp);
        viewerSpinner.setSelection(viewerCmp);

        // Controls are enabled only here, after both lists are filled.
        pointSpinner.setEnabled(true);
        viewerSpinner.setEnabled(true);
        startButton.setEnabled(true);

        // show dialog
        RequirePointDialog dialog = RequirePointDialog.newInstance(pricePoint);
        dialog.setListener(new RequirePointDialog.PointListener() {
            @Override
            public void onCancel() {
                // Skips finish when the fragment has no activity or it is already finishing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().finish();
                }
            }

            @Override
            public void onConfirm(int remainingPoint) {
            }
        });
        dialog.showDialog(getFragmentManager(), null);
    }

    public final void savePricePointPref(int value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("KEY_LIVE_PRICE_POINT", value);
        ed.apply();
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    /**
     * Shown when the price is not below the user's points or the server reports LACK_POINT; yes
     * opens the shop.
     */
    public final void showLackPointDialog() {
        CloudAlertDialog message = CloudAlertDialog.configure(new CloudAlertDialog(),
                getString(R.string.ac_host_create_paying_lack_point_title),
                getString(R.string.not_enought_point_buy_now),
                getString(R.string.yes), getString(R.string.no));
        message.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openShop();
            }
        });
        message.showDialog(getFragmentManager(), null);
    }

    public final void openShop() {
        Intent i = ShopInAppActivity.createIntent(getActivity());
        startActivity(i);
    }

    /**
     * Runs from the start button; the order of the checks decides which dialog appears first.
     */
    public final void createBroadcast() {
        if (pendingRequest != null) {
            return;
        }

        // A price equal to the total also counts as lacking, so a price of 100 with 100 points
        // shows the dialog.
        if (pricePoint >= app.getLoginUser().getTotalPoints()) {
            showLackPointDialog();
            return;
        }

        final String message = messageInput.getText().toString().trim();
        // A message is required only with notification on, yet it is saved whenever it is
        // non-empty, even with notification off.
        if (notifyEnabled && StringUtils.isEmpty(message)) {
            showOkDialog(getString(R.string.ac_host_create_friend_notify_message_empty));
            return;
        }
        if (StringUtils.isNotEmpty(message)) {
            prefs.edit().putString("KEY_MESSAGE", message).apply();
        }

        String title = liveNameInput.getText().toString();
        if (StringUtils.isEmpty(title)) {
            showOkDialog(getString(R.string.ac_host_special_miss_name));
            return;
        }
        // The title is not trimmed and its length counts UTF-16 units; the dialog reports the
        // excess, so a 34-character title gives 4.
        if (title.length() > 30) {
            showOkDialog(String.format(getString(R.string.ac_host_special_title_too_long),
                    title.length() - 30));
            return;
        }
        if (!confirmChecked) {
            showOkDialog(getString(R.string.ac_host_create_hint_message));
            return;
        }

        setProgressVisibility(View.VISIBLE);
        pendingRequest = app.getApiClient().newApiCall(handler, "special_broadcast_create");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onCancel() {
            }

            @Override
            public void onError() {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                showNetworkErrorDialog(null);
            }

            @Override
            public void onFailure(JSONObject response) {
                pendingRequest = null;
                if (!isAdded()) {
                    return;
                }

                setProgressVisibility(View.GONE);
                // reason picks the dialog: none gives the network error, occupied shows a
                // countdown from time_left, and any other text is shown to the user as it is.
                String reason = response.optString("reason", null);
                if (StringUtils.isEmpty(reason)) {
                    showNetworkErrorDialog(null);
                } else if (reason.equals("ERROR_SPECIAL_BROADCAST_OCCUPIED")) {
                    int waitTime = response.optInt("time_left");
                    if (waitTime > 0) {
                        // The countdown appears only when time_left is positive; zero or a missing
                        // value falls back to the network error.
                        CountdownDialog.newInstance(waitTime).showDialog(getFragmentManager(), null);
                    } else {
                        showNetworkErrorDialog(null);
                    }
                } else if (reason.equals("LACK_POINT")) {
                    showLackPointDialog();
                } else {
                    showMessageDialog(null, reason);
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                pendingRequest = null;
                try {
                    // getJSONObject throws when data is missing, which lands in the catch and
                    // shows the exception.
                    JSONObject data = response.getJSONObject("data");
                    Notice info = new Notice();
                    info.readFrom(data);
                    // The account keeps the points left, and the live made goes on air here with
                    // its creator as host, as a live from the creation screen does.
                    app.getLoginUser().loadPoints(data);
                    RoomTicket ticket = new RoomTicket(data);
                    // The type read from the same data is copied onto the ticket passed to the
                    // host activity.
                    ticket.liveType = info.type;
                    startActivity(LiveHostActivity.createIntent(getActivity(), ticket));
                    getActivity().finish();
                } catch (JSONException e) {
                    // Hides the progress so the form can be used again after a parse error.
                    pendingRequest = null;
                    setProgressVisibility(View.GONE);
                    showExceptionDialog(null, e);
                }
            }
        });

        pendingRequest.putInt("room_id", roomId);

        pendingRequest.putString("title", title);

        int pos = pointSpinner.getSelectedItemPosition();
        // No selection or an out-of-range position sends 0 as view_point, while the same case for
        // capacity below sends 30.
        int viewPoint = (pos < 0 || pos >= pointAdapter.getCount()) ? 0 : pointAdapter.getItem(pos);
        pendingRequest.putInt("view_point", viewPoint);

        pos = viewerSpinner.getSelectedItemPosition();
        int capacity = (pos < 0 || pos >= viewerAdapter.getCount()) ? 30 : viewerAdapter.getItem(pos);
        pendingRequest.putInt("capacity", capacity);

        // The message field is added only with notification on.
        if (notifyEnabled) {
            pendingRequest.putString("message", message);
        }

        pendingRequest.execute(false);

        // The analytics event is logged after the request is sent, and only with notification on.
        if (notifyEnabled) {
            AnalyticsHelper.logEvent2(getActivity(), "ハンカチ中継", "中継お知らせ通信");
        }
    }

}
