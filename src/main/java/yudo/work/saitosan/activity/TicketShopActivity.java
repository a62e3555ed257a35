/*
 * Shows the ticket catalogue from the ticket_list API call and opens a detail dialog, by ticket
 * id, when a row is tapped. The list reloads on every onResume, so coming back to the screen
 * refreshes it. The animated character and the banner both open the same help page. items holds
 * the parsed entries and is handed to the adapter after each successful load, while the inherited
 * activeRequest field prevents overlapping calls.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import app.log.AndroidUtils;

import app.dialog.TicketDetailDialog;
import app.model.IdName;
import app.model2.CancelHandle;
import app.net.JsonClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.TicketShopAdapter;
import yudo.work.saitosan.fragment.parts.KaraokeHeaderFragment;

/**
 * チケットショップ
 */
public class TicketShopActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	public ArrayList<IdName> items;
	public TicketShopAdapter adapter;
	public CancelHandle poller;

	/**
	 * インテントの作成
	 */
	public static Intent createIntent(Activity parent){
		if(parent == null) return null;
		return new Intent(parent, TicketShopActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		//本文フレームのセット
		setContentView(R.layout.activity_ticket_shop);

		//初期化
		items = new ArrayList<IdName>();

		//ヘッダーフレームの取得
		KaraokeHeaderFragment header =
			(KaraokeHeaderFragment)getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
		header.setTitle(getString(R.string.ticket_list_title));
		header.setButtonType(KaraokeHeaderFragment.ButtonType.Profile);
		header.setButtonsEnabled(true);

		//チケットアダプターの作成
		adapter = new TicketShopAdapter(this);

		ListView list = findViewById(R.id.List_View);
		list.setOnItemClickListener(this);
		list.setAdapter(adapter);

		ImageView character = findViewById(R.id.Image_Character);
		((AnimationDrawable) character.getDrawable()).start();
		character.setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					openHelpPage();
				}
			}
		);

		ImageView banner = findViewById(R.id.Image_Banner);
		AndroidUtils.enableTouchFeedback(banner);
		banner.setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					openHelpPage();
				}
			}
		);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loading here instead of in onCreate refreshes the list each time the activity comes back
		// to the foreground; if a load is still running, the activeRequest guard drops this call.
		loadTicketList();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the poller, if one has been assigned, when the screen leaves the foreground.
		if(poller != null)poller.cancel();
	}

	public final void loadTicketList() {
		if(activeRequest != null)return;

		setProgressVisibility(View.VISIBLE);
		activeRequest = app.getApiClient().newApiCall(handler, "ticket_list");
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

				final JSONArray jsonArray = json.optJSONArray("list");

				// Clearing first makes a reload replace the list instead of appending to it. For
				// example, a response with 3 objects gives exactly 3 items at positions 0 to 2,
				// each wrapped in an IdName.
				items.clear();
				for(int i = 0; i < jsonArray.length(); i++){
					items.add(new IdName(jsonArray.optJSONObject(i)));
				}
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
			}
			@Override
			public void onFailure(JSONObject json) {
				onError();
			}

			@Override
			public void onCancel() {
				// Unlike onError, cancelling hides the progress indicator without showing a
				// dialog.
				activeRequest = null;
				setProgressVisibility(View.GONE);
			}
		});
		activeRequest.execute(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		IdName ticket = (IdName)adapter.getItem(position);
		// Only the ticket's id is passed to the dialog.
		TicketDetailDialog.newInstance(ticket.id).show(getSupportFragmentManager());
	}

	/**
	 * Tapping either the character or the banner ends up here; the help address is fixed.
	 */
	public final void openHelpPage(){
		String url = "http://news.example/?post_type=helpcenter&p=46637";
		openUrl(url);
	}
}
