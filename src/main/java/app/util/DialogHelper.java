/*
 * Wraps DialogFragment show and dismiss in try/catch blocks so that any exception, including the
 * NullPointerException from a null dialog, is printed instead of propagated; showSafely returns
 * false when showing failed.
 */
package app.util;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class DialogHelper {
    public static void dismissSafely(DialogFragment dialog) {
        try {
            dialog.dismiss();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static boolean showSafely(DialogFragment dialog, FragmentManager manager, String tag) {
        try {
            dialog.show(manager, tag);
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }
}
