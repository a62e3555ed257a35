/*
 * Runs the call screen shared by the call activities: onCreate wires the buttons, fetches the chip
 * catalogue and picks which end-of-call ad to preload. Chips sent or received are queued in
 * pendingChips, their resources are cached in chipCache, and they are shown one at a time in
 * chipDiagView. Ending a call goes through stopCall, then the TelEndDialog, then an ad if one
 * loaded, then the chip result dialog, whose buttons finish the activity. Dialogs shown under the
 * FRAGMENT_DIALOG tag replace each other through dismissAnyDialog, and callEnded, callEndDialog
 * and callEndDialogDone keep the end dialog from showing twice.
 */
package yudo.work.saitosan.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import common.base.audio.AudioManager;
import app.model.UserProfile;
import app.ads.config.AdsIds;
import app.dialog.BuyItemByChipDialog;
import app.dialog.CallChipResultDialog;
import app.dialog.BuyItemDialog;
import app.dialog.CloudAlertDialog;
import app.dialog.TelEndDialog;
import app.util.DialogHelper;
import app.util.InterstitialAdHelper;
import app.util.MaxInterstitialHelper;
import app.model2.BitmapItem;
import app.model2.CancelHandle;
import app.model2.ItemBase;
import app.model2.ItemInfo;
import app.model2.ShopItem;
import app.ad.listener.CompleteListener;
import app.log2.Logger;
import app.log.SafeJsonObject;
import app.net.JsonClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import jp.yudo.widget.Chronoclock;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.receiver.FcmReceiveAll;
import yudo.work.receiver.FcmReceiveIgnoreCall;
import yudo.work.saitosan.R;
import yudo.work.saitosan.adapter.TextListAdapter;
import yudo.work.saitosan.legacy.GetChipAreaView;
import yudo.work.saitosan.legacy.GetChipDiagView;
import yudo.work.saitosan.view.ChipVerticalListView;

public abstract class CallBaseActivity extends BaseActivity implements ChipVerticalListView.ChipClickListener {
    /**
     * Chip catalogue as BitmapItems, built by loadChips; the count on each entry grows as chips
     * are received, and the list is handed to the result dialog.
     */
    public ArrayList<BitmapItem> chips;

    /**
     * Chip resource data by chip id, filled by loadChipResource from the response's data object
     * and read by processNextPendingChip.
     */
    public HashMap<Integer, JSONObject> chipCache;
    /**
     * Chips waiting for their popup, oldest first; only the head is taken.
     */
    public ArrayList<PendingChip> pendingChips;

    /**
     * Set by stopCall; onResume uses it to bring the end dialog back when none is showing.
     */
    public boolean callEnded;
    public Chronoclock callTimer;

    public ChipVerticalListView chipListView;
    public GetChipDiagView chipDiagView;
    public GetChipAreaView localChipView;
    public GetChipAreaView remoteChipView;

    public int userId;
    public boolean cameraEnabled;
    public boolean matchingCall;

    public InterstitialAdHelper interstitialAd;
    public MaxInterstitialHelper callAd;
    public TelEndDialog callEndDialog;
    /**
     * Set once the end dialog has been dismissed, so it is not shown a second time.
     */
    private boolean callEndDialogDone;

    public ShopItem[] chipsArray;
    public ImageButton chipButton;
    public ImageButton reportButton;

    private static final String FRAGMENT_DIALOG = "anyDialog";
    /**
     * Non-null while the chip catalogue fetch is in flight; it blocks a second fetch and is
     * cancelled in onDestroy.
     */
    public CancelHandle chipRequest;
    /**
     * Open end-call confirmation, or null; it is cleared when dismissed.
     */
    public CloudAlertDialog retireDialog;
    /**
     * Current sound player; playSound and releaseRingPlayer release the old one before replacing
     * or dropping it.
     */
    public MediaPlayer ringPlayer;

    @Nullable
    public AudioManager audioManager = null;

    public void onCallStopped() {
    }

    // --- ChipVerticalListView.ChipClickListener ---

