/*
 * Report screen for three targets: a profile, a broadcast or a broadcast comment. Each factory
 * puts three things into the intent: the reported user's id when non-null, a target id where
 * relevant, and a KEY_REPORT_TYPE string. onCreate reads them back and hands them to the
 * ReportFragment, setting the type last.
 */
package yudo.work.saitosan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.ReportFragment;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

/**
 * 通報画面
 */
public class ReportActivity extends BaseActivity {

    /**
     * Stays null when the intent has no extras, because onCreate returns before the lookup.
     */
    public ReportFragment reportFragment;

    public static Intent createProfileReportIntent(Activity activity, String userId) {
        if (activity == null) {
            return null;
        }
        Intent intent = new Intent(activity, ReportActivity.class);
        if (userId != null) {
            intent.putExtra("userId", userId);
        }
        intent.putExtra("KEY_REPORT_TYPE", "profile");
        return intent;
    }

    public static Intent createBroadcastReportIntent(Activity activity, String userId, int talkId) {
        if (activity == null) {
            return null;
        }
        Intent intent = new Intent(activity, ReportActivity.class);
        if (userId != null) {
            intent.putExtra("userId", userId);
        }
        // onCreate treats 0 as absent, so a talk id of 0 is never forwarded.
        intent.putExtra("broadcastId", talkId);
        intent.putExtra("KEY_REPORT_TYPE", "broadcast");
        return intent;
    }

    public static Intent createBroadcastCommentReportIntent(Activity activity, String userId, int commentId) {
        if (activity == null) {
            return null;
        }
        Intent intent = new Intent(activity, ReportActivity.class);
        if (userId != null) {
            intent.putExtra("userId", userId);
        }
        intent.putExtra("KEY_BROADCAST_COMMENT_ID", commentId);
        intent.putExtra("KEY_REPORT_TYPE", "broadcast_comment");
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_report);

        HeaderFragment header = (HeaderFragment)getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        header.setTitle(getString(R.string.report_title));
        header.showProfileButton(View.INVISIBLE);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        reportFragment = (ReportFragment)getSupportFragmentManager().findFragmentById(R.id.Fragment_Body);
        if (extras.getString("userId") != null) {
            reportFragment.setTargetUserId(extras.getString("userId"));
        }
        // Ids are read with a default of 0 and forwarded only when non-zero. For example,
        // createBroadcastReportIntent(a, "u1", 42) yields setTargetUserId("u1") and
        // setBroadcastId(42), no comment id, and the type broadcast.
        if (extras.getInt("broadcastId", 0) != 0) {
            reportFragment.setBroadcastId(extras.getInt("broadcastId"));
        }
        if (extras.getInt("KEY_BROADCAST_COMMENT_ID", 0) != 0) {
            reportFragment.setCommentId(extras.getInt("KEY_BROADCAST_COMMENT_ID"));
        }
        // Always set, and null when the key is missing.
        String type = extras.getString("KEY_REPORT_TYPE");
        reportFragment.setType(type);
    }

}
