/*
 * Shows a message with up to two labelled buttons and a close button. The texts and listeners are
 * held in plain fields, not in the fragment arguments. A button press stores that button's
 * listener in pendingListener and closes the dialog. onDismiss runs the stored listener, so only
 * the pressed button's callback fires, and only once the dialog is closing.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.ad.listener.CompleteListener;
import app.log.CommonUtils;

import yudo.work.saitosan.R;

public class MessageDialog extends BaseDialogFragment {
    public CompleteListener leftListener;
    public CompleteListener rightListener;
    /**
     * Chosen by the last button pressed. It is null after the close button or any other dismissal,
     * so nothing is called then.
     */
    public CompleteListener pendingListener;
    public String message;
    public String leftText;
    public String rightText;

    public void setLeftListener(CompleteListener l) {
        leftListener = l;
    }

    public void setRightListener(CompleteListener l) {
        rightListener = l;
    }

    public void setListeners(CompleteListener l, CompleteListener r) {
        leftListener = l;
        rightListener = r;
    }

    public void setTexts(String message, String left, String right) {
        this.message = message;
        leftText = left;
        rightText = right;
    }

    public static MessageDialog newInstance(String message) {
        // Passing no button texts leads onCreateView to supply a single left button labelled with
        // the ok string, which has no listener unless one is set.
        return newInstanceWithButtons(message, null, null);
    }

    public static MessageDialog newInstanceWithButtons(String message, String okText, String cancelText) {
        MessageDialog dialog = new MessageDialog();
        // okText becomes the left button and cancelText the right one.
        dialog.setTexts(message, okText, cancelText);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_karaoke_message, container, false);

        TextView messageText = contentView.findViewById(R.id.Text_Message);
        messageText.setText(message);

        // A dialog always gets at least one action button; this replaces the left text only when
        // both texts are empty.
        if (CommonUtils.isEmpty(leftText) && CommonUtils.isEmpty(rightText)) {
            leftText = getString(R.string.ok);
        }

        contentView.findViewById(R.id.Button_Close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips closing if the fragment has already been detached, for example after a
                // quick second tap.
                if (isAdded()) {
                    closeDialog();
                }
            }
        });

        Button leftButton = contentView.findViewById(R.id.Button_Left);
        if (CommonUtils.isNotEmpty(leftText)) {
            leftButton.setText(leftText);
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pendingListener = leftListener;
                    closeDialog();
                }
            });
        }
        else {
            // A button without text is removed from the layout, not just made invisible.
            leftButton.setVisibility(View.GONE);
        }

        Button rightButton = contentView.findViewById(R.id.Button_Right);
        if (CommonUtils.isNotEmpty(rightText)) {
            rightButton.setText(rightText);
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pendingListener = rightListener;
                    closeDialog();
                }
            });
        }
        else {
            rightButton.setVisibility(View.GONE);
        }

        // Cleared on each view creation so a listener chosen for an earlier view is not replayed.
        pendingListener = null;
        return contentView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (pendingListener != null) {
            pendingListener.onComplete();
        }
        super.onDismiss(dialog);
    }
}
