/*
 * Asks the user to spend points, showing the required and owned amounts read from arguments. Each
 * of the three actions goes to a PointUseListener and then closes the dialog. Close calls
 * onCancel. The main button calls onUsePoint with the token and both amounts. The video-ads button
 * calls onWatchAds with the free token. The main button reads as use when the owned points cover
 * the need, and as buy otherwise. The listener is called only while the fragment is attached to an
 * activity.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class PointUseDialog extends BaseDialog {
    private TextView needPointText;
    private TextView havingPointText;
    private ImageButton closeButton;
    private Button useButton;
    private TextView watchAdsText;
    private Button watchAdsButton;

    private int needPoint;
    private int havingPoint;

    /**
     * Read from the KEY_TOKEN and KEY_FREE_TOKEN arguments. newInstance does not write these keys,
     * so both stay null unless the caller adds them to the arguments.
     */
    private String token;
    private String freeToken;

    public interface PointUseListener {
        void onCancel();

        void onUsePoint(String token, int needPoint, int havingPoint);

        void onWatchAds(String token);
    }

    /**
     * A plain field rather than an argument, so a recreated instance starts with null and every
     * action does nothing until setListener is called.
     */
    private PointUseListener listener;

    public static PointUseDialog newInstance(int need_point, int having_point) {
        PointUseDialog dlg = new PointUseDialog();

        Bundle args = new Bundle();
        args.putInt("KEY_NEED_POINT", need_point);
        args.putInt("KEY_HAVING_POINT", having_point);
        dlg.setArguments(args);

        return dlg;
    }

    private void updatePointText() {
        needPointText.setText(Integer.toString(needPoint));
        havingPointText.setText(Integer.toString(havingPoint));

        String text;
        // Example: need 100 with 100 owned shows use_point; need 100 with 99 owned shows
        // buy_point.
        if (needPoint <= havingPoint) {
            text = getString(R.string.use_point);
        } else {
            text = getString(R.string.buy_point);
        }
        useButton.setText(text);
    }

    private void cancel() {
        // With no activity the fragment is detached, and the call is dropped.
        if (getActivity() != null && listener != null) {
            listener.onCancel();
        }
    }

    private void usePoint() {
        if (getActivity() != null && listener != null) {
            listener.onUsePoint(token, needPoint, havingPoint);
        }
    }

    private void watchAds() {
        if (getActivity() != null && listener != null) {
            listener.onWatchAds(freeToken);
        }
    }

    public void setListener(PointUseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setCancelable(false);

        // closeButton is found only when the outer layout contains Button_Close; it is then made
        // visible and calls cancel before closing.
        if (closeButton != null) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                    closeDialog();
                }
            });
        }

        Bundle args = getArguments();
        // Without arguments, the amounts stay 0, the tokens stay null and the texts keep their
        // inflated values.
        if (args == null)
            return;
        token = args.getString("KEY_TOKEN");
        freeToken = args.getString("KEY_FREE_TOKEN");
        needPoint = args.getInt("KEY_NEED_POINT");
        havingPoint = args.getInt("KEY_HAVING_POINT");
        // Runs after onCreateView has assigned needPointText, havingPointText and useButton.
        updatePointText();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Globals.getDialogLayout supplies the outer frame, and this dialog's body is inflated
        // into its Layout_Body.
        View view = inflater.inflate(Globals.getDialogLayout(), container, false);
        LinearLayout container_main = view.findViewById(R.id.Layout_Body);

        closeButton = container_main.findViewById(R.id.Button_Close);
        View parent = inflater.inflate(R.layout.dialog_paying_for_broadcast, null);
        container_main.addView(parent);

        needPointText = parent.findViewById(R.id.Text_NeedPoint);
        havingPointText = parent.findViewById(R.id.Text_HavingPoint);

        useButton = parent.findViewById(R.id.Button_Use_Point);
        useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before closeDialog, while getActivity is still non-null, so
                // the guard in usePoint lets the call through.
                usePoint();
                closeDialog();
            }
        });

        watchAdsButton = parent.findViewById(R.id.Button_Watch_Video_Ads);
        watchAdsText = parent.findViewById(R.id.Text_Watch_Video_Ads);
        watchAdsText.setText(R.string.ac_host_create_watch_video_message);

        watchAdsButton.setEnabled(true);
        watchAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                watchAds();
                closeDialog();
            }
        });

        return view;
    }
}
