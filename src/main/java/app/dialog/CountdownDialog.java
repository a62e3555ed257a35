/*
 * Shows a busy notice with a minutes-and-seconds countdown that updates once per second. The start
 * value comes from the arguments. onCreateView finds the time label, and onActivityCreated then
 * posts the ticker. The ticker renders the current value, decrements it and re-posts itself on the
 * label until it reaches zero or the dialog's view is no longer visible.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class CountdownDialog extends BaseDialog {
    public int remainSeconds;
    public TextView timeText;
    public String timeFormat;
    public Runnable ticker;

    public CountdownDialog() {
        super();
        ticker = new Runnable() {
            @Override
            public void run() {
                if (remainSeconds > 0) {
                    // Splits the seconds for the format string; for example, 125 seconds gives 2
                    // and 5.
                    timeText.setText(String.format(timeFormat, remainSeconds / 60, remainSeconds % 60));
                }
                else {
                    timeText.setText(String.format(timeFormat, 0, 0));
                }

                View contentView = getView();
                // It reschedules only while time remains and the view is still attached and
                // visible. A hidden or destroyed view stops the loop, and the final value shown is
                // 00:00 once the counter hits zero.
                if (remainSeconds > 0 && contentView != null && contentView.getVisibility() == View.VISIBLE) {
                    remainSeconds--;
                    timeText.postDelayed(ticker, 1000);
                }
            }
        };
    }

    public static CountdownDialog newInstance(int seconds) {
        CountdownDialog dialog = new CountdownDialog();
        Bundle args = new Bundle();
        args.putInt("KEY_REMAIN_SECONDS", seconds);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        int ts = args.getInt("KEY_REMAIN_SECONDS");
        remainSeconds = ts;
        // A start value of zero or less means the ticker is never posted and the label keeps its
        // layout text.
        if (remainSeconds > 0 && timeText != null) {
            timeText.post(ticker);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(Globals.getDialogLayout(), container, false);
        LinearLayout layoutBody = contentView.findViewById(R.id.Layout_Body);
        // The body is inflated without a parent and then added, so the time label is found through
        // the whole content view.
        layoutBody.addView(inflater.inflate(R.layout.dialog_special_host_busy, null));

        timeText = contentView.findViewById(R.id.Text_RemainTime);
        timeFormat = getString(R.string.ac_time_remain);
        return contentView;
    }
}
