/*
 * Builds a general alert with an optional title, message and up to two buttons, all passed as
 * argument strings. The buttons only record which one was pressed and then close the dialog. The
 * caller's positive or negative listener runs later, in onDismiss, so it fires after closing
 * starts. A message resource id, set through setMessageResId, overrides the message string
 * whenever it is non-zero.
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

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class CloudAlertDialog extends BaseDialog {
    /**
     * Caller callbacks. They are not attached to the buttons directly; onDismiss invokes them,
     * passing the matching button as the view.
     */
    public View.OnClickListener positiveListener;
    public View.OnClickListener negativeListener;
    public TextView messageText;
    public Button positiveButton;
    public Button negativeButton;
    /**
     * Zero means "no resource". Any non-zero id replaces the textMessage argument, both at view
     * creation and when set later.
     */
    public int messageResId;

    /**
     * The two pressed flags are mutually exclusive. If neither is set, for example after a back
     * press, neither listener fires.
     */
    public boolean positivePressed;
    public boolean negativePressed;

    public void setPositiveListener(View.OnClickListener l) {
        positiveListener = l;
    }

    public void setNegativeListener(View.OnClickListener l) {
        negativeListener = l;
    }

    /**
     * Reuses the given fragment or creates one. Null strings are simply left out, so a missing
     * button key means that button stays in its default layout state.
     */
    public static CloudAlertDialog configure(CloudAlertDialog fragment, String title, String message, String buttonPositive, String buttonNegative) {
        if(fragment == null) {
            fragment = new CloudAlertDialog();
        }
        Bundle args = new Bundle();
        if (title != null) {
            args.putString("textTitle", title);
        }
        if (message != null) {
            args.putString("textMessage", message);
        }
        if (buttonPositive != null) {
            args.putString("buttonPositive", buttonPositive);
        }
        if (buttonNegative != null) {
            args.putString("buttonNegative", buttonNegative);
        }
        try {
            fragment.setArguments(args);
        }
        catch (IllegalStateException e) {
            if (fragment.getArguments() != null) {
                fragment.getArguments().putAll(args);
            }
        }
        return fragment;
    }

    /**
     * The two factory methods differ only in which flag they set. Both clear the opposite flag so
     * a second press replaces the first.
     */
    public View.OnClickListener createNegativeListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positivePressed = false;
                negativePressed = true;
                closeDialog();
            }
        };
    }

    public View.OnClickListener createPositiveListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positivePressed = true;
                negativePressed = false;
                closeDialog();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(Globals.getDialogLayout(), container, false);
        LinearLayout layoutBody = contentView.findViewById(R.id.Layout_Body);
        View bodyContentView = inflater.inflate(R.layout.dialog_cloud_alert, layoutBody);
        // Without arguments nothing is filled in and only the bare frame and body are returned.
        Bundle args = getArguments();
        if (args != null) {
            setTitleText(args.getString("textTitle"));
            messageText = bodyContentView.findViewById(R.id.Text_Message);

            String message = args.getString("textMessage");
            if (message != null) {
                messageText.setText(message);
            }
            // Runs after the string message, so the resource text wins when both are given.
            if (messageResId != 0) {
                messageText.setText(messageResId);
            }

            // the margin between the buttons is shown only when both buttons are present
            boolean hasBothButtons = true;
            String buttonText = args.getString("buttonPositive");
            if (buttonText != null) {
                // A button is looked up, labelled and made visible only when its text argument
                // exists. Otherwise its field stays null and is passed as null to that listener's
                // onClick.
                positiveButton = bodyContentView.findViewById(R.id.Button_Posi);
                positiveButton.setText(buttonText);
                positiveButton.setOnClickListener(createPositiveListener());
                positiveButton.setVisibility(View.VISIBLE);
            }
            else {
                hasBothButtons = false;
            }

            buttonText = args.getString("buttonNegative");
            if (buttonText != null) {
                negativeButton = bodyContentView.findViewById(R.id.Button_Nega);
                negativeButton.setText(buttonText);
                negativeButton.setOnClickListener(createNegativeListener());
                negativeButton.setVisibility(View.VISIBLE);
            }
            else {
                hasBothButtons = false;
            }
            if (hasBothButtons) {
                bodyContentView.findViewById(R.id.View_Margin).setVisibility(View.VISIBLE);
            }
        }
        return contentView;
    }

    /**
     * Works before or after the view exists. Before, it only stores the id for onCreateView.
     * After, it also updates the visible text immediately.
     */
    public void setMessageResId(int id) {
        messageResId = id;
        if (messageResId != 0 && messageText != null) {
            messageText.setText(id);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (positivePressed) {
            if (positiveListener != null) {
                positiveListener.onClick(positiveButton);
            }
        }
        else if (negativePressed) {
            if (negativeListener != null) {
                negativeListener.onClick(negativeButton);
            }
        }

        super.onDismiss(dialog);
    }
}
