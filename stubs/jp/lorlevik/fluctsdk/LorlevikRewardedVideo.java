// Stand-in for the fluct ad SDK's rewarded video (package jp.lorlevik.fluctsdk in the app; no
// registry serves it): a test ad that loads at once and, when shown, opens, starts, rewards the
// user and closes; nothing is contacted.
package jp.lorlevik.fluctsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class LorlevikRewardedVideo {

    public interface Listener {
        void onLoaded(String groupId, String unitId);

        void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode errorCode);

        void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode errorCode);

        void onStarted(String groupId, String unitId);

        void onClosed(String groupId, String unitId);

        void onShouldReward(String groupId, String unitId);

        void onOpened(String groupId, String unitId);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String groupId;
    private final String unitId;
    private Listener listener;
    private boolean loaded;

    private LorlevikRewardedVideo(String groupId, String unitId) {
        this.groupId = groupId;
        this.unitId = unitId;
    }

    public static LorlevikRewardedVideo getInstance(String groupId, String unitId, Activity activity, LorlevikRewardedVideoSettings settings) {
        return new LorlevikRewardedVideo(groupId, unitId);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onLoaded(groupId, unitId);
                }
            }
        });
    }

    public void show() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = false;
                if (listener != null) {
                    listener.onOpened(groupId, unitId);
                    listener.onStarted(groupId, unitId);
                    listener.onShouldReward(groupId, unitId);
                    listener.onClosed(groupId, unitId);
                }
            }
        });
    }
}
