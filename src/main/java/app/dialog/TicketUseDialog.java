/*
 * Loads a ticket's details from the server and lets the user spend it. onCreate reads the item and
 * ticket ids, and onCreateView binds the views and starts the "ticket_detail" request. On success
 * that request builds an ExchangeGroup and shows it. The OK button then sends "ticket_use" and
 * passes the response to the UseListener before closing. The inherited apiRequest field marks a
 * request in flight: each callback clears it, and both request methods return early while it is
 * set, while any failure or error closes the dialog after createFromJson.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.ExchangeGroup;
import app.net.JsonClient;

import org.json.JSONObject;

import yudo.work.saitosan.R;

@SuppressLint("ValidFragment")
public class TicketUseDialog extends BaseDialog {
    public interface UseListener {
        void onUsed(JSONObject jsonObject);
    }

    private com.squareup.picasso.Picasso imageLoader;

    /**
     * itemId is sent with "ticket_use" and ticketId with "ticket_detail"; both come from the
     * arguments.
     */
    private int itemId, ticketId;
    private ImageView itemIcon;
    private TextView itemNameText, itemDescriptionText, amountText;
    private Button okButton;
    private View progressView, contentView;

    /**
     * Null until "ticket_detail" succeeds; useItem does nothing while it is null.
     */
    private ExchangeGroup ticket;
    private UseListener listener;

    public static TicketUseDialog newInstance(int itemId, int ticketId) {
        final TicketUseDialog dialog = new TicketUseDialog();
        final Bundle args = new Bundle();
        args.putInt("KEY_ITEM_ID", itemId);
        args.putInt("KEY_TICKET_ID", ticketId);
        dialog.setArguments(args);

        return dialog;
    }

    private void loadTicket() {
        if(apiRequest != null)
            return;

        progressView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the content's space in the layout while the progress
        // view shows.
        contentView.setVisibility(View.INVISIBLE);

        apiRequest = application.getApiClient().newApiCall(handler, "ticket_detail");
        apiRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onCancel() {
                apiRequest = null;
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                // An error has no response, so it runs the failure path with null.
                onFailure(null);
            }

            @Override
            public void onFailure(JSONObject jsonObject) {
                apiRequest = null;
                progressView.setVisibility(View.GONE);

                createFromJson(jsonObject);
                closeDialog();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                apiRequest = null;
                // The response can arrive after the dialog has left its activity; in that case its
                // views and the ticket are left untouched.
                if(!isAdded())
                    return;

                ticket = new ExchangeGroup(jsonObject.optJSONObject("data"));
                showTicket();
            }
        });
        apiRequest.putInt("ticket_id", ticketId);
        apiRequest.execute(false);
    }

    private void showTicket() {
        progressView.setVisibility(View.GONE);

        final com.squareup.picasso.RequestCreator imageRequest = imageLoader.load(ticket.icon);
        // Icons larger than 100 by 100 are resized to that size; onlyScaleDown leaves smaller ones
        // at their own size.
        imageRequest.resize(100, 100);
        imageRequest.onlyScaleDown();
        imageRequest.into(itemIcon);
        itemNameText.setText(ticket.name);
        itemDescriptionText.setText(ticket.description);
        amountText.setText(String.valueOf(ticket.havingAmount));
        // When none are held, the button reads close and useItem dismisses instead of calling the
        // server; an amount of 0 or less counts as none.
        if(ticket.havingAmount <= 0)
            okButton.setText(getString(R.string.close));

        // Fade the loaded content in
        contentView.setVisibility(View.VISIBLE);
        contentView.setAlpha(0);
        contentView.animate().setDuration(300).alpha(1).start();
    }

    public void setListener(UseListener listener) {
        this.listener = listener;
    }

    private void useItem() {
        if(ticket == null || apiRequest != null)
            return;
        // Nothing left to use: the button only closes the dialog
        if(ticket.havingAmount <= 0) {
            dismiss();
            return;
        }

        // Disabling OK blocks repeat taps while the request runs; nothing in this dialog enables
        // it again, since both failure and success close the dialog.
        okButton.setEnabled(false);
        progressView.setVisibility(View.VISIBLE);

        apiRequest = application.getApiClient().newApiCall(handler, "ticket_use");
        apiRequest.setCallback(new JsonClient.JsonCallback() {
            @Override
            public void onCancel() {
                apiRequest = null;
            }

            @Override
            public void onError() {
                onFailure(null);
            }

            @Override
            public void onFailure(JSONObject jsonObject) {
                apiRequest = null;
                progressView.setVisibility(View.GONE);

                createFromJson(jsonObject);
                closeDialog();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                apiRequest = null;
                progressView.setVisibility(View.GONE);

                // The listener gets the full response, not only its data object, and may be null.
                if(listener != null)
                    listener.onUsed(jsonObject);
                closeDialog();
            }
        });
        apiRequest.putInt("item_id", itemId);
        apiRequest.execute(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageLoader = com.squareup.picasso.Picasso.get();

        final Bundle args = getArguments();
        if(args == null) {
            // Without arguments there are no ids to request, so the dialog closes at once.
            closeDialog();
            return;
        }

        itemId = args.getInt("KEY_ITEM_ID");
        ticketId = args.getInt("KEY_TICKET_ID");
        // A ticket id of 0 or below closes the dialog; 0 is also what getInt returns for a missing
        // key.
        if(ticketId <= 0)
            closeDialog();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.frame_common_dialog, container, false);
        final LinearLayout bodyLayout = root.findViewById(R.id.Layout_Body);

        setTitleText(getString(R.string.ticket_use_title));
        final View body = inflater.inflate(R.layout.dialog_ticket_use, null);
        bodyLayout.addView(body);

        progressView = body.findViewById(R.id.Progress_Loading);

        itemIcon = body.findViewById(R.id.Image_ItemIcon);
        itemNameText = body.findViewById(R.id.Text_ItemName);
        itemDescriptionText = body.findViewById(R.id.Text_ItemDescription);
        amountText = body.findViewById(R.id.Text_Amount);

        okButton = body.findViewById(R.id.Button_Ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useItem();
            }
        });

        contentView = body.findViewById(R.id.Layout_Content);

        // Called last because loadTicket changes progressView and contentView, which must already
        // be bound.
        loadTicket();

        return root;
    }
}
