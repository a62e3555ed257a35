// Stand-in for the ad view listener of the video ad SDK whose views are ad.view.AdView2 and its parts (no registry serves that SDK): what AdView2 reports to its host.
package ad.view;

public interface AdViewListener {
    void onStart();

    void onPlay();

    void onPause();

    void onResume();

    void onReplay();

    void onSkip();

    /** finished: whether the ad had finished before it closed. */
    void onClose(boolean finished);

    /** completed: whether the ad played to its end. */
    void onFinish(boolean completed);

    void onProgress(int first, int second);

    void onSoundChanged(boolean soundOn);

    void onEvent(AdView2.EventType event);

    void onError(AdView2.ErrorType error, String url);
}
