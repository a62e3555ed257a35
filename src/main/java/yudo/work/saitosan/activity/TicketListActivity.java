/*
 * Lists the user's tickets, fetched with the get_user_tickets API call, and opens an info dialog
 * when a ticket is tapped. onCreate sets up the header, the list adapter and an exchange button
 * that opens TicketShopActivity, then starts one load. loadTickets shares the inherited
 * activeRequest field with its callback. The field is set while a call is running and cleared on
 * success, error, failure and cancel, so calling loadTickets again during a load does nothing.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import app.dialog.ChipInfoDialog;
import app.model2.ExchangeableItem;
import app.net.JsonClient;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.TicketListAdapter;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

public class TicketListActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	public TicketListAdapter adapter;

	/**
	 * インテントの作成
	 */
	public static Intent newIntent(Activity parent){
		if(parent == null) return null;
		return new Intent(parent, TicketListActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		//本文フレームのセット
		setContentView(R.layout.activity_ticket_list);

		//ヘッダーフレームの取得
		HeaderFragment header = (HeaderFragment) getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
		header.setTitle(getString(R.string.ticket_have));
		header.showProfileButton(View.INVISIBLE);

		//チケットアダプターの作成
		adapter = new TicketListAdapter(this);

		//リストビューの取得とアダプターのセット
		ListView list = findViewById(R.id.List_View);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		//交換ボタンのリスナー
		ImageButton exchange = findViewById(R.id.Button_Exchange);
		exchange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = TicketShopActivity.createIntent(TicketListActivity.this);
				startActivity(intent);
			}
		});

		//チケットの取得
		loadTickets();
	}

	/**
	 * Returns at once while a request is pending, so repeated calls never stack. The progress
	 * indicator is shown here and hidden again on success or error.
	 */
	public final void loadTickets(){
		if(activeRequest != null)return;

		setProgressVisibility(View.VISIBLE);
		activeRequest = app.getApiClient().newApiCall(handler, "get_user_tickets");
		activeRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onError(){
				activeRequest = null;
				setProgressVisibility(View.GONE);
				showNetworkErrorDialog();
			}
			@Override
			public void onSuccess(JSONObject json) {
				activeRequest = null;
				setProgressVisibility(View.GONE);
				try {
					// The rows under "data" go to the adapter. If "data" is missing or not an
					// array, a JSONException is thrown and sent to onError, so the user still gets
					// the network error dialog.
					adapter.addFromJson(json.getJSONArray("data"));
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
					onError();
				}
			}
			@Override
			public void onFailure(JSONObject json) {
				// A server-side failure is handled exactly like a network error.
				onError();
			}

			@Override
			public void onCancel() {
				// Cancellation only clears the pending-request guard.
				activeRequest = null;
			}
		});
		activeRequest.execute(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each adapter item must be an ExchangeableItem for this cast to succeed; the dialog is
		// shown with a null tag.
		ExchangeableItem ticket = (ExchangeableItem)adapter.getItem(position);
		ChipInfoDialog
			.newInstance(ticket)
			.showDialog(getSupportFragmentManager(), null);
	}
}
