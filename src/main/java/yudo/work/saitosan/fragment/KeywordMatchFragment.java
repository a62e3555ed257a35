/*
 * Runs a keyword-based call matching screen. The user types a keyword and starts a video or
 * no-camera search, and after a two-second delay a Socket.IO connection opens with the keyword,
 * the mode, the auto-call setting and, while a filter period is active, the filter query. Server
 * events arrive on the socket thread and are passed to the UI thread. They drive a partner confirm
 * view where each side toggles acceptance, and a match closes the socket and opens the call
 * screen, whose OK result starts a new search. resetUi is the shared teardown for socket, pending
 * connect, dialogs, sound, blinking and animation. The server URL must be fetched in onResume
 * before any search can connect, and retries are counted in preferences to decide when an
 * interstitial appears.
 */
package yudo.work.saitosan.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialog.CloudAlertDialog;
import app.lib.feature.dialog.FilterGuideDialog;
import app.dialog.KeywordMatchTutorialDialog;
import app.dialog.SearchingDialog;
import app.dialog.UserFilterDialog;
import app.fragment.live.UserActionFragment;
import app.ad.listener.BoolCallback;
import app.ad.listener.CompleteListener;
import app.ad.listener.JsonCallback;
import app.model.FilterCatalog;
import app.model.FilterSettings;
import app.model.UserProfile;
import app.ads.config.AdsIds;
import app.state.ExpiryRegistry;
import app.util.AnalyticsHelper;
import app.util.ErrorDialogs;
import app.util.InterstitialAdHelper;
import app.net.JsonClient;

import app.log.AndroidUtils;
import app.log.CommonUtils;
import app.log2.Logger;
import app.log.SafeJsonObject;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.CallMatchingActivity;
import yudo.work.saitosan.activity.KeywordRoomActivity;
import yudo.work.saitosan.fragment.parts.HeaderFragment;
import yudo.work.saitosan.view.CallPartnerConfirmView;

/**
 * Search state lives in the fields below and is cleared together by resetUi; the block and report
 * hooks are overridden so that they also end a pending partner confirmation.
 */
public class KeywordMatchFragment extends UserActionFragment {

    /**
     * Milliseconds between status text visibility toggles, so one visible-plus-invisible cycle
     * takes 1.6 seconds.
     */
    private static final int BLINK_INTERVAL = 800;
    /**
     * Milliseconds the searching dialog waits before onUserNotFoundNotice reports that no partner
     * was found.
     */
    private static final long TIMEOUT_TIME = 12000;

    private EditText keywordInput;
    private ImageButton searchButton;
    private ImageButton noCameraButton;
    private ImageButton filterButton;
    private TextView statusText;

    /**
     * Non-null only while the status blink runs; stopStatusBlink cancels it and sets it back to
     * null.
     */
    private Timer statusTimer;

    private CloudAlertDialog matchingDialog;
    private CallPartnerConfirmView partnerConfirmView;

    /**
     * The live matching connection, or null when none is open; connectSocket replaces it and
     * disconnectSocket clears it.
     */
    private Socket socket;
    /**
     * Set to true before every intentional disconnect and cleared after connect, so
     * disconnectListener can tell a dropped connection from one this code closed.
     */
    private boolean disconnecting = false;

