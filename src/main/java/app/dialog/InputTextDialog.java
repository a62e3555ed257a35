/*
 * Prompts for one line of text under a message passed in the arguments. The OK button trims the
 * input, hands it to the listener and dismisses the dialog. The dialog has no onDismiss hook, so
 * closing it any other way sends nothing.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import yudo.work.saitosan.R;

public class InputTextDialog extends BaseDialogFragment {
    public TextInputListener listener;
    public EditText inputText;

    public void setListener(TextInputListener l) {
        listener = l;
    }

    public static InputTextDialog newInstance(Fragment targetFragment, String message) {
        InputTextDialog dialog = new InputTextDialog();
        if (targetFragment != null) {
            dialog.setTargetFragment(targetFragment, 0);
        }

        Bundle args = new Bundle();
        args.putString("KEY_MESSAGE", message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_karaoke_input_text, container, false);

        inputText = contentView.findViewById(R.id.Input_Text);
        // Cleared on every view creation, so text typed before the view is recreated is not kept.
        inputText.setText("");

        TextView messageText = contentView.findViewById(R.id.Text_Message);
        // If no message was supplied, getString returns null and the text view shows nothing.
        messageText.setText(getArguments().getString("KEY_MESSAGE"));

        contentView.findViewById(R.id.Button_Ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitText();
            }
        });
        return contentView;
    }

    /**
     * Surrounding whitespace is removed, so input of only spaces arrives as an empty string. The
     * listener runs before dismiss is called.
     */
    public final void submitText() {
        String text = inputText.getText().toString().trim();
        if (listener != null) {
            listener.onTextSubmitted(text);
        }
        this.dismiss();
    }

    public interface TextInputListener {
        void onTextSubmitted(String text);
    }
}
