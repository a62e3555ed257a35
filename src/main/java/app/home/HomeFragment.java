/*
 * Drives the home screen: onCreateView wires buttons that open other activities, two of which
 * first require a non-empty user name, and onResume refreshes the seasonal background, the news
 * badge and the point box. The point box acts as a small state machine read from the TimeLimit
 * singleton: hidden, purchasable, counting down or openable. While it counts down, a
 * CountDownTimer refreshes its text every second and re-evaluates the state when it ends. A top
 * banner URL is fetched once in onActivityCreated and loaded into a web view whose link taps open
 * outside the app. Two local broadcast receivers feed in updates: point box changes from
 * onActivityCreated to onDestroy, and news changes only while the fragment is resumed.
 */
package app.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.net.JsonClient;
import app.event.SeasonalTheme;
import app.dialog.BuyItemDialog;
import app.dialog.CloudAlertDialog;
import app.dialog.PointBoxDialog;
import app.fragment.live.UserActionFragment;
import app.model.UserProfile;
import app.state.TimeLimit;
import app.util.CrashReporter;
import app.log.CommonUtils;
import app.log.SafeJsonObject;

import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.BaseActivity;
import yudo.work.saitosan.activity.InfoListActivity;
import yudo.work.saitosan.activity.KaraokeListActivity;
import yudo.work.saitosan.activity.KaraokeTopActivity;
import yudo.work.saitosan.activity.KeywordMatchActivity;
import yudo.work.saitosan.activity.LiveListActivity;
import yudo.work.saitosan.activity.FenneVanActivity;
import yudo.work.saitosan.activity.TimelineTopActivity;
import yudo.work.saitosan.customs.SafeWebView;

