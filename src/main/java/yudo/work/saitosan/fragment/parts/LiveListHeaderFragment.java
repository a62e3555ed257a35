/*
 * Live list header that inflates its own layout and wires the back and profile buttons to the
 * inherited listeners.
 */
package yudo.work.saitosan.fragment.parts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import yudo.work.saitosan.R;

public class LiveListHeaderFragment extends HeaderFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_live_list_header, container, false);

        // The listener values are read here, so assigning the fields after the view exists does
        // not change the buttons.
        root.findViewById(R.id.Button_Back).setOnClickListener(backClickListener);
        root.findViewById(R.id.Button_Profile).setOnClickListener(profileClickListener);

        return root;
    }
}
