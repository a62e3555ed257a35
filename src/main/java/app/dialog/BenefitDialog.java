/*
 * Shows a title-less dialog on a transparent window with a title image, a title text, a benefit
 * text, and FAQ and OK buttons. newInstance stores the three strings in the arguments bundle under
 * fixed keys, and onCreateDialog reads them back from getArguments, so the keys in both methods
 * must match exactly. The title image comes from MvpResultDialog.getTitleImageResource, not from
 * the arguments.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import yudo.work.saitosan.R;

/**
 * MVP特典ダイアログ.
 */
public class BenefitDialog extends BaseDialog {

    /**
     * インスタンス生成.
     *
     * @param targetFragment  ターゲットフラグメント
     * @param title     タイトル
     * @param benefit   特典
     * @param faqUrl    FAQ URL
     */
    public static BenefitDialog newInstance(Fragment targetFragment, String title, String benefit, String faqUrl) {

        // A null target fragment is allowed and leaves no target set; MvpResultDialog passes null
        // here.
        BenefitDialog dialog = new BenefitDialog();
        if (targetFragment != null) {
            dialog.setTargetFragment(targetFragment, 0);
        }

        // The strings go into the arguments bundle so onCreateDialog can read them back even after
        // the system recreates the fragment. Null strings are stored as null.
        Bundle args = new Bundle();
        args.putString("KEY_TITLE", title);
        args.putString("KEY_BENEFIT", benefit);
        args.putString("KEY_FAQ_URL", faqUrl);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Dialogの生成.
     *
     * @param savedInstanceState  保存された情報
     * @return 生成されたダイアログ
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Bundle args = getArguments();

        // Declared final because the FAQ click listener below captures it.
        final String faqUrl = args.getString("KEY_FAQ_URL");

        // Inflated with a null parent because the view is handed to the Dialog through
        // setContentView rather than attached to a container.
        View dialogView = layoutInflater.inflate(R.layout.dialog_mvp_benefit, null);
        ((ImageView)dialogView.findViewById(R.id.Image_Title)).setImageResource(MvpResultDialog.getTitleImageResource());
        ((TextView)dialogView.findViewById(R.id.Text_Title)).setText(args.getString("KEY_TITLE"));
        ((TextView)dialogView.findViewById(R.id.Text_Benefit)).setText(args.getString("KEY_BENEFIT"));

        dialogView.findViewById(R.id.Button_Faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(faqUrl);
            }
        });

        dialogView.findViewById(R.id.Button_Ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        Dialog dialog = new Dialog(getActivity());
        Window dialogWindow = dialog.getWindow();
        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        // A fully transparent color, so only the inflated layout's own background is visible
        // around the content.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        dialog.setContentView(dialogView);

        return dialog;
    }
}
