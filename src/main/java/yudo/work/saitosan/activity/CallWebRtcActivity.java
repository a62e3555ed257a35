/*
 * Runs a video call over a WebRTC CallSession. requestSignalingServer fetches the signaling URL
 * and TURN list, requestAudioPermissionAndJoin asks for the microphone, and startWebRtc then
 * creates and connects the session with the two renderers. Session callbacks drive the screen: a
 * signaling message enables the controls and resumes the call timer, data messages update the
 * partner's mic and camera icons or show toasts, and a disconnect tears the session down. The
 * controls share the webRtcClient field and null-check it, because it exists only between
 * startWebRtc and onCallStopped.
 */
package yudo.work.saitosan.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import app.call.CallSession;

import app.net.JsonClient;
import app.model.TurnServer;
import app.util.WindowUtils;
import app.model2.ShopItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

import yudo.work.saitosan.R;
import yudo.work.saitosan.view.TalkShowVideoConfirmView;

/**
 * onCreate looks up its views without setting a layout, so the layout holding these ids must
 * already be set when those lookups run; otherwise the first setVisibility call fails.
 */
public abstract class CallWebRtcActivity extends CallBaseActivity implements CallSession.Listener, TalkShowVideoConfirmView.ConfirmListener {
    /**
     * Null before startWebRtc and again after onCallStopped disposes it; callers of its methods
     * must check for null.
     */
    public CallSession webRtcClient;
    public SurfaceViewRenderer localRenderer;
    public SurfaceViewRenderer remoteRenderer;
    public View progressView;
    public ImageButton switchCameraButton;
    public ImageButton micButton;
    public ImageButton cameraButton;
    public ImageView remoteMicIcon;
    public ImageView remoteCameraIcon;
    public TalkShowVideoConfirmView videoConfirmView;

    //==============================================================================================
    // Override from Activity
    //==============================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SurfaceViewRendererの初期化
        localRenderer = findViewById(R.id.Surface_Local);
        remoteRenderer = findViewById(R.id.Surface_Remote);
        // Both renderers start hidden. The local view appears only when video is enabled, and the
        // remote view only after the confirm view reports acceptance in onConfirmResult.
        localRenderer.setVisibility(View.INVISIBLE);
        remoteRenderer.setVisibility(View.INVISIBLE);
        // setFpsReduction caps how often each view draws frames, here 10 per second; it limits
        // on-screen rendering, not what is received.
        localRenderer.setFpsReduction(10);
        remoteRenderer.setFpsReduction(10);

        progressView = findViewById(R.id.Progress_Center);
        remoteMicIcon = findViewById(R.id.Image_RemoteMic);
        remoteCameraIcon = findViewById(R.id.Image_RemoteCamera);

