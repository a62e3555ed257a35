/*
 * Shows a non-cancellable dialog that plays a GetItemAnimationView built from a title resource, an
 * icon URL and a message. These three values arrive through fragment arguments. The animation is
 * stopped on pause and on dismiss, and is loaded again on every resume. When it finishes, the
 * listener's onComplete runs if one is set; otherwise the dialog closes itself.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import yudo.work.saitosan.R;
import yudo.work.saitosan.legacy.GetItemAnimationView;

public class GetItemBonusDialog extends BaseDialog {
    
    private GetItemAnimationView animationView;
    /**
     * When set, the listener decides what happens after the animation, and the dialog does not
     * close on its own.
     */
    public GetItemBonusListener listener;
    
    public static GetItemBonusDialog newInstance(Fragment fragment, int titleResId, String iconUrl, String message) {
        
        GetItemBonusDialog dlg = new GetItemBonusDialog();
        // A null fragment leaves no target set.
        if (fragment != null) {
            dlg.setTargetFragment(fragment, 0);
        }

        Bundle args = new Bundle();
        args.putInt("KEY_TITLE_RES_ID", titleResId);
        args.putString("KEY_ICON_URL", iconUrl);
        args.putString("KEY_MESSAGE", message);
        dlg.setArguments(args);
        
        return dlg;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        
        super.onActivityCreated(savedInstanceState);
        // Back presses and outside taps are ignored, so only the animation's end or the listener
        // can finish the dialog.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so layout params on the root element are not applied.
        View view = inflater.inflate(R.layout.dialog_get_item_bonus, null);
        animationView = view.findViewById(R.id.GetItemAnimationView);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // animationView is assigned in onCreateView. Stopping it here and in onPause keeps the
        // animation from running while the dialog is away.
        animationView.stop();
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {

        animationView.stop();
        super.onPause();
    }

    @Override
    public void onResume() {
        
        super.onResume();
        
        Bundle args = getArguments();
        int titleResId = args.getInt("KEY_TITLE_RES_ID");
        String iconUrl = args.getString("KEY_ICON_URL");
        String msg = args.getString("KEY_MESSAGE");

        // Stopping before loading means a resume after a pause starts the animation again from the
        // arguments instead of starting a second run.
        animationView.stop();
        animationView.loadAnimation(titleResId, iconUrl, msg, new GetItemAnimationView.AnimationListener() {
            @Override
            public void onFinished() {
                if (listener != null) {
                    listener.onComplete();
                } else {
                    closeDialog();
                }
            }
        });
    }
    
    public interface GetItemBonusListener {
        void onComplete();
    }
    
}
