/*
 * Supplies a DialogFragment base that builds shared per-dialog state in onCreate: the application
 * object, a Handler, the app's SharedPreferences and an empty JsonClient slot. Once the activity
 * exists, it sizes the window and wires any close button. Showing and closing go through
 * DialogHelper rather than the fragment's own show and dismiss. A request stored in the request
 * field is cancelled and cleared on every pause. An optional dismiss listener is told about the
 * dismiss before the framework's own handling runs.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.net.JsonClient;
import app.util.AnalyticsHelper;
import app.util.DialogHelper;

import yudo.work.saitosan.R;
import yudo.work.saitosan.SaitoApplication;

public class BaseDialogFragment extends DialogFragment {

    /**
     * Called from onDismiss before super.onDismiss; null means nobody is notified.
     */
    public DialogInterface.OnDismissListener dismissListener;
    public SaitoApplication app;
    public Handler handler;
    public SharedPreferences prefs;
    /**
     * Set to null in onCreate; onPause cancels and clears whatever a subclass stores here.
     */
    public JsonClient request;
    
    public void closeDialog() {
        DialogHelper.dismissSafely(this);
    }

    public void showDialog(FragmentManager manager) {
        DialogHelper.showSafely(this, manager, null);
    }
    
    /**
     * The tag is passed through to DialogHelper.showSafely; showDialog is the same call with a
     * null tag.
     */
    public void showDialogWithTag(FragmentManager manager, String tag) {
        DialogHelper.showSafely(this, manager, tag);
    }
    
    public void setDismissListener(DialogInterface.OnDismissListener listener) {

        this.dismissListener = listener;
    }

    // callbacks
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        
        // getView is null when no view came from onCreateView, and the close-button wiring is then
        // skipped.
        View view = getView();
        if (view != null) {
            // Any layout with an element whose id is Button_Close closes the dialog on click
            // without extra code in the subclass.
            View open = view.findViewById(R.id.Button_Close);
            if (open != null) {
                open.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        closeDialog();
                    }
                });
            }
        }
        
        Dialog dlg = getDialog();
        if (dlg != null) {
            Window win = dlg.getWindow();
            // Makes the window span the full width while its height follows the content.
            win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.app = (SaitoApplication) getActivity().getApplication();
        this.request = null;
        this.handler = new Handler();
        // Mode 0 is Context.MODE_PRIVATE; the file name comes from the preferences string
        // resource.
        this.prefs = getActivity().getSharedPreferences(getString(R.string.preferences), 0);
        AnalyticsHelper.trackFragmentScreen(this);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        Window window = dlg.getWindow();
        // The no-title feature has to be requested before content is added, so it is set on the
        // freshly created dialog here.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent background lets the layout's own shape show in place of the default dialog
        // frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        return dlg;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {

        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {

        // Cancelling here stops a pending reply from reaching the dialog after it leaves the
        // foreground, and clearing the field leaves the slot empty.
        if (request != null) {
            request.cancel();
            request = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

}
