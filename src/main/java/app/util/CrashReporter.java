/*
 * Pairs each local debug log line with a Crashlytics breadcrumb or recorded exception, so the same
 * text reaches both the device log and crash reports.
 */
package app.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.log2.Logger;

/**
 * アプリケーション内のログをCrashlyticsに送信します。
 */
public class CrashReporter {
    /**
     * ログをCrashlyticsに送信します。
     * @param tag ログのタグ
     * @param msg ログメッセージ
     */
    public static void logTagged(int level, String tag, String msg) {
        // ログ出力
        Logger.d(tag, msg);

        // Crashlyticsに送信（タグ付き）
        FirebaseCrashlytics.getInstance().log(tag + "\n" + msg);
    }

    public static void log2(String msg)
    {
        // ログ出力
        Logger.d("CrashlyticsHelper", msg);

        // Crashlyticsに送信
        FirebaseCrashlytics.getInstance().log(msg);
    }

    public static void recordException2(Throwable throwable)
    {
        // ログ出力
        Logger.d("CrashlyticsHelper", throwable.getMessage());
        throwable.printStackTrace();
        // Crashlyticsに例外を送信
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }
}