    @Override
    public void onChipClick(final ShopItem chipItem) {
        // POINT items go through BuyItemDialog and every other type through BuyItemByChipDialog;
        // either way a completed buy or exchange queues the chip as sent. itemId must parse as an
        // int or parseInt throws.
        if (chipItem.type == ItemInfo.ItemType.POINT) {
            BuyItemDialog dialog = BuyItemDialog.newInstance(
                    Integer.parseInt(chipItem.itemId), String.valueOf(userId));
            dialog.setPurchaseListener(c -> onChipSent(chipItem));
            dialog.showDialog(getSupportFragmentManager(), null);
        } else {
            BuyItemByChipDialog dialog = BuyItemByChipDialog.newInstance(
                    Integer.parseInt(chipItem.itemId), String.valueOf(userId));
            dialog.setExchangeListener(() -> onChipSent(chipItem));
            dialog.showDialog(getSupportFragmentManager(), BuyItemByChipDialog.class.toString());
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key code 4 is Android's back key; its down event opens the end-call confirmation and is
        // not passed to super, so back does not leave the call.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == 4) {
            onRetireRequested();
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    public boolean isInterstitialReady() {
        InterstitialAdHelper interstitialAdHelper = this.interstitialAd;
        return interstitialAdHelper != null && interstitialAdHelper.isLoaded();
    }

    public boolean isCallAdReady() {
        MaxInterstitialHelper maxInterstitialHelper = this.callAd;
        return maxInterstitialHelper != null && maxInterstitialHelper.isReady();
    }

    @Override
    public void finish() {
        // Audio is released here as well as in onDestroy; releaseAudioManager nulls the field, so
        // the second call does nothing.
        releaseAudioManager();
        super.finish();
    }

    public final void dismissAnyDialog() {
        // Only a DialogFragment under the shared tag is closed, which is how the end and result
        // dialogs replace whatever is open.
        Fragment current = getSupportFragmentManager().findFragmentByTag(FRAGMENT_DIALOG);
        if (current instanceof DialogFragment) {
            DialogHelper.dismissSafely((DialogFragment) current);
        }
    }

    public void onRetireRequested() {
        // The null check keeps repeated back presses or taps from stacking confirmations; the
        // dismiss listener clears the field so a later request can open a new one.
        if (retireDialog == null) {
            retireDialog = showDialog(null, getString(R.string.confirm),
                    getString(R.string.talk_end_check), getString(R.string.no),
                    getString(R.string.yes));
            retireDialog.setNegativeListener(view -> endCallAndShowResult());
            retireDialog.setDismissListener(dialogInterface -> retireDialog = null);
        }
    }

    public void showAdsThenClose() {
        if (!isFinishing()) {
            // The preloaded video ad is tried first, then the interstitial; with neither ready the
            // result dialog is scheduled at once. The ad counter is bumped only when an ad
            // actually closed, not when the video ad turns out unavailable.
            if (isCallAdReady()) {
                this.callAd.show(new MaxInterstitialHelper.MaxInterstitialListener() {
                    public void onAdUnavailable() {
                        callAd = null;
                        scheduleCallResultDialog();
                    }

                    public void onClose() {
                        callAd = null;
                        scheduleCallResultDialog();
                        AdsIds.increaseTelAdsCount2(prefs, true);
                    }
                });
            } else if (isInterstitialReady()) {
                this.interstitialAd.show(() -> {
                    AdsIds.increaseTelAdsCount2(prefs, true);
                    scheduleCallResultDialog();
                });
            } else {
                this.callAd = null;
                scheduleCallResultDialog();
            }
        }
    }

    /**
     * One chip popup to show: the chip id and whether it was received (true) or sent (false).
     */
    public class PendingChip {
        public int chipId;
        public boolean isMe;

        public PendingChip(int chipId, boolean isMe) {
            this.chipId = chipId;
            this.isMe = isMe;
        }
    }

    public void disableChipButton() {
        if (this.chipButton != null) {
            this.chipButton.setEnabled(false);
        }
    }

    public final void loadChips() {
        if (chipRequest != null) return;

        chipRequest = ShopItem.fetchItemList(app.getApiClient(), "3", null,
                new ShopItem.ItemsCallback() {
                    @Override
                    public void onItems(ShopItem[] items) {
                        chipRequest = null;
                        chipsArray = items;

                        if (chipsArray != null) {
                            for (ShopItem chip : chipsArray) {
                                BitmapItem bChip = new BitmapItem(chip);
                                chips.add(bChip);
                            }
                        }

                        // Posted to the list view so the list is updated through the view's
                        // message queue rather than inside the callback.
                        chipListView.post(new Runnable() {
                            public void run() {
                                chipListView.setChipDatas(chipsArray);
                            }
                        });
                    }

                    @Override
                    public void onError(JSONObject error) {
                    }
                });
    }

    public final void loadChipResource(final int chipId, final CompleteListener completeListener) {
        // A cached chip completes at once; otherwise the resource is fetched, and the listener
        // runs only after a successful response whose data object was stored.
        if (chipCache.containsKey(chipId)) {
            completeListener.onComplete();
            return;
        }
        JsonClient client = app.getApiClient().newApiCall(handler, "get_chip_resource");
        client.setCallback(new JsonClient.JsonCallback(this) {
            // Failure, cancel and error callbacks do nothing, so the listener is not called and
            // the chip stays in pendingChips.
            public void onFailure(JSONObject result) {
                onError();
            }

            public void onSuccess(JSONObject result) {
                try {
                    chipCache.put(chipId, result.getJSONObject("data"));
                    completeListener.onComplete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            public void onCancel() {
            }

            public void onError() {
            }
        });
        client.putInt("chip_id", chipId);
        client.putInt("type", 1);
        client.execute(false);
    }

    /**
     * stopCall does the shared teardown; onCallStopped is a hook, empty here, that subclasses can
     * override.
     */
    public void endCallAndStop() {
        stopCall();
        onCallStopped();
    }

    @Override
    public FcmReceiveAll createFcmReceiver() {
        return new FcmReceiveIgnoreCall(this, getSupportFragmentManager(), prefs);
    }

    public final void endCallAndShowResult() {
        endCallAndStop();
        showCallEndDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_call);

        // Without a logged-in user the app restarts and onCreate returns before any field is set,
        // leaving the views and lists null.
        UserProfile profile = app.getLoginUser();
        if (profile == null) {
            restartApp();
            return;
        }

        // These collections must exist before loadChips and any chip event, since the callbacks
        // add to them without null checks.
        this.chips = new ArrayList<>();
        this.chipCache = new HashMap<>();
        this.pendingChips = new ArrayList<>();

        this.callTimer = (Chronoclock) findViewById(R.id.Chrono_Time);

        this.chipListView = (ChipVerticalListView) findViewById(R.id.View_ChipList);
        chipListView.setBgColor(getResources().getColor(R.color.transparent));
        this.chipListView.setListener(this);
        this.chipDiagView = (GetChipDiagView) findViewById(R.id.View_GetChipDialog);
        this.localChipView = (GetChipAreaView) findViewById(R.id.View_GetChip_Local);
        this.remoteChipView = (GetChipAreaView) findViewById(R.id.View_GetChip_Remote);

        // userId stays 0 until setCallParams runs, so the profile button does nothing before then.
        findViewById(R.id.Button_Profile).setOnClickListener(view -> {
            if (userId > 0) {
                openProfile(userId);
            }
        });

        this.chipButton = (ImageButton) findViewById(R.id.Button_Chip);
        this.chipButton.setOnClickListener(view -> toggleChipListVisibility());

        this.reportButton = (ImageButton) findViewById(R.id.Button_Report);
        this.reportButton.setOnClickListener(view -> showReportMenu());

        findViewById(R.id.Button_Retire).setOnClickListener(view -> onRetireRequested());

        loadChips();

        final View adsBanner = findViewById(R.id.View_AdBanner);
        final View closeAdBanner = findViewById(R.id.Image_CloseAdBanner);
        // Premium users never see the banner; others can hide it, and it comes back after 60000
        // ms, one minute, unless the screen is finishing.
        if(app.isPremium()) {
            adsBanner.setVisibility(View.GONE);
            closeAdBanner.setVisibility(View.GONE);
        } else {
            closeAdBanner.setOnClickListener(view -> {
                adsBanner.setVisibility(View.INVISIBLE);
                closeAdBanner.setVisibility(View.INVISIBLE);
                closeAdBanner.postDelayed(new Runnable() {
                    public void run() {
                        if (!isFinishing()) {
                            adsBanner.setVisibility(View.VISIBLE);
                            closeAdBanner.setVisibility(View.VISIBLE);
                        }
                    }
                }, 60000);
            });
        }

        audioManager = AudioManager.create(getApplicationContext());
        Logger.debug(tag, "Starting the audio manager...");
        // The device listener only logs the selected and available audio devices.
        audioManager.setDeviceListener((selectedAudioDevice, availableAudioDevices) ->
                onAudioDevicesChanged(selectedAudioDevice, availableAudioDevices));

        // The stored counter picks the end-of-call ad after applyRateRules gets getRegistDays(): a
        // multiple of videoRate preloads the video ad, otherwise a multiple of interstitialRate
        // the interstitial, otherwise the counter just advances. With videoRate 3 and
        // interstitialRate 2, a count of 6 loads the video ad because that check comes first, 4
        // the interstitial and 5 neither. A missing counter reads as 1.
        if (!app.isPremium()) {
            AdsIds.applyRateRules(profile.getRegistDays());
            int adsCount = this.prefs.getInt("KEY_TEL_ADS_COUNT", 1);
            Logger.debug(tag, "adsCount: " + adsCount);
            if (adsCount % AdsIds.videoRate == 0) {
                this.callAd = new MaxInterstitialHelper(this);
                this.callAd.load(AdsIds.adsAppKeyA);
            } else if (adsCount % AdsIds.interstitialRate == 0) {
                this.interstitialAd = new InterstitialAdHelper(this);
                this.interstitialAd.load("INTERSTITIAL_TEL_END");
            } else {
                AdsIds.increaseTelAdsCount2(this.prefs, true);
            }
        }
    }

    @Override
    public void onDestroy() {
        // An in-flight catalogue request is cancelled before the audio manager and sound player
        // are released.
        if (chipRequest != null) {
            chipRequest.cancel();
            chipRequest = null;
        }
        releaseAudioManager();
        releaseRingPlayer();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A call that ended while the screen was away, or whose end dialog could not be shown,
        // gets the end dialog now; showCallEndDialog itself refuses once the dialog was dismissed.
        if (callEnded && callEndDialog == null) {
            showCallEndDialog();
        }
    }

    public final void onAudioDevicesChanged(
            AudioManager.AudioDevice selectedAudioDevice,
            Set<AudioManager.AudioDevice> availableAudioDevices) {
        Logger.debug(tag, "onAudioManagerDevicesChanged: "
                + availableAudioDevices
                + ", selected: " + selectedAudioDevice);
    }

    public final void releaseAudioManager() {
        if (audioManager != null) {
            audioManager.release();
            audioManager = null;
        }
    }

    public final void releaseRingPlayer() {
        if (ringPlayer != null) {
            // stop can throw if the player is in the wrong state; the catch ensures the field is
            // still cleared.
            try {
                ringPlayer.stop();
                ringPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ringPlayer = null;
        }
    }

    public void stopCall() {
        // callEnded is set first so onResume can recover the end dialog; the chip button is then
        // disabled and the end sound played without looping.
        callEnded = true;
        if (callTimer != null) {
            callTimer.stop();
        }
        disableChipButton();
        playSound(R.raw.syuryou, false);
    }

    public void setCallParams(int userId, boolean cameraEnabled) {
        this.userId = userId;
        this.cameraEnabled = cameraEnabled;
    }

    /**
     * Starts the timer and re-enables the chip button that stopCall disables.
     */
    public void resumeCallTimer() {
        if (this.callTimer != null) {
            this.callTimer.start();
        }
        if (this.chipButton != null) {
            this.chipButton.setEnabled(true);
        }
    }

    public void showCallEndDialog() {
        new Exception("showCallEndDialog " + callEndDialog).printStackTrace();
        // A live instance or an earlier dismissal stops the end dialog here, so it shows at most
        // once.
        if (callEndDialog != null || callEndDialogDone) return;
        dismissAnyDialog();
        // isCallAdReady is passed so the dialog knows whether a video ad is loaded.
        this.callEndDialog = TelEndDialog.newInstance(isCallAdReady());
        // Dismissing marks the dialog done and moves on to the ad, then the result dialog.
        this.callEndDialog.setDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                callEndDialog = null;
                callEndDialogDone = true;
                showAdsThenClose();
            }
        });
        // If showDialog reports failure the field is cleared so onResume can try again.
        if (!this.callEndDialog.showDialog(getSupportFragmentManager(), FRAGMENT_DIALOG)) {
            this.callEndDialog = null;
        }
    }

    public final void showReportMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ArrayAdapter<String> adapter = new TextListAdapter(this);
        adapter.addAll(new String[]{getString(R.string.report), getString(R.string.cancel)});
        builder.setAdapter(adapter, (dialogInterface, i) -> onReportChoice(dialogInterface, i));
        builder.create().show();
    }

