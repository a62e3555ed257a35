/*
 * Shows a waiting dialog that cannot be cancelled. It uses the shared dialog frame with its close
 * button hidden and a loading image that spins counter-clockwise without end, one turn every 1.2
 * seconds.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;

public class SearchingDialog extends BaseDialog {
    public static SearchingDialog newInstance() {
        SearchingDialog frg = new SearchingDialog();
        return frg;
    }

    public SearchingDialog() {
        // Set in the constructor, so every instance blocks back press and outside touches,
        // including one the framework recreates. Whoever shows it must dismiss it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(Globals.getDialogLayout(), container, false);
        LinearLayout parent = v.findViewById(R.id.Layout_Body);

        if (v.findViewById(R.id.Button_Close) != null) {
            v.findViewById(R.id.Button_Close).setVisibility(View.GONE);
        }
        View view = inflater.inflate(R.layout.dialog_user_seaching, null);
        parent.addView(view);

        ImageView loading = view.findViewById(R.id.Image_Loading);
        // Turns from 0 to -360 degrees around the image centre. The linear interpolator keeps the
        // speed even across repeats.
        RotateAnimation anim = new RotateAnimation(0, 360 * -1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(1200L);
        anim.setRepeatCount(RotateAnimation.INFINITE);
        loading.startAnimation(anim);

        return v;
    }
}
