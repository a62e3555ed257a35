// Stand-in for the click listener base of the video ad SDK whose views are ad.view.AdView2 and its parts (no registry serves that SDK): each click goes to onViewClick.
package ad.view;

import android.view.View;

public abstract class ViewClickListener implements View.OnClickListener {
    public abstract void onViewClick(View v);

    @Override
    public void onClick(View v) {
        onViewClick(v);
    }
}