    /**
     * Item 0 is report and leads to the report confirmation; item 1, cancel, and any other index
     * do nothing.
     */
    private void onReportChoice(DialogInterface dialog, int witch) {
        switch (witch) {
            case 0:
                showRetireConfirm();
                return;
            default:
                return;
        }
    }

    public void showCallResultDialog() {
        dismissAnyDialog();
        // Elapsed time is divided by 1000 with integer division, so 95999 becomes 95.
        CallChipResultDialog resultDialog = CallChipResultDialog.newInstance(this.chips, (int) this.callTimer.getElapsedTime() / 1000);
        resultDialog.setProfileVisible(true);
        // A matching call offers stop, finishing with RESULT_CANCELED, or one more time, finishing
        // with RESULT_OK; a direct call has a single OK, and its profile button also closes the
        // screen.
        if (matchingCall) {
            resultDialog.setButtonTexts(getString(R.string.yameru), getString(R.string.one_more_time));
            resultDialog.setListener(new CallChipResultDialog.ChipResultListener() {
                public void onLeftClick() {
                    setResult(RESULT_CANCELED);
                    finish();
                }

                public void onRightClick() {
                    setResult(RESULT_OK);
                    finish();
                }

                public void onProfileClick() {
                    openProfile(userId);
                }
            });
        } else {
            resultDialog.setRightText(getString(R.string.ok));
            resultDialog.setListener(new CallChipResultDialog.ChipResultListener() {
                public void onLeftClick() {
                    finish();
                }

                public void onRightClick() {
                    finish();
                }

                public void onProfileClick() {
                    openProfile(userId);
                    finish();
                }
            });
        }

        resultDialog.showDialog(getSupportFragmentManager(), FRAGMENT_DIALOG);
    }

