/*
 * Lets a user report another user, a broadcast or a comment by ticking one or more reasons and
 * adding an optional note, then sends it with the "report" API call. onCreate reads eight reason
 * labels from numbered string resources. onCreateView builds one tappable row per label, and
 * toggleReason keeps the ticked row indexes in selectedReasons. sendReport checks the choice and
 * the note length, joins the reason ids into a details string and posts it with whichever target
 * ids the setters supplied. After success, a report that names a target user offers to block that
 * user, and finishWithResult returns the blocked id to the calling activity.
 */
package yudo.work.saitosan.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.net.JsonClient;
import app.dialog.CloudAlertDialog;
import app.fragment.live.UserActionFragment;
import app.model.Label;
import app.log.CommonUtils;

import java.util.ArrayList;

import org.json.JSONObject;

import yudo.work.saitosan.R;

public class ReportFragment extends UserActionFragment
{

    /**
     * Sent unchanged as the "type" parameter; like the id fields it must be set through its setter
     * before sendReport runs.
     */
    public String type;
    public String targetUserId;
    public int commentId;
    public int broadcastId;
    /**
     * Rebuilt on each send: first the comma-joined reason ids, then the note appended when one was
     * typed.
     */
    public String details = null;
    /**
     * Filled once in onCreate; a label's list position is also its row index in the layout and the
     * value stored in selectedReasons.
     */
    public final ArrayList<Label> reasonItems = new ArrayList<Label>();
    /**
     * Holds positions in the order they were ticked, which is also the order of ids in the sent
     * details.
     */
    public final ArrayList<Integer> selectedReasons = new ArrayList<Integer>();
    public EditText reasonText;
    /**
     * Set only by onBlockSuccess; finishWithResult uses it to decide whether to return the blocked
     * id.
     */
    public boolean blocked = false;

    public void setCommentId(int commentId) {
        this.commentId = commentId;
    }