        // コントロールボタンの初期化
        switchCameraButton = findViewById(R.id.Button_SwitchCamera);
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button goes through stopWebRtcClient, whose body switches the session's
                // camera; before a session exists the click does nothing.
                stopWebRtcClient();
            }
        });

        micButton = findViewById(R.id.Button_Mic);
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMic();
            }
        });

        cameraButton = findViewById(R.id.Button_Camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCamera();
            }
        });

        // ビデオショーの確認画面の初期化
        videoConfirmView = (TalkShowVideoConfirmView) findViewById(R.id.View_VideoShowConfirm);
        // The confirm prompt stays hidden until the partner reports video on through
        // setRemoteCameraState; its answer comes back in onConfirmResult.
        videoConfirmView.setConfirmVisible(false);
        videoConfirmView.setListener(this);

        // カメラボタンの表示制御
        updateCameraButtonVisibility();
        // チップボタンは初期状態は無効
        disableChipButton();

        // 相手のマイクステータスの初期化
        setRemoteMicIcon(false);
        // 相手のカメラステータスの初期化
        setRemoteCameraState(false);
    }

    //==============================================================================================
    // Override from CallBaseActivity
    //==============================================================================================
    @Override
    public void setCallParams(int callMinute, final boolean isVideoShow) {
        // Runs after the base call, so the camera button reflects whatever cameraEnabled holds
        // once the new parameters are applied.
        super.setCallParams(callMinute, isVideoShow);

        updateCameraButtonVisibility();
    }

    //==============================================================================================
    // Override methods from CallBaseActivity
    //==============================================================================================
    @Override
    public void onChipSent(ShopItem chip) {
        super.onChipSent(chip);

        // With no session, the chip is not forwarded to the peer, but the base handling above has
        // still run.
        if (webRtcClient != null) {
            webRtcClient.sendChipId(chip.chipId);
        }
    }

    @Override
    public void disableChipButton() {
        super.disableChipButton();

        // Until the call is live, the camera switch is hidden and the mic and camera buttons are
        // disabled; resumeCallTimer enables them again.
        switchCameraButton.setVisibility(View.GONE);
        micButton.setEnabled(false);
        cameraButton.setEnabled(false);
    }

    //==============================================================================================
    // Override methods from CallBaseActivity
    //==============================================================================================
    @Override
    public void resumeCallTimer() {
        super.resumeCallTimer();

        // ローディングダイアログを消す
        progressView.setVisibility(View.GONE);

        // カメラ、マイクボタンを有効にする
        micButton.setEnabled(true);
        cameraButton.setEnabled(true);
        // Turns audio on in the session and refreshes the icons, so each resume starts with the
        // microphone sending.
        stopAndUpdateButtons();
    }

    @Override
    public void onCallStopped() {
        super.onCallStopped();

        // WebRtcClientを削除
        if (webRtcClient != null) {
            // Disposed and then nulled, so every later null check skips the session.
            webRtcClient.dispose();
            webRtcClient = null;
        }
    }

    //==============================================================================================
    // Methods for CallSession.Listener
    //==============================================================================================
    @Override
    public void onSignalingMessage(JSONObject message) {
        // Each signaling message that arrives while a session exists runs these steps, not only
        // the first one.
        if (webRtcClient != null) {
            // WebRTC接続済を通知
            webRtcClient.setMaxVideoBitrate(120);

            // CallBaseActivityのメソッドをコール
            resumeCallTimer();

            // 相手がキャプチャを許可していなければスクリーンショットを禁止
            List<String> features = new ArrayList<>();
            // A missing features array counts as empty. For example, features ["allow_capture"]
            // leaves the window capturable, while an absent array or ["other"] calls
            // secureActivity.
            final JSONArray arrFeatures = message.optJSONArray("features");
            if (arrFeatures != null) {
                for (int i = 0; i < arrFeatures.length(); ++i) {
                    features.add(arrFeatures.optString(i));
                }
            }
            if (!features.contains("allow_capture")) {
                WindowUtils.secureActivity(this);
            }
        }
    }

    @Override
    public void onDataMessage(final JSONObject message) {
        // optString gives an empty string when type is missing; that matches no case, so such
        // messages and unknown types are ignored.
        final String type = message.optString("type");

        switch (type) {
            case "chip":
                onChipReceived(message.optInt("chip_id"));
                break;
            case "audio":
                // optBoolean reads a missing enabled flag as false, so the icon shows off.
                setRemoteMicIcon(message.optBoolean("enabled"));
                break;
            case "video":
                setRemoteCameraState(message.optBoolean("enabled"));
                break;
            case "screenshot":
                Toast.makeText(CallWebRtcActivity.this, R.string.partner_taken_screenshot_message, Toast.LENGTH_SHORT).show();
                break;
            case "start_screen_recording":
                Toast.makeText(CallWebRtcActivity.this, R.string.partner_start_screen_recording_message, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onDisconnected() {
        // Skipped once the activity is finishing or destroyed, so no end dialog is shown on a
        // screen that is going away.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // onCallStopped runs on the UI thread, so no button handler or callback there sees the
        // session while it is disposed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 通話終了処理をUIスレッドで実行
                CallWebRtcActivity.this.onCallStopped();
            }
        });

        // Callを終了
        stopCall();

        // runOnUiThread runs the teardown at once when already on the UI thread and otherwise
        // queues it, so stopCall and this dialog may come before the session is disposed.
        showCallEndDialog();
    }

    //==============================================================================================
    // Methods for TalkShowVideoConfirmView.ConfirmListener
    //==============================================================================================
    @Override
    public void onConfirmResult(boolean isConfirmVideo) {
        // Remoteビデオの表示を切り替え
        remoteRenderer.setVisibility(isConfirmVideo ? View.VISIBLE : View.GONE);
    }

    //==============================================================================================
    // Helper methods
    //==============================================================================================
    public final void startWebRtc(String userId, String url, ArrayList<TurnServer> turnList) {
        // The listener, handler and renderers are all set before connect starts signaling, so
        // callbacks and frames have somewhere to go.
        webRtcClient = new CallSession(this, url, turnList);
        webRtcClient.attach(handler, this);
        webRtcClient.initRenderers(localRenderer, remoteRenderer);
        String feature = null;
        // allow_capture is sent only when the screenshot setting is on, which defaults to off;
        // otherwise connect receives null.
        final boolean allow = prefs.getBoolean("KEY_SETTING_SCREENSHOT", false);
        if (allow) feature = "allow_capture";
        webRtcClient.connect(app.getAppId(), userId, feature);
    }

    public final void stopWebRtcClient() {
        if (webRtcClient != null) {
            // カメラを入れ替える
            webRtcClient.switchCamera2();
        }
    }

    /**
     * First step of the join chain: server info, then the microphone permission, then startWebRtc.
     * Error and failure responses end the call through onDisconnected, and a cancel does nothing.
     */
    public void requestSignalingServer(final String userId) {
        // シグナリングサーバーのアドレスを取得
        JsonClient jsonClient = app.getApiClient().newApiCall(handler, "get_webrtc_signaling_server");
        jsonClient.setCallback(new JsonClient.JsonCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onError() {
                onDisconnected();
            }

            @Override
            public void onFailure(JSONObject json) {
                onDisconnected();
            }

            @Override
            public void onSuccess(JSONObject json) {
                // シグナリングサーバーのURL
                String url = json.optString("signaling");

                // TURNサーバーのリスト
                ArrayList<TurnServer> turnServers = new ArrayList<>();
                // Each array element becomes one TurnServer, in array order.
                final JSONArray turns = json.optJSONArray("turns");
                for (int i = 0; i < turns.length(); ++i) {
                    turnServers.add(new TurnServer(turns.optJSONObject(i)));
                }

                requestAudioPermissionAndJoin(userId, url, turnServers);
            }
        });
        jsonClient.execute(false);
    }

    public final void requestAudioPermissionAndJoin(final String userId, final String url, final ArrayList<TurnServer> turnServers) {
        // Joining needs RECORD_AUDIO. On denial an explanation is shown, and when it is dismissed
        // the call-end dialog follows unless the activity is already finishing.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.RECORD_AUDIO)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        startWebRtc(userId, url, turnServers);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        final String message = CallWebRtcActivity.this.getString(R.string.need_permission_recode_audio);
                        CallWebRtcActivity.this.showOkDialog(message).setDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (!CallWebRtcActivity.this.isFinishing()) {
                                    CallWebRtcActivity.this.showCallEndDialog();
                                }
                            }
                        });
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continuing without a custom rationale lets the system permission prompt
                        // appear again.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Reached only when video is off, so the camera permission is checked every time video is
     * turned on; a denial shows a message and video stays off.
     */
    public final void requestCameraPermissionAndToggle() {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // The session may have been disposed while the permission prompt was open,
                        // so it is checked again here.
                        if (webRtcClient != null) {
                            // カメラを有効にする
                            webRtcClient.enableVideo();
                            // ボタンを更新
                            updateButtonIcons();
                            // ローカルビデオの表示を切り替え
                            localRenderer.setVisibility(webRtcClient.isVideoEnabled() ? View.VISIBLE : View.GONE);
                        }
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        final String message = CallWebRtcActivity.this.getString(R.string.need_permission_camera);
                        CallWebRtcActivity.this.showOkDialog(message);
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Icons are refreshed even without a session; in that case mic and camera both show off.
     */
    public final void stopAndUpdateButtons() {
        if (webRtcClient != null) {
            webRtcClient.enableAudio();
        }
        // ボタンを更新
        updateButtonIcons();
    }

    // カメラのOFF/ON
    public final void toggleCamera() {
        if (webRtcClient == null) {
            return;
        }

        // Turning video on waits for the permission result, which enables it asynchronously;
        // turning it off takes effect at once.
        if (!webRtcClient.isVideoEnabled()) {
            requestCameraPermissionAndToggle();
        } else {
            // カメラを無効にする
            webRtcClient.disableVideo();
            // ボタンを更新
            updateButtonIcons();
            // ローカルビデオの表示を切り替え
            localRenderer.setVisibility(webRtcClient.isVideoEnabled() ? View.VISIBLE : View.GONE);
        }
    }

    // マイクの送信ON/OFF
    public final void toggleMic() {
        if (webRtcClient != null) {
            // toggleAudio flips the current state; the icons below read the state back from the
            // session rather than assuming it.
            webRtcClient.toggleAudio();
        }
        updateButtonIcons();
    }

    // カメラボタンの表示更新
    public final void updateCameraButtonVisibility() {
        if (cameraButton != null) {
            // The null check covers any call made before onCreate has looked up the button.
            cameraButton.setVisibility(cameraEnabled ? View.VISIBLE : View.GONE);
        }
    }

    public final void updateButtonIcons() {
        // State is read from the session. With no session, both icons show off and the camera
        // switch is hidden.
        final boolean isMicEnabled = webRtcClient != null && webRtcClient.isAudioEnabled();
        // マイクアイコンの更新
        micButton.setImageResource(isMicEnabled ? R.drawable.ic_mic_on : R.drawable.ic_mic_off);
        // カメラアイコンの更新
        final boolean isCameraEnabled = webRtcClient != null && webRtcClient.isVideoEnabled();
        cameraButton.setImageResource(isCameraEnabled ? R.drawable.ic_videocam_on : R.drawable.ic_videocam_off);
        // カメラ反転ボタンの表示更新
        switchCameraButton.setVisibility(isCameraEnabled ? View.VISIBLE : View.GONE);
    }

    public final void setRemoteMicIcon(boolean isEnabled) {
        remoteMicIcon.setImageResource(isEnabled ? R.drawable.ic_mic_on_40 : R.drawable.ic_mic_off_40);
    }

    public final void setRemoteCameraState(boolean isEnabled) {
        remoteCameraIcon.setImageResource(isEnabled ? R.drawable.ic_videocam_on_40 : R.drawable.ic_videocam_off_40);
        // The confirm prompt follows the partner's camera. When video stops, the remote view is
        // hidden too; it only becomes visible again through onConfirmResult.
        videoConfirmView.setConfirmVisible(isEnabled);
        if (!isEnabled) {
            remoteRenderer.setVisibility(View.GONE);
        }
    }
}
