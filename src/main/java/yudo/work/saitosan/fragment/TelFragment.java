/*
 * Hosts three child screens: public, keypad and history. Each screen is switched in by a tab
 * button, with one child fragment shown at a time in a single container.
 */
package yudo.work.saitosan.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.log2.Logger;

import app.fragment.live.TelHistoryFragment;
import app.fragment.live.UserActionFragment;
import app.home.TelKeypadFragment;
import app.home.TelPublicFragment;

import yudo.work.saitosan.R;

public class TelFragment extends UserActionFragment {
    public enum TelPage {
        Public,
        Keypad,
        History,
    }

    public ImageButton publicButton;
    public ImageButton keypadButton;
    public ImageButton historyButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tel, container, false);
        publicButton = (ImageButton) v.findViewById(R.id.Button_Public);
        publicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(TelPage.Public);
            }
        });
        keypadButton = (ImageButton) v.findViewById(R.id.Button_Keypad);
        keypadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(TelPage.Keypad);
            }
        });
        historyButton = (ImageButton) v.findViewById(R.id.Button_History);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(TelPage.History);
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Clears the app-wide new-call flag when this screen comes up, both before and after the
        // first tab is shown.
        app.setHasNewCall(false);
        showTab(TelPage.Public);
        app.setHasNewCall(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public final void showTab(TelPage page) {
        // The button for the page being shown is disabled, so tapping the current tab cannot start
        // the same switch again.
        publicButton.setEnabled(page != TelPage.Public);
        keypadButton.setEnabled(page != TelPage.Keypad);
        historyButton.setEnabled(page != TelPage.History);
        // The enum name (e.g. "Keypad") is the fragment tag. An existing child with that tag is
        // reused, and a new one is created only when the lookup returns null.
        String tag = page.toString();
        Logger.log(this.tag, tag);
        Fragment child = getChildFragmentManager().findFragmentByTag(tag);
        if (null == child) {
            switch (page) {
                // `default` falls through to `Public`, so any unlisted page shows the public
                // screen.
                default:
                case Public:
                    child = new TelPublicFragment();
                    break;
                case Keypad:
                    child = new TelKeypadFragment();
                    break;
                case History:
                    child = new TelHistoryFragment();
                    break;
            }
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // `replace` removes whatever child is in the container before adding this one under its
        // tag.
        transaction.replace(R.id.Fragment_Child, child, tag);
        transaction.commit();
    }
}
