/*
 * Manages the signed-in user's hand-drawn avatars: a grid of slots, a preview of the current
 * avatar, and actions to draw, edit, delete or publish a slot. Tapping a slot the adapter does not
 * report as selected opens the drawing activity; tapping a selected one opens a menu whose actions
 * confirm and then delete the slot file or upload it. The preferences key from avatarIndexKey
 * records which slot is current: saveAvatarData and refreshAvatarView write it, and
 * confirmDeleteAvatar reads it to protect that slot. refreshAvatarView redraws the preview and the
 * grid after each change and after the drawing activity returns.
 */
package yudo.work.saitosan.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import app.net.SignedHttpTask;
import app.dialog.CloudAlertDialog;
import app.fragment.live.UserActionFragment;
import app.util.IconCache;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

import yudo.work.saitosan.R;
import yudo.work.saitosan.activity.TegakiCanvasActivity;
import yudo.work.saitosan.adapter.SelectAvatarAdapter;

public class SelectAvatarFragment extends UserActionFragment implements AdapterView.OnItemClickListener {

    public ImageView avatarView;
    public SelectAvatarAdapter avatarAdapter;
    public IconCache avatarManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        avatarManager = new IconCache();

        // Without a signed-in user the adapter stays null, and the only way out is the
        // non-cancelable dialog that finishes the activity.
        if (app.getLoginUser() != null) {
            avatarAdapter = new SelectAvatarAdapter(getActivity(), app.getLoginUser().id);
        }
        else {
            CloudAlertDialog dialog = showOkDialog(getString(R.string.error_system_restart_message));
            dialog.setCancelable(false);
            dialog.setDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The dialog may be dismissed after the fragment has left its activity, when
                    // getActivity would return null.
                    if (isAdded())
                        getActivity().finish();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_avatar, container, false);

