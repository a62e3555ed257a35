/*
 * Hosts the profile editing screen: a header fragment and a ProfileEditFragment that holds the
 * edit state. Every way out of the screen goes through tryStartActivity, where a null intent means
 * finish: the header back button, the hardware back key, the header settings button and any
 * startActivity call. That method does nothing while the fragment has a request pending. When
 * edits are unsaved, it shows a confirmation dialog instead of leaving. onResume marks the
 * application as editing a profile each time the screen returns to the foreground.
 */
package yudo.work.saitosan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import app.dialog.CloudAlertDialog;
import app.ad.listener.CompleteListener;

import java.util.ArrayList;

import yudo.work.saitosan.R;
import yudo.work.saitosan.fragment.ProfileEditFragment;
import yudo.work.saitosan.fragment.parts.HeaderFragment;

/**
 * プロフィール編集画面
 */
public class ProfileEditActivity extends BaseActivity {
    /**
     * Looked up once in onCreate. If the layout lacks it, both hasUnsavedChanges and isProcessing
     * report false and navigation is never held back.
     */
    public ProfileEditFragment profileFragment;


    public static Intent createIntent(Activity activity) {
        if (activity == null) {
            return null;
        }
        return new Intent(activity, ProfileEditActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_profile_edit);

        HeaderFragment header = (HeaderFragment)getSupportFragmentManager().findFragmentById(R.id.Fragment_Header);
        header.setTitle(getString(R.string.menu_profile_edit));
        header.showProfileButton(View.INVISIBLE);
        header.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is ignored: canLeave either finishes the screen, shows the
                // unsaved-changes dialog, or does nothing while a request is pending.
                checkCanLeave(ProfileEditActivity.this);
            }
        });
        // The settings listener launches through the overridden startActivity, so opening settings
        // is subject to the same pending-request and unsaved-change checks as leaving.
        header.setProfileButtonResource(R.drawable.button_profile_setting);
        header.setProfileClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileEditActivity.this.startActivity(SettingActivity.createIntent(ProfileEditActivity.this));
            }
        });

        profileFragment = (ProfileEditFragment)getSupportFragmentManager().findFragmentById(R.id.Fragment_Profile);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, including returns from the settings screen launched from here.
        app.setProfileEditing(true);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On back key down, canLeave returns true when the screen stayed open (request pending or
        // dialog shown), and the event is consumed. When there is nothing to hold back, canLeave
        // has already called finish and the event still goes to the superclass. Back key up events
        // always pass through.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (canLeave()) return true;
            }
            return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void startActivity(Intent intent) {
        // Routes every launch from this activity through the guard; the boolean result is dropped.
        tryStartActivity(intent);
    }

    /**
     * Returns true only when the intent was launched or, for a null intent, the screen was
     * finished. While a request is pending, nothing happens and false is returned. With unsaved
     * changes, the dialog is shown and false is returned; choosing not to save later launches the
     * same intent, or finishes if it was null.
     */
    public boolean tryStartActivity(final Intent intent) {
        if (isProcessing()) return false;
        if (hasUnsavedChanges()) {
            showUnsavedDialog(new CompleteListener() {
                @Override
                public void onComplete() {
                    launchIntent(ProfileEditActivity.this, intent);
                }
            });
            return false;
        }
        startActivityOrFinish(intent);
        return true;

    }

    /**
     * Calls super.startActivity directly, bypassing the override above, which would otherwise loop
     * back through tryStartActivity. A launch failure is printed and swallowed, leaving the screen
     * open.
     */
    public final void startActivityOrFinish(Intent intent) {
        if (intent != null) {
            try {
                super.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else finish();
    }

    public final boolean hasUnsavedChanges() {
        return null != profileFragment && profileFragment.hasPendingChanges();
    }

    public final boolean isProcessing() {
        return null != profileFragment && profileFragment.isRequestPending();
    }

    /**
     * Builds the prompt by joining the fragment's pending-change messages with newlines and
     * putting that into the quit-check format string. For example, two messages Name and Age
     * become Name, a newline, then Age. With no messages, an empty string is put in.
     */
    public void showUnsavedDialog(final CompleteListener listener) {
        ArrayList<String> changes = null;
        if (null != profileFragment) {
            changes = profileFragment.getPendingChangeMessages();
        }

        String changeList = "";
        if (null != changes && changes.size() > 0) {
            changeList = org.apache.commons.lang3.StringUtils.join(changes, "\n");
        }
        String message = String.format(getString(R.string.prof_quit_check_message), changeList);
        CloudAlertDialog dialog = showDialog(null, getString(R.string.save), message, getString(R.string.prof_quit_save), getString(R.string.prof_quit_dont_save));
        dialog.showCloseButton();
        // Don't save: runs the listener, which in tryStartActivity performs the deferred
        // navigation without saving.
        dialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onComplete();
                }
            }
        });
        // Save only asks the fragment to save; no navigation follows from this listener.
        // profileFragment is non-null here when the dialog was reached through tryStartActivity,
        // because hasUnsavedChanges requires it.
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profileFragment.saveProfileChanges();
            }
        });
    }

    public static boolean checkCanLeave(ProfileEditActivity activity) {
        return activity.canLeave();
    }

    /**
     * Inverts tryStartActivity(null): true means the screen stayed open, false means it was
     * finished.
     */
    public final boolean canLeave() {
        return !tryStartActivity(null);
    }

    public static void launchIntent(ProfileEditActivity activity, Intent intent) {
        activity.startActivityOrFinish(intent);
    }
}
