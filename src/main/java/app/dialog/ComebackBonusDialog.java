/*
 * Shows how many chips a comeback bonus granted, in a dialog that only its OK button can close.
 * newInstance puts the count in the arguments, and onCreateView formats it into the text view.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import yudo.work.saitosan.R;

public class ComebackBonusDialog extends BaseDialog {
    public static ComebackBonusDialog newInstance(@Nullable Fragment target, int chipCount) {
        final ComebackBonusDialog dialog = new ComebackBonusDialog();
        // The target fragment is optional; when one is given it is set with request code 0.
        if(target != null)
            dialog.setTargetFragment(target, 0);
        final Bundle args = new Bundle();
        // The int is stored as a Serializable Integer, and getInt in onCreateView still reads it
        // back as the same number.
        args.putSerializable("KEY_CHIP_COUNT", chipCount);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Back press and outside taps cannot dismiss the dialog, so the OK button is the only
        // exit.
        setCancelable(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.dialog_comeback_bonus, null);
        root.findViewById(R.id.Button_Ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        // Falls back to 0 when the key is absent, and the text then shows a count of 0.
        final int chipCount = getArguments().getInt("KEY_CHIP_COUNT", 0);
        final TextView chipCountText = root.findViewById(R.id.Text_ChipCount);
        chipCountText.setText(String.format(getString(R.string.comeback_bonus_count), chipCount));

        return root;
    }
}
