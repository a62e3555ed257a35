/*
 * Shows two on/off button pairs: whether the user's timeline posts are public, kept on the server,
 * and whether shouts are shown, kept in local preferences. Each pair shows the current state by
 * disabling the button for the active choice, so the enabled button is the one that switches. The
 * public setting is loaded when the view is created and saved with optimistic button updates that
 * are reversed on failure. The apiRequest field acts as a guard: a load or save is ignored while
 * another request is pending. The shout setting is saved at once and announced on EventBus.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.events.EventBus;
import app.net.JsonClient;

import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

/**
 * タイムライン設定ダイアログ
 */
public class TimelineSettingDialog extends BaseDialog {
	/** プログレス */
	public View progressBar;
	/** ON/OFF */
	public Button postPublicOnButton, postPublicOffButton, showShoutOnButton, showShoutOffButton;

	/**
	 * インスタンス生成
	 * @return インスタンス
	 */
	public static TimelineSettingDialog newInstance() {
		TimelineSettingDialog d = new TimelineSettingDialog();
		// Not cancelable, so it closes only through the OK button.
		d.setCancelable(false);
		return d;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(Globals.getDialogLayout(), container, false);
		LinearLayout bodyLayout = root.findViewById(R.id.Layout_Body);
		// Closeボタンを消す
		if (bodyLayout.findViewById(R.id.Button_Close) != null) {
			bodyLayout.findViewById(R.id.Button_Close).setVisibility(View.GONE);
		}

		// 設定画面追加
		View view = inflater.inflate(R.layout.dialog_timeline_setting, null);
		bodyLayout.addView(view);
		this.progressBar = view.findViewById(R.id.Progress_Bar);
		// The progress view stays hidden until a request starts.
		this.progressBar.setVisibility(View.GONE);
		// ON/OFF
		this.postPublicOnButton = (Button) view.findViewById(R.id.Button_Post_Public_On);
		this.postPublicOnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				savePostPublic(true);
			}
		});
		this.postPublicOffButton = (Button) view.findViewById(R.id.Button_Post_Public_Off);
		this.postPublicOffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				savePostPublic(false);
			}
		});
		this.showShoutOnButton = (Button) view.findViewById(R.id.Button_Show_Shout_On);
		this.showShoutOnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveShowShout(true);
			}
		});
		this.showShoutOffButton = (Button) view.findViewById(R.id.Button_Show_Shout_Off);
		this.showShoutOffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveShowShout(false);
			}
		});
		// ヘルプ
		view.findViewById(R.id.Button_Help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The help button opens a link through the inherited openUrl.
				openUrl("https://goo.gl/34PoEN");
			}
		});
		// 閉じる
		view.findViewById(R.id.Button_Ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeDialog();
			}
		});

		// Both public buttons stay disabled until the server reports the state, so the user cannot
		// switch an unknown setting.
		this.postPublicOnButton.setEnabled(false);
		this.postPublicOffButton.setEnabled(false);
		// The shout setting defaults to shown when it has never been saved.
		updateShowShoutButtons(this.preferences.getBoolean("KEY_TIMELINE_SHOW_SHOUT", true));
		loadTimelineSetting();

		return root;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	/**
	 * サーバから公開設定を取得
	 */
	public final void loadTimelineSetting() {
		if (this.apiRequest != null) {
			return;
		}
		setProgressVisible(View.VISIBLE);

		this.apiRequest = this.application.getApiClient().newApiCall(handler, "timeline_setting_status");
		this.apiRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				apiRequest = null;
				setProgressVisible(View.GONE);
				// optBoolean gives false when "post_public" is missing, so data without that key
				// shows the setting as not public.
				JSONObject data = jsonObject.optJSONObject("data");
				if (data != null) {
					updatePostPublicButtons(data.optBoolean("post_public"));
				} else {
					// 取得できない場合は公開扱いにする
					updatePostPublicButtons(true);
				}
			}
			@Override
			public void onFailure(JSONObject jsonObject) {
				apiRequest = null;
				setProgressVisible(View.GONE);
				// 取得できない場合は公開扱いにする
				updatePostPublicButtons(true);
			}
			@Override
			public void onError() {
				apiRequest = null;
				setProgressVisible(View.GONE);
				// 取得できない場合は公開扱いにする
				updatePostPublicButtons(true);
			}
			@Override
			public void onCancel() { apiRequest = null; }
		});
		this.apiRequest.execute(false);
	}

	/**
	 * ON/OFFボタン状態変換
	 * @param isPublic 公開するか
	 */
	public final void updatePostPublicButtons(boolean isPublic) {
		// Example: isPublic true disables On and enables Off, so the only possible tap turns
		// public posting off.
		this.postPublicOnButton.setEnabled(!isPublic);
		this.postPublicOffButton.setEnabled(isPublic);
	}

	/**
	 * プログレス表示切り替え
	 * @param visible 表示状態
	 */
	public final void setProgressVisible(int visible) {
		this.progressBar.setVisibility(visible);
	}

	/**
	 * 公開設定をサーバに保存
	 * @param isPublic 公開するか
	 */
	public final void savePostPublic(final boolean isPublic) {
		if (this.apiRequest != null) {
			return;
		}
		// The buttons change before the request, so the new state shows at once.
		updatePostPublicButtons(isPublic);
		setProgressVisible(View.VISIBLE);

		this.apiRequest = this.application.getApiClient().newApiCall(handler, "timeline_setting_post_public");
		// The chosen value is sent as the "public" parameter.
		this.apiRequest.putBoolean("public", isPublic);
		this.apiRequest.setCallback(new JsonClient.JsonCallback(this) {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				apiRequest = null;
				setProgressVisible(View.GONE);
			}
			@Override
			public void onFailure(JSONObject jsonObject) {
				apiRequest = null;
				// 変更をもとに戻して
				setProgressVisible(View.GONE);
				// On failure the buttons are set to the opposite of the requested value.
				updatePostPublicButtons(!isPublic);
			}
			@Override
			public void onError() {
				apiRequest = null;
				// 変更をもとに戻して
				setProgressVisible(View.GONE);
				updatePostPublicButtons(!isPublic);
			}
			@Override
			public void onCancel() { apiRequest = null; }
		});
		this.apiRequest.execute(false);
	}

	/**
	 * シャウト表示ボタン状態切り替え
	 * @param isShow 表示するか
	 */
	public final void updateShowShoutButtons(boolean isShow) {
		this.showShoutOnButton.setEnabled(!isShow);
		this.showShoutOffButton.setEnabled(isShow);
	}

	/**
	 * シャウト表示設定を保存
	 * @param isShow 表示するか
	 */
	public final void saveShowShout(boolean isShow) {
		// Unlike the public setting, this needs no request, so it has no guard and cannot fail.
		updateShowShoutButtons(isShow);
		// 保存
		this.preferences.edit().putBoolean("KEY_TIMELINE_SHOW_SHOUT", isShow).apply();
		// 変更を通知
		EventBus.publish("KEY_TIMELINE_SHOW_SHOUT_CHANGE", null);
	}
}
