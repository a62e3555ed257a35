/*
 * Hosts the live video area and its overlays: a chip area with a chip effect fragment, a
 * remaining-time clock, and viewer counters. As a ToggleState, its enabled flag means wide-screen
 * mode. In that mode the video host aspect becomes 32:9, and the host back view and camera layout
 * shrink to half their measured size. onCreateView finds the views, while onActivityCreated sets
 * up the chip area, the update runnables and the bounds. The timer and bounds methods therefore
 * need both of these to have run.
 */
package app.home;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.live.BroadcastState;
import app.fragment.live.UserActionFragment;
import app.ad.listener.ToggleState;
import app.model.ChatData;
import app.log.AndroidUtils;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.parts.LiveChipEffectFragment;
import yudo.work.saitosan.view.FixedWidthLayout;
import yudo.work.saitosan.view.LiveGetChipAreaView;

public abstract class VideoFragment extends UserActionFragment implements ToggleState {

    public Rect fullBounds;
    public Rect halfBounds;
    public FixedWidthLayout videoHost;
    public LiveChipEffectFragment chipEffectFragment;
    public LiveGetChipAreaView chipArea;
    public View hostBackView;
    public FrameLayout hostCameraLayout;
    public boolean wideScreen;
    public View timeLayout;
    public TextView remainTimeView;
    public TextView viewerCountView;
    public TextView viewerTotalView;
    public String remainFormat;
    public Runnable remainTimeUpdater;
    public Runnable viewerUpdater;

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Every activity creation starts out in normal, non-wide mode.
        wideScreen = false;
        View root = getView();
        chipArea = root.findViewById(R.id.View_ChipArea);
        chipArea.setDensity(app.getScreenDensity());
        // An existing LinearLayout param keeps its other settings and only gets the chip-area
        // height. Otherwise a new param is made with match-parent width and weight 1. The cast
        // requires the chip area's parent to use LinearLayout params.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) chipArea.getLayoutParams();
        if (params != null) {
            params.height = chipArea.getAreaHeight();
        } else {
            params = new LinearLayout.LayoutParams(-1, chipArea.getAreaHeight());
            params.weight = 1.0f;
        }
        chipArea.setLayoutParams(params);
        chipEffectFragment = (LiveChipEffectFragment) getChildFragmentManager().findFragmentById(R.id.Fragment_ChipEffect);
        // Re-posts itself every second while the fragment is added, formatting with remainFormat,
        // which onCreateView cached when no time is left.
        remainTimeUpdater = new Runnable() {
            @Override
            public void run() {
                int remain = VideoFragment.this.getRemainSeconds();
                if (remain > 0) {
                    remainTimeView.setText(AndroidUtils.formatDuration(remain));
                } else {
                    remainTimeView.setText(String.format(remainFormat, 0, 0));
                }
                if (VideoFragment.this.isAdded()) {
                    remainTimeView.postDelayed(remainTimeUpdater, 1000);
                }
            }
        };
        // Runs once per post and updates both the current viewer count and the total joins; it
        // does not reschedule itself.
        viewerUpdater = new Runnable() {
            @Override
            public void run() {
                if (BroadcastState.hasInstance()) {
                    viewerCountView.setText(String.valueOf(BroadcastState.getInstance().viewers));
                    viewerTotalView.setText(String.valueOf(BroadcastState.getInstance().totalJoins));
                }
            }
        };
        // Bounds are measured once the layout has been laid out
        root.post(new Runnable() {
            @Override
            public void run() {
                // For example, a 1080x608 back view gives full bounds of 1080x608 and half bounds
                // of 540x304. Until this runs, both rects are null, so applyBounds needs this
                // measurement first.
                fullBounds = new Rect(0, 0, hostBackView.getWidth(), hostBackView.getHeight());
                halfBounds = new Rect(0, 0, (int) Math.round(hostBackView.getWidth() * 0.5d), (int) Math.round(hostBackView.getHeight() * 0.5d));
            }
        });
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_live_video, container, false);
        videoHost = root.findViewById(R.id.Layout_VideoHost);
        timeLayout = root.findViewById(R.id.Layout_TimeAndViewer);
        hostBackView = root.findViewById(R.id.Image_HostBack);
        hostCameraLayout = root.findViewById(R.id.Layout_HostCamera);
        remainTimeView = root.findViewById(R.id.Text_RemainTime);
        viewerCountView = root.findViewById(R.id.Text_ViewerCount);
        viewerTotalView = root.findViewById(R.id.Text_ViewerTotal);
        // Starts at 16:9; applyBounds switches the host between 16:9 and 32:9.
        videoHost.setOriginSize(16, 9);
        remainFormat = getString(R.string.ac_time_remain);
        return root;
    }

    @Override
    public void setEnabled(boolean state) {
        // Storing the flag and then applying bounds makes the toggle from the control fragment
        // resize the video at once.
        wideScreen = state;
        applyBounds();
    }

    @Override
    public boolean isEnabled() {
        return wideScreen;
    }

    public void showChipEffect(ChatData chip, boolean animate) {
        chipArea.addChip(chip);
        if (animate) {
            chipEffectFragment.enqueueFrame(chip.chipBitmap);
        }
    }

    public int getRemainSeconds() {
        if (BroadcastState.hasInstance()) {
            return BroadcastState.getInstance().getRemainingSeconds();
        }
        return 0;
    }

    // Wide-screen mode uses the half-size bounds
    public Rect getCurrentBounds() {
        return wideScreen ? halfBounds : fullBounds;
    }

    public void setVideoVisible(boolean visible) {
        videoHost.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTimerActive(boolean active) {
        // Activating shows the time layout and posts both updaters once. Deactivating hides it and
        // removes any pending posts.
        if (active) {
            timeLayout.setVisibility(View.VISIBLE);
            remainTimeView.post(remainTimeUpdater);
            viewerCountView.post(viewerUpdater);
        } else {
            timeLayout.setVisibility(View.GONE);
            remainTimeView.removeCallbacks(remainTimeUpdater);
            viewerCountView.removeCallbacks(viewerUpdater);
        }
    }

    public void applyBounds() {
        // Wide-screen mode doubles the aspect width while getCurrentBounds returns half-size
        // bounds.
        if (isEnabled()) {
            videoHost.setOriginSize(32, 9);
        } else {
            videoHost.setOriginSize(16, 9);
        }
        Rect bounds = getCurrentBounds();
        // The layout params objects are changed in place and are not passed back through
        // setLayoutParams.
        ViewGroup.LayoutParams backParams = hostBackView.getLayoutParams();
        backParams.width = bounds.width();
        backParams.height = bounds.height();
        ViewGroup.LayoutParams cameraParams = hostCameraLayout.getLayoutParams();
        cameraParams.width = bounds.width();
        cameraParams.height = bounds.height();
    }

    public void refreshViewers() {
        // Posts the single-shot viewer updater, so each call refreshes the counts once.
        viewerCountView.post(viewerUpdater);
    }
}
