package lib.app.main.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dialog.BaseDialog;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

/**
 * Guide to the live screens, shown from the live list and when a broadcast starts. It carries the
 * guide text and is closed with its close button.
 */
public class GuideDialog extends BaseDialog {

    public static GuideDialog getInstance() {
        return new GuideDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(Globals.getDialogLayout(), container, false);
        TextView messageText = new TextView(getActivity());
        messageText.setText(R.string.live_guide_message);
        ((ViewGroup) contentView.findViewById(R.id.Layout_Body)).addView(messageText);
        showCloseButton();
        return contentView;
    }
}
