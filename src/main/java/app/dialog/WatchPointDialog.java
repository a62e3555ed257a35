/*
 * Tells the user how many points watching needs against how many they hold, counts down the time
 * left, and hands the choice of points or ticket to a PointUseListener. onCreateView shows a
 * progress bar with the points hidden. onActivityCreated reads the arguments and the login user's
 * total, then calls refreshPoints, which swaps in the point area and restarts the countdown.
 * onUserFetched repeats that with the fetched total, and a failed fetch closes the dialog once its
 * error message is dismissed.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class WatchPointDialog extends UserDataDialog {
    public interface PointUseListener {
        void onPointUse(String token, int needPoint, int havingPoint);
        void onTicketUse(String token);
    }

    private String token;
    private View progressBar;
    private View pointArea;
    private TextView needPointText;
    private TextView havingPointText;
    private TextView remainTimeText;
    private PointUseListener listener;
    private int needPoint;
    private int havingPoint;
    private int remainSeconds;
    private Button useButton;
    private Runnable tickRunnable;
    private String remainTimeLabel;

    public static WatchPointDialog newInstance(@Nullable String title, int needPoint, int remainSeconds) {
        final WatchPointDialog dialog = new WatchPointDialog();
        final Bundle args = new Bundle();
        if(title != null)
            args.putString("KEY_TITLE", title);
        args.putInt("KEY_NEED_POINT", needPoint);
        args.putInt("KEY_REMAIN_TIME", remainSeconds);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void closeDialog() {
        super.closeDialog();
    }

    @Override
    public void onUserFetchFailed() {
        // The error can only be shown while the fragment is attached; when it is detached nothing
        // happens and this dialog stays open.
        if(isAdded()) {
            final CloudAlertDialog alertDialog = showOkMessage(getString(R.string.connection_error_unknown));
            // The message cannot be dismissed by back press, and dismissing it closes this dialog
            // too.
            alertDialog.setCancelable(false);
            alertDialog.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    closeDialog();
                }
            });
        }
    }

    @Override
    public void onUserFetched() {
        havingPoint = application.getLoginUser().getTotalPoints();
        refreshPoints();
    }

    private void refreshPoints() {
        progressBar.setVisibility(View.GONE);
        pointArea.setVisibility(View.VISIBLE);

        String pointFormat = String.format(getString(R.string.ac_paying_for_watch_point), needPoint);
        needPointText.setText(pointFormat);
        pointFormat = String.format(getString(R.string.ac_paying_for_watch_point), havingPoint);
        havingPointText.setText(pointFormat);
        // An equal count is enough: needing 100 with 100 held offers use, while 99 held offers
        // buy.
        String buttonTitle = (havingPoint >= needPoint ? getString(R.string.use_point) : getString(R.string.buy_point));
        useButton.setText(buttonTitle);

        // Removing the old runnable first keeps a single countdown; otherwise a second
        // refreshPoints from onUserFetched would make remainSeconds drop twice a second.
        if(tickRunnable != null) {
            handler.removeCallbacks(tickRunnable);
            tickRunnable = null;
        }
        // Counts the remaining time down once a second while the dialog is resumed
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                if(remainSeconds > 0) {
                    // Minutes and seconds are shown before the decrement, so 125 shows 2 and 5 and
                    // the next tick shows 2 and 4; at 0 it keeps showing 0 and 0.
                    remainTimeText.setText(String.format(remainTimeLabel, remainSeconds / 60, remainSeconds % 60));
                    --remainSeconds;
                } else {
                    remainTimeText.setText(String.format(remainTimeLabel, 0, 0));
                }

                // Once a tick finds the dialog not resumed it stops reposting, and only another
                // refreshPoints call starts the countdown again.
                if(isResumed())
                    handler.postDelayed(tickRunnable, 1000);
            }
        };
        handler.post(tickRunnable);
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Back press and outside taps cannot close the dialog.
        setCancelable(false);

        final Bundle args = getArguments();
        // Without arguments, refreshPoints is not called here, and the progress bar stays until
        // onUserFetched runs.
        if(args == null)
            return;

        token = args.getString("KEY_TOKEN");
        needPoint = args.getInt("KEY_NEED_POINT");
        // Seconds left for the countdown; the tick runnable decrements this field in place.
        remainSeconds = args.getInt("KEY_REMAIN_TIME");

        havingPoint = application.getLoginUser().getTotalPoints();

        setTitleText(args.getString("KEY_TITLE"));
        showCloseButton();

        refreshPoints();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(Globals.getDialogLayout(), container, false);
        final LinearLayout bodyLayout = root.findViewById(R.id.Layout_Body);

        final View body = inflater.inflate(R.layout.dialog_live_member_full, null);
        bodyLayout.addView(body);

        progressBar = body.findViewById(R.id.progress_bar);
        pointArea = body.findViewById(R.id.Point_Area);
        needPointText = body.findViewById(R.id.Text_NeedPoint);
        havingPointText = body.findViewById(R.id.Text_HavingPoint);
        remainTimeText = body.findViewById(R.id.Text_RemainTime);

        progressBar.setVisibility(View.VISIBLE);
        pointArea.setVisibility(View.GONE);
        // The format is read once here for the tick runnable, which passes it minutes and then
        // seconds.
        remainTimeLabel = getString(R.string.ac_paying_for_watch_live_remain_time);

        useButton = body.findViewById(R.id.Button_UsePoint);
        useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the counts as they were at the last refresh; the dialog itself does not
                // close here.
                listener.onPointUse(token, needPoint, havingPoint);
            }
        });

        body.findViewById(R.id.Button_UseTicket).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTicketUse(token);
            }
        });

        return root;
    }

    public void setListener(PointUseListener listener) {
        this.listener = listener;
    }
}
