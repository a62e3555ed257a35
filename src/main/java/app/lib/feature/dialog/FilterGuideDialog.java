/*
 * Builds the filter guide dialog in two steps: onCreateView inflates the shared dialog layout and
 * adds one text view with the guide message to its Layout_Body, then onActivityCreated, which runs
 * after the view exists, shows the close button and sets the title.
 */
package app.lib.feature.dialog;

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
 * One-time note on the matching filter, shown over the filter dialog the first time it opens.
 */
public class FilterGuideDialog extends BaseDialog {

    public static FilterGuideDialog newInstance() {
        return new FilterGuideDialog();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Fragment requires this super call and throws SuperNotCalledException if it is skipped.
        super.onActivityCreated(savedInstanceState);
        showCloseButton();
        setTitleText(getString(R.string.user_filter_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(Globals.getDialogLayout(), container, false);
        // The guide text is added here, so the dialog layout must contain Layout_Body or addView
        // throws.
        LinearLayout bodyContainer = contentView.findViewById(R.id.Layout_Body);
        TextView guideText = new TextView(getActivity());
        guideText.setText(R.string.user_filter_guide_message);
        bodyContainer.addView(guideText);
        return contentView;
    }
}
