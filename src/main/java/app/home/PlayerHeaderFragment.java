/*
 * Inflates the live header layout and sets its title, using the no-name string when the title is
 * null or empty.
 */
package app.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.fragment.live.UserActionFragment;

import yudo.work.saitosan.R;

public abstract class PlayerHeaderFragment extends UserActionFragment {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_header, container, false);
    }

    public void setTitle(String title) {
        // Before the view exists, or after it is destroyed, the title is silently ignored.
        View root = getView();
        if (root == null) {
            return;
        }
        if (title != null && title.length() > 0) {
            ((TextView) root.findViewById(R.id.Text_Title)).setText(title);
        } else {
            ((TextView) root.findViewById(R.id.Text_Title)).setText(R.string.name_noname);
        }
    }

    /**
     * An empty hook for subclasses; setTitle does not call it.
     */
    public void onTitleChanged(String title) {
    }
}