        final View fullscreenClickable = v.findViewById(R.id.View_FullscreenClickable);
        final View tutorial = v.findViewById(R.id.Image_Tutorial);
        // チュートリアル
        if (prefs.getBoolean("KEY_TUTORIAL_MULTI_AVATAR", true)) {    // 初回のみ
            tutorial.setVisibility(View.VISIBLE);
            // The flag is cleared as soon as the tutorial is shown, so it will not appear again
            // even if the user never taps the overlay.
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("KEY_TUTORIAL_MULTI_AVATAR", false);  // 次回以降は表示しない
            e.apply();

            // The full-screen overlay catches the first tap anywhere and hides both itself and the
            // tutorial image.
            fullscreenClickable.setVisibility(View.VISIBLE);
            fullscreenClickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tutorial.setVisibility(View.GONE);
                    fullscreenClickable.setVisibility(View.GONE);
                }
            });
        }
        else {
            tutorial.setVisibility(View.GONE);
            fullscreenClickable.setVisibility(View.GONE);
        }

        avatarView = (ImageView) v.findViewById(R.id.Image_Avatar);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        GridView gridview = v.findViewById(R.id.grid_view);
        // The adapter is null when no user was signed in at onCreate; refreshAvatarView checks for
        // that before notifying it.
        gridview.setAdapter(avatarAdapter);
        gridview.setOnItemClickListener(this);
        refreshAvatarView();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public final String avatarIndexKey() {
        // Per-user key, so accounts on one device keep separate current-slot indexes; the stored
        // value is a slot position, read with -1 as the default in confirmDeleteAvatar.
        return "KEY_AVATAR_CUR_INDEX_" + app.getLoginUserId();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (avatarAdapter.isSelected(position))
            showAvatarMenu(position);
        else
            openTegakiCanvas(position);
    }

    public final void showAvatarMenu(final int a)
    {
        String[] items = new String[]{
                getString(R.string.select_avatar_menu_public),
                getString(R.string.select_avatar_menu_edit),
                getString(R.string.select_avatar_menu_delete),
                getString(R.string.cancel)
        };
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.CommentActionsDialogTheme);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                handleAvatarMenuAction(which, a);
            }
        });
        builder.create().show();
    }

    public final void handleAvatarMenuAction(int which, int a)
    {
        // which is the tapped row of the menu built in showAvatarMenu, in the same order; 3 is
        // Cancel and falls to default, doing nothing.
        switch (which) {
            case 0:  // Set
                confirmSetAvatar(a);
                break;
            case 1:  // Edit
                openTegakiCanvas(a);
                break;
            case 2:  // Delete
                confirmDeleteAvatar(a);
                break;
            default:
        }
    }

    public final void confirmSetAvatar(final int a)
    {
        CloudAlertDialog dialog = showDialog(null,
                getString(R.string.set_avatar_confirm_title),
                getString(R.string.set_avatar_confirm_message),
                getString(R.string.yes), getString(R.string.no));
        dialog.setPositiveListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                uploadAvatar(a);
            }
        });
    }

    public final void confirmDeleteAvatar(final int a)
    {
        int curAvatarIndex = prefs.getInt(avatarIndexKey(), -1);
        // The current avatar's slot cannot be deleted; with no stored index the default -1 matches
        // no grid position, so any slot may be deleted.
        if (a == curAvatarIndex) {
            showOkDialog(getString(R.string.can_not_delete_current_avatar));
            return;
        }

        CloudAlertDialog dialog = showDialog(null,
                getString(R.string.delete_avatar_confirm_title),
                getString(R.string.delete_avatar_confirm_message),
                getString(R.string.yes), getString(R.string.no));
        dialog.setPositiveListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                deleteAvatar(a);
            }

        });
    }

    public final void openTegakiCanvas(int a) {
        Intent i = TegakiCanvasActivity.createCanvasIntent(getActivity(), a, R.layout.activity_tegaki_canvas, getString(R.string.tegaki_title), 0);
        // Request code 200 is matched in onActivityResult, so the preview refreshes only when the
        // drawing activity returns RESULT_OK.
        startActivityForResult(i, 200);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (requestCode == 200 &&
                responseCode == Activity.RESULT_OK) {
            refreshAvatarView();
        }
    }

    public final void refreshAvatarView()
    {
        Bitmap avatar = avatarManager.loadIcon(getActivity(), app.getLoginUserId());
        // Update avatar view.
        if (avatar != null)
            avatarView.setImageBitmap(avatar);
        else
            avatarView.setImageResource(R.drawable.icon_user_none);

        // Store the shown avatar as slot 0 when no icon file exists yet
        if (avatar != null &&
                !avatarManager.hasIcon(getActivity(), app.getLoginUserId())) {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so Bitmap.compress ignores the quality argument 0.
            avatar.compress(Bitmap.CompressFormat.PNG, 0, baos);
            byte[] bytes = baos.toByteArray();
            avatarManager.saveIconFile(bytes, getActivity(), app.getLoginUserId(), 0);
            // Marks slot 0 as current so confirmDeleteAvatar protects the copy just written.
            prefs.edit().putInt(avatarIndexKey(), 0).apply();
        }

        if (avatarAdapter != null)
            avatarAdapter.notifyDataSetChanged();
    }

    public final void deleteAvatar(int a)
    {
        // The view is refreshed only when deleteIconFile reports success; a failed delete leaves
        // the screen unchanged.
        boolean b = IconCache.deleteIconFile(getActivity(), app.getLoginUserId(), a);
        if (b)
            refreshAvatarView();
    }

    public final void uploadAvatar(final int a)
    {
        // One upload at a time; confirming another slot while an upload runs does nothing.
        if (pendingRequest != null)
            return;

        final byte[] bytes = avatarManager.readIconBytes(getActivity(), app.getLoginUserId(), a);
        // If no bytes are stored for the slot, there is nothing to upload and the method returns
        // silently.
        if (bytes == null)
            return;

        pendingRequest = app.getApiClient().newStorageCall(handler, "avatar");
        pendingRequest.setCallback(new SignedHttpTask.ResponseCallback(this) {
            @Override
            public void handleResponse(byte[] result) {
                pendingRequest = null;
                try {
                    // The body is decoded as UTF-8 JSON and its "path" becomes the user's avatar
                    // URL; any parse failure is only logged, and the local save below still runs.
                    String res = new String(result, "UTF-8");
                    JSONObject json = new JSONObject(res);
                    String path = json.getString("path");
                    app.getLoginUser().setAvatarUrl(path);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                saveAvatarData(a, bytes);
            }

            // Clearing pendingRequest lets the user try again; nothing is saved locally on
            // failure.
            @Override
            public void onError() {
                pendingRequest = null;
                showNetworkErrorDialog(null);
            }

            @Override
            public void onCancel() {
            }
        });

        // The slot's PNG bytes go out as the "file" part of the storage call.
        pendingRequest.addFilePart("file", "image/png", bytes, true);
        pendingRequest.execute(false);
    }

    public final void saveAvatarData(int a, byte[] b)
    {
        // The uploaded bytes are passed to saveIcon and the slot is stored as current, so the
        // preview and the delete check follow the uploaded slot.
        avatarManager.saveIcon(b, getActivity(), app.getLoginUserId());
        prefs.edit().putInt(avatarIndexKey(), a).apply();

        refreshAvatarView();

        // The result is set without finishing, so the user stays on this screen and the caller
        // later sees RESULT_OK.
        getActivity().setResult(Activity.RESULT_OK);
    }

}
