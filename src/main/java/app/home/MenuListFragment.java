/*
 * Shows the menu list and turns a tap on a row into the matching screen or action.
 * onActivityCreated binds a MenuListAdapter built from the shared preferences and makes this
 * fragment the row click listener. onItemClick maps the tapped position to a MenuItem2 value and
 * either starts an activity or calls the logout or account-leave handler. Both handlers first
 * check the logged-in user's isPublic flag and show an error dialog when it is false; logout also
 * asks for a yes/no confirmation before syncBaseActivity runs.
 */
package app.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.dialog.CloudAlertDialog;
import app.fragment.live.BaseListFragment;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.BaseActivity;
import yudo.work.saitosan.activity.ContactActivity;
import yudo.work.saitosan.activity.FaqActivity;
import yudo.work.saitosan.activity.InfoListActivity;
import yudo.work.saitosan.activity.LeaveSaitoActivity;
import yudo.work.saitosan.activity.ProfileEditActivity;
import yudo.work.saitosan.adapter.MenuListAdapter;

/**
 * メニューFragment
 * メニュー要素の表示を担当する
 */
public class MenuListFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

    /** メニューリスト */
    public ListView menuListView;

    /** メニューアダプタ */
    public MenuListAdapter menuAdapter;

    @Override
    public boolean showSeasonalBackground() {
        // Returns true unconditionally, so this screen always opts in to the base list fragment's
        // seasonal background.
        return true;
    }

    /**
     * ログアウトの確認ダイアログを表示する
     */
    public final void confirmLogout() {
        // The title and message slots are null; only the confirmation text and the yes/no labels
        // are passed, and only the positive button gets a listener below.
        CloudAlertDialog dialog = showDialog(null, null,
                getString(R.string.logout_confirm),
                getString(R.string.yes),
                getString(R.string.no));
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips syncBaseActivity if the fragment is no longer added to its activity by the
                // time the user answers the dialog.
                if (isAdded()) {
                    syncBaseActivity();
                }
            }
        });
    }

    /**
     * サイト退会の機能を開始する
     */
    public final void onLeaveSaitoClicked() {
        // 公開ユーザーのみ実行できる
        if (app.getLoginUser().isPublic) {
            startActivity(LeaveSaitoActivity.createIntent(getActivity()));
        } else {
            // Non-public users get this error dialog instead of the leave screen; logout uses the
            // same message.
            createErrorDialog(getString(R.string.error_not_public_user_me));
        }
    }

    /**
     * ログアウトの機能を開始する
     */
    public final void onLogoutClicked() {
        // 公開ユーザーのみ実行できる
        if (app.getLoginUser().isPublic) {
            confirmLogout();
        } else {
            createErrorDialog(getString(R.string.error_not_public_user_me));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        menuAdapter = new MenuListAdapter(getActivity(), prefs);
        setListAdapter(menuAdapter);
        menuListView = getListView();
        // With the scrolling cache off and this fragment as the click listener, every tap on a row
        // is routed to onItemClick.
        menuListView.setScrollingCacheEnabled(false);
        menuListView.setOnItemClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_list, container, false);
    }

    /*
     * (非 Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = null;
        // The list position is read as the ordinal of MenuItem2, so the adapter's row order has to
        // match that enum's order; any value without a case here reaches default and does nothing.
        switch (MenuListAdapter.MenuItem2.fromOrdinal(position)) {
        case PROFILE:
            // プロフィール編集
            intent = ProfileEditActivity.createIntent(getActivity());
            startActivity(intent);
            break;
        case INFO:
            intent = InfoListActivity.createIntent(getActivity());
            startActivity(intent);
            break;
        // WEBLINK, SETTING and ABOUT all open the generic BaseActivity, told apart only by the
        // layout resource and the title string passed in.
        case WEBLINK:
            // リンク集
            intent = BaseActivity.createIntentWithExtras(getActivity(), R.layout.activity_weblink_list,
                    getString(R.string.menu_weblink),
                    4);
            startActivity(intent);
            break;
        case SETTING:
            // 設定
            intent = BaseActivity.createIntentWithExtras(getActivity(), R.layout.activity_setting,
                    getString(R.string.menu_setting),
                    4);
            startActivity(intent);
            break;
        // LOGOUT and DELETE_ACCOUNT don't start an activity here; they go through handlers that
        // check isPublic first.
        case LOGOUT:
            // ログアウト
            onLogoutClicked();
            break;
        case ABOUT:
            // このサイトについて
            intent = BaseActivity.createIntentWithExtras(getActivity(), R.layout.activity_about_list,
                    getString(R.string.menu_about),
                    4);
            startActivity(intent);
            break;
        case FAQ:
            intent = FaqActivity.createIntent(getActivity());
            startActivity(intent);
            break;
        case DELETE_ACCOUNT:
            // 退会
            onLeaveSaitoClicked();
            break;
        case CONTACT:
            // CONTACT builds a plain explicit Intent rather than using a createIntent factory, so
            // no extras are attached.
            intent = new Intent(getActivity(), ContactActivity.class);
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
