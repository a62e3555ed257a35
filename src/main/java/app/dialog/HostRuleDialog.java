/*
 * Shows a host-rules sheet on which the user must tick a checkbox before the confirm button
 * becomes usable. The checkbox toggles checked and calls refreshViews, which swaps the box image
 * and enables or dims the confirm button. Confirming sets confirmPressed and closes the dialog.
 * onDismiss calls onAgreed only when the dialog was both confirmed and checked.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import yudo.work.saitosan.R;

public class HostRuleDialog extends BaseDialogFragment {
    /**
     * Starts false on every new instance, so the confirm button is initially disabled.
     */
    public boolean checked = false;
    public boolean confirmPressed = false;
    public AgreeListener listener;
    public ImageButton checkButton;
    public Button confirmButton;

    public void setListener(AgreeListener l) {
        listener = l;
    }

    public static HostRuleDialog newInstance() {
        HostRuleDialog dialog = new HostRuleDialog();
        return dialog;
    }

    /**
     * Needs checkButton and confirmButton, so it must only run after onCreateView has found them.
     */
    public final void refreshViews() {
        // checked / unchecked box drawables
        checkButton.setImageResource(checked ? 2131231369 : 2131231368);
        if (checked) {
            confirmButton.setAlpha(1.0f);
            confirmButton.setEnabled(true);
        }
        else {
            // Half alpha together with the disabled state shows that confirmation is unavailable
            // until the box is ticked.
            confirmButton.setAlpha(0.5f);
            confirmButton.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_karaoke_host_rule, container, false);

        checkButton = contentView.findViewById(R.id.Button_Confirm_Check);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checked = !checked;
                refreshViews();
            }
        });

        confirmButton = contentView.findViewById(R.id.Button_Confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmPressed = true;
                closeDialog();
            }
        });

        refreshViews();
        return contentView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Requiring checked as well guards against confirmPressed being set while the box was
        // unticked.
        if (confirmPressed && checked && listener != null) {
            listener.onAgreed();
        }
        super.onDismiss(dialog);
    }

    public interface AgreeListener {
        void onAgreed();
    }
}