    public final void scheduleCallResultDialog() {
        if (!isFinishing()) {
            final Runnable task = new Runnable() {
                public void run() {
                    showCallResultDialog();
                }
            };
            // Runs now while resumed; otherwise it is stored in pendingRunnable to run later
            // instead of showing a dialog on a paused screen.
            if (isResumed) {
                runOnUiThread(task);
            } else {
                pendingRunnable = task;
            }
        }
    }

    /**
     * Received chips are queued with isMine true, sent chips with false.
     */
    public void onChipReceived(int chipId) {
        queueChip(chipId, true);
    }

    public void onChipSent(final ShopItem item) {
        queueChip(item.chipId, false);
    }

    public final void queueChip(final int chipId, boolean isMine) {
        PendingChip pending = new PendingChip(chipId, isMine);
        pendingChips.add(pending);

        // Only received chips raise the matching catalogue entry's count, and that list goes to
        // the result dialog.
        if (isMine) {
            for (ItemBase chip : chips) {
                if (chip.chipId == chipId) {
                    chip.count++;
                }
            }
        }
        // processNextPendingChip runs once the resource is ready; it shows a chip only when none
        // is on screen, taking the oldest queued one.
        loadChipResource(chipId, new CompleteListener() {
            public void onComplete() {
                processNextPendingChip();
            }
        });
    }

