/*
 * Shows the MVP result: a title image, up to three ranked users fetched from the "get_mvp_result"
 * API, and Congratulate and FAQ buttons. onCreateDialog builds the view and keeps references in
 * fields. onActivityCreated, which the fragment lifecycle runs afterwards, starts loadMvpResult.
 * Its success callback fills those views and stores the title, benefit, FAQ URL and a map of rank
 * entries keyed by user id. Tapping Congratulate sets congratulated and calls closeDialog, and
 * onDismiss then opens BenefitDialog with the stored strings.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.util.MvpRankCache;
import app.net.JsonClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.view.MvpUserView;

/**
 * MVP結果ダイアログ.
 */
public class MvpResultDialog extends BaseDialog {

    /**
     * Set only by the Congratulate button. onDismiss reads it to decide whether BenefitDialog
     * follows.
     */
    public boolean congratulated;
    public View progressView;
    public MvpUserView[] rankViews;
    /**
     * Created on every successful response, before the ranks check, so it is non-null even when no
     * ranks came back. showBenefitDialog treats null as "not loaded".
     */
    public HashMap<String, JSONObject> rankUsersById;
    public ImageView titleImage;
    public String title;
    public String benefit;
    public String faqUrl;

    /** 月に対応したタイトル画像のリソースIDを返す */
    public static int getTitleImageResource() {

        // The values 1 to 12 each map to one fixed resource id, and any other value falls back to
        // the case-1 id. For example, 10 returns 2131232085, while 0 or 13 returns 2131232084.
        switch (e.c.a.d.g_2.n()) {

            case 1 :  return 2131232084;
            case 2 :  return 2131232088;
            case 3 :  return 2131232089;
            case 4 :  return 2131232090;
            case 5 :  return 2131232091;
            case 6 :  return 2131232092;
            case 7 :  return 2131232093;
            case 8 :  return 2131232094;
            case 9 :  return 2131232095;
            case 10 : return 2131232085;
            case 11 : return 2131232086;
            case 12 : return 2131232087;
        }

        return 2131232084;
    }

    /**
     * Dialog生成
     *
     * @param targetFragment  ターゲットフラグメント
     */
    public static MvpResultDialog newInstance(Fragment targetFragment) {

        // Only the target fragment is set. No arguments are stored because the content comes from
        // the network.
        MvpResultDialog dialog = new MvpResultDialog();
        if (targetFragment != null) {
            dialog.setTargetFragment(targetFragment, 0);
        }

        return dialog;
    }

    public final void loadMvpResult() {

        // A non-null apiRequest means a load is already running, so a second call does nothing.
        if (this.apiRequest != null) {
            return;
        }

        // progressView is assigned in onCreateDialog, so this method must run after it.
        this.progressView.setVisibility(View.VISIBLE);

        this.apiRequest = this.application.getApiClient().newApiCall(this.handler, "get_mvp_result");
        this.apiRequest.setCallback(new JsonClient.JsonCallback(this) {

            /**
             * リクエストキャンセル時の呼び出されるメソッドです。
             */
            @Override
            public void onCancel() {

                apiRequest = null;
            }

            /**
             * ネットワークエラー時に呼び出されるメソッドです。
             */
            @Override
            public void onError() {

                apiRequest = null;
                progressView.setVisibility(View.GONE);
                showNetworkError(null);
            }

            /**
             * サーバーエラー時に呼び出されるメソッドです。
             * @param json エラーレスポンス
             */
            @Override
            public void onFailure(JSONObject json) {

                // Server failures are handled exactly like network errors: the spinner is hidden
                // and the network error is shown.
                onError();
            }

            /**
             * HTTP成功時に呼び出されるメソッドです。
             * @param json  レスポンス内容
             */
            @Override
            public void onSuccess(JSONObject json) {

                apiRequest = null;

                progressView.setVisibility(View.GONE);

                // pref保存
                JSONObject json1 = json.optJSONObject("data");
                // The raw data object is handed to MvpRankCache together with the preferences
                // before any field is read from it.
                MvpRankCache.saveResultData(preferences, json1);

                // 表示内容をセット
                title = json1.optString("title");
                // optString returns an empty string for a missing key, so title, faqUrl and
                // benefit are never null after a successful load.
                faqUrl = json1.optString("faq_url");
                benefit = json1.optString("benefit");

                // ユーザ情報保持用ハッシュマップの用意.
                rankUsersById = new HashMap<>();

                JSONArray ranksArray = json1.optJSONArray("ranks");
                if (ranksArray == null) {
                    // Without a ranks array, the rank views stay INVISIBLE as set in
                    // onCreateDialog, but the strings above are already kept.
                    return;
                }

                // MVPユーザ
                for (int i = 0; i < ranksArray.length(); i++) {

                    // The i-th entry fills the i-th of the three views from onCreateDialog, and
                    // each view becomes visible only when it is filled.
                    JSONObject rankObject = ranksArray.optJSONObject(i);

                    rankViews[i].setVisibility(View.VISIBLE);
                    rankViews[i].setData(rankObject);

                    // JSONObjectをMapに保持しておく
                    JSONObject userJson = rankObject.optJSONObject("user");
                    String userId = userJson.optString("id");
                    // Keyed by the nested user id, so a repeated id replaces the earlier entry.
                    rankUsersById.put(userId, rankObject);
                }
            }
        });
        this.apiRequest.execute(false);
    }

