/*
 * Shows the release-note string inside the shared common dialog frame. The frame's close button is
 * hidden, so only the OK button closes the dialog.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import yudo.work.saitosan.R;

public class ReleaseNoteDialog extends BaseDialog {
    
    public static ReleaseNoteDialog newInstance(Fragment parent) {
        
        ReleaseNoteDialog dlg = new ReleaseNoteDialog();
        if (parent != null) {
            dlg.setTargetFragment(parent, 0);
        }
        
        return dlg;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // frame_common_dialog supplies Layout_Body, and the release-note content is inflated
        // separately and appended to it.
        View view = inflater.inflate(R.layout.frame_common_dialog, container, false);
        LinearLayout container_main = view.findViewById(R.id.Layout_Body);
        
        View close_button = view.findViewById(R.id.Button_Close);
        if (close_button != null) {
            // Checked for null because the frame layout may lack this button.
            close_button.setVisibility(View.GONE);
        }

        // With a null parent, dialog_release_note is inflated without its root layout params;
        // addView then attaches it with default ones.
        View parent = inflater.inflate(R.layout.dialog_release_note, null);
        container_main.addView(parent);
        
        TextView message_view = parent.findViewById(R.id.Text_Message);
        // The text comes from a string resource, not from arguments, so every instance shows the
        // same note.
        message_view.setText(getString(R.string.release_note));

        View button_ok = parent.findViewById(R.id.Button_Ok);
        button_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                closeDialog();
            }
        });

        return view;
    }

}
