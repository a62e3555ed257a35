/*
 * Adds FLAG_SECURE to an activity's window, which keeps its contents out of screenshots and off
 * non-secure displays.
 */
package app.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * キャプチャ対策に使うウィンドウ関連ユーティリティ
 */
public class WindowUtils {

	/**
	 * 画面のセキュリティ設定を行う
	 *
	 * @param activity アクティビティ
	 */
	public static void secureActivity(Activity activity) {
		Window window = activity.getWindow();
		secureWindow(window);
	}

	/**
	 * 画面のセキュリティ設定を行う
	 *
	 * @param window ウィンドウ
	 */
	public static void secureWindow(Window window) {
		window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

}