public class HomeFragment extends UserActionFragment {
    /**
     * Starts INVISIBLE in onCreateView; loadBannerHtml later shows it, or removes it with GONE,
     * depending on whether the server returned a banner URL.
     */
    private SafeWebView bannerWebView;
    /**
     * Non-null only while a countdown runs; onFinish and cancelCountdown reset it so that a new
     * countdown can be started.
     */
    private CountDownTimer pointBoxTimer;
    private ImageView backgroundImage;
    private ImageView pointBoxImage;
    private TextView pointBoxText;
    private ImageView pointBoxSparkle;
    /**
     * Assigned in onActivityCreated and again in onResume; the same instance is used later to
     * unregister both receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Registered in onResume and unregistered in onPause, so news updates are applied only while
     * the fragment is in the foreground.
     */
    private BroadcastReceiver newsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("LB_EVENT_HAS_NEWS".equals(intent.getAction())) {
                updateNewsIndicator();
            }
        }
    };

    /**
     * Registered in onActivityCreated and unregistered in onDestroy, so point box updates also
     * arrive while the fragment is paused.
     */
    private BroadcastReceiver pointBoxReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("LB_EVENT_UPDATE_POINT_BOX".equals(intent.getAction())) {
                onPointBoxBroadcast(intent);
            }
        }
    };



    /**
     * Requests the top banner description and passes its html_url to loadBannerHtml.
     * pendingRequest acts as a one-at-a-time guard: while a call is in flight, further calls
     * return at once.
     */
    private void loadTopBanner() {
        if(pendingRequest != null) return;

        pendingRequest = app.getApiClient().newApiCall(handler, "top_banner");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
                // Every outcome other than success ends here, which releases the guard so a later
                // call can retry.
                @Override public void onError() { pendingRequest = null; }
                @Override public void onCancel() { pendingRequest = null; }

                @Override
                public void onFailure(JSONObject json) {
                    onError();
                }

                @Override
                public void onSuccess(JSONObject json) {
                    // Cleared before the isAdded check, so a response that arrives after
                    // detachment still frees the guard.
                    pendingRequest = null;
                    if(!isAdded()) return;
                    JSONObject data = SafeJsonObject.fromJsonObject(json.optJSONObject("data"));
                    // With no data object, the banner keeps its initial INVISIBLE state.
                    if(data != null) {
                        String url = data.optString("html_url");
                        loadBannerHtml(url);
                    }
                }
            }
        );
        pendingRequest.execute(false);
    }

    /**
     *
     * @return true if user profile is OK. false otherwise.
     */
    private boolean validateUserProfile() {
        // Only the name field is checked; no other profile field affects the result.
        final UserProfile user = app.getLoginUser();

        // Name is already set
        if(CommonUtils.isNotEmpty(user.name)) return true;

        CloudAlertDialog dialog = showTitledDialog(
                getString(R.string.notice_from_saitosan), getString(R.string.please_enter_name));

        // Not cancelable, so back presses and outside touches cannot dismiss it; the positive
        // button opens this user's profile.
        dialog.setCancelable(false);
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile(user.id);
            }
        });

        // A false result makes openKeywordMatch and openFenneVan abort while the dialog stays on
        // screen.
        return false;
    }

    /**
     * Splits the remaining seconds into hours, minutes and seconds for the
     * point_box_remaining_time format. For example, 3725 s gives hour 3725/3600 = 1, min (3725 -
     * 3600)/60 = 2 and sec 3725 % 60 = 5.
     */
    private String formatRemainingTime() {
        int remainingSec = TimeLimit.getInstance().getRemainingSeconds();
        int hour = (remainingSec) / 3600;
        int min = (remainingSec - (hour * 3600)) / 60;
        int sec = remainingSec % 60;
        return String.format(getString(R.string.point_box_remaining_time), hour, min, sec);
    }

    private void openFenneVan() {
        // When this returns false, validateUserProfile has already shown the name dialog.
        if(!validateUserProfile()) return;

        startActivity(FenneVanActivity.createIntent(getActivity()));
    }

    /**
     * Handles taps on the point box text, using the same TimeLimit states that updatePointBox
     * draws. A level of 0 or below does nothing; an inactive box opens a purchase dialog for the
     * current level; a running countdown shows the time left; otherwise the dialog that opens the
     * box appears.
     */
    private void handlePointBoxClick() {
        TimeLimit tl = TimeLimit.getInstance();
        if(tl.level <= 0) {
            // no available. Do nothing.
            return;
        }

        // Must buy.
        if(!tl.active) {
            BuyItemDialog.newInstance(tl.level).show(getFragmentManager());
            return;
        }

        // Not finished yet
        if(tl.getRemainingSeconds() > 0) {
            showOkDialog(String.format(getString(R.string.point_box_remaining_time_message),
                    formatRemainingTime()));
            return;
        }

        // Actually open
        PointBoxDialog.newInstance().show(getFragmentManager());
    }

    /**
     * The running timer is cancelled first because updatePointBox may start a fresh countdown, and
     * startPointBoxCountdown does not stop an existing one.
     */
    private void onPointBoxBroadcast(Intent intent) {
        // Stop countdown and update view
        cancelCountdown();
        updatePointBox();
    }

    /**
     * Opens the part of the banner link after the first '?', URL-decoded, with an ACTION_VIEW
     * intent. If there is no '?', indexOf returns -1, so substring(0) keeps the whole string.
     */
    private void openUrl2(String url) {
        // Pass url to android.
        String u = url.substring(url.indexOf("?") + 1);

        Uri webpage = Uri.parse(Uri.decode(u));
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // startActivity throws when no installed activity can handle the URI; the failure is
        // logged and reported instead of crashing the screen.
        try {
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.logTagged(Log.ERROR, "Can not open url: ", u);
            CrashReporter.recordException2(ex);
        }
    }

    // Html
    private void loadBannerHtml(String bannerHtmlUrl) {
        // An empty URL removes the banner with GONE, so it takes no layout space.
        if(CommonUtils.isEmpty(bannerHtmlUrl)) {
            bannerWebView.setVisibility(View.GONE);
        }
        else {
            bannerWebView.setVisibility(View.VISIBLE);
            bannerWebView.loadUrl(bannerHtmlUrl);

            // Open links clicked in the banner
            bannerWebView.setListener(new SafeWebView.BannerListener() {
                @Override
                public void onBannerUrl(String url) {
                    openUrl2(url);
                }
            });
        }
    }

    private void openKeywordMatch() {
        // As in openFenneVan, a name is required before the screen opens.
        if(!validateUserProfile()) return;
        startActivity(KeywordMatchActivity.createIntent(getActivity()));

    }



    /*************************************************************************
     * PointBox updating
     *************************************************************************/
    private void startPointBoxCountdown() {
        // Runs a CountDownTimer over the remaining time. Nothing starts if the box is inactive or
        // the time is already up. Callers must cancel any previous timer first.
        TimeLimit tl = TimeLimit.getInstance();
        int remainingSec = tl.getRemainingSeconds();

        if(!tl.active || remainingSec <= 0) return;

        // The timer runs in milliseconds; for example, 90 s remaining gives a 90000 ms timer that
        // ticks every 1000 ms.
        pointBoxTimer = new CountDownTimer(remainingSec * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                updatePointBoxText();
            }

            @Override
            public void onFinish() {
                // Re-reads TimeLimit so the image and text follow whatever state it now reports.
                updatePointBox();
                pointBoxTimer = null;
            }
        };
        pointBoxTimer.start();
    }

    private void cancelCountdown() {
        if(pointBoxTimer != null) {
            pointBoxTimer.cancel();
            pointBoxTimer = null;
        }
    }

    /**
     * Shows or hides the red news badge from the KEY_INFO_ALL_ISNEW preference, which defaults to
     * false. Returns early when there is no view, because the badge lives in the inflated layout.
     */
    private void updateNewsIndicator() {
        View v = getView();
        if(v == null) return;

        boolean hasNews = prefs.getBoolean("KEY_INFO_ALL_ISNEW", false);
        if(hasNews){
            v.findViewById(R.id.Image_NewsRed).setVisibility(View.VISIBLE);
        }else{
            v.findViewById(R.id.Image_NewsRed).setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the point box from TimeLimit. Level 0 hides it. Otherwise it shows a locked blue
     * image when the box is not active, a locked green image with a live countdown while time
     * remains, and the open image with the sparkle animation once the time is up.
     */
    private void updatePointBox() {
        // Skips the work when detached, for example when the timer or a broadcast fires after the
        // fragment has left its activity.
        if(!isAdded()) return;

        TimeLimit tl = TimeLimit.getInstance();
        if (tl.level == 0) {
            // Not available
            pointBoxImage.setVisibility(View.GONE);
            pointBoxText.setVisibility(View.GONE);
            pointBoxSparkle.setVisibility(View.INVISIBLE);
        } else {
            // Available
            pointBoxImage.setVisibility(View.VISIBLE);
            pointBoxText.setVisibility(View.VISIBLE);
            // The sparkle is reset here and made visible only in the openable branch.
            pointBoxSparkle.setVisibility(View.INVISIBLE);

            if (!tl.active) {
                // User must purchase
                pointBoxImage.setImageResource(R.drawable.point_box_blue_locked);
                pointBoxText.setText(getString(R.string.point_box_can_purchase));
            } else if (tl.getRemainingSeconds() > 0) {
                // Not finished yet
                pointBoxImage.setImageResource(R.drawable.point_box_green_locked);
                updatePointBoxText();
                startPointBoxCountdown();
            } else {
                pointBoxImage.setImageResource(R.drawable.point_box_open);
                pointBoxText.setText(getString(R.string.point_box_can_get));
                // The sparkle view's drawable must be an AnimationDrawable, or the cast that
                // follows throws ClassCastException.
                pointBoxSparkle.setVisibility(View.VISIBLE);
                ((AnimationDrawable) pointBoxSparkle.getDrawable()).start();
            }
        }
    }

    /**
     * Called both on the first draw and on every timer tick; the isAdded guard matters because the
     * timer can outlive attachment.
     */
    private void updatePointBoxText() {
        if(!isAdded()) return;
        pointBoxText.setText(formatRemainingTime());
    }

    @Override
    public void updateBackground() {
        SeasonalTheme.Season season = SeasonalTheme.currentSeason();
        switch (season) {
            case Halloween:
                backgroundImage.setImageResource(R.drawable.sbg_saito_home_halloween);
                break;

            case Chrismas:
                backgroundImage.setImageResource(R.drawable.sbg_saito_home_christmas);
                break;

            case NewYearEve:
                backgroundImage.setImageResource(R.drawable.sbg_saito_home_newyear_eve);
                break;

            case NewYear:
                backgroundImage.setImageResource(R.drawable.sbg_saito_home_newyear);
                break;

            default:
                backgroundImage.setImageResource(R.drawable.sbg_saito_home);
                break;
        }
    }

    /**************************************************************************************************
     * Android events
     **************************************************************************************************/
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The banner is requested once per activity creation, unlike the point box and news state,
        // which onResume refreshes every time.
        super.onActivityCreated(savedInstanceState);

        // Top banner
        loadTopBanner();

        IntentFilter ifilt = new IntentFilter("LB_EVENT_UPDATE_POINT_BOX");
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.registerReceiver(pointBoxReceiver, ifilt);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up here and kept in fields. The point box starts hidden and the banner
        // invisible until onResume and the banner response fill them in.
        View v = inflater.inflate(R.layout.fragment_saito_home, container, false);

        bannerWebView = v.findViewById(R.id.WebView_Banner);
        bannerWebView.setVisibility(View.INVISIBLE);
        backgroundImage = v.findViewById(R.id.Image_Background);

        // Saito call
        v.findViewById(R.id.Button_Call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openKeywordMatch();
            }
        });

        // Keyword setting
        v.findViewById(R.id.Button_KeywordSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(BaseActivity.createIntentWithExtras(getActivity(),
                        R.layout.activity_keyword_match_setting, getString(R.string.menu_keyword_matching), 0));
            }
        });

        // Talk room
        Button fennevan = v.findViewById(R.id.Button_FenneVan);
        fennevan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFenneVan();
            }
        });
        fennevan.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.saito_balloon));

        // News
        v.findViewById(R.id.Button_News).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(InfoListActivity.createIntent(getActivity()));
            }
        });

        // Timeline
        v.findViewById(R.id.Button_Timeline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), TimelineTopActivity.class));
            }
        });

        // Karaoke
        v.findViewById(R.id.Button_Karaoke).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(KaraokeListActivity.createIntent(getActivity()));
            }
        });

        // Karaoke top
        v.findViewById(R.id.Button_KaraokeTop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), KaraokeTopActivity.class));
            }
        });

        // Live
        v.findViewById(R.id.Button_Live).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 初回ライブ一覧かどうかのフラグを設定
                SharedPreferences.Editor editor = prefs.edit();
                // Written before the list opens; apply() saves asynchronously, so the click is not
                // blocked on disk.
                editor.putBoolean("KEY_IS_LIVELIST_FIRST", false);
                editor.apply();

                Intent intent = LiveListActivity.createIntent(getActivity());
                startActivity(intent);
            }
        });

        // - TEL
        v.findViewById(R.id.Button_Denwa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent telIntent = BaseActivity.createIntentWithExtras(
                        getActivity(), R.layout.activity_tel, getString(R.string.menu_tel), 0);
                startActivity(telIntent);
            }
        });

        // PointBox
        pointBoxImage = v.findViewById(R.id.Image_PointBox);
        pointBoxText = v.findViewById(R.id.Text_PointBox);
        pointBoxSparkle = v.findViewById(R.id.Image_PointBox_Kirakira);
        pointBoxImage.setVisibility(View.GONE);
        pointBoxText.setVisibility(View.GONE);
        pointBoxSparkle.setVisibility(View.INVISIBLE);

        // Only the text view takes taps; taps on the point box image are not handled.
        pointBoxText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePointBoxClick();
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        // Unregister event
        localBroadcastManager.unregisterReceiver(pointBoxReceiver);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume: the news receiver is dropped and the countdown stopped so no timer
        // runs while paused, and onResume restores both.
        localBroadcastManager.unregisterReceiver(newsReceiver);
        cancelCountdown();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a view none of the refresh steps can run, and the news receiver is not
        // registered either.
        if(getView() == null) return;

        updateBackground();
        updateNewsIndicator();
        // A broadcast received while paused may have started a countdown already.
        cancelCountdown();
        updatePointBox();

        // Registered last, after the badge has been drawn from preferences; later
        // LB_EVENT_HAS_NEWS broadcasts redraw it through newsReceiver.
        IntentFilter ifilt = new IntentFilter("LB_EVENT_HAS_NEWS");
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.registerReceiver(newsReceiver, ifilt);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
