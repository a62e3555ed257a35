/*
 * Confirmation dialog for switching to a named account: it shows the name inside the shared dialog
 * frame and calls the completion listener on dismiss only if the Confirm button closed it.
 * Dismissing any other way leaves confirmed false, so nothing runs.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ad.listener.CompleteListener;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class ConfirmSwitchDialog extends BaseDialog {
    public CompleteListener completionListener;
    public boolean confirmed;
    public String accountName;

    public static ConfirmSwitchDialog newInstance(Fragment target, String accountName, CompleteListener completionListener) {
        ConfirmSwitchDialog frag = new ConfirmSwitchDialog();
        if (target != null) {
            frag.setTargetFragment(target, 0);
        }
        frag.accountName = accountName;
        frag.completionListener = completionListener;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The common frame comes from Globals.getDialogLayout(), and this dialog's body is added
        // into the frame's Layout_Body container.
        View root = inflater.inflate(Globals.getDialogLayout(), container, false);
        LinearLayout container1 = root.findViewById(R.id.Layout_Body);

        View view = inflater.inflate(R.layout.dialog_switch_unauth_acc_confirm, null);
        container1.addView(view);

        // The account name fills the format string, and Text_Name is looked up from root, which
        // now includes the added body.
        String s = String.format(getString(R.string.switch_unauth_acc_confirm_msg_1), accountName);
        TextView textView = root.findViewById(R.id.Text_Name);
        textView.setText(s);

        // Reset each time the view is built, so only a tap on this view's Confirm button counts.
        confirmed = false;

        view.findViewById(R.id.Button_Confirm).setOnClickListener(view1 -> {
            confirmed = true;
            closeDialog();
        });
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (completionListener != null && confirmed) {
            completionListener.onComplete();
        }
        super.onDismiss(dialog);
    }
}
