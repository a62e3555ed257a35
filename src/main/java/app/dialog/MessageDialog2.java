/*
 * Message dialog with a title, a message, an OK button and a close button. The completion listener
 * runs on dismiss only if OK was pressed. newInstance stores the texts in fields, and onCreateView
 * copies them into the views. The close button dismisses without setting confirmed, so the
 * listener is skipped.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.ad.listener.CompleteListener;
import app.log.CommonUtils;

import yudo.work.saitosan.R;

public class MessageDialog2 extends BaseDialogFragment {
    public String title;
    public String message;
    public String okText;
    public boolean confirmed;
    public CompleteListener completionListener;

    public static MessageDialog2 newInstance(String title, String message, String okText) {
        MessageDialog2 frag = new MessageDialog2();
        frag.setContent(title, message, okText);
        return frag;
    }

    /**
     * Only stores the texts. It has to be called before the view is created, because onCreateView
     * reads them once.
     */
    public void setContent(String title, String message, String okText) {
        this.title = title;
        this.message = message;
        this.okText = okText;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_karaoke_sliver_message, container, false);
        ((TextView) root.findViewById(R.id.Text_Title)).setText(title);
        ((TextView) root.findViewById(R.id.Text_Message)).setText(message);
        // An empty okText is replaced by the katakana OK string, and the field keeps that value
        // afterwards.
        if (CommonUtils.isEmpty(okText)) {
            okText = getString(R.string.ok_katakana);
        }
        root.findViewById(R.id.Button_Close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isAdded guards against a tap that arrives after the fragment has been removed.
                if (isAdded()) {
                    closeDialog();
                }
            }
        });
        Button button = root.findViewById(R.id.Button_Ok);
        if (CommonUtils.isNotEmpty(okText)) {
            button.setText(okText);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks this dismiss as a confirmation so onDismiss calls the listener.
                    confirmed = true;
                    closeDialog();
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (confirmed && completionListener != null) {
            completionListener.onComplete();
        }
        super.onDismiss(dialog);
    }
}
