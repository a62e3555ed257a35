/*
 * Shows one ticket's name, description and exchange options loaded from the server, and lets the
 * user exchange it through one of those options. The ticket id travels in the arguments. onCreate
 * closes the dialog when the id is missing or not positive, and onCreateView builds the views and
 * starts loadDetail. loadDetail and exchangeTicket share apiRequest as a one-at-a-time guard: each
 * returns early while a request is pending, and every callback path clears it. A successful
 * exchange shows a bonus dialog and reloads the details without animation, while any failure
 * passes the response to createFromJson and closes the dialog.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.model.ExchangeGroup;
import app.model.ExchangeOption;
import app.net.JsonClient;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.TicketExchangeAdapter;

@SuppressLint("ValidFragment")
public class TicketDetailDialog extends BaseDialog implements TicketExchangeAdapter.ExchangeListener {

    private static final String KEY_TICKET_ID = "KEY_TICKET_ID";

    public TextView              titleText2;
    public ExchangeGroup         ticketInfo;
    public View                  progressView;
    public View                  contentLayout;
    public TextView              descriptionText;
    public ListView              ticketList;

    public int                   ticketId;
    public TicketExchangeAdapter adapter;

    // constructor
    public TicketDetailDialog() {
        super();
    }

    public static TicketDetailDialog newInstance(int TicketId) {
        TicketDetailDialog dialog = new TicketDetailDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TICKET_ID, TicketId);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Picasso.get();
        // Created here so onCreateView can attach it to the list. Passing this as listener routes
        // row exchange taps to onExchange.
        adapter = new TicketExchangeAdapter(getActivity(), this);
        Bundle arg = getArguments();
        if(arg == null) {
            this.closeDialog();
            return;
        }
        // A missing key reads as 0, which the check below treats as invalid.
        ticketId = arg.getInt(KEY_TICKET_ID);
        if(ticketId <= 0) {
            closeDialog();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frame_common_dialog, container, false);
        LinearLayout layoutBody = view.findViewById(R.id.Layout_Body);
        this.titleText2 = (TextView) view.findViewById(R.id.Text_Dialog_Title);
        this.titleText2.setVisibility(View.INVISIBLE);
        // Inflated without a root and then added by hand, so layout parameters on the XML root
        // element are not applied.
        View content = inflater.inflate(R.layout.dialog_ticket_detail, null);
        layoutBody.addView(content);

        this.progressView = content.findViewById(R.id.Progress_Loading);
        this.descriptionText = (TextView)content.findViewById(R.id.Text_ItemDescription);
        this.ticketList = (ListView)content.findViewById(R.id.List_View);
        this.ticketList.setAdapter(adapter);

        // buttons
        View btnOk = content.findViewById(R.id.Button_Ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        // content layout
        contentLayout = content.findViewById(R.id.Layout_Content);

        // The first load fades the content in; reloads after an exchange do not.
        loadDetail(true);
        return view;
    }

    // interface ExchangeListener

    @Override
    public void onExchange(ExchangeOption option) {
        exchangeTicket(option);
    }

    // API
    public final void exchangeTicket(ExchangeOption exchangeOption) {
        // access limit
        if(apiRequest != null) {
            // Taps made while any request is pending, including a detail reload, are dropped
            // rather than queued.
            return;
        }
        progressView.setVisibility(View.VISIBLE);

        // execute
        apiRequest = application.getApiClient().newApiCall(handler, "ticket_exchange");
        apiRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onCancel() {
                apiRequest = null;
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                // Errors take the failure path with no payload, so createFromJson receives null
                // here.
                this.onFailure(null);
            }

            @Override
            public void onFailure(JSONObject data) {
                apiRequest = null;
                progressView.setVisibility(View.GONE);
                createFromJson(data);
                // After a failed exchange the whole dialog closes; a failed detail load below does
                // the same.
                closeDialog();
            }

            @Override
            public void onSuccess(JSONObject data) {
                apiRequest = null;
                // apiRequest is already cleared, so a response that arrives after the dialog is
                // removed still releases the guard before being discarded.
                if(!isAdded()) {
                    return;
                }
                // ticketInfo is always set at this point, because exchange options only reach the
                // adapter through showTicketContent after a successful load.
                GetItemBonusDialog.newInstance(null, R.drawable.img_ticket_icon, ticketInfo.icon, null).show(getFragmentManager());
                // Reloads the ticket so the content reflects the exchange, with no fade this time.
                loadDetail(false);
            }
        });
        apiRequest.putInt("exchange_id", exchangeOption.exchangeId);
        apiRequest.execute(false);
    }

    public final void loadDetail(final boolean hasAnimation) {
        // access limit
        if(apiRequest != null) {
            return;
        }
        progressView.setVisibility(View.VISIBLE);
        // The content is hidden for every load, including the reload after an exchange, until
        // showTicketContent shows it again.
        contentLayout.setVisibility(View.INVISIBLE);

        // execute
        apiRequest = application.getApiClient().newApiCall(handler, "ticket_detail");
        apiRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onCancel() {
                apiRequest = null;
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                this.onFailure(null);
            }

            @Override
            public void onFailure(JSONObject data) {
                apiRequest = null;
                progressView.setVisibility(View.GONE);
                createFromJson(data);
                closeDialog();
            }

            @Override
            public void onSuccess(JSONObject data) {
                apiRequest = null;
                if(!isAdded()) {
                    return;
                }
                // Replaces the previous ticketInfo, and the adapter items are refreshed from it
                // next.
                ticketInfo = new ExchangeGroup(data.optJSONObject("data"));
                showTicketContent(hasAnimation);
            }
        });
        apiRequest.putInt("ticket_id", ticketId);
        apiRequest.execute(false);
    }

    /**
     * The title, hidden in onCreateView, appears only once data has loaded. The adapter is
     * refreshed before the content becomes visible.
     */
    public final void showTicketContent(boolean hasAnimation) {
        progressView.setVisibility(View.GONE);
        titleText2.setVisibility(View.VISIBLE);
        titleText2.setText(ticketInfo.name);
        descriptionText.setText(ticketInfo.description);
        adapter.setItems(ticketInfo.exchanges);
        adapter.notifyDataSetChanged();
        contentLayout.setVisibility(View.VISIBLE);

        // animation
        if(hasAnimation) {
            // Starts fully transparent and fades to opaque over 300 ms.
            contentLayout.setAlpha(0.f);
            contentLayout.animate().setDuration(300).alpha(1.f).start();
        }
    }

}
