/*
 * Drives the overlay of a karaoke room screen: a row of singer views keyed by user id, an
 * online/total member count, a countdown to an end time, and a status line fed by local
 * broadcasts. A java.util.Timer ticks once a second and posts countdownTask through handler to
 * redraw the remaining time. Status events show a message whose trailing dots are animated by
 * reposting statusDotTask every 500 ms. onResume starts the countdown and registers the receiver,
 * and onPause cancels the timer, stops the dots and unregisters it, so both run only while the
 * fragment is resumed.
 */
package yudo.work.saitosan.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.karaoke.live.RoomSession;
import app.fragment.live.UserActionFragment;
import app.model.user.User;
import app.log.AndroidUtils;

import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import yudo.work.saitosan.R;
import yudo.work.saitosan.view.KaraokeSingUserView;

public class KaraokeRoomVideoUIFragment extends UserActionFragment implements KaraokeSingUserView.UserClickListener {
    private TextView titleView;
    /**
     * Maps each user id to its view and is the only record of who is shown, so addSinger uses it
     * to reject duplicates and removeSinger uses it to find the view. It is created in onCreate,
     * so the public singer methods must not be called before that.
     */
    private HashMap<String, KaraokeSingUserView> singerViews;
    private TextView memberCountView;
    private TextView remainTimeView;
    private Timer countdownTimer;
    /**
     * End of the countdown in epoch seconds, not milliseconds; 0 means no end time has been set,
     * and it keeps startCountdown from creating a timer.
     */
    private long endTime;
    private LinearLayout singersLayout;
    private TextView statusView;
    private LocalBroadcastManager broadcastManager;
    /**
     * Full status text ending in "...", kept so advanceStatusDots can cut it back to fewer dots on
     * each frame.
     */
    private String statusBaseText;
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Recomputed from endTime on each tick rather than decremented, so a later
            // setRemainTime takes effect on the next tick even if the timer is already running.
            // Example: endTime 1000 and a current time of 995.4 s gives 1000 - 995 = 5.
            long remain = endTime - (System.currentTimeMillis() / 1000);
            // Clamped so the display stays at zero once the end time passes; the timer itself
            // keeps ticking until onPause.
            if ( remain < 0 )
                remain = 0;
            remainTimeView.setText(AndroidUtils.formatDuration(remain));
        }
    };

    public KaraokeRoomVideoUIFragment() {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here and first used in onResume, which the lifecycle calls after onActivityCreated.
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        singerViews = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_karaoke_room_video_ui, container, false);
        titleView = (TextView) view.findViewById(R.id.Text_Title);
        titleView.setVisibility(View.GONE);
        memberCountView = (TextView) view.findViewById(R.id.Text_MemberCount);
        remainTimeView = (TextView) view.findViewById(R.id.Text_RemainTime);
        singersLayout = (LinearLayout) view.findViewById(R.id.Layout_Singers_Root);
        statusView = (TextView) view.findViewById(R.id.Text_Status);
        statusView.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        stopCountdown();
        stopStatusDots();
        broadcastManager.unregisterReceiver(statusReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        startCountdown();
        // Paired with the unregisterReceiver in onPause, so each resume and pause adds and removes
        // the receiver once.
        IntentFilter filter = new IntentFilter(EVENT_STATUS_CHANGE);
        broadcastManager.registerReceiver(statusReceiver, filter);
    }

    public void setRemainTime(int seconds) {
        // Turns a relative duration into an absolute end time; for example, 90 s at epoch second
        // 2000 gives endTime 2090. If a timer is already running, startCountdown does nothing and
        // the running ticks pick up the new endTime.
        endTime = (System.currentTimeMillis() / 1000) + seconds;
        startCountdown();
    }

    public int getSingerCount() {
        return singerViews.size();
    }

    public void setActiveSinger(String singUserId) {
        Set<String> userIds = singerViews.keySet();
        for ( String userId: userIds){
            KaraokeSingUserView userView = singerViews.get(userId);
            // Only the view whose key equals singUserId animates; a null or unknown id turns every
            // animation off.
            userView.setSingerAnimation(userId.equals(singUserId));
        }
    }

    public void showMemberCount(RoomSession roomSession) {
        if( roomSession == null)
            return;
        // Shown as the online count, a slash, then total joins, for example 3/12. A null session
        // leaves the previous text in place.
        memberCountView.setText(roomSession.onlineCount + "/" + roomSession.totalJoins );
    }

    private static final String EVENT_STATUS_CHANGE = "LB_EVENT_KARAOKE_STATUS_CHANGE";

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!EVENT_STATUS_CHANGE.equals(action)) {
                return;
            }

            String event = intent.getStringExtra("event");
            // Start events show a localized status message and end events hide it; any other event
            // value is ignored.
            if ( "download_start".equals(event) ){
                showStatus(getString(R.string.karaoke_song_downloading));
            }else if ( "download_end".equals(event) ){
                hideStatus();
            } else if ( "decode_start".equals(event) ){
                showStatus(getString(R.string.karaoke_song_decoding));
            } else if ( "decode_end".equals(event) ){
                hideStatus();
            }
        }
    };

    private void showStatus(String text) {
        // Removes any pending dot frame first, so only one dot loop is queued even when a second
        // start event arrives before an end event.
        stopStatusDots();
        statusView.setVisibility(View.VISIBLE);
        // Only text ending in three dots is animated; other text is shown as it is and no dot loop
        // is posted.
        if ( text.endsWith("...")){
            statusBaseText = text;
            statusView.setText(text);
            statusDotCount = 0;
            advanceStatusDots();
        }else
            statusView.setText(text);
    }

    private void hideStatus() {
        statusView.setVisibility(View.GONE);
        stopStatusDots();
    }

    private void startCountdown() {
        // Needs an end time and no running timer, so repeated onResume or setRemainTime calls
        // never stack timers. Ticks start at once (delay 0) and then come every 1000 ms.
        if (endTime > 0 && countdownTimer == null) {
            countdownTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so the view update is posted
                    // through handler instead of being done here.
                    handler.post(countdownTask);
                }
            };
            countdownTimer.scheduleAtFixedRate(task,0, 1000);
        }
    }

    private void stopStatusDots() {
        handler.removeCallbacks(statusDotTask);
    }

    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            // Nulled so startCountdown can create a new timer, because a cancelled Timer cannot be
            // scheduled again.
            countdownTimer = null;
        }
    }

    private Runnable statusDotTask = new Runnable() {
        @Override
        public void run() {
            advanceStatusDots();
        }
    };

    private int statusDotCount = 0;
    // Shows one to three trailing dots, padded with spaces, and repeats every 500 ms.
    private void advanceStatusDots() {
        // Example with base "ab..." (length 5): count 0 keeps "ab." plus two spaces, count 1 keeps
        // "ab.." plus one space, and count 2 keeps all of "ab..."; the padding holds the text
        // length at 5.
        String text = statusBaseText.substring(0, statusBaseText.length() -2 + statusDotCount);
        for(int i=0; i<2 - statusDotCount; i++){
            text += " ";
        }
        statusView.setText(text);
        // Cycles 0, 1, 2, 0; each frame reposts itself until stopStatusDots removes it.
        statusDotCount = (statusDotCount + 1) % 3;

        handler.postDelayed(statusDotTask, 500);
    }

    public void addSinger(User user, int index, String performanceId) {
        if ( user == null)
            return;

        // A user already shown is ignored, keeping one view per id.
        if ( singerViews.containsKey(user.id))
            return;

        KaraokeSingUserView userView = new KaraokeSingUserView(getActivity());
        userView.setUser(user);
        userView.setClickData(user.id, this);
        singerViews.put(user.id, userView);

        // Compared after the put, so size already counts the new view: with two views shown, index
        // 2 inserts at position 2 and any larger index appends.
        if (index < singerViews.size()) {
            singersLayout.addView(userView, index);
        } else {
            singersLayout.addView(userView);
        }
        singersLayout.requestLayout();
    }

    public void removeSinger(String userId) {
        if ( !singerViews.containsKey(userId))
            return;

        KaraokeSingUserView userView = singerViews.get(userId);
        // Stops any running animation before the view leaves the layout, then drops the map entry
        // so the id can be added again.
        userView.clearAnimation();
        userView.setVisibility(View.GONE);
        singersLayout.removeView(userView);
        singersLayout.requestLayout();
        singerViews.remove(userId);
    }

    @Override
    public void onUserClick(String userId){
        if ( !isAdded() )
            return;

        // Taps on the logged-in user's own view open nothing, and taps are ignored while detached;
        // other users get openProfile.
        if ( app.getLoginUserId().equals(userId))
            return;

        openProfile(userId);
    }

    public void showTitle(final String title) {
        // The change is posted through handler, so it is applied on handler's thread after this
        // method returns, not during the call.
        handler.post(new Runnable() {
            @Override
            public void run() {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideTitle() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                titleView.setVisibility(View.GONE);
            }
        });
    }
}
