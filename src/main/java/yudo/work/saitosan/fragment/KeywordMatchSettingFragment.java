/*
 * Lets the user edit and save a matching keyword while a rotating list of server-recommended
 * keywords fades in above the field. The saved value is read into the field when the view is built
 * and written back, trimmed, when the IME "done" action fires; saving also logs an analytics event
 * and finishes the activity. Each resume requests the recommended list, and a successful non-empty
 * reply starts a 2-second timer whose ticks are posted through handler to rotateTask. Pausing
 * cancels the timer and sets keywordIndex to -2, which both stops queued ticks and disables
 * tapping the balloon.
 */
package yudo.work.saitosan.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.fragment.live.UserActionFragment;
import app.util.AnalyticsHelper;
import app.net.JsonClient;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import yudo.work.saitosan.R;

public class KeywordMatchSettingFragment extends UserActionFragment {

    public EditText keywordEdit;
    public TextView recommendedView;
    public Timer rotationTimer;
    public String[] recommendedKeywords;
    /**
     * Doubles as rotation state: -1 means rotation has started but nothing is shown yet, -2 means
     * stopped, and 0 or above is the index of the keyword currently displayed.
     */
    public int keywordIndex = 0;

    /**
     * Copies the keyword on display into the edit field; before the first tick (-1) or after
     * stopRotation (-2) the range check makes a balloon tap do nothing.
     */
    public final void applyRecommendedKeyword() {
        if (recommendedKeywords != null
                && keywordIndex >= 0 && keywordIndex < recommendedKeywords.length) {
            String kw = recommendedKeywords[keywordIndex];
            keywordEdit.setText(kw);
            // Puts the cursor after the inserted text so typing continues at the end.
            keywordEdit.setSelection(kw.length());
        }
    }

    /**
     * Whitespace is trimmed before storing, so input of only spaces is saved as an empty keyword.
     */
    public final void saveKeyword() {
        String keyword = keywordEdit.getText().toString().trim();
        prefs.edit().putString("KEY_MATCHING_KEYWORD", keyword).apply();
        AnalyticsHelper.logEventWithLabel(
                getActivity(), "トーク", "キーワードの更新", keyword);
        // The activity is only finished while the fragment is still attached, since getActivity()
        // can be null once detached.
        if (isAdded()) {
            getActivity().finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Fragment UI を作成
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_keyword_match_setting, container, false);

        keywordEdit = (EditText) view.findViewById(R.id.EditText_Keyword);
        keywordEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveKeyword();
                }
                // Returning false leaves the editor action unconsumed, so the default IME handling
                // still runs after the save.
                return false;
            }
        });

        // 吹き出し押下 → 推奨キーワードを入力欄に反映
        view.findViewById(R.id.Image_Balloon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyRecommendedKeyword();
            }
        });

        // 保存済みキーワードを表示
        String saved = prefs.getString("KEY_MATCHING_KEYWORD", "");
        keywordEdit.setText(saved);
        if (!saved.isEmpty()) {
            keywordEdit.setSelection(saved.length());
        }

        recommendedView = (TextView) view.findViewById(R.id.Text_RecommendKeyword);
        // Stays blank until the first rotation tick shows a keyword.
        recommendedView.setText("");

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Rotation is stopped here and restarted by a fresh load in onResume, so each timer lives
        // only within one resumed period.
        stopRotation();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadRecommendedKeywords();
    }

    public final void startRotation() {
        // A second start while a timer is running keeps the current timer and index.
        if (rotationTimer != null) return;
        keywordIndex = -1; // first tick increments to 0
        rotationTimer = new Timer();
        // The first tick runs at once, so with three keywords the view shows index 0 at 0 ms, 1 at
        // 2000 ms, 2 at 4000 ms, and wraps to 0 at 6000 ms.
        rotationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(rotateTask);
            }
        }, 0L, 2000L);
    }

    public final void stopRotation() {
        // Ticks already posted to handler before cancel() still run; this value makes rotateTask
        // return early for them.
        keywordIndex = -2; // invalid value to stop rotation
        if (rotationTimer != null) {
            rotationTimer.cancel();
            rotationTimer = null;
        }
    }

    public Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            // Returns once the fragment is detached or rotation is stopped (-2); -1 passes so the
            // first tick can move to index 0.
            if (!isAdded() || keywordIndex < -1) return;
            if (recommendedKeywords == null || recommendedKeywords.length == 0) return;
            keywordIndex++;
            if (keywordIndex >= recommendedKeywords.length) {
                keywordIndex = 0;
            }
            showRecommended(recommendedKeywords[keywordIndex]);
        }
    };

    public final void showRecommended(String keyword) {
        // One swap takes about 900 ms: a 400 ms fade-out, then the text change and a fade-in that
        // starts 100 ms later and lasts 400 ms, well inside the 2000 ms tick period.
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(400);
        final AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setStartOffset(100);
        fadeIn.setDuration(400);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                // The text changes only when the view is fully transparent, so the old keyword
                // never visibly jumps to the new one.
                recommendedView.setText(keyword);
                recommendedView.startAnimation(fadeIn);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        recommendedView.startAnimation(fadeOut);
    }

    public final void loadRecommendedKeywords() {
        // Only one request is in flight at a time; a resume while one is pending starts no new
        // call.
        if (pendingRequest != null) return;
        pendingRequest = app.getApiClient()
                .newApiCall(handler, "keyword_matching_server");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onCancel() {
            }
            @Override
            public void onSuccess(JSONObject response) {
                // Cleared first so a later resume can issue a new request.
                pendingRequest = null;
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    JSONArray arr = data.optJSONArray("recommended_keyword");
                    // A missing or empty array leaves any earlier list unchanged and starts no
                    // rotation.
                    if (arr != null && arr.length() > 0) {
                        recommendedKeywords = new String[arr.length()];
                        for (int i = 0; i < arr.length(); i++) {
                            recommendedKeywords[i] = arr.optString(i);
                        }
                        startRotation();
                    }
                }
            }
            @Override
            public void onFailure(JSONObject response) {
                // Failure shares the error path, which only clears the pending request so the next
                // resume can retry.
                onError();
            }
            @Override
            public void onError() {
                pendingRequest = null;
            }
        });
        pendingRequest.execute(false);
    }
}
