/*
 * Runs the screen where the logged-in user views and edits their own profile: name, message,
 * gender, age, birthday, prefecture, tag, per-field visibility scopes, avatar, ID, email and
 * premium state. Control starts in onResume, which calls refreshProfile while no profile is held.
 * Its success path fills profile, savedScope and editedScope and then calls bindProfileViews,
 * which reveals the hidden root view and fills every widget. Selection dialogs and scope icons
 * change only the in-memory profile and editedScope. buildProfileChanges diffs these against the
 * login user and savedScope to build the update request that saveProfileChanges sends, and
 * startActivityForResult runs the same diff so it can ask about unsaved edits before leaving. All
 * network calls share the single inherited pendingRequest slot, and the point-box countdown runs
 * on a CountDownTimer that is stopped in onPause and restarted from onResume.
 */
package yudo.work.saitosan.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ads.g_2;

import app.ad.listener.Callback;
import app.ad.listener.CompleteListener;
import app.ads.config.AdsIds;
import app.dialog.BaseDialog;
import app.dialog.BuyItemDialog;
import app.dialog.CloudAlertDialog;
import app.dialog.GetItemBonusDialog;
import app.dialog.MessageDialog3;
import app.dialog.PointBoxDialog;
import app.dialog.RegisterHintDialog;
import app.core.main.dialog.ScopeSettingDialog;
import app.dialog.StampDialog;
import app.fragment.live.UserActionFragment;
import app.log.AndroidUtils;
import app.log.CommonUtils;
import app.log2.Logger;
import app.log.SafeJsonObject;
import app.model.FilterCatalog;
import app.model.Prefecture;
import app.model.ProfileFilter;
import app.model.SearchTag;
import app.model.UserProfile;
import app.net.JsonClient;
import app.net.SignedHttpTask;
import app.state.TimeLimit;
import app.util.IconCache;
import app.util.MvpRankCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import yudo.work.saitosan.Globals;
import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.AccountLockedActivity;
import yudo.work.saitosan.activity.BaseActivity;
import yudo.work.saitosan.activity.BlockListActivity;
import yudo.work.saitosan.activity.ChipListActivity;
import yudo.work.saitosan.activity.EmailChangeActivity;
import yudo.work.saitosan.activity.EmailRegisterActivity;
import yudo.work.saitosan.activity.MyFriendListActivity;
import yudo.work.saitosan.activity.ProfileEditActivity;
import yudo.work.saitosan.activity.SelectAvatarActivity;
import yudo.work.saitosan.activity.TextDetailActivity;
import yudo.work.saitosan.activity.TicketListActivity;
import yudo.work.saitosan.activity.WatchListActivity;
import yudo.work.saitosan.adapter.TextListAdapter;

/*
 * プロフィール編集画面
 */
@SuppressLint("ValidFragment")
public class ProfileEditFragment extends UserActionFragment implements StampDialog.StampListener {

    //自分のプロフィール（編集中）
    public UserProfile profile;

    //編集中のプロフィールの公開範囲
    public ProfileFilter editedScope;

    //編集用のテキスト
    public EditText nameEdit, messageEdit, saitoIdEdit;
    /**
     * Shown instead of the entry row once the profile already has an ID; updateSaitoIdViews
     * switches between the two.
     */
    public TextView saitoIdText;
    /**
     * Button and input row used to enter a new ID; hidden once an ID exists.
     */
    public View setSaitoIdButton, enterSaitoIdLayout;

    //各属性のテキスト
    public String[] genderNames;
    /**
     * Labels indexed by the AgeGroup ordinal, so profile.age is used directly as the index.
     */
    public String[] ageNames;
    /**
     * Thirteen entries: index 0 is the "nothing" label and 1..12 are the months, matching
     * profile.birthMonth.
     */
    public String[] monthNames;
    /**
     * Rebuilt on every month change with one more entry than the month's day count, index 0
     * meaning not set.
     */
    public String[] dayNames;
    /**
     * Index 0 is "nothing" and index i+1 holds FilterCatalog prefecture i, so selection handlers
     * subtract one to map back.
     */
    public String[] prefectureNames;
    /**
     * Same layout as prefectureNames, but over the FilterCatalog tags.
     */
    public String[] tagNames;

    //アイコン
    public IconCache avatar;

    /**
     * Email-registered mark; visible only when profile.hasEmail is true.
     */
    public View emailAuthImage;
    /**
     * emailAuthButton opens registration or change depending on hasEmail; unlockButton is shown
     * only while the name is locked.
     */
    public Button emailAuthButton, unlockButton;
    public TextView emailText;
    /**
     * Shown only while profile.pendingFriendCount is above zero.
     */
    public View friendNewBadge;
    /**
     * Tapping this opens the stamp dialog; its image depends on whether profile.gachaCount is
     * above zero.
     */
    public ImageView gachaImage;
    public TextView gachaText;
    /**
     * Point-box icon whose image, text and visibility follow TimeLimit, updated by
     * updatePointBoxState.
     */
    public ImageView pointBoxImage;
    /**
     * Sparkle overlay whose drawable is cast to AnimationDrawable and started only when the box
     * can be collected.
     */
    public ImageView pointBoxKirakiraImage;
    public TextView pointBoxText;
    /**
     * Premium icon and remaining-days text, filled by updatePremiumView.
     */
    public ImageView premiumImage;
    public TextView premiumText;
    /**
     * Countdown driving the point-box text; null when no countdown is running. cancelPointBoxTimer
     * stops it and clears it.
     */
    public CountDownTimer pointBoxTimer;

    //全てのレイアウトの最上位階層
    public View rootView;

    //名前の編集可否に合わせて表示を切り替えるビュー
    public View authenButtonsLayout, lockedBar1, lockedBar2;

    //表示中のスタンプダイアログ
    public StampDialog stampDialog;

    /**
     * Held so onDestroy can unregister buyItemReceiver from the same manager it was registered
     * with.
     */
    public LocalBroadcastManager localBroadcastManager;

    //保存済みの公開範囲
    public ProfileFilter savedScope;

    //30日までの月
    public List<Integer> thirtyDayMonths = Arrays.asList(4, 6, 9, 11);

    /**
     * Product ID passed to app.purchaseItem; onPremiumClick and startSubscriptionPurchase do
     * nothing if it is empty.
     */
    public String subscriptionSku = "saito_subscription";


    /**
     * With no logged-in user there is no profile to edit, so the inherited withdrawal handling
     * runs right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (app.getLoginUser() == null) {
            onWithdrawalDone();
        }

    }

    /**
     * Clears profile so that the next onResume fetches a fresh copy from the server, then
     * registers for purchase broadcasts. For non-premium users it passes the INTERSTITIAL_PROFILE
     * spot IDs to g_2 here, and showInterstitialAd later shows that spot after a save.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        profile = null;

        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // The same action string is checked again inside buyItemReceiver, so a purchase finished
        // elsewhere reloads this screen.
        IntentFilter intentFilter = new IntentFilter("LB_EVENT_BUY_ITEM_SUCCESS");
        localBroadcastManager.registerReceiver(buyItemReceiver, intentFilter);

        if (!app.isPremium()) {
            AdsIds.ImobileId imobileId = AdsIds.getImobileId("INTERSTITIAL_PROFILE");
            g_2.t(getActivity(), imobileId.publisherId, imobileId.mediaId, imobileId.spotId);
            g_2.C(imobileId.spotId);
        }

    }

    /**
     * Stops the countdown so no ticks touch the views while paused; onResume restarts it through
     * updatePointBoxState.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelPointBoxTimer();
    }

    /**
     * A null profile means nothing has loaded yet, for example right after onActivityCreated, so a
     * full fade-in fetch runs. Otherwise only the time-based point-box state is refreshed.
     */
    @Override
    public void onResume() {
        super.onResume();

        //プロフィール未取得なら取得しに行く
        if (profile == null) {
            refreshProfile(true);
        } else {
            updatePointBoxState();
        }

    }

    /**
     * g_2.i() runs before the receiver is unregistered. The null check covers a fragment destroyed
     * before onActivityCreated set the manager.
     */
    @Override
    public void onDestroy() {
        g_2.i();

        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(buyItemReceiver);
        }

