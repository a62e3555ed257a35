/*
 * Asks the user to confirm removing a friend and, on yes, sends a "friend_remove" API call
 * carrying the user's id. The target User travels in the arguments and is read back in
 * onActivityCreated. While the call runs, the buttons are hidden behind a progress view. Success
 * shows a removal notice and tells the RemoveListener. Failure restores the buttons and chooses an
 * error from the response's reason.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.model.User;
import app.net.JsonClient;

import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class FriendRemoveDialog extends BaseDialog {
    private User userData;

    private RemoveListener listener;

    public static interface RemoveListener {
        public void onRemoved(FriendRemoveDialog dlg, User target);
    }

    public static FriendRemoveDialog newInstance(Fragment target, User userData) {
        FriendRemoveDialog frg = new FriendRemoveDialog();

        if (target != null) {
            frg.setTargetFragment(target, 0);
        }

        Bundle args = new Bundle();
        if(userData != null) {
            args.putSerializable("userData", userData);
        }

        frg.setArguments(args);
        return frg;
    }

    private void showRemovedDialog() {
        CloudAlertDialog temp = CloudAlertDialog.configure(null, null, getString( R.string.friend_removed_title), getString(R.string.ok), null);
        temp.setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDialog();
                }
            });
        temp.showDialog(getFragmentManager(), null);

        // The listener is told after the notice is shown and receives this dialog and the removed
        // user.
        if (listener != null) {
            listener.onRemoved(this, userData);
        }
    }

    private void sendRemoveRequest() {
        // apiRequest doubles as an in-flight flag, so a second tap on yes while a call is pending
        // does nothing. Each callback clears it, which allows a later retry.
        if (apiRequest != null) {
            return;
        }

        // getView is used here, so this must only run once the view exists, as it does from the
        // yes button.
        getView().findViewById(R.id.Layout_Buttons).setVisibility(View.GONE);
        getView().findViewById(R.id.Progress_Load).setVisibility(View.VISIBLE);

        apiRequest = application.getApiClient().newApiCall(handler, "friend_remove");
        apiRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onSuccess(JSONObject response) {
                apiRequest = null;
                showRemovedDialog();
                closeDialog();
            }

            @Override
            public void onFailure(JSONObject response) {
                apiRequest = null;
                getView().findViewById(R.id.Layout_Buttons).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.Progress_Load).setVisibility(View.GONE);
                String reason = response.optString("reason");

                // optString returns an empty string when "reason" is absent, and that case is
                // handled as a network error through onError.
                if (reason.isEmpty()) {
                    onError();
                } else if (reason.equals("ALREADY_NOT_FRIEND")) {
                    String msg = getString(R.string.friend_error_already_not_friend);
                    CloudAlertDialog.configure(new CloudAlertDialog(), getString(R.string.confirm), msg, getString(R.string.ok), null)
                        .showDialog(getFragmentManager(), null);

                    closeDialog();
                } else {
                    // Any other non-empty reason goes to createFromReason. The buttons were
                    // already made visible again above.
                    createFromReason(reason);
                }
            }

            @Override
            public void onCancel() {
                apiRequest = null;
            }

            @Override
            public void onError() {
                apiRequest = null;
                getView().findViewById(R.id.Layout_Buttons).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.Progress_Load).setVisibility(View.GONE);
                showNetworkError(null);
            }
        });

        // userData comes only from the arguments in onActivityCreated, so the request relies on
        // newInstance having been given a user.
        apiRequest.putString("user_id", userData.id);

        apiRequest.execute(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the shared frame from Globals.getDialogLayout, hides the frame's close button
        // when the layout has one, and adds the yes/no body into Layout_Body.
        View v = inflater.inflate(Globals.getDialogLayout(), container, false);
        LinearLayout parent = v.findViewById(R.id.Layout_Body);

        if (parent.findViewById(R.id.Button_Close) != null) {
            parent.findViewById(R.id.Button_Close).setVisibility(View.GONE);
        }
        View view = inflater.inflate(R.layout.dialog_friend_remove, null);
        parent.addView(view);

        view.findViewById(R.id.Button_No).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        view.findViewById(R.id.Button_Yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRemoveRequest();
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        // Returns the serialized User, or null when newInstance was given none.
        userData = (User)args.get("userData");
    }

    public void setListener(RemoveListener listener) {
        this.listener = listener;
    }
}
