/*
 * Shows a hint built entirely in onCreateDialog from the register-member hint layout, with one
 * confirm button that closes it. The dialog has no title bar and a transparent window background,
 * and can be tied to a target fragment.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.Fragment;

import yudo.work.saitosan.R;

public class RegisterHintDialog extends BaseDialog {
    
    public static RegisterHintDialog newInstance(Fragment fragment) {
        
        RegisterHintDialog dlg = new RegisterHintDialog();
        if (fragment != null) {
            dlg.setTargetFragment(fragment, 0);
        }
        
        return dlg;
    }
    
    // event handlers
    private void dismissHint() {

        closeDialog();
    }

    // callbacks
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The layout is inflated here and set directly on a new Dialog, so the whole dialog comes
        // from this method.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View container = inflater.inflate(R.layout.dialog_register_member_hint, null);
        container.findViewById(R.id.Button_Confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismissHint();
            }
        });
        
        // A fresh Dialog is built instead of calling super.onCreateDialog, so the no-title and
        // transparent settings are applied here.
        Dialog dlg = new Dialog(getActivity());
        Window window = dlg.getWindow();
        // requestFeature must come before setContentView, which is why the content is set last.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.setContentView(container);

        return dlg;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
    }
}
