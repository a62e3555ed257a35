/*
 * Asks the user to tick a check button before a live session starts. The start button stays
 * disabled until the tick is on, and it only closes the dialog. The listener runs from onDismiss
 * when confirmed is true at that moment, whichever way the dialog was closed.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

// region class LiveStartConfirmDialog

public class LiveStartConfirmDialog extends BaseDialog {
    
    /**
     * Toggled by the check button, reset to false in onCreateView, and read in onDismiss.
     */
    public boolean confirmed; 
    
    public Button startButton;
    
    public StartConfirmListener listener;
    
    /**
     * When a fragment is given it becomes the target with request code 0.
     */
    public static LiveStartConfirmDialog newInstance(Fragment targetDialog) {
        
        LiveStartConfirmDialog dialog = new LiveStartConfirmDialog();
        
        if (targetDialog != null) {
            
            dialog.setTargetFragment(targetDialog, 0);
        }
        
        return dialog;
    }
    
    public void setListener(StartConfirmListener listener) {
        
        this.listener = listener;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        
        super.onActivityCreated(savedInstanceState);
        
        this.showCloseButton();
        this.setTitleText(this.getString(R.string.ac_host_create_confirm_title));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View rootView = inflater.inflate(Globals.getDialogLayout(), container, false);
        LinearLayout bodyLayout = rootView.findViewById(R.id.Layout_Body);
        View customView = inflater.inflate(R.layout.dialog_live_start_confirm, null);
        
        bodyLayout.addView(customView);
        
        this.startButton = customView.findViewById(R.id.Button_Start);
        // Start only dismisses; the confirmation reaches the listener through onDismiss.
        this.startButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                closeDialog();
            }
        });
        
        final ImageButton confirmCheck = customView.findViewById(R.id.Button_Confirm_Check);
        
        confirmCheck.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // Each tap flips the flag, and the icon and start button's enabled state follow
                // it, so they stay in step.
                confirmed = !confirmed;
                confirmCheck.setImageResource(confirmed ? R.drawable.check_ok : R.drawable.check_ng);
                startButton.setEnabled(confirmed);
            }
        });
        
        // Every new view starts unconfirmed with start disabled.
        confirmed = false;
        this.startButton.setEnabled(false);
        
        return rootView;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {

        // The listener runs before super.onDismiss, and only if a listener was set and the box is
        // ticked.
        if (this.listener != null && this.confirmed)
        {
            this.listener.onConfirmed();
        }

        super.onDismiss(dialog);
    }
    
    @Override
    public void onResume() {
        
        super.onResume();
    }
    
    // region [Interface] StartConfirmListener
    
    public interface StartConfirmListener {
        
        void onConfirmed();
    }
    
    // endregion
}

// endregion
