/*
 * Asks the user to spend a number of points. The factory stores the required amount;
 * onActivityCreated reads it together with the logged-in user's total, and updateTexts fills both
 * labels. The yes button reads yes or buy point depending on whether the total covers the amount.
 * Yes reports a confirmation through the PointListener when the points suffice and otherwise opens
 * the in-app shop; no reports a cancel. Both buttons close the dialog.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.ShopInAppActivity;

public class RequirePointDialog extends BaseDialog {
    public int needPoint;
    public int havingPoint;
    public TextView needPointText;
    public TextView havingPointText;
    public Button yesButton;

    private final static String KEY_NEED_POINT = "KEY_NEED_POINT";

    public static RequirePointDialog newInstance(int point) {
        RequirePointDialog f = new RequirePointDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_NEED_POINT, point);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The content is placed inside the shared dialog frame's body. That frame's close button
        // is hidden when present, leaving yes or no as the way to answer.
        View dialog = inflater.inflate(Globals.getDialogLayout(), container, false);
        LinearLayout body = dialog.findViewById(R.id.Layout_Body);
        View v = inflater.inflate(R.layout.dialog_require_point, null);
        body.addView(v);
        if (body.findViewById(R.id.Button_Close) != null) {
            body.findViewById(R.id.Button_Close).setVisibility(View.GONE);
        }

        needPointText = (TextView) v.findViewById(R.id.Text_NeedPoint);
        havingPointText = (TextView) v.findViewById(R.id.Text_HavingPoint);

        v.findViewById(R.id.Button_No).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RequirePointDialog.this.notifyCancel();

                closeDialog();
            }
        });

        yesButton = (Button) v.findViewById(R.id.Button_Yes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeats the comparison from updateTexts so the action matches the label: needing
                // 50 with 30 held opens the shop instead of confirming.
                if (needPoint <= havingPoint) {
                    RequirePointDialog.this.notifyConfirm();
                } else {
                    RequirePointDialog.this.openShop();
                }
                closeDialog();
            }
        });

        return dialog;
    }

    public final void updateTexts() {
        String text = String.format(getString(R.string.ac_paying_for_watch_point), needPoint);
        needPointText.setText(text);

        text = String.format(getString(R.string.ac_paying_for_watch_point), havingPoint);
        havingPointText.setText(text);

        text = (needPoint <= havingPoint) ? getString(R.string.yes) : getString(R.string.buy_point);
        yesButton.setText(text);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        // Reads 0 when the key is absent, which makes any non-negative total enough.
        needPoint = args.getInt(KEY_NEED_POINT);

        // Read once here; a purchase made in the shop does not update it while this instance is
        // showing.
        havingPoint = application.getLoginUser().getTotalPoints();
        updateTexts();
    }

    public final void notifyCancel() {
        // Returns silently when detached, so no callback fires after the dialog has left its
        // activity.
        if (getActivity() == null) {
            return;
        }

        if (listener != null) {
            listener.onCancel();
        }
    }

    public final void notifyConfirm() {
        if (getActivity() == null) {
            return;
        }

        if (listener != null) {
            listener.onConfirm(needPoint);
        }
    }

    public final void openShop() {
        startActivity(ShopInAppActivity.createIntent(getActivity()));
    }

    public interface PointListener {
        void onCancel();

        void onConfirm(int needPoint);
    }

    public PointListener listener;

    public void setListener(PointListener listener) {
        this.listener = listener;
    }
}
