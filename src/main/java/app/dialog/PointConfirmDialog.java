/*
 * Confirms spending points on a chip message, comparing the required points with the logged-in
 * user's total. Parameters travel as one Serializable ConfirmParams in the arguments. onCreateView
 * wires the views, and onActivityCreated then unpacks the parameters and calls refreshPoints. That
 * shows either a Send button or a Buy Points button with the shortfall. Each action notifies the
 * listener, if the activity is still present, and then closes the dialog.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.ChipItem;
import app.model.UserProfile;
import app.model2.BitmapItem;

import java.io.Serializable;
import java.util.ArrayList;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.view.ChipsIconNumberViewCenter;

public class PointConfirmDialog extends BaseDialog {
    /**
     * Null until onActivityCreated reads the arguments, and refreshPoints relies on it being set.
     */
    public ConfirmParams params;
    public Button sendButton;
    public Button buyPointButton;
    public TextView notEnoughText;
    public TextView needPointText;
    public TextView havingPointText;
    public View notEnoughView;
    public ChipsIconNumberViewCenter chipsView;

    public PointActionListener listener;

    public void setListener(PointActionListener l) {
        listener = l;
    }

    public static PointConfirmDialog newInstance(ArrayList<BitmapItem> chips, ArrayList<ChipItem> chipItems, int chipPoint) {
        PointConfirmDialog dialog = new PointConfirmDialog();
        Bundle args = new Bundle();
        ConfirmParams params = new ConfirmParams();
        params.requiredPoints = chipPoint;
        params.chips = chips;
        params.items = chipItems;
        args.putSerializable("KEY_PARAM", params);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Needs both params and the views found in onCreateView, and it reads the user from
     * application each time, so calling it again picks up a changed balance. On equal points the
     * Send button is shown.
     */
    public final void refreshPoints() {
        UserProfile user = application.getLoginUser();
        int needPoints = params.requiredPoints;
        int havingPointTotal = user.getTotalPoints();

        chipsView.setChipDatas(params.chips);
        chipsView.showCountItems(params.items);

        needPointText.setText(Integer.toString(needPoints));
        havingPointText.setText(Integer.toString(havingPointTotal));
        if (needPoints <= havingPointTotal) {
            sendButton.setVisibility(View.VISIBLE);
            buyPointButton.setVisibility(View.GONE);
            notEnoughView.setVisibility(View.GONE);
        }
        else {
            sendButton.setVisibility(View.GONE);
            buyPointButton.setVisibility(View.VISIBLE);
            notEnoughView.setVisibility(View.VISIBLE);
            // For example, needing 30 points while holding 20 shows 10 here, along with the buy
            // button.
            notEnoughText.setText(Integer.toString(needPoints - havingPointTotal));
        }
    }

    /**
     * Returns silently once the fragment has no activity, so the listener is only called while the
     * dialog is attached.
     */
    public final void notifySend() {
        if (getActivity() == null) {
            return;
        }
        if (listener != null) {
            listener.notifySend();
        }
    }

    public final void notifyBuy() {
        if (getActivity() == null) {
            return;
        }
        if (listener != null) {
            listener.notifyBuy();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments nothing is displayed, since params stays null and refreshPoints is
        // skipped.
        if (bundle == null) {
            return;
        }

        params = (ConfirmParams) bundle.getSerializable("KEY_PARAM");
        refreshPoints();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(Globals.getDialogLayout(), container, false);
        LinearLayout bodyContainer = contentView.findViewById(R.id.Layout_Body);
        // The close button is found inside the frame's body container before the content is added,
        // and it is hidden so only Send, Buy or Cancel close the dialog.
        bodyContainer.findViewById(R.id.Button_Close).setVisibility(View.GONE);
        View bodyContent = inflater.inflate(R.layout.dialog_chip_message_confirm, null);
        bodyContainer.addView(bodyContent);

        chipsView = bodyContent.findViewById(R.id.ChipsNumberView);
        needPointText = bodyContent.findViewById(R.id.Text_NeedPoint);
        havingPointText = bodyContent.findViewById(R.id.Text_HavingPoint);
        notEnoughText = bodyContent.findViewById(R.id.Text_NotEnoughtPoint);
        notEnoughView = bodyContent.findViewById(R.id.View_NotEnoughPoint);

        sendButton = bodyContent.findViewById(R.id.Button_Send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is notified before closing, while getActivity is still non-null, so
                // notifySend passes its check.
                notifySend();
                closeDialog();
            }
        });

        buyPointButton = bodyContent.findViewById(R.id.Button_BuyPoint);
        buyPointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyBuy();
                closeDialog();
            }
        });

        bodyContent.findViewById(R.id.Button_Cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without calling the listener.
                closeDialog();
            }
        });
        return contentView;
    }

    public interface PointActionListener {
        void notifySend();
        void notifyBuy();
    }

    /**
     * Implements Serializable so it can be stored with putSerializable. Its lists go into the
     * Bundle along with it.
     */
    public static class ConfirmParams implements Serializable {
        public ArrayList<BitmapItem> chips;
        public ArrayList<ChipItem> items;
        /**
         * Compared with the user's total in refreshPoints; it is also what the need-points label
         * shows.
         */
        public int requiredPoints;
    }
}
