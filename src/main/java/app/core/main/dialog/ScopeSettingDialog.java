/*
 * Builds the scope explanation dialog's body: newInstance makes a dialog with no arguments, and
 * onCreateView inflates the layout Globals.getDialogLayout names and adds one text view to it with
 * the public, friends and private scope labels taken from string resources.
 */
package app.core.main.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.BaseDialog;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

/**
 * Explains the three public scope values a profile item can take (public, friends, private).
 */
public class ScopeSettingDialog extends BaseDialog {

    public static ScopeSettingDialog newInstance() {
        return new ScopeSettingDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain Layout_Body; otherwise parent is null and addView
        // throws.
        View v = inflater.inflate(Globals.getDialogLayout(), container, false);

        LinearLayout parent = v.findViewById(R.id.Layout_Body);
        showCloseButton();

        // One line per scope value, in the order 0, 1, 2.
        TextView text = new TextView(getActivity());
        // The three labels go into a single TextView joined by newlines, not into three views.
        text.setText(getString(R.string.setting_scope_public) + "\n"
                + getString(R.string.setting_scope_friend) + "\n"
                + getString(R.string.setting_scope_private));
        parent.addView(text);
        return v;
    }
}