    public final void processNextPendingChip() {
        // Nothing is shown while the queue is empty or a popup is on screen; the popup's done
        // callback re-enters here for the next one.
        if (pendingChips.size() == 0) return;
        if (View.GONE != chipDiagView.getVisibility()) return;
        PendingChip pending = pendingChips.get(0);
        JSONObject data = chipCache.get(pending.chipId);
        // A head chip without cached data is fetched again and retried, staying at the head
        // meanwhile.
        if (data == null) {
            loadChipResource(pending.chipId, new CompleteListener() {
                public void onComplete() {
                    processNextPendingChip();
                }
            });
            return;
        }
        ItemBase chipItem = null;
        for (ItemBase chip : chips) {
            if (chip.chipId == pending.chipId) {
                chipItem = chip;
                break;
            }
        }
        // The head is removed before the popup is configured, so a JSON error drops that chip
        // instead of retrying it.
        pendingChips.remove(0);
        try {
            SafeJsonObject sdata = SafeJsonObject.fromJsonObject(data);
            sdata.put("is_me", pending.isMe);
            // Received chips use the received text and sent chips the sent text, filled with the
            // chip's catalogue name, or an empty string when it is not in the catalogue.
            sdata.put("dialog_text", String.format(pending.isMe ? getString(R.string.tel_chip_received) : getString(R.string.tel_chip_sent), chipItem != null ? chipItem.name : ""));
            chipDiagView.setVisibility(View.VISIBLE);
            chipDiagView.configure(sdata, new GetChipDiagView.DismissListener() {
                public void onDone() {
                    if (!isFinishing()) {
                        chipDiagView.setVisibility(View.GONE);
                        processNextPendingChip();
                    }
                }
            });
            // The icon goes to the local area for received chips and the remote area for sent
            // ones; getString throws if received_icon is missing, skipping this step after the
            // popup is already shown.
            if (pending.isMe) {
                localChipView.addChip(sdata.getString("received_icon"));
            } else {
                remoteChipView.addChip(sdata.getString("received_icon"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void playSound(int resId, boolean loop) {
        // Any earlier sound is stopped and released first, so only one player exists.
        if (this.ringPlayer != null) {
            this.ringPlayer.stop();
            this.ringPlayer.release();
        }
        this.ringPlayer = MediaPlayer.create(this, resId);
        // create returns null when the resource cannot be played, so the field may end up null.
        if (this.ringPlayer != null) {
            this.ringPlayer.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
            this.ringPlayer.setLooping(loop);
            this.ringPlayer.start();
        }
    }

    public final void toggleChipListVisibility() {
        // Any state other than visible, including invisible, counts as hidden and becomes visible.
        if (this.chipListView.getVisibility() != View.VISIBLE) {
            this.chipListView.setVisibility(View.VISIBLE);
        } else {
            this.chipListView.setVisibility(View.GONE);
        }
    }

    public final void showRetireConfirm() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm)
                .setMessage(R.string.report_message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    // Yes ends the call at once, defers the end dialog through pendingRunnable and
                    // opens the report screen for this user.
                    public void onClick(DialogInterface dialog, int which) {
                        endCallAndStop();
                        // Shown once this screen is back in front after the report screen
                        pendingRunnable = new Runnable() {
                            public void run() {
                                showCallEndDialog();
                            }
                        };
                        openReport(userId);
                    }
                }).create().show();
    }

}
