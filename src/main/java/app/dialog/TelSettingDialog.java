/*
 * Shows and edits three call settings: whether the user's number is public, whether others can
 * find the user by user id, and whether call push notifications are on. It also shows the user's
 * number and its remaining time. Each toggle updates its button at once and disables it, then
 * sends an API call, and the callback either commits the new value or restores the last confirmed
 * one. All requests share the single apiRequest field, so only one runs at a time and taps during
 * a request are ignored. Settings are reloaded on each resume, and the TelSession listener,
 * registered from onResume to onPause, refreshes the number and the remaining time.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.net.JsonClient;
import app.state.TelSession;
import app.util.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

@SuppressLint("ValidFragment")
public class TelSettingDialog extends BaseDialog implements TelSession.TelListener {
	/**
	 * Last value confirmed by the server. While a request runs, the button may show the pending
	 * opposite value.
	 */
	public boolean	userIdSearch;
	/**
	 * Same role as userIdSearch, for call push notifications.
	 */
	public boolean	telPush;
	public String	remainingText;
	/**
	 * Created in onActivityCreated and posted from onTick to redraw the remaining time.
	 */
	public Runnable refreshRunnable;
	public Button telPublicButton;
	public Button userIdSearchButton;
	public Button telNotifyButton;
	public static TelSettingDialog newInstance() {
		return new TelSettingDialog();
	}
	/**
	 * Re-enables the button, shows the state, and saves it to preferences.
	 */
	public final void updateTelPublicUi(boolean telPublished) {
		telPublicButton.setEnabled(true);
		telPublicButton.setSelected(telPublished);
		telPublicButton.setText((telPublished == true) ? R.string.setting_scope_public : R.string.setting_scope_private);
		preferences.edit().putBoolean("KEY_SETTING_PUBLIC_TEL", telPublished).apply();
	}
	@Override
	public void onTel(String tel) {
		// 電話番号の表示を更新
		handler.post(new Runnable() {
			@Override
			public void run() {
				updateTelText();
			}
		});
	}
	public final void updateTelPushUi(boolean active) {
		telNotifyButton.setSelected(active);
		telNotifyButton.setEnabled(true);
		telNotifyButton.setText(active ? R.string.notify_on : R.string.notify_off);
		preferences.edit().putBoolean("KEY_SETTING_PUSH_TEL", active).apply();
	}
	/**
	 * The value saved here is what onActivityCreated shows before loadSettings gets a reply.
	 */
	public final void updateUserIdSearchUi(boolean active) {
		userIdSearchButton.setEnabled(true);
		userIdSearchButton.setSelected(active);
		userIdSearchButton.setText((active == true) ? R.string.setting_scope_public : R.string.setting_scope_private);
		preferences.edit().putBoolean("KEY_SETTING_SEARCH_BY_USERID", active).apply();
	}
	public final void loadSettings() {
		// Runningな場合はなにもしない
		if (apiRequest != null) {
			return;
		}
		apiRequest = application.getApiClient().newApiCall(handler, "user_setting_tel_settings");
		apiRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onSuccess(JSONObject reply) {
				apiRequest = null;
				JSONObject data = reply.optJSONObject("data");
				// The public flag is kept in TelSession, while the other two flags live in this
				// dialog's fields.
				application.getTelSession().setPublicMe(data.optBoolean("tel_publish"));
				updateTelPublicUi(application.getTelSession().isPublicMe());
				userIdSearch = data.optBoolean("user_id_search");
				updateUserIdSearchUi(userIdSearch);
				telPush = data.optBoolean("tel_push");
				updateTelPushUi(telPush);
			}
			@Override
			public void onFailure(JSONObject reply) {
				// A failure clears the request like an error, and the buttons keep their cached
				// states.
				onError();
			}
			@Override
			public void onCancel() {
				apiRequest = null;
			}
			@Override
			public void onError() {
				apiRequest = null;
			}
		});
		apiRequest.execute(false);
	}
	public final void toggleTelPushRemote() {
		// Computed before the busy check, but nothing changes while a request runs.
		final boolean active = !this.telPush;
		String api = active ? "tel_push_on" : "tel_push_off";
		// API呼び出し中は受け付けない
		if (apiRequest != null) {
			return;
		}
		// すぐにSelect状態を変更
		updateTelPushUi(active);
		// タッチ無効
		telNotifyButton.setEnabled(false);
		// API呼び出し
		apiRequest = application.getApiClient().newApiCall(handler, api);
		apiRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onCancel() {
				apiRequest = null;
				updateTelPushUi(TelSettingDialog.this.telPush);
			}
			@Override
			public void onError() {
				// An error follows the failure path with no reply, so reason is null and the old
				// state is restored.
				onFailure(null);
			}
			@Override
			public void onFailure(JSONObject reply) {
				apiRequest = null;
				String reason = (reply == null) ? null : reply.optString("reason");
				// A reason that matches the requested state means the server already has it, so it
				// counts as success. For example, turning on with reason ALREADY_ON sets telPush
				// to true.
				if (active == true && "ALREADY_ON".equals(reason)) {
					onSuccess(null);
				} else if (active == false && "ALREADY_OFF".equals(reason)) {
					onSuccess(null);
				} else {
					// リストア
					updateTelPushUi(TelSettingDialog.this.telPush);
					createFromReason(reason);
				}
			}
			@Override
			public void onSuccess(JSONObject reply) {
				apiRequest = null;
				// telPush is committed only here; every other path redraws from the old value.
				telPush = active;
				updateTelPushUi(TelSettingDialog.this.telPush);
			}
		});
		apiRequest.execute(false);
	}
	public final void toggleTelPublicRemote() {
		// Runningな場合はなにもしない
		if (apiRequest != null) {
			return;
		}
		// TelSession holds the current public state, so the request asks for its opposite.
		boolean bNewState = !application.getTelSession().isPublicMe();
		// すぐにSelect状態を変更
		updateTelPublicUi(bNewState);
		// 操作無効
		telPublicButton.setEnabled(false);
		// API呼び出し
		apiRequest = ApiClient.buildTelPublishedUpdate(application.getApiClient(), handler, bNewState);
		apiRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onCancel() {
				apiRequest = null;
				updateTelPublicUi(application.getTelSession().isPublicMe());
			}
			@Override
			public void onError() {
				onFailure(null);
			}
			@Override
			public void onSuccess(JSONObject reply) {
				apiRequest = null;
				try {
					// The committed value is the server's tel_published compared with the string
					// "1", not the value that was requested.
					boolean bNewState = reply.getJSONObject("data").getString("tel_published").equals("1");
					application.getTelSession().setPublicMe(bNewState);
					updateTelPublicUi(application.getTelSession().isPublicMe());
					// 公開が実行された場合
					if (bNewState == true) {
						// Only a change to public shows the notice dialog, posted to run after
						// this callback.
						handler.post(new Runnable() {  
							@Override
							public void run() {
								CloudAlertDialog.configure(
										new CloudAlertDialog(),
										getString(R.string.notice_from_saitosan),
										getString(R.string.tel_public_on),
										getString(R.string.ok),
										null)
										.showDialog(getFragmentManager(), null);
							}  
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(JSONObject reply) {
				apiRequest = null;
				// Unlike the other toggles, a failure here shows an error built from the whole
				// reply, and ALREADY reasons do not count as success.
				createFromJson(reply);
				updateTelPublicUi(application.getTelSession().isPublicMe());
			}
		});
		apiRequest.execute(false);
	}
	public final void toggleUserIdSearchRemote() {
		// This local int shadows the field: 1 requests enabling and 0 disabling, and it is sent as
		// setting_value.
		int userIdSearch = (this.userIdSearch == true) ? 0 : 1;
		// Runningな場合はなにもしない
		if (apiRequest != null) {
			return;
		}
		// すぐにSelect状態を変更
		updateUserIdSearchUi(userIdSearch == 1);
		// 操作無効
		userIdSearchButton.setEnabled(false);
		// API呼び出し
		apiRequest = application.getApiClient().newApiCall(handler, "update_user_settings");
		apiRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onSuccess(JSONObject reply) {
				apiRequest = null;
				TelSettingDialog.this.userIdSearch = (userIdSearch == 1);
				updateUserIdSearchUi(TelSettingDialog.this.userIdSearch);
			}
			@Override
			public void onFailure(JSONObject reply) {
				apiRequest = null;
				String reason = (reply == null) ? null : reply.optString("reason");
				if (userIdSearch == 1 && "ALREADY_ON".equals(reason)) {
					onSuccess(null);
				} else if (userIdSearch == 0 && "ALREADY_OFF".equals(reason)) {
					onSuccess(null);
				} else {
					// リストア
					updateUserIdSearchUi(TelSettingDialog.this.userIdSearch);
					createFromReason(reason);
				}
			}
			@Override
			public void onCancel() {
				apiRequest = null;
				updateUserIdSearchUi(TelSettingDialog.this.userIdSearch);
			}
			@Override
			public void onError() {
				onFailure(null);
			}
		});
		// The parameters are added after the callback and before execute sends the request.
		apiRequest.putInt("setting_id", 1);
		apiRequest.putInt("setting_value", userIdSearch);
		apiRequest.execute(false);
	}
	public final void updateTelText() {
		// getView is used directly, so this relies on the view existing; onActivityCreated and the
		// posted onTel update call it.
		TextView t = getView().findViewById(R.id.Text_My_Tel);
		t.setText(application.getTelSession().getTel());
	}
	/**
	 * Rounds the remaining seconds up to one unit: up to 60 shows seconds, up to 3600 minutes, up
	 * to 172800 hours, and above that days. For example, 61 gives 1 + 60/60 = 2 minutes, 3601
	 * gives 2 hours, and 172801 gives 1 + 172800/86400 = 3 days. Zero or a negative value shows 0
	 * seconds.
	 */
	public final void formatRemaining(int expire) {
		String s = null;
		Context context = getActivity();
		if (expire <= 0) {
			s = "0" + context.getString(R.string.time_second);
		} else if (60 >= expire) {
			s = expire + context.getString(R.string.time_second);
		} else if (3600 >= expire) {
			s = (1 + ((expire - 1) / 60)) + context.getString(R.string.time_minute);
		} else if (172800 >= expire) {
			s = (1 + ((expire - 1) / 3600)) + context.getString(R.string.time_hour);
		} else {
			s = (1 + ((expire - 1) / 86400)) + context.getString(R.string.time_day);
		}
		remainingText = s;
	}
	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);

		int	expire = application.getTelSession().getRemaining();
		formatRemaining(expire);

		TextView t = getView().findViewById(R.id.Text_Remine);
		t.setText(remainingText);

		refreshRunnable = new Runnable() {
			@Override
			public void run() {
				// The runnable can run after the dialog has left its activity, and then it does
				// nothing.
				if (getActivity() == null) {
					return;
				}
				int	expire = application.getTelSession().getRemaining();
				formatRemaining(expire);
				TextView t = getView().findViewById(R.id.Text_Remine);
				t.setText(remainingText);
			}
		};

		// The first display comes from TelSession and the cached preferences until loadSettings
		// replies after resume.
		updateTelPublicUi(application.getTelSession().isPublicMe());

		boolean bSearchFlag = preferences.getBoolean("KEY_SETTING_SEARCH_BY_USERID", false);
		updateUserIdSearchUi(bSearchFlag);

		boolean bTelPush = preferences.getBoolean("KEY_SETTING_PUSH_TEL", false);
		updateTelPushUi(bTelPush);

		// 自分の電話番号を設定
		updateTelText();
	}
	@Override
	public View onCreateView(
		LayoutInflater inflater,
		ViewGroup parent,
		Bundle savedInstanceState) {

		View dialog = inflater.inflate(Globals.getDialogLayout(), parent, false);
		LinearLayout body = dialog.findViewById(R.id.Layout_Body);
		View contents = inflater.inflate(R.layout.dialog_tel_setting, null);
		body.addView(contents);
		showCloseButton();

		contents.findViewById(R.id.Button_Expire).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BuyItemDialog.newInstance(100001)
						.showDialog(getActivity().getSupportFragmentManager(), null);
			}
		});
		contents.findViewById(R.id.Button_Update).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The purchase offered depends on whether the session reports that an update is
				// required.
				BuyItemDialog.newInstance((application.getTelSession().isUpdateRequired() == true) ? 100002 : 100003)
						.showDialog(getActivity().getSupportFragmentManager(), null);
			}
		});
		telPublicButton = (Button)contents.findViewById(R.id.Button_Tel_Public);
		telPublicButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleTelPublicRemote();
			}
		});
		userIdSearchButton = (Button)contents.findViewById(R.id.Button_UserId_Search);
		userIdSearchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleUserIdSearchRemote();
			}
		});
		telNotifyButton = (Button)contents.findViewById(R.id.Button_Tel_Notify);
		telNotifyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleTelPushRemote();
			}
		});
		return dialog;
	}
	@Override
	public void onPause() {
		// The listener is removed on pause, so ticks and number changes reach the dialog only
		// while it is resumed.
		application.getTelSession().removeCallback(this);
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		application.getTelSession().addCallback(this);
		// Reloads on every resume, unless a request is still running.
		loadSettings();
	}
	@Override
	public void onTick(int expire) {
		// The passed value is ignored; refreshRunnable reads the remaining time from the session
		// again.
		handler.post(refreshRunnable);
	}
}
