/*
 * Shows an app-update prompt inside the shared dialog frame, offering Download and, unless the
 * update is forced, Skip. The force flag travels in the fragment arguments. A click records the
 * choice in downloadChosen and closes the dialog. onDismiss then reports that choice to the
 * listener as exactly one of onDownload or onSkip.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

/**
 * The close button is hidden and the dialog is not cancelable, so the Download and Skip buttons
 * are the intended ways out.
 */
public class AppUpdateDialog extends BaseDialog {
    /**
     * Set true only by the Download button; any other dismissal is reported as a skip.
     */
    public boolean downloadChosen;
    public UpdateChoiceListener listener;

    public void setListener(UpdateChoiceListener l) {
        listener = l;
    }

    public static AppUpdateDialog newInstance(Fragment targetFragment, boolean forceUpdate) {
        AppUpdateDialog dialog = new AppUpdateDialog();
        if (targetFragment != null) {
            dialog.setTargetFragment(targetFragment, 0);
        }

        Bundle args = new Bundle();
        // Stored as a serialized Boolean; onCreateView reads it back with getBoolean and defaults
        // to false when the key is absent.
        args.putSerializable("KEY_FORCE_UPDATE", forceUpdate);

        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(Globals.getDialogLayout(), container, false);
        LinearLayout bodyContainer = contentView.findViewById(R.id.Layout_Body);

        // The frame layout may lack a close button, hence the null check before hiding it.
        View closeButton = contentView.findViewById(R.id.Button_Close);
        if (closeButton != null) {
            closeButton.setVisibility(View.GONE);
        }

        View bodyContent = inflater.inflate(R.layout.dialog_app_update, bodyContainer);
        bodyContent.findViewById(R.id.Button_Download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadChosen = true;
                closeDialog();
            }
        });
        bodyContent.findViewById(R.id.Button_Skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        // When forced, the whole Skip row is hidden, leaving Download as the only button.
        boolean forceUpdate = getArguments().getBoolean("KEY_FORCE_UPDATE", false);
        if (forceUpdate) {
            bodyContent.findViewById(R.id.Layout_Skip).setVisibility(View.GONE);
        }
        setCancelable(false);
        // Reset on every view creation so a rebuilt view does not carry over an earlier choice.
        downloadChosen = false;
        return contentView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // With no listener set, dismissal passes straight to the superclass and the choice is
        // dropped.
        if (listener != null) {
            if (downloadChosen) {
                listener.onDownload();
            }
            else {
                listener.onSkip();
            }
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public interface UpdateChoiceListener {
        void onDownload();
        void onSkip();
    }
}
