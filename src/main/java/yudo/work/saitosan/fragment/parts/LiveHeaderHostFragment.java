/*
 * Header for the broadcasting host: the back button becomes a stop button that asks for
 * confirmation before ending the broadcast, and the report button is hidden. Confirming calls
 * onStopConfirmed before the dialog closes.
 */
package yudo.work.saitosan.fragment.parts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import app.dialog.CloudAlertDialog;
import app.home.PlayerHeaderFragment;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.LiveHostFragment;

public class LiveHeaderHostFragment extends PlayerHeaderFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        ImageButton button = root.findViewById(R.id.Button_Back);
        button.setImageResource(R.drawable.button_stop);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                final CloudAlertDialog dialog;

                dialog = CloudAlertDialog.configure(new CloudAlertDialog(), null,
                    getString(R.string.ac_stop_check), getString(R.string.ac_stop), getString(R.string.cancel));

                dialog.setPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        onStopConfirmed();
                        dialog.closeDialog();
                    }
                });

                dialog.showDialog(getFragmentManager(), null);
            }
        });

        // INVISIBLE keeps the button's layout space, unlike GONE.
        root.findViewById(R.id.Button_Report).setVisibility(View.INVISIBLE);

        return root;
    }

    /**
     * Acts only when nested inside LiveHostFragment, where it releases the room and hides the stop
     * button so it cannot be pressed again. Under any other parent nothing happens.
     */
    public void onStopConfirmed()
    {
        Fragment fragment = getParentFragment();
        if (fragment instanceof LiveHostFragment) {
            ((LiveHostFragment) fragment).releaseRoom();
            getView().findViewById(R.id.Button_Back).setVisibility(View.INVISIBLE);
        }
    }
}
