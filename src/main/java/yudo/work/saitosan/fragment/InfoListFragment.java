/*
 * Shows the news list fetched by the get_information_list call, with row 0 reserved for release
 * notes. onActivityCreated wires up the list and calls loadInfoList, whose success callback passes
 * the response to applyInfoList. applyInfoList builds the adapter, flags the update row when the
 * app's version code is newer than the last one shown, and records check times in prefs. Row 0
 * opens the release note dialog and stores the current version; any other row opens the text
 * detail screen for item position - 1.
 */
package yudo.work.saitosan.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.net.JsonClient;

import app.dialog.BaseDialog;
import app.dialog.ReleaseNoteDialog;

import app.fragment.live.BaseListFragment;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.TextDetailActivity;
import yudo.work.saitosan.adapter.InfoListAdapter;

public class InfoListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

	/** ListView */
	private ListView listView;
	/** 新着情報アダプタ */
	private InfoListAdapter adapter;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView = getListView();

		listView.setScrollingCacheEnabled(false);
		listView.setOnItemClickListener(this);

		loadInfoList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_info_list, container, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Row 0 is the update entry, so data items are offset by one: tapping row 3 shows item 2.
		if (position == 0) {
			// アップデート情報

			// ダイアログを表示する
			SharedPreferences.Editor editor = prefs.edit();
			// Storing the version before showing the dialog makes needUpdate false in
			// applyInfoList on the next load.
			editor.putInt("KEY_INFO_LAST_VERSION", app.getVersionCode());	// 表示したバージョン番号
			editor.apply();
			BaseDialog dialog = ReleaseNoteDialog.newInstance(this);
			dialog.showDialog(getFragmentManager(), null);
			dialog.setDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The dismiss can come after the fragment is detached, and the adapter refresh
					// is skipped then.
					if (!isAdded()) {
						return;
					}

					adapter.setHasUpdate(false);
					adapter.notifyDataSetChanged();
				}
			});
		} else {
			JSONObject data = (JSONObject)adapter.getItem(position - 1);
			// A null item means there is no data for that row, and the tap is ignored.
			if (data == null) {
				return;
			}

			Intent intent = TextDetailActivity.createIntent(
					getActivity(), 
					getString(R.string.menu_info),
					data.optString("title"), 
					adapter.formatDate(data.optInt("time")), 
					data.optString("text"));
			startActivity(intent);
		}
	}


	/*
	 * サーバーからお知らせ情報を取得する
	 */
	private void loadInfoList() {

		// Only one information request runs at a time; a repeated call while one is loading is
		// dropped.
		if (pendingRequest != null) {
			return;
		}

		setProgressVisibility(View.VISIBLE);

		pendingRequest = app.getApiClient().newApiCall(handler, "get_information_list");
		pendingRequest.setCallback(new JsonClient.JsonCallback(this) {

			@Override
			public void onCancel() {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
			}

			@Override
			public void onError() {
				pendingRequest = null;
				setProgressVisibility(View.GONE);
				showNetworkError(null);
			}

			@Override
			public void onFailure(JSONObject json) {
				onError();
			}

			@Override
			public void onSuccess(JSONObject json) {
				pendingRequest = null;
				setProgressVisibility(View.GONE);

				applyInfoList(json);
			}
		});
		pendingRequest.execute(false);
	}
	
	private void applyInfoList(JSONObject json) {
		try {
			// アクセス時刻取得
			int lastview = prefs.getInt("KEY_INFO_LASTCHECK_TIME", 0);
			int lasttime = prefs.getInt("KEY_INFO_ALL_LASTTIME", 0);

			adapter = new InfoListAdapter(getActivity(), json.getJSONArray("data"), lastview);

			// リリースノート情報を表示するかどうか
			boolean needUpdate = false;
			int lastver = prefs.getInt("KEY_INFO_LAST_VERSION", 0);
			// The update row is flagged when the installed version code is above the last one
			// shown. With nothing stored, lastver is 0, so any positive version code flags it.
			if (app.getVersionCode() > lastver) {
				needUpdate = true;
			}
			adapter.setHasUpdate(needUpdate);

			setListAdapter(adapter);

			// 取得したリストの最新情報の時間を取得する
			int newTime = lasttime;
			// Item 0 supplies the newest time; when getItem returns null, the previously stored
			// lasttime is kept.
			JSONObject data = (JSONObject)adapter.getItem(0);
			if (data != null) {
				newTime = data.optInt("time");
			}

			// 最終確認時刻を記録
			SharedPreferences.Editor editor = prefs.edit();
			// Seconds since the epoch, stored so that the next load passes it to the adapter as
			// lastview.
			editor.putInt("KEY_INFO_LASTCHECK_TIME", (int)(System.currentTimeMillis() / 1000));
			editor.putInt("KEY_INFO_ALL_LASTTIME", newTime);	// 最新の時刻を記録
			editor.putBoolean("KEY_INFO_ALL_ISNEW", false);
			editor.apply();

		} catch (JSONException e) {
			e.printStackTrace();
			showNetworkError(null);
		}
	}

}