    public void setBroadcastId(int broadcastId) {
        this.broadcastId = broadcastId;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setTargetUserId(String id) {
        this.targetUserId = id;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String packageName = getActivity().getPackageName();
        Resources resources = getResources();

        // Resource names are built from i, so reasons are numbered 1 to 8 and each needs an id,
        // title and detail string; getIdentifier returns 0 for an unknown name, and getString then
        // throws Resources.NotFoundException.
        for (int i = 1; i <= 8; i++) {
            Label label = new Label();
            // title holds the id string that is sent to the server, subtitle the row heading and
            // text the row description.
            label.title = getString(resources.getIdentifier("report_reason_id_" + i, "string", packageName));
            label.subtitle = getString(resources.getIdentifier("report_reason_title_" + i, "string", packageName));
            label.text = getString(resources.getIdentifier("report_reason_detail_" + i, "string", packageName));
            reasonItems.add(label);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.fragment_report, container, false);

        LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final LinearLayout parentViewGroup = contentView.findViewById(R.id.Layout_Reason_Items);
        parentViewGroup.removeAllViews();
        // Inflating with the parent as root attaches each row, so child i of parentViewGroup is
        // the row for reasonItems index i in the next loop.
        for (int k = 0; k < reasonItems.size(); k++) {
            inflater2.inflate(R.layout.row_report_reason, parentViewGroup);
        }

        for (int i = 0; i < reasonItems.size(); i++) {
            final Label l = reasonItems.get(i);

            final View layout = parentViewGroup.getChildAt(i);
            // Copied into a final local so each click listener keeps its own row index.
            final int position = i;

            final TextView titleText = layout.findViewById(R.id.Text_Title);
            titleText.setText(l.subtitle);
            final TextView detailText = layout.findViewById(R.id.Text_Detail);
            detailText.setText(l.text);
            final ImageView checkbox = layout.findViewById(R.id.Checkbox);
            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    toggleReason(position, checkbox);
                }

            });
        }

        reasonText = (EditText) contentView.findViewById(R.id.Text_Reason);

        View sendButton = contentView.findViewById(R.id.Button_Send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReport();
            }
        });

        return contentView;
    }

    public final void toggleReason(final int position, ImageView checkbox)
    {
        if (selectedReasons.contains(position)) {
            // Integer.valueOf makes this remove the stored value; remove(int) would remove by list
            // index instead.
            selectedReasons.remove(Integer.valueOf(position));
            checkbox.setImageResource(R.drawable.no_checked);
        }
        else {
            selectedReasons.add(position);
            checkbox.setImageResource(R.drawable.checked);
        }
    }

    public final String buildReasonsText()
    {
        // Example: ticking the third row and then the first stores [2, 0] and yields the third id,
        // a comma, then the first id; with nothing ticked the result stays empty.
        String reason = "";
        if (selectedReasons.size() > 0) {
            reason = reasonItems.get(selectedReasons.get(0)).title;
            for (int i = 1; i < selectedReasons.size(); i++) {
                reason += "," + reasonItems.get(selectedReasons.get(i)).title;
            }
        }
        return reason;
    }

    public final void sendReport()
    {
        if (pendingRequest != null)
            return;

        String reason = buildReasonsText();
        details = reason;
        // An empty details string means no reason was ticked, so the user is asked to pick one and
        // nothing is sent.
        if (CommonUtils.isEmpty(details)) {
            CloudAlertDialog.configure(new CloudAlertDialog(), getString(R.string.error_title),
                    getString(R.string.report_reason_select_hint),
                    getString(R.string.ok), null)
                    .showDialog(getFragmentManager(), null);
            return;
        }

        String comment = reasonText.getText().toString();
        // The note is measured untrimmed; a 230-character note reports 30 characters too many and
        // stops the send.
        int maxCount = 200;
        if (maxCount < comment.length()) {
            int overCount = comment.length() - maxCount;
            String message = String.format(getString(R.string.report_error_reason_over), overCount);
            CloudAlertDialog.configure(new CloudAlertDialog(), getString(R.string.error_title),
                    message, getString(R.string.ok), null)
                    .showDialog(getFragmentManager(), null);
            return;
        }

        setProgressVisibility(View.VISIBLE);

        pendingRequest = app.getApiClient().newApiCall(handler, "report");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {

            @Override
            public void onSuccess(JSONObject res) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                showReportResult();
            }

            @Override
            public void onError() {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                showNetworkErrorDialog(null);
            }

            @Override
            public void onFailure(JSONObject res) {
                onError();
            }

            @Override
            public void onCancel() {}
        });

        // Each target is optional: the user id is sent only when non-empty, and the broadcast and
        // comment ids only when positive, so 0 means not set.
        if (CommonUtils.isNotEmpty(targetUserId))
            pendingRequest.putString("target_user_id", targetUserId);
        if (broadcastId > 0)
            pendingRequest.putInt("broadcast_id", broadcastId);
        if (commentId > 0)
            pendingRequest.putInt("comment_id", commentId);
        // The note is appended only after the length check, giving for example "id3,id1,備考:text".
        if (comment.length() > 0)
            details += ",備考:" + comment;
        pendingRequest.putString("type", type);
        pendingRequest.putString("details", details);
        pendingRequest.execute(false);
    }

    public final void showReportResult()
    {
        // Reports without a target user end here with a toast and RESULT_OK.
        if (targetUserId == null || targetUserId.isEmpty()) {
            Toast.makeText(getActivity(), R.string.report_success, Toast.LENGTH_SHORT).show();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
            return;
        }

        CloudAlertDialog dialog = CloudAlertDialog.configure(new CloudAlertDialog(),
                null,
                getString(R.string.report_success_block_quest),
                getString(R.string.yes),
                getString(R.string.no));
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                blockUser(targetUserId);
            }
        });
        dialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        // Not cancelable, so the screen waits for yes, which starts blockUser, or no, which
        // finishes with a plain result.
        dialog.setCancelable(false);
        dialog.showDialog(getFragmentManager(), null);
    }

    @Override
    public void onBlockSuccess(int code) {
        // The block result can arrive after the fragment has been detached, when getString and
        // showing a dialog would fail.
        if (!isAdded())
            return;

        blocked = true;
        CloudAlertDialog dialog = showOkDialog(getString(R.string.block_success));
        dialog.setPositiveListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
    }

    public final void finishWithResult()
    {
        if (blocked) {
            // The block is recorded on the logged-in user before the result is set.
            app.getLoginUser().addBlocked(targetUserId);
            Intent data = new Intent();
            // targetUserId must be a decimal number string here, or parseInt throws
            // NumberFormatException; the id goes back as an int under KEY_BLOCKED_USER_ID.
            int intId = Integer.parseInt(targetUserId);
            data.putExtra("KEY_BLOCKED_USER_ID", intId);
            getActivity().setResult(Activity.RESULT_OK, data);
        }
        else {
            getActivity().setResult(Activity.RESULT_OK);
        }
        getActivity().finish();
    }

}
