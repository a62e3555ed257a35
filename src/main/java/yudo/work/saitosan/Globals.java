package yudo.work.saitosan;

import android.content.res.Resources;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Process-wide values and small helpers shared across the app.
 */
public class Globals {

    /** Billing, shop and purchase results: exactly one of the three is called. */
    public interface ScoreCallback {
        void onSuccess(JSONObject result);

        void onError(String reason);

        void onCancel();
    }

    /** Where the chip shop was opened from. */
    public enum ViewType {
        UNKNOW,
        LIVE_VIEW,
        LIVE_CHIP,
        KARAOKE_CHIP
    }

    /** Login bonus kinds, by the number the server sends for each day. */
    public enum RewardType {
        NOTHING,
        FRIEND_LIMIT_UP,
        TEL_NUMBER_EXPIRE;

        /**
         * Numbers outside the enum give NOTHING.
         */
        public static RewardType fromOrdinal(int ordinal) {
            RewardType[] values = values();
            if (ordinal < 0 || ordinal >= values.length) {
                return NOTHING;
            }
            return values[ordinal];
        }
    }

    /** Where the point shop was opened from. */
    public enum ShopReferrer {
        MESSAGE
    }

    /** The last request URL, kept for error reports. */
    public static String lastRequestUrl = "";

    /** The last failed request URL and its answer, kept for error reports. */
    public static String lastFailedRequest = "";

    /** Sent as dtype / device_type with API calls. */
    public static String environmentCode = "android";

    public static ViewType viewType = ViewType.UNKNOW;

    public static ShopReferrer shopReferrer;

    /**
     * While true, the next error dialog is also reported to Crashlytics; showing one sets it to
     * true again.
     */
    public static boolean reportNextError = true;

    /** Set once the live list guide has been shown in this process. */
    public static boolean liveListGuideShown = false;

    /** Set once the first ad after joining a live has been shown. */
    public static boolean firstLiveAdShown = false;

    /** Chat background music tracks, in the order the BGM button steps through them. */
    public static int[] bgmIds = {
            R.raw.karaoke_cool_loop,
            R.raw.karaoke_saboshi_loop
    };

    /**
     * The frame every dialog inflates; its Layout_Body takes the dialog's own content.
     */
    public static int getDialogLayout() {
        return R.layout.frame_common_dialog;
    }

    /**
     * A copy of value, or null for null.
     */
    public static String copyString(String value) {
        return value == null ? null : new String(value);
    }

    /**
     * Time from time to now, both in seconds: minutes under an hour (at least 1), hours under a
     * day, otherwise the date of time in dateFormat.
     */
    public static String formatTimeLag(SimpleDateFormat dateFormat, Resources resources, int time, int now) {
        int lag = now - time;
        if (lag < 60 * 60) {
            return String.format(resources.getString(R.string.timeline_post_time_minute), Math.max(1, lag / 60));
        }
        if (lag < 24 * 60 * 60) {
            return String.format(resources.getString(R.string.timeline_post_time_hour), lag / (60 * 60));
        }
        return dateFormat.format(new Date(time * 1000L));
    }

    /**
     * Seconds as m:ss, or h:mm:ss from an hour on; 75 gives "1:15".
     */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%d:%02d", minutes, secs);
    }

    /**
     * The preference key under which the login user's medal count is kept.
     */
    public static String getMedalLabel(Resources resources, SaitoApplication app) {
        return "KEY_MEDAL_COUNT_" + app.getLoginUserId();
    }

    /**
     * The app's own files directory.
     */
    public static String getDirectory() {
        return SaitoApplication.getAppContext().getFilesDir().getAbsolutePath();
    }

    /**
     * The key requests are signed with (HMAC-SHA256): a plain constant, not a secret.
     */
    public static String getClientKeyString() {
        return "saitosan-client-key";
    }

    /**
     * The key handed to the billing helper: a placeholder that validates nothing.
     */
    public static String buildEncodedKey() {
        return "billing-key-placeholder";
    }
}
