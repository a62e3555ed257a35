// Stand-in for the i-mobile ad SDK's static entry class (named g_2 in the app; no registry serves
// i-mobile): spots registered here serve a plain test ad, a full-screen "AD" dialog or an "AD"
// banner placeholder, and report through the app's listener; nothing is contacted.
package ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;

public class g_2 {

    private static final HashMap<String, h_2> listeners = new HashMap<>();
    private static final HashSet<String> readySpots = new HashSet<>();

    /** Registers a full-screen spot. */
    public static void t(Activity activity, String publisherId, String mediaId, String spotId) {
    }

    /** Registers a banner spot. */
    public static void u(Activity activity, String publisherId, String mediaId, String spotId) {
    }

    /** Sets the listener of a spot. */
    public static void v(String spotId, h_2 listener) {
        listeners.put(spotId, listener);
    }

    /** Loads the spot's ad: the test ad is ready at once. */
    public static void C(String spotId) {
        readySpots.add(spotId);
        h_2 listener = listeners.get(spotId);
        if (listener != null) {
            listener.onAdReadyCompleted();
        }
    }

    /** Whether the spot's ad is loaded. */
    public static boolean s(String spotId) {
        return readySpots.contains(spotId);
    }

    /** Shows the spot's full-screen ad; closing it reports close and dismiss. */
    public static void w(Activity activity, final String spotId) {
        if (!readySpots.remove(spotId) || activity.isFinishing()) {
            return;
        }
        TextView label = new TextView(activity);
        label.setText("AD");
        label.setGravity(Gravity.CENTER);
        label.setBackgroundColor(Color.WHITE);
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(label);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                h_2 listener = listeners.get(spotId);
                if (listener != null) {
                    listener.onAdCloseCompleted();
                    listener.onDismissAdScreen();
                }
            }
        });
        dialog.show();
        h_2 listener = listeners.get(spotId);
        if (listener != null) {
            listener.onAdShowCompleted();
        }
    }

    /** Shows the spot's banner inside the given view: a plain placeholder. */
    public static void z(Activity activity, String spotId, ViewGroup view, boolean adjust) {
        TextView label = new TextView(activity);
        label.setText("AD");
        label.setGravity(Gravity.CENTER);
        view.removeAllViews();
        view.addView(label, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        readySpots.remove(spotId);
        h_2 listener = listeners.get(spotId);
        if (listener != null) {
            listener.onAdShowCompleted();
        }
    }

    /** Called when the screen resumes. */
    public static void D() {
    }

    /** Called when the screen pauses. */
    public static void E() {
    }

    /** Called when the screen is destroyed. */
    public static void i() {
    }
}