    /**
     * 特典ダイアログ開く
     */
    public final void showBenefitDialog() {

        // Null means no load has succeeded, so closeDialog is called and no BenefitDialog is
        // opened.
        if (this.rankUsersById == null) {
            closeDialog();
            return;
        }

        // 特典ダイアログ開く
        BenefitDialog benefitDialog = BenefitDialog.newInstance(null, this.title, this.benefit, this.faqUrl);
        benefitDialog.showDialog(getFragmentManager(), null);
    }

    /**
     * onActivityCreated.
     *
     * @param savedInstanceState  保存された値
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        this.loadMvpResult();
    }

    /**
     * ダイアログの生成.
     *
     * @param savedInstanceState  保存された状態
     * @return 生成されたダイアログ
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dialogView = layoutInflater.inflate(R.layout.dialog_mvp_result, null);

        // ProgressView
        this.progressView = dialogView.findViewById(R.id.Progress_Center);

        // ランクユーザ
        this.titleImage = (ImageView)dialogView.findViewById(R.id.Image_Title);
        this.titleImage.setImageResource(getTitleImageResource());
        // Three fixed slots. They are hidden with INVISIBLE, which keeps their space, until the
        // load fills them.
        this.rankViews = new MvpUserView[3];
        this.rankViews[0] = (MvpUserView)dialogView.findViewById(R.id.View_User_1);
        this.rankViews[1] = (MvpUserView)dialogView.findViewById(R.id.View_User_2);
        this.rankViews[2] = (MvpUserView)dialogView.findViewById(R.id.View_User_3);

        for (MvpUserView view : this.rankViews) {
            view.setVisibility(View.INVISIBLE);
        }

        // お祝いするボタン
        dialogView.findViewById(R.id.Button_Congrats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                congratulated = true;
                closeDialog();
            }
        });

        // FAQ
        dialogView.findViewById(R.id.Button_Faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FAQ opens the URL and closes without setting congratulated, so no BenefitDialog
                // follows.
                openUrl(faqUrl);
                closeDialog();
            }
        });

        Dialog dialog = new Dialog(getActivity());
        Window dialogWindow = dialog.getWindow();
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        dialog.setContentView(dialogView);

        return dialog;
    }

    /**
     * Dialogクローズ
     * @param dialogInterface  DialogInterface
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {

        // showBenefitDialog runs before super.onDismiss, so it reads the fragment manager before
        // the base dismissal.
        if (this.congratulated) {
            showBenefitDialog();
        }

        super.onDismiss(dialogInterface);
    }
}