    /**
     * Alternates between 0 and 1 on each blink tick; 1 means the status text is visible.
     */
    private int blinkStep = 0;
    /**
     * Mode of the last search; restarts after a retry or a finished call, the keyword room and the
     * call intent all reuse it.
     */
    private boolean videoMode = true;
    private String serverUrl;
    /**
     * The matching server's data as fetched; the keyword room is handed it.
     */
    private String serverData;
    /**
     * Last keyword applied or searched; applyKeywordInput compares against it to detect a change,
     * and an empty value lets the server's default fill the field.
     */
    private String keyword;
    /**
     * Filled from the server response; connectSocket falls back to it when the input is empty.
     */
    private String defaultKeyword;
    /**
     * Set by every text change and consumed by the IME done action, so one edit is applied only
     * once.
     */
    private boolean keywordPending;
    /**
     * Posted two seconds after startSearch; resetUi and onPause remove it, so a search cancelled
     * within that window never connects.
     */
    private Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            startConnection();
        }
    };
    /**
     * Reposted by updateFilterIcon so the icon refreshes when the filter period runs out.
     */
    private Runnable filterIconRunnable = new Runnable() {
        @Override
        public void run() {
            updateFilterIcon();
        }
    };
    /**
     * At most one player exists; playRawSound releases the previous one before creating the next.
     */
    private MediaPlayer mediaPlayer;
    private SearchingDialog searchingDialog;
    /**
     * Shared by both search buttons and null when no shake runs; its end listener checks for null
     * to stop repeating.
     */
    private Animation shakeAnimation;

    /**
     * Loaded from preferences in onCreateView and replaced by the filter dialog's result;
     * connectSocket appends it only while getMatchingTimeLimit is above zero.
     */
    private FilterSettings filterCondition;

    // =========================================================
    // Tutorial
    // =========================================================
    private Runnable tutorialRunnable;

    /**
     * Obtained in onActivityCreated; it stays null when no user is logged in, and then receiver
     * registration and removal are skipped.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The pending no-partner timeout of the current searching dialog, kept so it can be removed
     * with the dialog.
     */
    private Runnable searchTimeoutRunnable;
    /**
     * Registered in onResume and unregistered in onPause; an incoming call broadcast cancels any
     * running search.
     */
    private BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("LB_EVENT_RECEIVE_CALL".equals(intent.getAction())) {
                resetUi();
            }
        }
    };

    // InterstitialAd
    private InterstitialAdHelper interstitialAd;

    // =========================================================
    // InterstitialAd
    // =========================================================
    private void loadInterstitialAd() {
        // Ad-free users never load an ad, so interstitialAd stays null for them.
        if (app.isPremium())
            return;
        if (getActivity() == null)
            return;
        // Each call builds a fresh helper and drops the previous one.
        interstitialAd = new InterstitialAdHelper(getActivity());
        interstitialAd.load("INTERSTITIAL_TEL_END");
    }

    /**
     * Runs the listener at once, or after an interstitial closes once the matching count has
     * reached AdsIds.keywordMatchAdRate. Ad-free users never get an ad here.
     */
    private void runWithAdCheck(final CompleteListener listener) {
        if (app.isPremium()) {
            listener.onComplete();
            return;
        }
        // restartMatchingAfterAd increments this count before calling here; if the rate were 3,
        // counts 1 and 2 continue at once and the third retry, with count 3, is the first eligible
        // for an ad.
        int count = prefs.getInt("KEY_KEYWORD_MATCHING_COUNT", 0);
        if (count < AdsIds.keywordMatchAdRate) {
            listener.onComplete();
            return;
        }

        if (interstitialAd != null && interstitialAd.isLoaded()) {
            // The counter is reset only when an ad is actually shown; if none is loaded, the count
            // stays at or above the rate so the next retry tries again.
            prefs.edit().putInt("KEY_KEYWORD_MATCHING_COUNT", 0).apply();

            interstitialAd.show(new InterstitialAdHelper.CloseListener() {
                @Override
                public void onClose() {
                    // If the fragment was detached while the ad was showing, neither the listener
                    // nor the reload runs.
                    if (!isAdded())
                        return;
                    listener.onComplete();
                    // A new ad is loaded after the close so a later retry can show one.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadInterstitialAd();
                        }
                    });
                }
            });
            return;
        }

        // No ad is ready, so loading starts for a later retry and the flow continues without
        // waiting.
        loadInterstitialAd();
        listener.onComplete();
    }

    // =========================================================
    // Socket.IO
    // =========================================================
    private void connectSocket() {
        // Until fetchMatchingServer has stored a URL, nothing connects.
        if (CommonUtils.isEmpty(serverUrl)) {
            return;
        }

        // The old connection is dropped first so its listeners cannot fire into the new search;
        // this also sets disconnecting to true.
        disconnectSocket();

        try {
            // An empty input falls back to the server's default keyword, which is written into the
            // field with the cursor at its end.
            String actualKeyword = keywordInput.getText().toString().trim();
            if (actualKeyword.isEmpty()) {
                actualKeyword = defaultKeyword;
                keywordInput.setText(actualKeyword);
                keywordInput.setSelection(actualKeyword.length());
            }
            // No-camera searches send a suffixed keyword, for example "cats" becomes
            // "cats_mode_novideo".
            if (!videoMode) {
                actualKeyword += "_mode_novideo";
            }

            // The auto-call preference goes to the server as 1 or 0.
            int myAutoCall = prefs.getBoolean("KEY_SETTING_AUTOCALL", false) ? 1 : 0;
            IO.Options opts = new IO.Options();
            // Without reconnection, a dropped connection reaches disconnectListener and ends the
            // search instead of retrying.
            opts.reconnection = false;
            // The keyword is user input, so it is encoded before it goes into the query string
            String encodedKeyword = URLEncoder.encode(actualKeyword, "UTF-8");
            // For keyword "cats" with auto-call on this gives
            // "app_id=ID&keyword=cats&my_autocall=1", with ID standing for the app's id.
            opts.query = String.format("app_id=%s&keyword=%s&my_autocall=%d",
                    app.getAppId(),
                    encodedKeyword,
                    myAutoCall);
            // Filter parameters are sent only while the filter period has seconds left and
            // buildQuery returns something.
            if (filterCondition != null && getMatchingTimeLimit() > 0) {
                String filterQuery = filterCondition.buildQuery();
                if (filterQuery != null) {
                    opts.query += "&" + filterQuery;
                }
            }
            Logger.debug(tag, "options.query " + opts.query);
            // A malformed URL makes IO.socket throw URISyntaxException, which the catch below
            // handles, leaving socket null.
            socket = IO.socket(serverUrl, opts);

            // Socket.IO
            socket.on("connect_error", connectErrorListener);
            socket.on("connect_timeout", connectErrorListener);
            socket.on("error", errorListener);
            socket.on(Socket.EVENT_CONNECT, connectListener);
            socket.on(Socket.EVENT_DISCONNECT, disconnectListener);
            socket.on("user_found", userFoundListener);
            socket.on("user_accept", userAcceptListener);
            socket.on("user_match", userMatchListener);
            socket.on("user_reject", userRejectListener);
            socket.on("failure", failureListener);

            // Connecting happens only after every listener is registered, so no early event is
            // missed.
            socket.connect();
            // From here on any disconnect counts as unexpected until disconnectSocket sets the
            // flag again.
            disconnecting = false;

            Logger.debug(tag, "connect to " + serverUrl + " query: " + opts.query);

        } catch (URISyntaxException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void disconnectSocket() {
        // The flag is set even when no socket exists, so a late disconnect event is never shown as
        // an error.
        disconnecting = true;

        if (socket != null) {
            // All listeners are removed before disconnecting, so this connection's own disconnect
            // event never reaches the handlers.
            socket.off();
            socket.disconnect();
            socket = null;
        }
    }

    // =========================================================
    // Channel Listeners
    // =========================================================
    private Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Also bound to "connect_timeout", so both failures show the same CONNECTION_ERROR
            // message.
            logEvents("_onConnectError", args);
            // Socket.IO calls listeners on its own thread, so every UI change is passed to
            // runOnUi.
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    showErrorMessage("CONNECTION_ERROR");
                }
            });
        }
    };

    private Emitter.Listener errorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logEvents("_onError", args);
            // The first argument's text becomes the reason; with no arguments the reason is null
            // and ErrorDialogs maps it.
            final String reason = args.length > 0 ? args[0].toString() : null;
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    showErrorMessage(reason);
                }
            });
        }
    };

    private Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Logger.debug("IO.Socket", "Socket.EVENT_CONNECT");
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached between the event and this posted run.
                    if (!isAdded())
                        return;
                    onConnected();
                }
            });
        }
    };

    private Emitter.Listener userMatchListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logEvents("_onUserMatch", args);
            // Parsed on the socket thread before posting; the other listeners parse inside the
            // posted runnable.
            final SafeJsonObject data = SafeJsonObject.fromString(args[0].toString());
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    onUserMatched(data);
                }
            });
        }
    };

    private Emitter.Listener userFoundListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logEvents("_onUserFound", args);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    final SafeJsonObject data = SafeJsonObject.fromString(args[0].toString());
                    onUserFound(data);
                }
            });
        }
    };

    private Emitter.Listener userAcceptListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logEvents("_onUserAccept", args);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    final SafeJsonObject data = SafeJsonObject.fromString(args[0].toString());
                    onUserAccepted(data);
                }
            });
        }
    };

    private Emitter.Listener userRejectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logEvents("_onUserReject", args);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    final JSONObject data = SafeJsonObject.fromString(args[0].toString());
                    // The rejecting user's id is read with optInt, so a missing field gives 0.
                    onUserRejected(data.optInt("user_id"));
                }
            });
        }
    };

    private Emitter.Listener failureListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logEvents("_onFailure", args);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    final JSONObject data = SafeJsonObject.fromString(args[0].toString());
                    // The server's failure reason goes through the same mapping as socket errors,
                    // where "TALK_FULL" has its own text.
                    showErrorMessage(data.optString("reason"));
                }
            });
        }
    };

    private Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            logEvents("_onDisconnect", args);
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // Only an unexpected disconnect is reported as an error
                    if (!disconnecting) {
                        showErrorMessage("DISCONNECTED");
                    }
                }
            });
        }
    };

    // =========================================================
    // Event Handlers
    // =========================================================
    private void onConnected() {
    }

    /**
     * This side's accept toggle, reset to false for each found partner.
     */
    private boolean myselfAccept;
    /**
     * Partner id from user_found; report and the profile request use it.
     */
    private int partnerId;
    /**
     * Null until the profile request succeeds; blocking passes whatever is here at that moment.
     */
    private UserProfile partnerProfile;

    private void onUserFound(final JSONObject data) {
        if (!isAdded())
            return;
        // Played once, not looped, to announce the found partner.
        playRawSound(R.raw.matching_connect, false);

        // Closing the searching dialog also removes its timeout, so no "not found" notice appears
        // while confirming.
        dismissSearchingDialog();
        partnerId = data.optInt("user_id");
        partnerProfile = null;
        myselfAccept = false;
        boolean autoCall = prefs.getBoolean("KEY_SETTING_AUTOCALL", false);
        // The auto-call preference is passed so the view can match the setting sent in the query.
        partnerConfirmView.show(autoCall, new CallPartnerConfirmView.ConfirmListener() {
            @Override
            public void onRetry() {
                // Retry rejects this partner and restarts the search through the ad-counting path,
                // and also bumps a second ad counter.
                sendReject();
                restartMatchingAfterAd();
                AdsIds.increaseTelAdsCount2(prefs, false);
            }

            @Override
            public void onBlock() {
                confirmBlockUser(partnerProfile);
            }

            @Override
            public void onBack() {
                // Going back rejects the partner and leaves the screen idle instead of searching
                // again.
                partnerConfirmView.hideAnimated();
                sendReject();
                resetUi();
            }

            @Override
            public void onReport() {
                openReport(String.valueOf(partnerId));
            }

            @Override
            public void onAccept() {
                // Each tap flips the state and emits {"on": state}; the partner receives it as
                // user_accept.
                myselfAccept = !myselfAccept;
                partnerConfirmView.setMyselfAccept(myselfAccept);
                if (socket != null && socket.connected()) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("on", myselfAccept);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    socket.emit("accept", json);
                }
                // A looping send sound runs while this side has accepted and stops when the
                // acceptance is withdrawn.
                if (myselfAccept) {
                    playRawSound(R.raw.matching_send, true);
                } else {
                    stopSound();
                }
            }
        });

        // The profile loads while the confirm view is already showing; a null result hides the
        // view and reports CANT_GET_PARTNER_DATA.
        fetchPartnerProfile(String.valueOf(partnerId), new JsonCallback() {
            @Override
            public void onResult(JSONObject obj) {
                if (obj != null) {
                    partnerProfile = new UserProfile(obj);
                    partnerConfirmView.setUserData(obj);
                } else {
                    partnerConfirmView.hideAnimated();
                    showErrorMessage("CANT_GET_PARTNER_DATA");
                }
            }
        });
    }

    private void onUserAccepted(JSONObject data) {
        if (!isAdded())
            return;
        String userId = data.optString("user_id");
        boolean onOff = data.optBoolean("on");
        // The partner's toggle is mirrored in the view, with a looping receive sound while the
        // partner has accepted.
        partnerConfirmView.setPartnerAccept(onOff);
        if (!onOff) {
            stopSound();
        } else {
            playRawSound(R.raw.matching_receive, true);
        }
    }

    private void onUserMatched(JSONObject data) {
        if (!isAdded())
            return;
        // resetUi closes the socket and stops search effects, hiding the confirm view is handed to
        // setPendingTask, and the buttons are disabled so nothing can be tapped before the call
        // starts.
        resetUi();
        disconnectSocket();
        resetPartnerConfirm();
        playRawSound(R.raw.matching_connect, false);
        partnerConfirmView.setEnableButtons(false);
        final int userId = data.optInt("user_id");
        final String token = data.optString("token");
        // The call screen opens 300 ms later with the id and token from the match event.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                launchCallMatching(userId, token);
            }
        }, 300);
    }

    private void onUserRejected(int userId) {
        if (!isAdded())
            return;
        // A rejection ends the search, clears both accept marks and offers a retry-or-quit dialog,
        // counting toward the ad rate.
        resetUi();
        partnerConfirmView.setPartnerAccept(false);
        partnerConfirmView.setMyselfAccept(false);
        playRawSound(R.raw.syuryou, false);
        showMatchingDialog(getString(R.string.matching_user_deny));
        AdsIds.increaseTelAdsCount2(prefs, false);
    }

    /**
     * Reached only through the searching dialog's 12-second timeout.
     */
    private void onUserNotFoundNotice() {
        if (!isAdded())
            return;
        dismissSearchingDialog();
        resetUi();
        playRawSound(R.raw.syuryou, false);
        // The confirm view is hidden only once the user dismisses the notice.
        showOkDialog(getString(R.string.matching_user_not_found))
                .setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        partnerConfirmView.hideAnimated();
                    }
                });
    }

    private void resetPartnerConfirm() {
        setPendingTask(new Runnable() {
            @Override
            public void run() {
                partnerConfirmView.hide();
            }
        });
    }

    @Override
    public void onBlockSuccess(int userId) {
        super.onBlockSuccess(userId);
        // After a successful block the confirmation for that partner is closed.
        partnerConfirmView.hideAnimated();
    }

    @Override
    public void openReport(String result) {
        super.openReport(result);
        // Reporting also rejects the partner and resets the screen, so a report ends the pending
        // match.
        sendReject();
        resetUi();
    }

    private void sendReject() {
        // Rejection is sent only over a live connection; otherwise nothing is emitted.
        if (socket != null && socket.connected()) {
            socket.emit("reject", "{}");
        }
    }

    private void startConnection() {
        // connectRunnable calls this two seconds after a search starts.
        connectSocket();
    }

    private void showFilterDialog() {
        UserFilterDialog dialog = UserFilterDialog.newInstance();
        dialog.setResultListener(new UserFilterDialog.FilterResultListener() {
            @Override
            public void onFilterResult(FilterSettings condition) {
                // The chosen conditions replace the current filter and are used from the next
                // connect onward.
                filterCondition = condition;
            }
        });
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The icon is refreshed on dismiss because the filter period may have changed
                // while the dialog was open.
                updateFilterIcon();
            }
        });
        dialog.show(getFragmentManager());
        // Opening the filter stops any running search.
        resetUi();

        // The filter guide is shown only once
        if (!prefs.getBoolean("KEY_MATCHING_FILTER_GUIDE", false)) {
            prefs.edit().putBoolean("KEY_MATCHING_FILTER_GUIDE", true).apply();
            FilterGuideDialog.newInstance().show(getFragmentManager());
        }
    }

    private void updateFilterIcon() {
        // The period is in seconds; with 90 left the normal icon is shown and this runs again in
        // 90000 ms, and once it reaches 0 the other icon appears.
        long remainPeriod = getMatchingTimeLimit();
        if (remainPeriod > 0) {
            filterButton.setImageResource(R.drawable.button_search);
            handler.postDelayed(filterIconRunnable, remainPeriod * 1000);
        } else {
            filterButton.setImageResource(R.drawable.button_search_ng);
        }
    }

    private void resetUi() {
        if (!isAdded()) {
            return;
        }
        // The socket is closed and the pending connect removed first, so a cancelled search cannot
        // connect later.
        disconnectSocket();
        handler.removeCallbacks(connectRunnable);
        dismissSearchingDialog();

        stopSound();
        stopStatusBlink();

        if (shakeAnimation != null) {
            shakeAnimation.cancel();
            shakeAnimation = null;
        }

        // Both buttons are restored from the state highlightButton left them in: enabled,
        // unselected, still and fully opaque at 255.
        searchButton.setEnabled(true);
        searchButton.setSelected(false);
        searchButton.clearAnimation();
        searchButton.setImageAlpha(255);

        noCameraButton.setEnabled(true);
        noCameraButton.setSelected(false);
        noCameraButton.clearAnimation();
        noCameraButton.setImageAlpha(255);

        // Blinking may have left the text invisible and stopStatusBlink cleared it, so both
        // visibility and hint text are restored.
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(getString(R.string.matching_keyword_status_hint));
    }

    private void startSearch(boolean videoMode) {
        // Resetting first keeps repeated searches from stacking sockets, timers or sounds.
        resetUi();

        AndroidUtils.hideKeyboard(getActivity(), keywordInput);

        // Without a server URL or keyword the call stops here, with the screen already reset to
        // idle.
        if (CommonUtils.isEmpty(serverUrl))
            return;
        String keyword = keywordInput.getText().toString().trim();
        if (CommonUtils.isEmpty(keyword))
            return;

        this.keyword = keyword;
        this.videoMode = videoMode;
        // Saved so onCreateView restores it next time.
        saveKeyword(keyword);

        if (videoMode) {
            highlightButton(searchButton, noCameraButton);
        } else {
            highlightButton(noCameraButton, searchButton);
        }

        playRawSound(R.raw.hasshin_slow, true);

        // The status embeds the keyword, formatted with the condition label, and the active filter
        // summary.
        String userCondLabel = getString(R.string.user_filter_condition_display);
        String filterSummary = getFilterSummary();
        String status = String.format(getString(R.string.matching_keyword_status),
                String.format(userCondLabel, keyword) + filterSummary);
        // Long status text is split before its last 8 characters; a 30-character status becomes 22
        // characters, a newline, then 8.
        if (status.length() > 25) {
            status = status.substring(0, status.length() - 8) + "\n" + status.substring(status.length() - 8);
        }
        startStatusBlink(status);

        // The connection starts after a short delay
        handler.postDelayed(connectRunnable, 2000);
    }

    /**
     * The room of the keyword in the input, in the mode of the last search; like a match here, its
     * call's result comes back under 1001.
     */
    private void openKeywordRoom() {
        String keyword = keywordInput.getText().toString().trim();
        // serverData exists only after fetchMatchingServer succeeded, so the room cannot open
        // before then.
        if (serverData == null || CommonUtils.isEmpty(keyword))
            return;
        Intent intent = new Intent(getActivity(), KeywordRoomActivity.class)
                .putExtra("KEY_KEYWORD", keyword)
                .putExtra("KEY_ENABLE_CAMERA", videoMode)
                .putExtra("KEY_MATCHING_SERVER", serverData);
        // The room shares request code 1001 with the call screen, so an OK result from either
        // starts a new search.
        startActivityForResult(intent, 1001);
    }

    private void launchCallMatching(int userId, String peerTicket) {
        if (!isAdded())
            return;
        // The call opens in the mode of the last search, with the peer token from user_match.
        Intent intent = CallMatchingActivity.createIntent(getActivity(), userId, peerTicket, videoMode);
        startActivityForResult(intent, 1001);
        // Analytics
        String label_value = videoMode ? "\u901a\u8a71_\u8a71\u3059_\u666e\u901a" : "\u901a\u8a71_\u8a71\u3059_\u5c01\u5370";
        AnalyticsHelper.logEvent2(getActivity(), "\u30c8\u30fc\u30af", label_value);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            // Only RESULT_OK restarts the search, in the same mode; any other result leaves the
            // screen idle.
            if (resultCode == Activity.RESULT_OK) {
                startSearch(videoMode);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showSearchingDialog() {
        // A previous dialog and its timeout are removed first, so only one timeout is ever
        // pending.
        dismissSearchingDialog();
        searchingDialog = SearchingDialog.newInstance();
        searchingDialog.show(getFragmentManager());

        searchTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                onUserNotFoundNotice();
            }
        };
        // If nothing clears it within 12000 ms, the search ends with the not-found notice.
        handler.postDelayed(searchTimeoutRunnable, TIMEOUT_TIME);
    }

    private void dismissSearchingDialog() {
        // The dialog and its timeout are always cleared together, so a closed dialog never fires a
        // late notice.
        if (searchingDialog != null) {
            searchingDialog.closeDialog();
            searchingDialog = null;
        }
        if (searchTimeoutRunnable != null) {
            handler.removeCallbacks(searchTimeoutRunnable);
            searchTimeoutRunnable = null;
        }
    }

    private void showNotPublicUserError() {
        CloudAlertDialog dialog = showOkDialog(getString(R.string.error_not_public_user_me));
        // The dialog cannot be cancelled, and dismissing it finishes the activity, because a
        // non-public user cannot use this screen.
        dialog.setCancelable(false);
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (isAdded()) {
                    getActivity().finish();
                }
            }
        });
    }

    private void showErrorMessage(String reason) {
        // The reason is logged even when the fragment is detached and nothing is shown.
        Logger.debug(tag, "onError: " + reason);
        if (!isAdded())
            return;
        // Every error resets the screen and closes the socket before the retry dialog appears.
        resetUi();
        String message;
        // "TALK_FULL" has its own message; every other reason, including null, goes through
        // ErrorDialogs.
        if ("TALK_FULL".equals(reason)) {
            message = getString(R.string.matching_error_full);
        } else {
            message = ErrorDialogs.buildErrorInfo(getResources(), reason).message;
        }
        showMatchingDialog(message);
    }

    private void showMatchingDialog(String message) {
        // Only one matching dialog exists at a time; an older one is closed first.
        dismissMatchingDialog();
        matchingDialog = showDialog(
                null,
                null,
                message,
                getString(R.string.one_more_time),
                getString(R.string.yameru));
        // Not cancelable, so the user must choose retry or quit.
        matchingDialog.setCancelable(false);
        matchingDialog.setPositiveListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isAdded())
                    return;
                // Retry goes through the ad-counting restart.
                restartMatchingAfterAd();
            }
        });
        matchingDialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quitting only hides the confirm view; the search is already reset.
                partnerConfirmView.hideAnimated();
            }
        });
    }

    private void restartMatchingAfterAd() {
        // Both accept marks are cleared so the next partner starts unconfirmed.
        resetUi();
        partnerConfirmView.setPartnerAccept(false);
        partnerConfirmView.setMyselfAccept(false);

        // The retry count is stored before the ad check, which reads it back from preferences.
        int count = prefs.getInt("KEY_KEYWORD_MATCHING_COUNT", 0);
        count++;
        prefs.edit().putInt("KEY_KEYWORD_MATCHING_COUNT", count).apply();

        runWithAdCheck(new CompleteListener() {
            @Override
            public void onComplete() {
                if (!isAdded())
                    return;
                // startSearch runs before showSearchingDialog because startSearch calls resetUi,
                // which would close a searching dialog shown earlier.
                startSearch(videoMode);
                showSearchingDialog();
            }
        });
    };

    private void dismissMatchingDialog() {
        if (matchingDialog != null) {
            matchingDialog.closeDialog();
            matchingDialog = null;
        }
    }

    private void highlightButton(ImageButton btn1, ImageButton btn2) {
        // The chosen button is selected and shakes; the other is disabled and dimmed to alpha 100
        // of 255 until resetUi restores it.
        btn1.setSelected(true);
        btn2.setSelected(false);
        btn2.setEnabled(false);
        btn2.setImageAlpha(100);
        startShakeAnimation(btn1);
    }

    private void startShakeAnimation(ImageButton button) {
        // The animation is built once and reused; later calls only reset it.
        if (shakeAnimation == null) {
            shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake_rotation_delay);
            shakeAnimation.setFillAfter(false);
            shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // When a run ends, it restarts after a 1200 ms offset, so the shake repeats
                    // with a pause until resetUi cancels it and sets the field to null.
                    if (shakeAnimation != null) {
                        shakeAnimation.reset();
                        shakeAnimation.setStartOffset(1200);
                        shakeAnimation.start();
                    }
                }
            });
        } else {
            shakeAnimation.reset();
        }
        button.startAnimation(shakeAnimation);
    }

    private void startStatusBlink(String statusText) {
        // stopStatusBlink cancels any old timer and clears the text first, so the new text is set
        // afterwards and the null check below passes.
        stopStatusBlink();
        this.statusText.setText(statusText);
        if (statusTimer != null)
            return;

        statusTimer = new Timer();
        TimerTask blinkTask = new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, so the visibility toggle is posted to
                // the handler.
                handler.post(blinkRunnable);
            }
        };
        // Starts at once and ticks every 800 ms at a fixed rate.
        statusTimer.scheduleAtFixedRate(blinkTask, 0, BLINK_INTERVAL);
    }

    private void stopStatusBlink() {
        // Visibility is left as it was; resetUi restores it.
        statusText.setText("");
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
    }

    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded())
                return;
            if (blinkStep > 1)
                return;

            // Each tick flips 0 to 1 or 1 to 0, so the text shows on one tick and hides on the
            // next.
            blinkStep = (1 - blinkStep);
            if (blinkStep != 0) {
                statusText.setVisibility(View.VISIBLE);
            } else {
                statusText.setVisibility(View.INVISIBLE);
            }
        }
    };

    private void saveKeyword(String keyword) {
        // Read back in onCreateView to fill the keyword field.
        prefs.edit().putString("KEY_MATCHING_KEYWORD", keyword).apply();
    }

    private void playRawSound(int resId, boolean isLoop) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The previous sound is stopped and released first, so only one sound plays at a time.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        // MediaPlayer.create returns null when the resource cannot be played; then no sound plays
        // and the field stays null.
        mediaPlayer = MediaPlayer.create(activity, resId);
        if (mediaPlayer != null) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(isLoop);
            mediaPlayer.start();
        }
    }

    private void stopSound() {
        if (mediaPlayer != null) {
            // A failure in stop or release is only printed, and the player is dropped either way.
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer = null;
        }
    }

    private void logEvents(String key, Object... args) {
        // Writes one debug line per event argument under the given key.
        for (Object obj : args) {
            Logger.debug(key, String.valueOf(obj));
        }
    }

    private void setKeywordText(String keyword) {
        this.keyword = keyword;
        // Setting the text fires the text watcher, which resets the screen and marks the keyword
        // pending.
        keywordInput.setText(this.keyword);
        // The cursor is moved to the end only when there is text.
        if (this.keyword.length() > 0) {
            keywordInput.setSelection(this.keyword.length());
        }
    }

    /****************************** Override ******************************************/

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a logged-in user the screen hands off to onWithdrawalDone and skips the ad and
        // broadcast setup.
        UserProfile profile = app.getLoginUser();
        if (profile == null) {
            onWithdrawalDone();
            return;
        }
        // The ad rate rules are applied from the registration days before the first ad loads.
        AdsIds.applyRateRules(profile.getRegistDays());
        loadInterstitialAd();
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_keyword_match, container, false);

        // Header
        HeaderFragment headerFragment = (HeaderFragment) getChildFragmentManager()
                .findFragmentById(R.id.Fragment_Header);
        // The header is a child fragment in the layout and must exist before these calls.
        headerFragment.setTitle(getString(R.string.menu_keyword_matching));
        headerFragment.showProfileButton(0);

        partnerConfirmView = (CallPartnerConfirmView) view.findViewById(R.id.View_PartnerConfirm);
        // Hidden until a partner is found.
        partnerConfirmView.hide();

        keywordInput = (EditText) view.findViewById(R.id.EditText_Keyword);
        keywordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit cancels a running search, since the search used the old keyword.
                resetUi();
                keywordPending = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action applies the keyword, once per edit; every editor action is
                // consumed by returning true.
                if ((actionId == EditorInfo.IME_ACTION_DONE) && keywordPending) {
                    keywordPending = false;
                    applyKeywordInput();
                }
                return true;
            }
        });

        filterButton = (ImageButton) view.findViewById(R.id.Button_Filter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });

        searchButton = (ImageButton) view.findViewById(R.id.Button_Search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A selected button means its search is running, so tapping it again cancels.
                if (searchButton.isSelected()) {
                    resetUi();
                } else {
                    startSearch(true);
                }
            }
        });

        noCameraButton = (ImageButton) view.findViewById(R.id.Button_Search_Disable_Camera);
        noCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noCameraButton.isSelected()) {
                    resetUi();
                } else {
                    startSearch(false);
                }
            }
        });

        view.findViewById(R.id.Button_Room).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openKeywordRoom();
            }
        });

        statusText = (TextView) view.findViewById(R.id.Text_Status);
        statusText.setText(getString(R.string.matching_keyword_status_hint));

        // This runs after the buttons and status text are assigned, because setting the text
        // triggers resetUi, which uses them.
        setKeywordText(prefs.getString("KEY_MATCHING_KEYWORD", ""));
        // Filter conditions are restored from preferences.
        filterCondition = new FilterSettings(prefs);
        // Schedules the icon refresh for the end of the filter period.
        updateFilterIcon();

        return view;
    }

    private void applyKeywordInput() {
        AndroidUtils.hideKeyboard(getActivity(), keywordInput);
        String keyword = keywordInput.getText().toString().trim();
        if (CommonUtils.isEmpty(keyword)) {
            return;
        }
        // Compared before setKeywordText overwrites the field.
        boolean keywordChanged = !keyword.equals(this.keyword);
        setKeywordText(keyword);
        saveKeyword(keyword);
        if (keywordChanged) {
            // An analytics event is logged only when the keyword actually changed.
            AnalyticsHelper.logEventWithLabel(getActivity(),
                    "\u30c8\u30fc\u30af", "\u30ad\u30fc\u30ef\u30fc\u30c9\u306e\u66f4\u65b0", keyword);
        }
    }

    @Override
    public void onPause() {
        // A tutorial not yet shown is cancelled so it cannot appear while paused.
        if (tutorialRunnable != null) {
            handler.removeCallbacks(tutorialRunnable);
            tutorialRunnable = null;
        }
        // Pending connect and icon refresh are removed so nothing runs while paused; onResume
        // schedules the icon again.
        handler.removeCallbacks(connectRunnable);
        handler.removeCallbacks(filterIconRunnable);
        resetUi();
        if (broadcastManager != null) {
            // Matches the registration in onResume.
            broadcastManager.unregisterReceiver(callReceiver);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A retry dialog left from before the pause is closed, since resetUi ended that search.
        dismissMatchingDialog();

        if (app.getLoginUser() == null) {
            return;
        }
        // A user who is not public sees an error that finishes the activity instead of the screen
        // loading.
        if (!app.getLoginUser().isPublic) {
            showNotPublicUserError();
            return;
        }

        // The tutorial is shown until it has been seen
        if (!prefs.getBoolean("KEY_KEYWORD_MATCH_TUTORIAL", false)) {
            tutorialRunnable = new Runnable() {
                @Override
                public void run() {
                    KeywordMatchTutorialDialog
                            .newInstance(KeywordMatchFragment.this)
                            .show(getFragmentManager());
                    tutorialRunnable = null;
                }
            };
            // The tutorial shows 200 ms after resume, and onPause removes it if it has not run
            // yet.
            handler.postDelayed(tutorialRunnable, 200);
        }

        setProgressVisibility(View.VISIBLE);
        // User items load first; then the icon is refreshed and the server is fetched, so
        // searching only works after this completes.
        loadUserItems(new BoolCallback() {
            @Override
            public void onResult(boolean result) {
                if (!isAdded())
                    return;
                setProgressVisibility(View.GONE);
                updateFilterIcon();
                fetchMatchingServer();
            }
        });

        if (broadcastManager != null) {
            IntentFilter filter = new IntentFilter("LB_EVENT_RECEIVE_CALL");
            broadcastManager.registerReceiver(callReceiver, filter);
        }
    }

    private long getMatchingTimeLimit() {
        // Remaining seconds of the ExpiryRegistry entry 200004; callers treat zero or less as no
        // active filter period.
        return ExpiryRegistry.getInstance().remainingSeconds(200004);
    }

    /**
     * Requests the matching server URL and the default keyword once.
     */
    private void fetchMatchingServer() {
        // pendingRequest is shared with fetchPartnerProfile, so only one of the two requests runs
        // at a time.
        if (pendingRequest != null) {
            return;
        }
        // Once a URL is stored, later resumes skip the request.
        if (serverUrl != null) {
            return;
        }

        setProgressVisibility(View.VISIBLE);
        pendingRequest = app.getApiClient().newApiCall(handler, "keyword_matching_server");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onError() {
                // Without a server the screen cannot work, so the error dialog finishes the
                // activity when dismissed.
                pendingRequest = null;
                if (!isAdded())
                    return;
                setProgressVisibility(View.GONE);
                finishOnDismiss(showNetworkErrorDialog(null));
            }

            @Override
            public void onCancel() {
                pendingRequest = null;
            }

            @Override
            public void onSuccess(JSONObject result) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                JSONObject obj = result.optJSONObject("data");
                if (obj != null) {
                    // The whole data object is kept as text for the keyword room, and the URL and
                    // default keyword are taken from it.
                    serverUrl = obj.optString("url");
                    serverData = obj.toString();
                    defaultKeyword = obj.optString("default");
                    // The default fills the field only when no keyword was saved.
                    if (CommonUtils.isEmpty(keyword)) {
                        setKeywordText(defaultKeyword);
                    }
                }
            }

            @Override
            public void onFailure(JSONObject result) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                finishOnDismiss(createDialogFromJson(result));
            }

            private void finishOnDismiss(CloudAlertDialog dialog) {
                // Both error paths share this, so dismissing either dialog finishes the activity
                // if the fragment is still added.
                dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!isAdded())
                            return;
                        getActivity().finish();
                    }
                });
            }
        });
        pendingRequest.execute(true);
    }

    /**
     * Returns the display label of a filter type for its 1-based value, or "" if there is none.
     */
    public String getFilterLabel(int type, int value) {
        // For type 1, value 1 gives the not-set label and value 2 gives index 1, the male label.
        if (type == 1) {
            List<String> items = new ArrayList<>();
            items.add(getString(R.string.not_set));
            items.add(getString(R.string.prof_gender_male));
            items.add(getString(R.string.prof_gender_female));
            // Values outside the list fall through to the later checks and end at "".
            if (value - 1 >= 0 && value - 1 < items.size()) {
                return items.get(value - 1);
            }
        }
        if (type == 2) {
            List<String> items = new ArrayList<>();
            items.add(getString(R.string.not_set));
            items.add(getString(R.string.prof_age_one));
            items.add(getString(R.string.prof_age_two));
            items.add(getString(R.string.prof_age_three));
            items.add(getString(R.string.prof_age_four));
            items.add(getString(R.string.prof_age_five));
            items.add(getString(R.string.prof_age_six));
            if (value - 1 >= 0 && value - 1 < items.size()) {
                return items.get(value - 1);
            }
        }
        // Value 1 means not set; value 2 maps to index 0, the first prefecture in FilterCatalog.
        if (type == 3) {
            if (value - 1 == 0) {
                return getString(R.string.not_set);
            }

            int index = value - 2;
            if (index >= 0 && index < FilterCatalog.getInstance().prefectures.size()) {
                return FilterCatalog.getInstance().prefectures.get(index).name;
            }
        }
        // Same scheme as type 3, using the tag list of FilterCatalog.
        if (type == 4) {
            if (value - 1 == 0) {
                return getString(R.string.not_set);
            }

            int index = value - 2;
            if (index >= 0 && index < FilterCatalog.getInstance().tags.size()) {
                return FilterCatalog.getInstance().tags.get(index).name;
            }
        }
        // The value is bounds-checked against DAY_OPTIONS before picking one of the five day
        // labels.
        if (type == 5 && value - 1 >= 0 && value - 1 < FilterSettings.DAY_OPTIONS.length) {
            List<String> items = new ArrayList<>();
            items.add(getString(R.string.user_filter_saito_days_3));
            items.add(getString(R.string.user_filter_saito_days_10));
            items.add(getString(R.string.user_filter_saito_days_30));
            items.add(getString(R.string.user_filter_saito_days_90));
            items.add(getString(R.string.user_filter_saito_days_365));
            return items.get(value - 1);
        }
        if (type == 6) {
            // Value 1 gives the auto-call on label; any other value gives off.
            if (value - 1 == 0) {
                return getString(R.string.user_filter_autocall_display_on);
            } else {
                return getString(R.string.user_filter_autocall_display_off);
            }
        }
        // Unknown types and out-of-range values give "".
        return "";
    }

    /**
     * Builds the display text of the active filter conditions.
     */
    public String getFilterSummary() {
        if (filterCondition == null) {
            return "";
        }
        long period = getMatchingTimeLimit();
        // With 2 seconds or less left, no summary is shown.
        if (period <= 2) {
            return "";
        }

        String condition = "";
        String conditionDisplay = getString(R.string.user_filter_condition_display);
        // Each non-empty label is wrapped in the condition format and appended; two labels give
        // two formatted parts in filter order.
        String label1 = getFilterLabel(filterCondition.filterType1, filterCondition.filterValue1);
        if (CommonUtils.isNotEmpty(label1)) {
            condition += String.format(conditionDisplay, label1);
        }
        String label2 = getFilterLabel(filterCondition.filterType2, filterCondition.filterValue2);
        if (CommonUtils.isNotEmpty(label2)) {
            condition += String.format(conditionDisplay, label2);
        }
        return condition;
    }

    /**
     * Requests the partner's profile; the callback gets null on failure.
     */
    private void fetchPartnerProfile(String userId, final JsonCallback callback) {
        // If another request is in flight, this returns without starting a request or calling the
        // callback.
        if (pendingRequest != null) {
            return;
        }

        setProgressVisibility(View.VISIBLE);
        pendingRequest = app.getApiClient().newApiCall(handler, "user_profile_get_partner");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
            @Override
            public void onError() {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                // A network error shows its dialog and still passes null, so the caller hides the
                // confirm view.
                showNetworkErrorDialog(null);
                callback.onResult(null);
            }

            @Override
            public void onCancel() {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
            }

            @Override
            public void onSuccess(JSONObject result) {
                pendingRequest = null;
                // When detached, the callback does not run and the progress indicator is left as
                // it was.
                if (!isAdded())
                    return;
                setProgressVisibility(View.GONE);
                JSONObject obj = result.optJSONObject("data");
                // The callback receives the "data" object, or null when the response has none.
                callback.onResult(obj);
            }

            @Override
            public void onFailure(JSONObject result) {
                pendingRequest = null;
                setProgressVisibility(View.GONE);
                // A server-side failure passes null without a dialog of its own.
                callback.onResult(null);
            }
        });
        pendingRequest.putString("partner_user_id", userId);
        pendingRequest.execute(true);
    }

    public void resetState() {
        // Lets outside code cancel a running search through the same teardown.
        resetUi();
    }

}
