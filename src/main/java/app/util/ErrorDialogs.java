/*
 * Maps server error reasons to localized alert text and shows it in a CloudAlertDialog.
 * buildErrorInfo turns a reason string into an ErrorInfo holding title, message and flags.
 * buildErrorInfoFromResponse prefers the server's own error_message and otherwise falls back to
 * that reason mapping. The show methods build or reuse a dialog, display it, and report to
 * Crashlytics only while Globals.reportNextError is true. Callers read isMaintenance and
 * isWithdrawn to react beyond the dialog.
 */
package app.util;

import android.content.res.Resources;

import androidx.fragment.app.FragmentManager;

import org.json.JSONObject;

import app.dialog.CloudAlertDialog;
import app.log.CommonUtils;
import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class ErrorDialogs {

    /**
     * Title stays "" when a reason maps to no title; isUnknown marks messages that fell back to
     * the generic text.
     */
    public static class ErrorInfo {
        public String title = "";
        public String message;
        public boolean isUnknown = false;
        public boolean isMaintenance = false;
        public boolean isWithdrawn = false;
    }

    /**
     * Reuses dialogToReuse when one is given. After showing, Globals.reportNextError is set to true,
     * and showException and showErrorCode check it before reporting to Crashlytics.
     */
    public static CloudAlertDialog showErrorInfo(FragmentManager manager, Resources resources,
                                                 CloudAlertDialog dialogToReuse, ErrorInfo errorInfo) {
        // Passing the previous return value back in reuses one dialog instead of stacking new
        // ones.
        CloudAlertDialog dialog = (dialogToReuse == null) ? new CloudAlertDialog() : dialogToReuse;

        dialog = CloudAlertDialog.configure(dialog, errorInfo.title, errorInfo.message,
                resources.getString(R.string.ok), null);

        // The dialog is shown without a fragment tag.
        dialog.showDialog(manager, null);

        Globals.reportNextError = true;

        return dialog;
    }


    public static CloudAlertDialog showException(FragmentManager manager, Resources resources,
                                            CloudAlertDialog dialogToReuse, Exception exception) {
        // The user sees only the generic error message, never the exception's text.
        exception.printStackTrace();

        if (Globals.reportNextError == true) {
            CrashReporter.recordException2(exception);
        }

        return showErrorInfo(manager, resources, dialogToReuse, buildDefaultErrorInfo(resources));
    }

    public static CloudAlertDialog showErrorCode(FragmentManager manager, Resources resources,
                                                 CloudAlertDialog dialogToReuse, String reason) {
        ErrorInfo errorInfo = buildErrorInfo(resources, reason);

        // Only reasons with no specific mapping are reported, together with the raw reason.
        if (errorInfo.isUnknown && Globals.reportNextError == true) {
            CrashReporter.recordException2(new Exception("DialogSystemError: " + reason));
        }

        return showErrorInfo(manager, resources, dialogToReuse, errorInfo);
    }

    public static ErrorInfo buildDefaultErrorInfo(Resources res){
        // A null reason takes the first branch of buildErrorInfo and yields the generic message
        // with isUnknown set.
        return buildErrorInfo(res, null);
    }

    /**
     * Title and message are kept as resource ids until the end; a title of 0 means no title is
     * shown, while a message is always resolved.
     */
    public static ErrorInfo buildErrorInfo(Resources r, String reason){
        ErrorInfo info = new ErrorInfo();

        int title = 0;
        int message = 0;

        if (CommonUtils.isEmpty(reason)) {
            message = R.string.error_common_message;
        } else if (reason.equals("OVER_BROADCAST_LIMIT")) {
            title = R.string.ac_error_host_max_title;
            message = R.string.ac_error_host_max_message;

        } else if (reason.equals("ALREADY_BROADCASTING")) {
            title = R.string.ac_error_host_already_title;
            message = R.string.ac_error_host_already_message;

        } else if (reason.equals("UNAVAILABLE_BROADCAST_SERVER")) {
            title = R.string.ac_error_servermainte_title;
            message = R.string.ac_error_servermainte_message;
            // Besides MAINTENANCE and UNAVAILABLE further down, this is the only reason that sets
            // isMaintenance.
            info.isMaintenance = true;
        } else if (reason.equals("OVER_TAG_LENGTH")) {
            title = R.string.ac_error_tag_title;
            message = R.string.ac_error_tag_length_message;
        } else if (reason.equals("OVER_TAG_LIMIT")) {
            title = R.string.ac_error_tag_title;
            message = R.string.ac_error_tag_count_message;
        } else if (reason.equals("DETECTED_NGWORD")) {
            title = R.string.ac_error_input_title;
            message = R.string.error_ngword;

        } else if (reason.equals("BROADCAST_CLOSED") || reason.equals("BROADCAST_DATA_NOT_FOUND")) {
            title = R.string.ac_error_guest_end_already_title;
            message = R.string.ac_error_guest_end_already_message;

        } else if (reason.equals("FAILED_INSERT_BROADCAST_COMMENT")) {
            title = R.string.error_title;
            message = R.string.ac_error_guest_commend_fail_message;

        } else if (reason.equals("LACK_POINT")) {
            title = R.string.ac_host_create_paying_lack_point_title;
            message = R.string.ac_host_create_paying_lack_point_message;

        } else if (reason.equals("DATA_NOT_FOUND")) {
            title = R.string.error_title;
            message = R.string.error_data_not_found;

        } else if ("NOT_PUBLIC_USER".equals(reason)) {
            title = 0;
            message = R.string.error_not_public_user_me;

        } else if ("NOT_PUBLIC_PARTNER".equals(reason)) {
            title = 0;
            message = R.string.error_not_public_user_partner;

        } else if (reason.equals("LIMITED_COMMENT")) {
            title = R.string.error_title;
            message = R.string.timeline_error_comment_limited;

        } else if (reason.equals("OVER_WORD_LENGTH")) {
            title = R.string.error_title;
            message = R.string.error_data_over_word_length;

        } else if (reason.equals("REQUIRE_AUTHENTICATION") || reason.equals("PERMISSION_DENIED")) {
            title = R.string.error_title;
            message = R.string.need_confirm_email;
        } else if (reason.equals("MAINTENANCE") || reason.equals("UNAVAILABLE")) {
            title = 0;
            message = R.string.maintenance_now;
            info.isMaintenance = true;
        } else if (reason.equals("MAINTENANCE_BEFORE")) {
            title = 0;
            message = R.string.maintenance_before;

        }  else if (reason.equals("ALREADY_WITHDRAWAL")) {
            title = 0;
            message = R.string.already_withdrawal;
            // isWithdrawn is set only here and for the account-not-found reasons below;
            // USER_ALREADY_WITHDRAWAL and TOKEN_EXPIRATION show messages without the flag.
            info.isWithdrawn = true;
        } else if (reason.equals("User data not found") || reason.equals("NOT_FOUND")) {
            title = 0;
            message = R.string.account_not_found;
            info.isWithdrawn = true;

        } else if (reason.equals("NG_EMAIL")) {
            title = 0;
            message = R.string.mail_adress_hint;
        } else if ("TOKEN_EXPIRATION".equals(reason) || "DIFFERENT_MAILADDRESS".equals(reason)) {
            title = 0;
            message = R.string.account_not_found;
        } else if ("MAIL_ALREADY_USED".equals(reason)) {
            title = 0;
            message = R.string.email_already_used;
        } else if ("MAIL_NOFOUND".equals(reason)) {
            title = 0;
            message = R.string.account_not_found;
        } else if (reason.equals("LACK_CHIP")) { // チップ不足
            title = 0;
            message = R.string.buy_item_reason_not_enough_chip;
        } else if (reason.equals("ALREADY_ENABLED")) {
            title = 0;
            message = R.string.buy_item_reason_already;
        } else if (reason.equals("OVER_LIMIT")) {
            title = 0;
            message = R.string.buy_item_reason_over_limit;
        } else if (reason.equals("OVER_EXTEND_LIMIT")) { // すでにレベルがマックス
            title = 0;
            message = R.string.ac_extend_max;
        } else if (reason.equals("USER_BLOCKED")) {
            title = 0;
            message = R.string.user_blocked;
        } else if ("USER_NOT_FOUND".equals(reason)) {
            title = 0;
            message = R.string.error_data_not_found;
        } else if ("USER_ALREADY_WITHDRAWAL".equals(reason)) {
            // 退会ずみを使おうとした
            title = 0;
            message = R.string.error_user_already_withdrawal;
        } else if ("NOT_HAVE_TICKET".equals(reason)) {
            // チケット不足
            title = 0;
            message = R.string.ticket_error_not_enought_ticket;
        } else if ("DOES_NOT_HAVE_CHIP".equals(reason) || "NOT_ENOUGH_CHIP".equals(reason)) {
            // チップ不足
            title = 0;
            message = R.string.ticket_error_not_enought_chip;
        } else if ("OUTSIDE_THE_EVENT_PERIOD".equals(reason)) {
            // 期間外
            title = 0;
            message = R.string.election_error_out_period;
        } else if ("INVALID_BONUS_CODE".equals(reason)) {
            // コード未登録
            title = 0;
            message = R.string.error_push_bonus_invalid_code;

        } else if ("BONUS_ALREADY_RECEIVED".equals(reason)) {
            // すでに受取済み
            title = 0;
            message = R.string.error_push_bonus_already_got;

        } else if ("BONUS_OUT_OF_PERIOD".equals(reason)) {
            // 有効期限切れ
            title = 0;
            message = R.string.error_push_bonus_expried;

        } else if ("BONUS_DISABLE_CODE".equals(reason)) {
            // 無効なコード
            title = 0;
            message = R.string.error_push_bonus_disable_code;

        } else {
            title = 0;
            message = R.string.error_common_message;
        }

        // For example, LACK_POINT sets both title and message, while USER_BLOCKED leaves the title
        // as "".
        if (title > 0) {
            info.title = r.getString(title);
        }

        info.message = r.getString(message);
        // isUnknown is derived from the chosen message, so an empty reason and an unmatched reason
        // are both flagged as unknown.
        info.isUnknown = message == R.string.error_common_message;

        return info;
    }

    /**
     * Capture Server Error on Response
     */
    public static ErrorInfo buildErrorInfoFromResponse(Resources resources, JSONObject responseJSON) {
        ErrorInfo errorInfo;

        // new error
        if(responseJSON != null && responseJSON.has("error_code") && responseJSON.has("error_message")) {
            errorInfo = new ErrorInfo();
            errorInfo.title = resources.getString(R.string.error_title);
            // last error code
            String lastErrorCode = responseJSON.optString("error_code");
            errorInfo.message    = responseJSON.optString("error_message");

            errorInfo.isUnknown = false;
        }
        // older error - search reason locally
        else {
            // A null response passes a null reason, which gives the same result as
            // buildDefaultErrorInfo.
            String serverReason = responseJSON != null ? responseJSON.optString("reason") : null;
            errorInfo = buildErrorInfo(resources, serverReason);
        }

        return errorInfo;
    }
}