        super.onDestroy();
    }

    /**
     * Request codes used by this fragment: 1 is the avatar selector, 3 is the account-unlock
     * screen, and 2 covers email, chip, friend, watch and point screens. Codes 1 and 3 reload only
     * on RESULT_OK. Code 2 always reloads, because those screens can change counts whatever result
     * they return.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (1 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                //キャッシュを一旦作り直す
                avatar = new IconCache();
                showCachedAvatar();

                refreshProfile(true);
            }
        } else if (3 == requestCode) {

            if (resultCode == Activity.RESULT_OK) {
                refreshProfile(true);
            }

        } else if (2 == requestCode) {
            refreshProfile(true);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Inflates the layout, wires every click handler and builds the choice dialogs once. Data is
     * not bound here: profile is usually still null, so the root stays invisible until
     * bindProfileViews makes it visible after a successful fetch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_profile_edit, container, false);

        rootView = layout;

        UserProfile userProfile = app.getLoginUser();
        // Without a logged-in user the host activity is finished and the bare layout is returned,
        // so no field below is initialized.
        if (userProfile == null) {
            getActivity().finish();
            return layout;
        }

        lockedBar1 = layout.findViewById(R.id.Image_Locked_Bar1);
        lockedBar2 = layout.findViewById(R.id.Image_Locked_Bar2);
        nameEdit = layout.findViewById(R.id.Text_Name);
        messageEdit = layout.findViewById(R.id.Text_Message);
        enterSaitoIdLayout = layout.findViewById(R.id.Layout_Enter_SaitoId);
        saitoIdEdit = layout.findViewById(R.id.Edit_SaitoId);
        saitoIdText = layout.findViewById(R.id.Text_SaitoId);
        setSaitoIdButton = layout.findViewById(R.id.Button_Set_SaitoId);
        setSaitoIdButton.setOnClickListener(v -> onSetSaitoIdClick(v));
        // Does nothing on first creation because profile is still null; it matters when the view
        // is recreated while a profile is held.
        updateSaitoIdViews();

        //mvpなら表示する
        int visibility = MvpRankCache.isMvp(prefs, app.getLoginUserId()) ? View.VISIBLE : View.INVISIBLE;
        layout.findViewById(R.id.Image_MVP).setVisibility(visibility);
        layout.findViewById(R.id.Text_MVP).setVisibility(visibility);

        layout.findViewById(R.id.Button_Avatar).setOnClickListener(v -> onAvatarClick(v));

        ((TextView) layout.findViewById(R.id.Text_UserId)).setText("");
        // Both user-info areas open the same copy menu for the logged-in user on long press.
        layout.findViewById(R.id.Layout_UserInfos_Top).setOnLongClickListener(v -> onUserInfosTopLongClick(v));
        layout.findViewById(R.id.Layout_UserInfos).setOnLongClickListener(v -> onUserInfosLongClick(v));

        //
        //各選択ダイアログの準備
        //

        genderNames = new String[UserProfile.Gender.TYPE_NUM.ordinal()];
        // Gender labels come from fromIndex(i), so entry i lines up with the value later passed to
        // profile.setGender(i). Any gender other than MALE or FEMALE gets the "nothing" label.
        for (int i = 0; i < genderNames.length; ++i) {
            switch (UserProfile.Gender.fromIndex(i)) {
            case MALE:
                genderNames[i] = getString(R.string.prof_gender_male);
                break;
            case FEMALE:
                genderNames[i] = getString(R.string.prof_gender_female);
                break;
            default:
                genderNames[i] = getString(R.string.spinner_nothing);
                break;
            }
        }

        final AlertDialog.Builder genderDialogBuilder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String> genderAdapter = new TextListAdapter(getActivity());
        genderAdapter.clear();
        genderAdapter.addAll(genderNames);
        // The builder keeps this adapter, so the dialog's row index "which" is the gender index
        // itself.
        genderDialogBuilder.setAdapter(genderAdapter, (dialog, which) -> onGenderSelected(dialog, which));
        // Every choice dialog only opens once a profile is loaded, so taps before the first fetch
        // are ignored.
        layout.findViewById(R.id.Button_Gender).setOnClickListener(v -> showGenderDialogIfReady(genderDialogBuilder, v));

        ageNames = new String[UserProfile.AgeGroup.TYPE_NUM.ordinal()];
        // Built the same way as the gender labels, so the row index equals the AgeGroup index
        // stored in profile.age.
        for (int i = 0; i < ageNames.length; ++i) {
            switch (UserProfile.AgeGroup.fromIndex(i)) {
            case TEN:
                ageNames[i] = getString(R.string.prof_age_one);
                break;
            case TWENTY:
                ageNames[i] = getString(R.string.prof_age_two);
                break;
            case THIRTY:
                ageNames[i] = getString(R.string.prof_age_three);
                break;
            case FORTY:
                ageNames[i] = getString(R.string.prof_age_four);
                break;
            case FIFTY:
                ageNames[i] = getString(R.string.prof_age_five);
                break;
            case SIXTY_OVER:
                ageNames[i] = getString(R.string.prof_age_six);
                break;
            default:
                ageNames[i] = getString(R.string.spinner_nothing);
                break;
            }
        }

        final AlertDialog.Builder ageDialogBuilder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String> ageAdapter = new TextListAdapter(getActivity());
        ageAdapter.clear();
        ageAdapter.addAll(ageNames);
        ageDialogBuilder.setAdapter(ageAdapter, (dialog, which) -> onAgeSelected(dialog, which));
        layout.findViewById(R.id.Button_Age).setOnClickListener(v -> showAgeDialogIfReady(ageDialogBuilder, v));

        // Index 0 stands for "not set", so month m sits at index m and needs no offset when
        // stored.
        monthNames = new String[13];
        monthNames[0] = getString(R.string.spinner_nothing);
        for (int i = 1; i <= 12; ++i) {
            monthNames[i] = String.format(getString(R.string.format_month), i);
        }

        final AlertDialog.Builder monthDialogBuilder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String> monthAdapter = new TextListAdapter(getActivity());
        monthAdapter.clear();
        monthAdapter.addAll(monthNames);
        monthDialogBuilder.setAdapter(monthAdapter, (dialog, which) -> onMonthSelected(dialog, which));
        layout.findViewById(R.id.Button_Birthday_Month).setOnClickListener(v -> showMonthDialogIfReady(monthDialogBuilder, v));

        // The prefecture list is captured by the selection lambda, so the row-to-id mapping stays
        // consistent with the labels built here.
        ArrayList<Prefecture> prefectures = FilterCatalog.getInstance().prefectures;
        prefectureNames = new String[prefectures.size() + 1];
        prefectureNames[0] = getString(R.string.spinner_nothing);
        for (int i = 0; i < prefectures.size(); ++i) {
            prefectureNames[i + 1] = prefectures.get(i).name;
        }

        final AlertDialog.Builder prefectureDialogBuilder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String> prefectureAdapter = new TextListAdapter(getActivity());
        prefectureAdapter.clear();
        prefectureAdapter.addAll(prefectureNames);
        // Row 0 clears the prefecture and row n stores the id of prefectures[n-1]; see
        // onPrefectureSelected.
        prefectureDialogBuilder.setAdapter(prefectureAdapter, (dialog, which) -> onPrefectureSelected(prefectures, dialog, which));
        layout.findViewById(R.id.Button_Prefecture).setOnClickListener(v -> showPrefectureDialogIfReady(prefectureDialogBuilder, v));

        ArrayList<SearchTag> tags = FilterCatalog.getInstance().tags;
        tagNames = new String[tags.size() + 1];
        tagNames[0] = getString(R.string.spinner_nothing);
        for (int i = 0; i < tags.size(); ++i) {
            tagNames[i + 1] = tags.get(i).name;
        }

        AlertDialog.Builder tagDialogBuilder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String> tagAdapter = new TextListAdapter(getActivity());
        tagAdapter.clear();
        tagAdapter.addAll(tagNames);
        // Uses the same offset-by-one mapping as prefectures: row 0 clears the tag.
        tagDialogBuilder.setAdapter(tagAdapter, (dialog, which) -> onTagSelected(tags, dialog, which));
        layout.findViewById(R.id.Button_Tag).setOnClickListener(v -> showTagDialogIfReady(tagDialogBuilder, v));

        friendNewBadge = layout.findViewById(R.id.Image_FriendNew);
        // Hidden until bindProfileViews finds a pending friend count above zero.
        friendNewBadge.setVisibility(View.GONE);

        layout.findViewById(R.id.Row_Friend).setOnClickListener(v -> onFriendListClick(v));
        layout.findViewById(R.id.Row_Watch).setOnClickListener(v -> onWatchListClick(v));

        gachaText = layout.findViewById(R.id.Text_Gacha);
        gachaText.setText("");

        gachaImage = layout.findViewById(R.id.Image_Gacha);
        gachaImage.setOnClickListener(v -> onGachaClick(v));

        pointBoxText = layout.findViewById(R.id.Text_PointBox);
        pointBoxText.setText("");
        pointBoxKirakiraImage = layout.findViewById(R.id.Image_PointBox_Kirakira);
        pointBoxImage = layout.findViewById(R.id.Image_PointBox);
        pointBoxImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPointBoxClick();
                }
            });

        premiumText = layout.findViewById(R.id.Text_Premium);
        premiumText.setText("");
        premiumImage = layout.findViewById(R.id.Image_Premium);
        premiumImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPremiumClick();
                }
            });

        authenButtonsLayout = layout.findViewById(R.id.Layout_Authen_Buttons);

        emailText = layout.findViewById(R.id.Text_Email);
        emailAuthImage = layout.findViewById(R.id.Image_Email_Authen);
        emailAuthImage.setVisibility(View.INVISIBLE);

        emailAuthButton = layout.findViewById(R.id.Button_Email_Authen);
        emailAuthButton.setOnClickListener(v -> onEmailAuthClick(v));

        unlockButton = layout.findViewById(R.id.Button_Unlock);
        unlockButton.setOnClickListener(v -> onUnlockClick(v));

        layout.findViewById(R.id.Row_Block).setOnClickListener(v -> onBlockListClick(v));
        layout.findViewById(R.id.Row_Chip).setOnClickListener(v -> onChipListClick(v));
        layout.findViewById(R.id.Row_Ticket).setOnClickListener(v -> onTicketListClick(v));
        layout.findViewById(R.id.Row_Point).setOnClickListener(v -> onPointRowClick(v));

        // Each scope icon gets a tap handler that cycles its value and a long-press handler that
        // explains scopes. The string key picks which ProfileFilter field is read and changed.
        bindScopeImage(layout, R.id.Image_Scope_Friend, "friend");
        bindScopeImage(layout, R.id.Image_Scope_Chip, "chip");
        bindScopeImage(layout, R.id.Image_Scope_Gender, "gender");
        bindScopeImage(layout, R.id.Image_Scope_Age, "age");
        bindScopeImage(layout, R.id.Image_Scope_Birthday, "birthday");
        bindScopeImage(layout, R.id.Image_Scope_Prefecture, "prefecture");
        bindScopeImage(layout, R.id.Image_Scope_Tag, "tag");

        // Point-box state comes from the TimeLimit singleton rather than from the profile, so it
        // can be shown before the fetch finishes.
        updatePointBoxState();

        //公開ユーザーかどうかで名前の編集可否とロックバー表示を切り替える
        setNameEditEnabled(userProfile.isPublic);

        // Kept hidden so half-filled widgets are never seen; bindProfileViews makes the root
        // visible again.
        rootView.setVisibility(View.INVISIBLE);

        return layout;
    }

    /**
     * Plain starts go through the host ProfileEditActivity and so skip the unsaved-changes check
     * in startActivityForResult. When the fragment is detached the intent is silently dropped.
     */
    @Override
    public void startActivity(Intent intent) {
        ProfileEditActivity activity = (ProfileEditActivity) getActivity();
        if (activity != null) {
            activity.startActivity(intent);
        }
    }

    /**
     * Every for-result navigation from this screen passes through here. If buildProfileChanges
     * finds differences, the host activity asks first and only starts the screen from onComplete.
     * If the activity is gone while changes exist, nothing is started.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        //編集途中のプロフィール更新データがあれば、別画面に遷移する前に確認のダイアログを表示する
        if (!hasPendingChanges()) {
            super.startActivityForResult(intent, requestCode);
            return;
        }

        ProfileEditActivity activity = (ProfileEditActivity) getActivity();
        if (activity != null) {
            activity.showUnsavedDialog(new CompleteListener() {
                    @Override
                    public void onComplete() {
                        // Calls super directly so the unsaved check does not run again.
                        ProfileEditFragment.super.startActivityForResult(intent, requestCode);
                    }
                });
        }

    }

    /**
     * Fills every widget from profile and editedScope; refreshProfile's success path is the only
     * caller shown. shouldFade true fades the root in over 300 ms; false cancels any running fade
     * and forces full opacity so a quiet reload does not flicker. profile must be non-null here.
     */
    public final void bindProfileViews(boolean shouldFade) {
        View layout = rootView;
        Resources resources = getResources();
        rootView.setVisibility(View.VISIBLE);
        if (shouldFade) {
            rootView.setAlpha(0f);
            rootView.animate().setDuration(300).alpha(1f).start();
        } else {
            rootView.animate().cancel();
            rootView.setAlpha(1f);
        }

        //公開ユーザーかどうかで名前の編集可否とロックバー表示を切り替える
        setNameEditEnabled(profile.isPublic);

        //メアド登録状態を表示する
        if (profile.hasEmail) {
            emailAuthImage.setVisibility(View.VISIBLE);
            emailAuthButton.setText(getString(R.string.prof_change_email_adress));
            emailText.setText(String.format(getString(R.string.prof_registed_email), profile.authEmailAddress));
        } else {
            emailAuthImage.setVisibility(View.GONE);
            emailAuthButton.setText(getString(R.string.prof_regist_member));
            emailText.setText(R.string.prof_not_regist_email);
        }

        //継続日数を表示する
        TextView t = layout.findViewById(R.id.Text_UserDays);
        t.setText(String.valueOf(profile.getRegistDays()));

        nameEdit.setText(profile.name);
        messageEdit.setText(profile.message);

        t = layout.findViewById(R.id.Text_UserId);
        // Replaces the empty placeholder set in onCreateView.
        t.setText(String.format(getString(R.string.user_id_format), profile.id));

        //
        //メダル保有数を表示する
        //

        String label = Globals.getMedalLabel(getResources(), app);
        int holdingCount = prefs.getInt(label, 0);
        String text = String.format(getString(R.string.prof_stamp_count), holdingCount);
        t = layout.findViewById(R.id.Text_MedalCount);
        t.setText(text);

        // The order matters: the month button and day list must be refreshed before the day label,
        // since updateBirthdayDaysDialog can reset profile.birthDay when it does not fit the
        // month.
        updateSaitoIdViews();
        updateGenderButton();
        updateAgeButton();
        updateBirthdayMonthButton();
        updateBirthdayDaysDialog();
        updatePrefectureButton();
        updateTagButton();

        //アバター表示のリクエスト
        avatar = new IconCache();
        ensureAvatarLoaded();

        //ガチャの残り回数
        if (0 < profile.gachaCount) {
            gachaImage.setImageResource(2131231754);
            gachaText.setText(String.format(getString(R.string.prof_gacha_remaining), profile.gachaCount));
        } else {
            gachaImage.setImageResource(2131231753);
            gachaText.setText("");
        }

        //お友達一覧

        if (0 < profile.pendingFriendCount) {
            friendNewBadge.setVisibility(View.VISIBLE);
        } else {
            friendNewBadge.setVisibility(View.GONE);
        }

        t = layout.findViewById(R.id.Text_Friend);
        // Counts are formatted by UserProfile helpers that take the resources for their wording.
        t.setText(profile.getFriendCountLabel(resources));

        t = layout.findViewById(R.id.Text_Watch);
        t.setText(profile.formatWatchCount(resources));

        //ブロック一覧

        t = layout.findViewById(R.id.Text_Block_Count);
        t.setText(profile.getBlockCountLabel(resources));

        t = layout.findViewById(R.id.Text_Chip);
        t.setText(profile.getChipScoreText());

        t = layout.findViewById(R.id.Text_Ticket);
        t.setText(String.format(getString(R.string.ticket_count), profile.getTicketTotal()));

        t = layout.findViewById(R.id.Text_Point);
        t.setText(profile.getPointLabel(resources));

        //現在の公開範囲をアイコンで表示する

        setScopeIcon(layout, R.id.Image_Scope_Friend, "friend");
        setScopeIcon(layout, R.id.Image_Scope_Chip, "chip");
        setScopeIcon(layout, R.id.Image_Scope_Gender, "gender");
        setScopeIcon(layout, R.id.Image_Scope_Age, "age");
        setScopeIcon(layout, R.id.Image_Scope_Birthday, "birthday");
        setScopeIcon(layout, R.id.Image_Scope_Prefecture, "prefecture");
        setScopeIcon(layout, R.id.Image_Scope_Tag, "tag");

        // After a 500 ms delay, shows at most one prompt: the review request when isReviewDue is
        // true, otherwise the first-time warning or the register hint. The isResumed check skips
        // all of it if the user already left.
        handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isResumed()) {
                        return;
                    }

                    if (isReviewDue()) {
                        showReviewDialog();
                    } else {
                        showFirstWarningDialog();
                    }

                }
            }, 500);
    }

    /**
     * Safe to call repeatedly; startPointBoxCountdown calls it before creating a new timer, so
     * only one timer runs at a time.
     */
    public final void cancelPointBoxTimer() {
        if (pointBoxTimer != null) {
            pointBoxTimer.cancel();
            pointBoxTimer = null;
        }
    }

    /**
     * Runs when the stamp dialog is dismissed, so onResult no longer tries to close a dialog that
     * is already gone.
     */
    private void clearPendingDialog(DialogInterface dialog) {
        stampDialog = null;
    }

    /**
     * Shows the avatar from local cache when it can; only a cache miss triggers a network
     * download.
     */
    public final void ensureAvatarLoaded() {
        if (!showCachedAvatar()) {
            loadAvatarFromServer();
        }
    }

    /**
     * Downloads a 200x200 thumbnail through the shared pendingRequest slot. With no profile or no
     * avatar URL the button goes straight to the placeholder state.
     */
    public final void loadAvatarFromServer() {
        if ((profile == null) || !profile.hasAvatarUrl()) {
            resetAvatarView();
            return;
        }

        pendingRequest = app.getApiClient().newThumbnailCall(handler, profile.getAvatarUrl(), 200, 200);
        pendingRequest.setCallback(new SignedHttpTask.ResponseCallback(null) {
                @Override
                public void onCancel() {
                    // A cancel is handled like an error: the placeholder is shown and the slot is
                    // freed.
                    onError();
                }

                @Override
                public void onError() {
                    resetAvatarView();
                    pendingRequest = null;
                }

                // The bytes are first decoded to prove they are a valid image, then saved to the
                // cache and shown by reading the cache back. If decoding fails, avatar is null, or
                // the cache read misses, the placeholder is shown instead.
                @Override
                public void handleResponse(byte[] data) {
                    pendingRequest = null;

                    boolean isAvatarCached = false;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if ((bitmap != null) && (avatar != null)) {
                        avatar.saveIcon(data, getActivity(), app.getLoginUserId());
                        isAvatarCached = showCachedAvatar();
                    }

                    if (!isAvatarCached) {
                        onError();
                    }

                }
            });
        pendingRequest.execute(true);
    }

    /**
     * Clears the avatar background, shows the pen overlay that invites picking an avatar, and
     * hides the spinner. Does nothing when the fragment has no view.
     */
    public final void resetAvatarView() {
        View v = getView();
        if (v == null) {
            return;
        }

        Button b = v.findViewById(R.id.Button_Avatar);
        b.setBackground(null);

        ImageView imageOverPen = v.findViewById(R.id.Image_OverPen);
        imageOverPen.setVisibility(View.VISIBLE);

        v.findViewById(R.id.Progress_Avatar).setVisibility(View.GONE);
    }

    /**
     * Returns false on a cache miss so callers can fall back to a download. On a hit it puts the
     * bitmap on the avatar button, hides the pen overlay and spinner, and returns true. It reads
     * getView() and avatar, so it needs a created view and a non-null cache.
     */
    public final boolean showCachedAvatar() {
        if (avatar.loadIcon(getActivity(), app.getLoginUserId()) == null) {
            return false;
        }

        //キャッシュがあれば、それを読み込んで表示する

        BitmapDrawable drawable = new BitmapDrawable(getResources(), avatar.getBitmap());
        Button b = getView().findViewById(R.id.Button_Avatar);
        // setBackground exists from API 16; older devices use the deprecated
        // setBackgroundDrawable.
        if (16 <= Build.VERSION.SDK_INT) {
            b.setBackground(drawable);
        } else {
            b.setBackgroundDrawable(drawable);
        }
        b.setText(null);

        ImageView imageOverPen = getView().findViewById(R.id.Image_OverPen);
        imageOverPen.setVisibility(View.GONE);

        getView().findViewById(R.id.Progress_Avatar).setVisibility(View.GONE);
        return true;
    }

    public final void setScopeIcon(View layout, int resId, String actionType) {
        ImageView imageView = layout.findViewById(resId);
        imageView.setImageResource(getScopeIconRes(actionType));
    }

    /**
     * Maps the scope value for one field to an icon: value 1 and value 2 each have their own icon,
     * and anything else, including having no editedScope yet, falls back to the default icon.
     */
    public final int getScopeIconRes(String actionType) {
        if (editedScope == null) {
            return 2131231280;
        }

        switch (editedScope.getValue(actionType)) {
        case 1:
            return 2131231281;
        case 2:
            return 2131231282;
        default:
            return 2131231280;
        }
    }

    /**
     * Wires one scope icon. The actionType is captured so each icon cycles only its own field of
     * editedScope.
     */
    public final void bindScopeImage(View layout, int resId, final String actionType) {
        ImageView imageView = layout.findViewById(resId);
        imageView.setOnClickListener(v -> onScopeImageClick(actionType, imageView, v));

        //長押しで公開範囲の説明ダイアログを表示する
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ScopeSettingDialog.newInstance().show(getFragmentManager());
                    // Opening the explanation by long press counts as having seen it, so the
                    // first-tap dialog in onScopeImageClick will not appear again.
                    prefs.edit().putBoolean("KEY_FIRST_TIME_SETTING_SCOPE", false).apply();
                    return true;
                }
            });

    }

    /**
     * Prompts users without a registered email to register, at most once every 14400 seconds (4
     * hours). It is skipped when no profile is loaded or an email already exists.
     */
    public final void showRegisterTutorial() {

        //メンバー登録していなければこのアラートを表示
        if ((profile == null) || profile.hasEmail) {
            return;
        }

        long now = AndroidUtils.currentTimeSeconds();
        //前回表示から一定時間経っていなければ表示しない
        long dueTime = prefs.getLong("KEY_REGISTER_MEMBER_TUTORIAL", now);
        if (now < dueTime) {
            return;
        }

        RegisterHintDialog.newInstance(ProfileEditFragment.this).show(getFragmentManager());

        //次回表示可能な時刻を記録して、終わる
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the earliest next time in seconds; for example, shown at 1000 it stays hidden
        // until 15400.
        editor.putLong("KEY_REGISTER_MEMBER_TUTORIAL", now + 14400L);
        editor.apply();
    }

    /**
     * The warning shows once per install, and the flag is written as soon as it is shown. On later
     * visits the register hint is shown directly; on the first visit it follows when the warning
     * is dismissed.
     */
    public final void showFirstWarningDialog() {
        //初回のみ警告メッセージを表示する
        if (!prefs.getBoolean("KEY_IS_PROFILE_EDIT_FIRST_DIALOG", false)) {
            BaseDialog dialog = CloudAlertDialog.configure(new CloudAlertDialog(),
                                                           getString(R.string.profile_first_warning_title),
                                                           getString(R.string.profile_first_warning_message),
                                                           getString(R.string.ok),
                                                           null);
            dialog.showDialog(getFragmentManager(), null);
            dialog.setDismissListener(d -> onFirstDialogDismissed(d));

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("KEY_IS_PROFILE_EDIT_FIRST_DIALOG", true);
            editor.apply();
        } else {
            //初回の警告を出してあるなら、メンバー登録を促す
            showRegisterTutorial();
        }
    }

    /**
     * Skips the follow-up hint if the user left the screen while the warning was open.
     */
    private void onFirstDialogDismissed(DialogInterface dialog) {
        if (!isAdded() || !isResumed()) {
            return;
        }

        showRegisterTutorial();
    }

    /**
     * Returns early when detached, because the builder needs a context. OK marks the review as
     * requested and opens the store; No pushes the next prompt back 90 days. Dismissing without a
     * button changes no stored value, so the prompt can appear again on the next load.
     */
    public final void showReviewDialog() {
        if (getContext() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.SystemDialog));
        builder.setTitle(R.string.ask_review_app_title)
            .setMessage(R.string.ask_review_app_message)
            .setPositiveButton(R.string.ask_review_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openStoreForReview();
                    }
                })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        postponeReviewDate();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reads a separate preferences file from the shared prefs field. The prompt is due only if it
     * was never requested, login bonuses have been collected at least 5 times, and the current
     * time is past the stored next-prompt time.
     */
    public final boolean isReviewDue() {
        Context context = getContext();
        if (context == null) {
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences("persistentlyPreferences", Context.MODE_PRIVATE);

        //レビュー依頼済みなら出さない
        if (prefs.getBoolean("KEY_REQUESTED_APP_REVIEW", false)) {
            return false;
        }

        //ログインボーナス取得回数が5回未満なら出さない
        int getBonusCount = prefs.getInt("KEY_GET_LOGIN_BONUS_TIMES", 0);
        if (getBonusCount < 5) {
            return false;
        }

        try {
            // Without a stored value a fixed default timestamp is used, so after the bonus
            // threshold the prompt is normally due on the first check.
            String dateString = prefs.getString("KEY_NEXT_APP_REVIEW_DATE", "2020-07-27 11:41:00");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date readyDate = format.parse(dateString);
            Date now = new Date();
            return now.after(readyDate);
        } catch (ParseException e) {
            Logger.debug(tag, e.getLocalizedMessage());

            prefs.edit().remove("KEY_NEXT_APP_REVIEW_DATE").apply();
            return true;
        }
    }

    /**
     * Stores now plus 90 days in the same "yyyy-MM-dd HH:mm:ss" format that isReviewDue parses,
     * for example a prompt declined on day 0 next becomes due after day 90.
     */
    public final void postponeReviewDate() {

        Context context = getContext();
        if (context == null) {
            return;
        }

        Date today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.add(Calendar.DATE, 90);
        Date postponedDate = c.getTime();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        SharedPreferences prefs = context.getSharedPreferences("persistentlyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_NEXT_APP_REVIEW_DATE", format.format(postponedDate));
        editor.apply();
    }

    /**
     * The requested flag is saved before launching, so the prompt never returns even if the store
     * cannot be opened.
     */
    public final void openStoreForReview() {

        Context context = getContext();
        if (context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("persistentlyPreferences", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("KEY_REQUESTED_APP_REVIEW", true).apply();

        // Tries the market: scheme first and falls back to the web store page when no app handles
        // it.
        try {
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch(ActivityNotFoundException e) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Fetches the user's own profile unless any request already holds pendingRequest, in which
     * case the call is simply dropped. shouldFade hides the root now and fades it back in after
     * binding; false reloads in place.
     */
    public final void refreshProfile(boolean shouldFade) {

        if (pendingRequest != null) {
            return;
        }

        if (shouldFade) {
            rootView.setVisibility(View.INVISIBLE);
        }

        setProgressVisibility(View.VISIBLE);

        pendingRequest = app.getApiClient().newApiCall(handler, "user_profile_get_self");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
                @Override
                public void onCancel() {
                    pendingRequest = null;
                }

                @Override
                public void onError() {
                    pendingRequest = null;

                    // Callbacks can arrive after the fragment is detached, so UI work is skipped
                    // then; the request slot is still freed.
                    if (!isAdded()) {
                        return;
                    }

                    setProgressVisibility(View.GONE);
                    showNetworkErrorDialog(null);
                }

                @Override
                public void onFailure(JSONObject json) {
                    pendingRequest = null;

                    if (!isAdded()) {
                        return;
                    }

                    setProgressVisibility(View.GONE);

                    createDialogFromJson(json);
                }

                // The order matters. A new UserProfile is built and keeps the old login user's
                // preserved state, then it replaces the app-wide login user. profile becomes a
                // separate copy of it, so later edits do not touch the login user that
                // buildProfileChanges compares against. editedScope starts as a copy of
                // savedScope, which means no pending scope changes.
                @Override
                public void onSuccess(JSONObject json) {
                    pendingRequest = null;
                    setProgressVisibility(View.GONE);

                    try {
                        SafeJsonObject jsonObject = SafeJsonObject.fromJsonObject(json.getJSONObject("data"));
                        UserProfile userProfile = new UserProfile(jsonObject, app.getLoginUserId());
                        userProfile.setPreservedState(app.getLoginUser().getPreservedState());
                        app.setLoginUser(userProfile);
                        profile = new UserProfile(app.getLoginUser());
                        savedScope = new ProfileFilter(jsonObject.optJSONObject("public_scope"));
                        editedScope = new ProfileFilter(savedScope);

                        applyPointBoxData(jsonObject.optJSONObject("point_box"));

                        app.setSubscription(jsonObject.optJSONObject("subscription"));
                        updatePremiumView();

                        //非公開ユーザーならキャッシュに情報を残さない
                        if (!profile.isPublic) {
                            IconCache.clearIcons(getActivity(), profile.id);
                            avatar = new IconCache();
                        }

                        bindProfileViews(shouldFade);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        showNetworkErrorDialog(null);
                    }

                }
            });
        pendingRequest.execute(false);
    }

    /**
     * Chooses one of four states from the TimeLimit singleton: level 0 hides the box; inactive
     * shows the buy prompt; active with time left shows a live countdown; active with no time left
     * shows the collect prompt and starts the sparkle animation. Nothing happens while detached.
     */
    public final void updatePointBoxState() {
        if (!isAdded()) {
            return;
        }

        TimeLimit timeLimit = TimeLimit.getInstance();

        if (timeLimit.level == 0) {
            pointBoxImage.setVisibility(View.GONE);
            pointBoxText.setVisibility(View.GONE);
            pointBoxKirakiraImage.setVisibility(View.INVISIBLE);
            return;
        }

        pointBoxImage.setVisibility(View.VISIBLE);
        pointBoxText.setVisibility(View.VISIBLE);
        pointBoxKirakiraImage.setVisibility(View.INVISIBLE);

        if (!timeLimit.active) {
            pointBoxImage.setImageResource(2131231182);
            pointBoxText.setText(getString(R.string.point_box_can_purchase));
            return;
        }

        if (0 < timeLimit.getRemainingSeconds()) {
            pointBoxImage.setImageResource(2131231183);
            updatePointBoxText();
            startPointBoxCountdown();
            return;
        }

        pointBoxImage.setImageResource(2131231181);
        pointBoxText.setText(getString(R.string.point_box_can_get));
        pointBoxKirakiraImage.setVisibility(View.VISIBLE);

        // The overlay's drawable must be an AnimationDrawable, because it is cast directly.
        AnimationDrawable kirakiraAnim = (AnimationDrawable) pointBoxKirakiraImage.getDrawable();
        kirakiraAnim.start();
    }

    /**
     * Counts down from the remaining seconds in 1000 ms steps, for example 90 s gives a 90000 ms
     * timer that updates the text each second. It does nothing if the box is inactive or has no
     * time left.
     */
    public final void startPointBoxCountdown() {
        TimeLimit timeLimit = TimeLimit.getInstance();
        int remaining = timeLimit.getRemainingSeconds();
        if (!timeLimit.active || remaining <= 0) {
            return;
        }
        long startTime = remaining * 1000;

        cancelPointBoxTimer();
        pointBoxTimer = new CountDownTimer(startTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                updatePointBoxText();
            }

            // When the time runs out, the state is evaluated again, which switches the box to the
            // collect prompt.
            @Override
            public void onFinish() {
                updatePointBoxState();
                pointBoxTimer = null;
            }
        };

        pointBoxTimer.start();
    }

    public final void updatePointBoxText() {
        if (!isAdded()) {
            return;
        }

        pointBoxText.setText(formatPointBoxRemaining());
    }

    /**
     * Premium users see the days left, counted so that any started day counts: 90000 s gives
     * 90000/86400 = 1, plus 1 = 2 days, and 0 s still shows 1 day. Negative remaining times are
     * clamped to 0 first. Others see the buy prompt.
     */
    public final void updatePremiumView() {
        UserProfile userProfile = app.getLoginUser();
        if (userProfile == null) {
            return;
        }

        if (app.isPremium()) {
            long remaining = Math.max(0, userProfile.getSecondsUntilExpire());

            premiumImage.setImageResource(2131232168);
            //残り日数は当日を含めて数える
            int totalDays = (int) (remaining / (24 * 3600)) + 1;

            premiumText.setText(String.format(getString(R.string.prof_premium_remaining), totalDays));
            return;
        }

        premiumImage.setImageResource(2131232167);
        premiumText.setText(R.string.prof_pointbox_can_buy);
    }

    /**
     * Splits the remaining seconds into hours, minutes and seconds, for example 3725 s gives 1 h,
     * (3725-3600)/60 = 2 min and 3725 % 60 = 5 s.
     */
    public final String formatPointBoxRemaining() {
        TimeLimit timeLimit = TimeLimit.getInstance();
        int remaining = timeLimit.getRemainingSeconds();
        int totalSeconds = remaining;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds - hours * 3600) / 60;
        int seconds = totalSeconds % 60;

        return String.format(getString(R.string.prof_point_box_remaining_time), hours, minutes, seconds);
    }

    /**
     * Copies the server's point-box data into the TimeLimit singleton: item_id becomes the level,
     * and an "active" object sets the remaining duration. When the whole object is absent the
     * singleton keeps its old values, but the display is still refreshed.
     */
    public final void applyPointBoxData(JSONObject pointBox) {
        if (pointBox != null) {
            TimeLimit timeLimit = TimeLimit.getInstance();
            timeLimit.level = pointBox.optInt("item_id");
            JSONObject active = pointBox.optJSONObject("active");
            if (active != null) {
                timeLimit.active = true;
                timeLimit.setDurationSeconds(active.optInt("remaining_time", 0));
            } else {
                timeLimit.active = false;
            }
        }

        updatePointBoxState();
    }

    /**
     * Registers the checked ID. On success it writes the ID into both the editable copy and the
     * app-wide login user, so buildProfileChanges sees no difference for it, then switches the
     * views to show the ID. It assigns pendingRequest without checking whether another request is
     * already running.
     */
    public final void submitSaitoId(final String saitoId) {
        setProgressVisibility(View.VISIBLE);

        pendingRequest = app.getApiClient().newApiCall(handler, "user_profile_add_saitosan_id");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
                @Override
                public void onCancel() {
                    pendingRequest = null;
                    setProgressVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    pendingRequest = null;
                    setProgressVisibility(View.GONE);

                    showNetworkErrorDialog(null);
                }

                @Override
                public void onFailure(JSONObject json) {
                    pendingRequest = null;
                    setProgressVisibility(View.GONE);
                    createDialogFromJson(json);
                }

                @Override
                public void onSuccess(JSONObject json) {
                    pendingRequest = null;
                    setProgressVisibility(View.GONE);

                    profile.saitosanId = Globals.copyString(saitoId);

                    UserProfile currProfile = app.getLoginUser();
                    currProfile.saitosanId = Globals.copyString(saitoId);

                    updateSaitoIdViews();
                }
            });
        pendingRequest.putString("saitosan_id", saitoId);
        pendingRequest.execute(false);
    }

    /**
     * profile.gender is used directly as the array index, so it must fall within the labels built
     * in onCreateView. The "▼" suffix marks the button as a dropdown.
     */
    public final void updateGenderButton() {
        String label = String.format("%s▼", genderNames[profile.gender]);
        Button v = getView().findViewById(R.id.Button_Gender);
        v.setText(label);
    }

    public final void updateAgeButton() {
        String label = String.format("%s▼", ageNames[profile.age]);
        Button v = getView().findViewById(R.id.Button_Age);
        v.setText(label);
    }

    /**
     * birthMonth 0 shows the "nothing" label at index 0.
     */
    public final void updateBirthdayMonthButton() {
        String label = String.format("%s▼", monthNames[profile.birthMonth]);
        Button v = getView().findViewById(R.id.Button_Birthday_Month);
        v.setText(label);
    }

    /**
     * Rebuilds the day list for the selected month: February allows 29, April, June, September and
     * November allow 30, and any other value, including month 0, allows 31. A day that no longer
     * fits is reset to 0, so switching from day 31 to month 4 leaves the birthday day unset. A new
     * builder and click handler replace the old ones, so the day dialog always matches the current
     * month.
     */
    public final void updateBirthdayDaysDialog() {

        View layout = getView();
        if ((profile == null) || (layout == null)) {
            return;
        }

        //選択中の月の日数を求める
        int maxDaysOfMonth = 31;
        int targetMonth = profile.birthMonth;
        if (targetMonth == 2) {
            maxDaysOfMonth = 29;
        } else if (thirtyDayMonths.contains(targetMonth)) {
            maxDaysOfMonth = 30;
        }

        //選択中の日がその月に存在しなければ未設定に戻す
        if (maxDaysOfMonth < profile.birthDay) {
            profile.birthDay = 0;
        }

        dayNames = new String[maxDaysOfMonth + 1];
        dayNames[0] = getString(R.string.not_set);
        for (int i = 1; i <= maxDaysOfMonth; ++i) {
            dayNames[i] = String.format(getString(R.string.format_day), i);
        }

        final AlertDialog.Builder dayDialogBuilder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String> dayAdapter = new TextListAdapter(getActivity());
        dayAdapter.clear();
        dayAdapter.addAll(dayNames);
        dayDialogBuilder.setAdapter(dayAdapter, (dialog, which) -> onDaySelected(dialog, which));
        layout.findViewById(R.id.Button_Birthday_Day).setOnClickListener(v -> showDayDialogIfReady(dayDialogBuilder, v));

        updateBirthdayDayButton();
    }

    /**
     * profile.birthDay is clamped to the last day in the list before it is used as an index; for
     * example day 31 with a 30-day list becomes 30. It does nothing until updateBirthdayDaysDialog
     * has built dayNames.
     */
    public final void updateBirthdayDayButton() {

        //起動直後はnullなので弾いておく。
        if (dayNames == null) {
            return;
        }

        if (profile.birthDay >= dayNames.length) {
            profile.birthDay = dayNames.length -1;
        }

        String label = String.format("%s▼", dayNames[profile.birthDay]);
        Button dayButton = getView().findViewById(R.id.Button_Birthday_Day);
        dayButton.setText(label);
    }

    /**
     * Looks up the stored prefecture id in FilterCatalog; when nothing matches, the "not set"
     * label is shown.
     */
    public final void updatePrefectureButton() {
        Prefecture prefecture = FilterCatalog.getInstance().findPrefecture(profile.prefecture);
        String prefectureName = (prefecture != null) ? prefecture.name : getString(R.string.not_set);
        String label = String.format("%s▼", prefectureName);
        Button prefectureButton = getView().findViewById(R.id.Button_Prefecture);
        prefectureButton.setText(label);
    }

    public final void updateTagButton() {
        SearchTag tag = FilterCatalog.getInstance().findTag(profile.tag);
        String tagName = (tag != null) ? tag.name : getString(R.string.not_set);
        String label = String.format("%s▼", tagName);
        Button tagButton = getView().findViewById(R.id.Button_Tag);
        tagButton.setText(label);
    }

    /**
     * Once an ID exists it is shown read-only and the entry row is hidden; otherwise the entry row
     * is shown with its button and input enabled. Nothing happens before a profile is loaded.
     */
    public final void updateSaitoIdViews() {
        if (profile == null) {
            return;
        }

        if (CommonUtils.isNotEmpty(profile.saitosanId)) {
            enterSaitoIdLayout.setVisibility(View.GONE);
            saitoIdText.setVisibility(View.VISIBLE);
            saitoIdText.setText(String.format(getString(R.string.saito_id_format), profile.saitosanId));
        } else {
            saitoIdText.setVisibility(View.GONE);
            enterSaitoIdLayout.setVisibility(View.VISIBLE);
            setSaitoIdButton.setVisibility(View.VISIBLE);
            saitoIdEdit.setEnabled(true);
        }
    }

    /**
     * Tapping the set button first shows an intro dialog; confirming it runs checkSaitoId.
     */
    private void onSetSaitoIdClick(View v) {
        showSaitoIdIntro();
    }

    /**
     * Checks the typed ID before anything is saved. It does nothing when an ID already exists or
     * the trimmed input is empty. Without a registered email it only explains that email comes
     * first, and under 5 characters it reports the input as too short. Otherwise the server check
     * runs, and only a confirmed success dialog leads on to submitSaitoId.
     */
    public final void checkSaitoId() {

        if (CommonUtils.isNotEmpty(profile.saitosanId)) {
            return;
        }

        if (!profile.hasEmail) {

            String title = getString(R.string.prof_saitosan_id_authen_email_first_title);
            String positiveButtonTitle = getString(R.string.ok_katakana);
            CloudAlertDialog dialog = showDialog(null, title, null, positiveButtonTitle, null);
            dialog.setMessageResId(R.string.prof_saitosan_id_authen_email_first_msg);

            return;
        }

        String inputValue = saitoIdEdit.getText().toString().trim();
        if (inputValue.length() == 0) {
            return;
        }

        if (inputValue.length() < 5) {
            createOkResultDialog(R.string.prof_saitosan_id_check_failure_short);
            return;
        }


        setProgressVisibility(View.VISIBLE);

        pendingRequest = app.getApiClient().newApiCall(handler, "user_profile_check_saitosan_id");
        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
                // The trimmed input captured when the check started is submitted, so edits made to
                // the field afterwards do not change what is registered.
                private void confirmSaitoId(String finalSaitoId, View view) {
                    submitSaitoId(finalSaitoId);
                }

                @Override
                public void onCancel() {
                    pendingRequest = null;
                    setProgressVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    pendingRequest = null;
                    setProgressVisibility(View.GONE);

                    showNetworkErrorDialog(null);
                }

                @Override
                public void onFailure(JSONObject json) {
                    pendingRequest = null;
                    setProgressVisibility(View.GONE);

                    // The two known reasons get their own messages; any other reason string goes
                    // to the generic reason dialog.
                    String reason = json.optString("reason");
                    if ("ALREADY_EXISTS_SAITOSAN_ID".equals(reason)) {
                        createOkResultDialog(R.string.prof_saitosan_id_check_failure_existed);
                    } else if ("DETECTED_NGWORD".equals(reason)) {
                        createOkResultDialog(R.string.prof_saitosan_id_check_failure_ngword);
                    } else {
                        createReasonDialog(reason);
                    }

                }

                @Override
                public void onSuccess(JSONObject json) {
                    pendingRequest = null;
                    setProgressVisibility(View.GONE);

                    CloudAlertDialog dialog = createResultDialog(R.string.prof_saitosan_id_check_success,
                                                                 getString(R.string.ok_katakana),
                                                                 getString(R.string.yameru));
                    dialog.setPositiveListener(v -> confirmSaitoId(inputValue, v));
                }
            });
        pendingRequest.putString("saitosan_id", inputValue);
        pendingRequest.execute(false);

    }

    /**
     * Shows a dialog with the ID-check title and the given message; a null negative title gives a
     * single-button dialog. The dialog is returned so callers can attach a positive listener.
     */
    public final CloudAlertDialog createResultDialog(int messageResId, String positiveButtonTitle, String negativeButtonTitle) {
        String title = getString(R.string.prof_saitosan_id_check_result);

        CloudAlertDialog dialog = showDialog(null, title, null, positiveButtonTitle, negativeButtonTitle);
        dialog.setMessageResId(messageResId);

        return dialog;
    }

    public final CloudAlertDialog createOkResultDialog(int messageResId) {
        return createResultDialog(messageResId, getString(R.string.ok_katakana), null);
    }

    /**
     * Treats null and empty strings as equal, so clearing an empty field is not counted as a
     * change; for example isSameValue(null, "") is true. Otherwise it compares with equals, called
     * on whichever value is non-empty.
     */
    public final boolean isSameValue(String val1, String val2) {

        if (CommonUtils.isEmpty(val1) && CommonUtils.isEmpty(val2)) {
            return true;
        }

        if (CommonUtils.isNotEmpty(val1)) {
            return val1.equals(val2);
        }

        return val2.equals(val1);
    }

    /**
     * Compares the edited profile and editedScope with the login user and savedScope, and collects
     * every changed field into a new user_profile_update request. It returns null when nothing
     * changed or no profile is loaded. It also writes the trimmed name and message fields back
     * into profile, so callers that only check for changes still update profile. A new request
     * object is built on every call.
     */
    public final Pair<JsonClient, ArrayList<String>> buildProfileChanges() {

        UserProfile originalProfile = app.getLoginUser();
        if ((profile == null) || (originalProfile == null)) {
            return null;
        }

        //「その他」の変更メッセージを追加済みかどうか
        boolean isFilled = false;
        ArrayList<String> pendingMessages = new ArrayList<String>();

        Object task = app.getApiClient().newApiCall(handler, "user_profile_update");
        JsonClient submit = (JsonClient)task;

        // The count is taken before any changes are added, so parameters that newApiCall itself
        // puts in do not count as changes.
        int initialCount = submit.getParamCount();

        profile.name = nameEdit.getText().toString().trim();
        if (!isSameValue(profile.name, originalProfile.name)) {
            submit.putString("name", profile.name);
            pendingMessages.add(getString(R.string.prof_editting_name));
        }

        profile.message = messageEdit.getText().toString().trim();
        if (!isSameValue(profile.message, originalProfile.message)) {
            submit.putString("message", profile.message);
            pendingMessages.add(getString(R.string.prof_editting_hitokoto));
        }

        if (profile.gender != originalProfile.gender) {
            submit.putInt("gender", profile.gender);
            pendingMessages.add(getString(R.string.prof_editting_other));
            isFilled = true;
        }

        if (profile.tag != originalProfile.tag) {
            submit.putInt("tag", profile.tag);
            if (!isFilled) {
                pendingMessages.add(getString(R.string.prof_editting_other));
                isFilled = true;
            }
        }

        if (profile.prefecture != originalProfile.prefecture) {
            submit.putInt("prefecture", profile.prefecture);
            if (!isFilled) {
                pendingMessages.add(getString(R.string.prof_editting_other));
                isFilled = true;
            }
        }

        if (profile.age != originalProfile.age) {
            submit.putInt("age", profile.age);
            if (!isFilled) {
                pendingMessages.add(getString(R.string.prof_editting_other));
                isFilled = true;
            }
        }

        if (profile.birthMonth != originalProfile.birthMonth) {
            submit.putInt("month", profile.birthMonth);
            if (!isFilled) {
                pendingMessages.add(getString(R.string.prof_editting_other));
                isFilled = true;
            }
        }

        if (profile.birthDay != originalProfile.birthDay) {
            submit.putInt("day", profile.birthDay);
            if (!isFilled) {
                pendingMessages.add(getString(R.string.prof_editting_other));
                isFilled = true;
            }
        }

        // Scope fields are sent under keys of the form "public_scope[field]" and are compared with
        // the saved scope, not with the profile.
        if (editedScope.friendFilter != savedScope.friendFilter) {
            submit.putInt("public_scope[friend]", editedScope.friendFilter);
            if (!isFilled) {
                pendingMessages.add(getString(R.string.prof_editting_other));
                isFilled = true;
            }
        }

        if (editedScope.chipFilter != savedScope.chipFilter) {
            submit.putInt("public_scope[chip]", editedScope.chipFilter);
            if (!isFilled) {
                pendingMessages.add(getString(R.string.prof_editting_other));
                isFilled = true;
            }
        }

        if (editedScope.genderFilter != savedScope.genderFilter) {
            submit.putInt("public_scope[gender]", editedScope.genderFilter);
            if (!isFilled) {
                pendingMessages.add(getString(R.string.prof_editting_other));
                isFilled = true;
            }
        }

        if (editedScope.ageFilter != savedScope.ageFilter) {
            submit.putInt("public_scope[age]", editedScope.ageFilter);
            if (!isFilled) {
                pendingMessages.add(getString(R.string.prof_editting_other));
                isFilled = true;
            }
        }

        if (editedScope.birthdayFilter != savedScope.birthdayFilter) {
            submit.putInt("public_scope[birthday]", editedScope.birthdayFilter);
            if (!isFilled) {
                pendingMessages.add(getString(R.string.prof_editting_other));
                isFilled = true;
            }
        }

        if (editedScope.prefectureFilter != savedScope.prefectureFilter) {
            submit.putInt("public_scope[prefecture]", editedScope.prefectureFilter);
            if (!isFilled) {
                pendingMessages.add(getString(R.string.prof_editting_other));
                isFilled = true;
            }
        }

        if (editedScope.tagFilter != savedScope.tagFilter) {
            submit.putInt("public_scope[tag]", editedScope.tagFilter);
            if (!isFilled) {
                pendingMessages.add(getString(R.string.prof_editting_other));
            }
        }

        // Comparing counts instead of the message list also catches changes that add no new
        // message.
        int finalCount = submit.getParamCount();
        if (finalCount <= initialCount) {
            return null;
        }

        return new Pair<JsonClient, ArrayList<String>>((JsonClient) task, pendingMessages);
    }

    /**
     * Builds a full request only to check whether one would be non-empty; used to guard
     * navigation.
     */
    public boolean hasPendingChanges() {
        return buildProfileChanges() != null;
    }

    /**
     * Returns the messages describing the unsaved edits, or null when there are none.
     */
    public ArrayList<String> getPendingChangeMessages() {
        Pair<JsonClient, ArrayList<String>> changes = buildProfileChanges();
        return (changes != null) ? changes.second : null;
    }

    public boolean isRequestPending() {
        return pendingRequest != null;
    }

    /**
     * Sends the diff from buildProfileChanges, and does nothing when another request is running or
     * nothing changed. On success the server's "data" object replaces the login user, the edited
     * profile and both scopes, so the next diff is empty. Premium users get a confirmation dialog;
     * free users get the interstitial instead.
     */
    public void saveProfileChanges() {

        if (isRequestPending()) {
            return;
        }

        Pair<JsonClient, ArrayList<String>> changes = buildProfileChanges();
        if ((changes == null) || (changes.first == null)) {
            return;
        }

        pendingRequest = changes.first;
        setProgressVisibility(View.VISIBLE);

        pendingRequest.setCallback(new JsonClient.JsonCallback(this) {
                @Override
                public void onCancel() {
                    pendingRequest = null;
                    setProgressVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    pendingRequest = null;
                    setProgressVisibility(View.GONE);
                    showNetworkErrorDialog(null);
                }

                @Override
                public void onFailure(JSONObject json) {
                    pendingRequest = null;
                    setProgressVisibility(View.GONE);
                    createDialogFromJson(json);
                }

                @Override
                public void onSuccess(JSONObject json) {
                    pendingRequest = null;
                    setProgressVisibility(View.GONE);

                    SafeJsonObject jsonObject = SafeJsonObject.fromJsonObject(json.optJSONObject("data"));
                    UserProfile original = new UserProfile(jsonObject);
                    // The preserved state is taken from the login user before it is replaced, so
                    // it survives the swap just as in refreshProfile.
                    original.setPreservedState(app.getLoginUser().getPreservedState());
                    app.setLoginUser(original);
                    profile = new UserProfile(jsonObject);
                    savedScope = new ProfileFilter(jsonObject.optJSONObject("public_scope"));
                    editedScope = new ProfileFilter(savedScope);

                    if (app.isPremium()) {
                        showOkDialog(getString(R.string.prof_save_success));
                    } else {
                        //無料ユーザーには保存後に広告を表示する
                        showInterstitialAd();
                    }
                }
            });
        pendingRequest.execute(false);
    }

    /**
     * Checks premium status and attachment again, because it runs from an asynchronous callback.
     */
    public final void showInterstitialAd() {
        if (!app.isPremium() && isAdded()) {
            AdsIds.ImobileId imobileId = AdsIds.getImobileId("INTERSTITIAL_PROFILE");
            g_2.w(getActivity(), imobileId.spotId);
        }
    }

    /**
     * Public users get an editable name in one color and the email buttons. Non-public users get a
     * disabled name in another color, the two lock bars, and the unlock button, while the email
     * buttons are hidden.
     */
    public final void setNameEditEnabled(boolean isEditable) {
        int visibility = View.VISIBLE;
        if (isEditable) {
            nameEdit.setEnabled(true);
            nameEdit.setTextColor(getResources().getColor(R.color.text_blue_dark));
            authenButtonsLayout.setVisibility(View.VISIBLE);
            visibility = View.GONE;
        } else {
            nameEdit.setEnabled(false);
            nameEdit.setTextColor(getResources().getColor(R.color.text_meat_red));
            authenButtonsLayout.setVisibility(View.GONE);
            visibility = View.VISIBLE;
        }

        lockedBar1.setVisibility(visibility);
        lockedBar2.setVisibility(visibility);
        unlockButton.setVisibility(visibility);
    }

    /**
     * Callback from StampDialog: closes it if still shown, and for any result other than "ok"
     * shows the server's reason or a generic error. On "ok" it shows the reward from "data" and
     * does a quiet reload when that dialog closes, so new counts appear.
     */
    @Override
    public void onResult(JSONObject result) {

        if (stampDialog != null) {
            stampDialog.closeDialog();
        }

        String status = result.optString("result", "");
        if (!status.equals("ok")) {
            showOkDialog(result.optString("reason", getString(R.string.error_common_message)));
            return;
        }

        SafeJsonObject data = SafeJsonObject.fromJsonObject(result.optJSONObject("data"));
        String iconURL = data.optString("icon_url");
        String text = data.optString("text");
        BaseDialog dialog = GetItemBonusDialog.newInstance(this, 2131232302, iconURL, text);
        dialog.showDialog(getFragmentManager(), null);
        dialog.setDismissListener(d -> onDialogDismissedRefresh(d));

        // A reward text containing this fixed phrase also turns off the app's number-search
        // setting.
        if (text.contains("斉藤さん番号")) {
            app.setNumberSearchEnabled(false);
        }

    }

    private void onDialogDismissedRefresh(DialogInterface dialog) {
        refreshProfile(false);
    }

    /**
     * Only public users may change the avatar; others get an error dialog. The selector uses
     * request code 1, which clears the avatar cache and reloads on success.
     */
    public void openAvatarSelector(boolean isFirstTime) {

        if (!app.getLoginUser().isPublic) {
            showOkDialog(getString(R.string.error_not_public_user_me));
            return;
        }

        Intent intent = SelectAvatarActivity.createIntent(getActivity());
        startActivityForResult(intent, 1);
    }

    /**
     * The dialog is kept in stampDialog so onResult can close it, and the dismiss listener clears
     * the field.
     */
    public final void showAvatarDialog() {
        stampDialog = StampDialog.newInstance(this);
        stampDialog.setListener(this);
        stampDialog.showDialog(getFragmentManager(), null);
        stampDialog.setDismissListener(d -> clearPendingDialog(d));
    }

    /**
     * Opens the change screen when an email exists and the register screen otherwise; both use
     * code 2, so the profile reloads on return.
     */
    public final void openEmailSettings() {

        if (profile == null) {
            return;
        }

        if (profile.hasEmail) {
            Intent intent = EmailChangeActivity.createIntent(getActivity());
            startActivityForResult(intent, 2);
        } else {
            Intent intent = EmailRegisterActivity.createIntent(getActivity());
            startActivityForResult(intent, 2);
        }

    }

    /**
     * Reads the premium detail text from a raw resource and shows it in a text screen; it is
     * started without the unsaved-changes check.
     */
    public final void showPremiumInfo() {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        String title = getString(R.string.prof_premium_info_title);
        String contentText = AndroidUtils.readRawResource(activity, R.raw.saito_premium_detail);
        Intent intent = TextDetailActivity.createIntent(activity, title, title, null, contentText);
        startActivity(intent);
    }

    /**
     * Row 0 clears the prefecture to 0; row n stores the id of prefectures[n-1], because the
     * labels were offset by one.
     */
    private void onPrefectureSelected(ArrayList<Prefecture> prefectures, DialogInterface dialog, int which) {

        if (profile == null) {
            return;
        }
        if (which == 0) {
            profile.prefecture = 0;
        } else {
            Prefecture prefecture = prefectures.get(which - 1);
            profile.prefecture = prefecture.id;
        }
        updatePrefectureButton();
    }

    /**
     * Uses the same mapping as prefectures: row 0 clears the tag and row n stores tags[n-1].id.
     */
    private void onTagSelected(ArrayList<SearchTag> tags, DialogInterface dialog, int which) {

        if (profile == null) {
            return;
        }
        if (which == 0) {
            profile.tag = 0;
        } else {
            SearchTag tag = tags.get(which - 1);
            profile.tag = tag.id;
        }
        updateTagButton();
    }

    private void onBlockListClick(View v) {
        Intent intent = BlockListActivity.createIntent(getActivity());
        startActivity(intent);
    }

    private void onChipListClick(View v) {
        Intent intent = ChipListActivity.createIntent(getActivity(), app.getLoginUserId());
        startActivityForResult(intent, 2);
    }

    private void onTicketListClick(View v) {
        Intent intent = TicketListActivity.newIntent(getActivity());
        startActivity(intent);
    }

    /**
     * Uses request code 3, so the profile reloads only if the unlock screen returns RESULT_OK.
     */
    private void onUnlockClick(View v) {
        Intent intent = AccountLockedActivity.createIntent(getActivity());
        this.startActivityForResult(intent, 3);
    }

    private void onEmailAuthClick(View v) {
        openEmailSettings();
    }

    private void onFriendListClick(View v) {

        //自分のフレンドを見せる
        Intent intent = MyFriendListActivity.createIntent(getActivity());
        startActivityForResult(intent, 2);
    }

    private void onWatchListClick(View v) {
        Intent intent = WatchListActivity.createIntent(getActivity(), app.getLoginUser());
        startActivityForResult(intent, 2);
    }

    /**
     * The gacha image opens the stamp dialog, whose result comes back through onResult.
     */
    private void onGachaClick(View v) {
        showAvatarDialog();
    }

    private void onPointRowClick(View v) {
        if (profile == null) {
            return;
        }

        String title = getString(R.string.point);
        Intent intent = BaseActivity.createIntentWithExtras(getActivity(), R.layout.activity_my_point_list, title, 4);
        startActivityForResult(intent, 2);
    }

    /**
     * Does nothing for level 0 or below. Otherwise it matches updatePointBoxState: inactive opens
     * the buy dialog for the current level, active with time left shows the remaining time, and
     * active with no time left opens the collect dialog.
     */
    public final void onPointBoxClick() {
        TimeLimit timeLimit = TimeLimit.getInstance();
        int level = timeLimit.level;
        if (level <= 0) {
            return;
        }

        if (!timeLimit.active) {
            BuyItemDialog.newInstance(level).show(getFragmentManager());
        } else if (0 < timeLimit.getRemainingSeconds()) {
            showOkDialog(String.format(getString(R.string.point_box_remaining_time_message), formatPointBoxRemaining()));
        } else {
            PointBoxDialog.newInstance().show(getFragmentManager());
        }
    }

    /**
     * Premium users go straight to the detail text. Others see a dialog whose negative button
     * opens the same details and whose positive button starts the subscription purchase.
     */
    public final void onPremiumClick() {
        FragmentActivity activity = getActivity();
        if (activity == null || CommonUtils.isEmpty(subscriptionSku)) {
            return;
        }

        if (app.isPremium()) {
            showPremiumInfo();
            return;
        }

        MessageDialog3 dialog = new MessageDialog3();
        dialog.withCancelable(true);
        dialog.withIcon(2131232166);
        dialog.withTitle(getString(R.string.prof_premium_info_title));
        dialog.withMessage(AndroidUtils.readRawResource(activity, R.raw.saito_premium_description));
        dialog.withNegativeButton(getString(R.string.prof_premium_info_detail));
        dialog.withPositiveButton(getString(R.string.prof_premium_info_buy));
        dialog.withNegativeCallback(new Callback() {
                @Override
                public void call() {
                    showPremiumInfo();
                }
            });
        dialog.withPositiveCallback(new Callback() {
                @Override
                public void call() {
                    startSubscriptionPurchase();
                }
            });
        dialog.showCloseButton();
        dialog.show(getFragmentManager());
    }

    /**
     * Shows the spinner for the purchase and hides it on every outcome. Only success refreshes the
     * premium view and shows the thank-you dialog; errors and cancels are otherwise silent.
     */
    public final void startSubscriptionPurchase() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || CommonUtils.isEmpty(subscriptionSku)) {
            return;
        }

        setProgressVisibility(View.VISIBLE);

        app.purchaseItem(activity, subscriptionSku, new Globals.ScoreCallback() {
                @Override
                public void onCancel() {
                    setProgressVisibility(View.GONE);
                }

                @Override
                public void onError(String message) {
                    setProgressVisibility(View.GONE);
                }

                @Override
                public void onSuccess(JSONObject result) {
                    setProgressVisibility(View.GONE);
                    updatePremiumView();

                    BaseDialog dialog = CloudAlertDialog.configure(new CloudAlertDialog(),
                                                                   getString(R.string.inapp_buy_succeed_title),
                                                                   getString(R.string.inapp_buy_succeed_message),
                                                                   getString(R.string.ok),
                                                                   null);
                    dialog.showDialog(getFragmentManager(), null);
                }
            });
    }

    /**
     * Registered in onActivityCreated and unregistered in onDestroy. A successful purchase
     * elsewhere triggers a reload without the fade.
     */
    public BroadcastReceiver buyItemReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("LB_EVENT_BUY_ITEM_SUCCESS".equals(action)) {
                    refreshProfile(false);
                }
            }
        };

    private boolean onUserInfosTopLongClick(View v) {
        showCopyMenu(app.getLoginUser());
        return true;
    }

    private boolean onUserInfosLongClick(View v) {
        showCopyMenu(app.getLoginUser());
        return true;
    }

    /**
     * avatar is null until onActivityResult or bindProfileViews first creates a cache, so taps
     * before then are ignored.
     */
    private void onAvatarClick(View v) {
        if (avatar == null) {
            return;
        }

        openAvatarSelector(false);
    }

    /**
     * Positive button of the ID intro dialog: validation and the server check start only after the
     * user confirms.
     */
    private void onSaitoIdIntroClick(View v) {
        checkSaitoId();
    }

    public final void showSaitoIdIntro() {
        String title = getString(R.string.prof_saitosan_id_intro_title);
        CloudAlertDialog dialog = showDialog(null, title, null, getString(R.string.ok_katakana), null);
        dialog.setMessageResId(R.string.prof_saitosan_id_intro_message);
        dialog.setPositiveListener(v -> onSaitoIdIntroClick(v));
    }

    /**
     * Each builder was created once in onCreateView, so every tap creates a new dialog from it.
     * Taps are ignored until a profile is loaded, because the handlers write into profile.
     */
    private void showPrefectureDialogIfReady(AlertDialog.Builder dialogBuilder, View v) {
        if (profile != null) {
            Dialog dialog = dialogBuilder.create();
            dialog.show();
        }
    }

    private void showTagDialogIfReady(AlertDialog.Builder dialogBuilder, View v) {
        if (profile != null) {
            Dialog dialog = dialogBuilder.create();
            dialog.show();
        }
    }

    private void showGenderDialogIfReady(AlertDialog.Builder dialogBuilder, View v) {
        if (profile != null) {
            Dialog dialog = dialogBuilder.create();
            dialog.show();
        }
    }

    private void showAgeDialogIfReady(AlertDialog.Builder dialogBuilder, View v) {
        if (profile != null) {
            Dialog dialog = dialogBuilder.create();
            dialog.show();
        }
    }

    private void showMonthDialogIfReady(AlertDialog.Builder dialogBuilder, View v) {
        if (profile != null) {
            Dialog dialog = dialogBuilder.create();
            dialog.show();
        }
    }

    /**
     * The builder passed in is the one captured by the most recent updateBirthdayDaysDialog, so
     * the day list always matches the current month.
     */
    private void showDayDialogIfReady(AlertDialog.Builder dialogBuilder, View v) {
        if (profile != null) {
            Dialog dialog = dialogBuilder.create();
            dialog.show();
        }
    }

    /**
     * Does nothing until both scopes exist, meaning a profile has loaded. A tap changes only
     * editedScope; the change is sent later by saveProfileChanges when it differs from savedScope.
     * The explanation dialog appears on the first tap ever, then the flag is cleared.
     */
    private void onScopeImageClick(String scopeType, ImageView imageView, View v) {

        if ((savedScope == null) || (editedScope == null)) {
            return;
        }

        editedScope.cycleValue(scopeType);
        imageView.setImageResource(getScopeIconRes(scopeType));

        //初回のみ公開範囲の説明ダイアログを表示する
        boolean isFirst = prefs.getBoolean("KEY_FIRST_TIME_SETTING_SCOPE", true);
        if (isFirst) {
            ScopeSettingDialog.newInstance().show(getFragmentManager());
            prefs.edit().putBoolean("KEY_FIRST_TIME_SETTING_SCOPE", false).apply();
        }
    }

    /**
     * The dialog row index is passed straight to setGender, because genderNames was built in index
     * order.
     */
    private void onGenderSelected(DialogInterface dialog, int which) {
        if (profile == null) {
            return;
        }
        profile.setGender(which);
        updateGenderButton();
    }

    private void onAgeSelected(DialogInterface dialog, int which) {
        if (profile == null) {
            return;
        }
        profile.setAge(which);
        updateAgeButton();
    }

    /**
     * A new month can shorten the day list, so the day dialog is rebuilt and the birthday day may
     * be reset to 0.
     */
    private void onMonthSelected(DialogInterface dialog, int which) {
        if (profile == null) {
            return;
        }
        profile.setBirthMonth(which);
        updateBirthdayMonthButton();
        updateBirthdayDaysDialog();
    }

    /**
     * The row index is the day number itself, because index 0 of dayNames means not set.
     */
    private void onDaySelected(DialogInterface dialog, int which) {
        if (profile == null) {
            return;
        }
        profile.setBirthDay(which);
        updateBirthdayDayButton();
    }

}
