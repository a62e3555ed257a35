/*
 * Manages a single camera preview view on the live broadcast screen. showCamera either creates the
 * view hidden and adds it to the given layout, or restarts the camera if the view already exists.
 * The frame callback passes each preview frame to the running broadcast session. The open callback
 * starts the preview, scales the parent, shows the view and sends the output size and orientation
 * to the session. The cameraView field is the only shared state, and every public method checks it
 * for null. The class never calls notifyCameraOpened or notifyCameraClosed itself, so listener
 * events go out only when outside code calls them.
 */
package app.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import app.live.LiveBroadcastSession;
import yudo.work.karaoke.CameraView;
import yudo.work.saitosan.view.CameraFrameLayout;

/**
 * ライブ配信画面上のカメラプレビュー関連の処理を行う
 */
public class CameraPreviewHelper {
	/**
	 * Null before showCamera, after a failed open and after releaseCamera; when it is null,
	 * showCamera builds a fresh view instead of restarting the camera.
	 */
	private CameraView cameraView = null;
	private CameraListener listener;

	/**
	 * カメラビューのイベントリスナ
	 */
	private CameraView.CameraListener frameCallback = new CameraView.CameraListener() {
		@Override
		public void onFrameData(byte[] buf) {

			// カメラフレームの処理
			if (!LiveBroadcastSession.isRunning()) {
				// Returning here also skips addNextCallbackBuffer below, so frames that arrive
				// while no session is running are dropped without re-queuing the buffer.
				return;
			}

			// 映像フレーム処理
			LiveBroadcastSession.getInstance().onPreviewFrame(buf
					, cameraView.getOutputImageWidth(), cameraView.getOutputImageHeight()
					, cameraView.getOutputImageOrientation());
			// カメラフレームバッファリセット
			cameraView.addNextCallbackBuffer();
		}

		@Override
		public void onCameraOpened(boolean success, int error) {

			if (success) {
				// カメラプレビュー開始
				cameraView.startPreview();
				// カメラ映像のリサイズを行う
				ViewParent viewParent = cameraView.getParent();
				// instanceof already rejects null, so scaling happens only when the direct parent
				// is a CameraFrameLayout, using the camera's output width and height.
				if (viewParent != null && viewParent instanceof CameraFrameLayout) {
					CameraFrameLayout parent = (CameraFrameLayout) viewParent;
					parent.setScaleSize(cameraView.getOutputImageWidth(), cameraView.getOutputImageHeight());
				}
				// 映像部分を表示
				cameraView.setVisibility(View.VISIBLE);
				// カメラパラメータを配信セッションに通知する
				LiveBroadcastSession.getInstance().setCameraParams(cameraView.getOutputImageWidth(), cameraView.getOutputImageHeight(), cameraView.getOutputImageOrientation());
			} else {
				// On failure the view is detached, released and set to null, so the next
				// showCamera builds a new view instead of calling startCamera on a dead one; the
				// cast relies on the parent being the FrameLayout that showCamera added it to.
				if (cameraView.getParent() != null) {
					FrameLayout parent = (FrameLayout) cameraView.getParent();
					parent.removeView(cameraView);
				}

				cameraView.release();
				cameraView = null;
			}
		}
	};

	/**
	 * カメラが切り替え可能なカメラ数がいくつかを返す
	 *
	 * @return 2以上のときにカメラ数選択可
	 */
	public boolean hasMultipleCameras() {
		if (cameraView != null) {
			int numberOfCameras = cameraView.getCameraCount();
			// Only two or more cameras count as switchable: a count of 1 gives false, and with no
			// view the result is false as well.
			return 1 < numberOfCameras;
		}
		return false;
	}

	/**
	 * カメラ停止
	 */
	public void pauseCamera() {
		if (cameraView != null) {
			cameraView.switchCamera();
			cameraView.addNextCallbackBuffer();
		}
	}

	/**
	 * カメラリリース
	 */
	public void releaseCamera() {
		if (cameraView != null) {
			// The view is detached before shutdown and release, and the field is then cleared;
			// calling this a second time does nothing because of the outer null check.
			if (cameraView.getParent() != null) {
				FrameLayout parent = (FrameLayout) cameraView.getParent();
				parent.removeView(cameraView);
			}
			cameraView.shutdown();
			cameraView.release();
			cameraView = null;
		}
	}

	/**
	 * カメラ可視性を取得する
	 *
	 * @return 可視性
	 */
	public int getVisibility() {
		// With no view this reports GONE, so callers see the camera as hidden before showCamera
		// and after release.
		return cameraView != null ? cameraView.getVisibility() : View.GONE;
	}

	/**
	 * カメラ再開
	 */
	public void resumeCamera() {
		if (cameraView != null) {
			cameraView.stopPreview();
		}
	}

	/**
	 * カメラ映像サイズを再設定する
	 *
	 * @param rect 映像サイズ
	 */
	public void setSize(Rect rect) {
		if (cameraView == null) {
			return;
		}
		// Only width and height are written into the existing layout params; when there is no view
		// the call does nothing.
		ViewGroup.LayoutParams vl = cameraView.getLayoutParams();
		vl.width = rect.width();
		vl.height = rect.height();
	}

	/**
	 * カメラ可視性を設定する
	 *
	 * @param visibility 可視性
	 */
	public void setVisibility2(int visibility) {
		if (cameraView != null) {
			cameraView.setVisibility(visibility);
		}
	}

	/**
	 * イベントリスナを設定する
	 * @param listener カメライベントリスナ
	 */
	public void setListener(CameraListener listener) {
		this.listener = listener;
	}

	/**
	 * カメラを表示する
	 * @param fragment 表示先レイアウト
	 * @param activity 作用アクティビティ
	 * @param width カメラプレビュー幅
	 * @param height カメラプレビュー高さ
	 */
	public void showCamera(FrameLayout fragment, Activity activity, int width, int height) {
		// カメラ表示
		if (cameraView != null) {
			// For an existing view the camera is only restarted, so the width and height passed
			// here are ignored and the earlier preview size and layout stay in place.
			cameraView.startCamera();
		} else {
			cameraView = new CameraView(activity, frameCallback);
			FrameLayout.LayoutParams vl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			vl.gravity = Gravity.CENTER;
			cameraView.setLayoutParams(vl);
			cameraView.setPreviewSize(width, height);
			// The view stays INVISIBLE until onCameraOpened succeeds and makes it VISIBLE, so no
			// empty preview is shown while the camera opens.
			cameraView.setVisibility(View.INVISIBLE);
			fragment.addView(cameraView);
		}
	}

	/**
	 * カメラクローズイベントを通知する
	 */
	public void notifyCameraClosed() {
		// Without a listener set, the event is dropped.
		if (listener != null) {
			listener.onCameraClosed();
		}
	}

	/**
	 * カメラオープンイベントを通知する
	 */
	public void notifyCameraOpened() {
		if (listener != null) {
			listener.onCameraOpened();
		}
	}

	public CameraPreviewHelper(SharedPreferences prefs) {
	}

	/**
	 * カメライベントリスナインターフェース
	 */
	public interface CameraListener {
		/**
		 * カメラのクローズイベントを受けるコールバック
		 */
		void onCameraClosed();

		/**
		 * カメラのオープンイベントを受けるコールバック
		 */
		void onCameraOpened();
	}
}
