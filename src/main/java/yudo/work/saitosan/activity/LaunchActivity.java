/*
 * Gates app start on a runtime permission check, then starts the connect fragment's version check.
 * onResume requests permissions unless they were already requested. A denied storage-write
 * permission leads to a settings dialog; otherwise proceedToMain restores the stored app id, logs
 * a first-start event and restarts the version check. The flags _permissionRequested and
 * _proceeded make the check run again after a restart, a logout, a dismissed dialog, or a pause
 * that follows a completed proceed.
 */
package yudo.work.saitosan.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import app.dialog.CloudAlertDialog;
import app.log2.Logger;
import app.util.AnalyticsHelper;
import app.util.LocalAppIdStore;

import java.util.List;

import yudo.work.saitosan.R;
import yudo.work.saitosan.SaitoApplication;
import yudo.work.saitosan.fragment.LaunchConnectFragment;

/**
 * Entry screen: requests permissions, restores the app id, then starts the version check.
 */
public class LaunchActivity extends BaseActivity {

    /**
     * Set at the end of proceedToMain. The next onPause clears it and _permissionRequested, so
     * returning to this screen repeats the whole check.
     */
    public boolean _proceeded = false;
    /**
     * Set when resuming in the LOGOUT state and never cleared here, so app id restoring is skipped
     * for the rest of this activity's life.
     */
    public boolean _loggedOut;
    /**
     * Set as soon as a permission result arrives. It is cleared by the dialog's dismiss listener,
     * by restart and logout states, and by a pause after proceeding.
     */
    public boolean _permissionRequested = false;
    public LaunchConnectFragment _connectFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.setContentView(R.layout.activity_launch);
        this.requiresSession = false;
        _connectFragment = (LaunchConnectFragment)this.getSupportFragmentManager().findFragmentById(R.id.Fragment_Main);

        // The initialization listener only logs; nothing here waits for it.
        AppLovinSdk.getInstance(this).setMediationProvider(AppLovinMediationProvider.MAX);
        AppLovinSdk.initializeSdk(this, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
                Logger.debug(tag, "AppLovin SDK is initialized, start loading ads");
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets onResume read the extras of the newest launch.
        this.setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_proceeded) {
            _proceeded = false;
            _permissionRequested = false;
        }
    }

    @Override
    public void onResume() {
        // RESTART and LOGOUT both return the app state to START and force a new permission
        // request; only LOGOUT also marks _loggedOut.
        if (SaitoApplication.AppState.RESTART == app.appState) {
            _permissionRequested = false;
            app.appState = SaitoApplication.AppState.START;
        } else if (SaitoApplication.AppState.LOGOUT == app.appState) {
            _loggedOut = true;
            _permissionRequested = false;
            app.appState = SaitoApplication.AppState.START;
        }

        super.onResume();

        if (!_permissionRequested) {
            this.requestPermissions();
        }
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // The marker extra is put on the intent so that repeated resumes with the same intent pass
        // call extras to the fragment only once; an intent delivered through onNewIntent has no
        // marker yet.
        if (bundle != null && !intent.hasExtra("saito_processed")) {
            _connectFragment.readCallExtras(bundle);
            intent.putExtra("saito_processed", true);
        }
    }

    public final void showFirstStartEvent() {
        // Logs once per installation's preferences. The label depends on whether an app id was
        // already known at that moment.
        if (this.prefs.getBoolean("KEY_FIRST_START", false)) {
            return;
        }
        this.prefs.edit().putBoolean("KEY_FIRST_START", true).apply();
        AnalyticsHelper.logEvent2(this, "アプリ", this.app.hasAppId() ? "初回起動_継続" : "初回起動_新規");
    }

    /**
     * Only a storage-write denial stops startup. Camera, audio or phone-state denials still
     * proceed: for example, camera denied with storage granted calls proceedToMain.
     */
    public final void handlePermissionResult(final MultiplePermissionsReport report) {
        _permissionRequested = true;

        boolean why = false;
        for (final PermissionDeniedResponse r: report.getDeniedPermissionResponses()) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(r.getPermissionName())) why = true;
        }

        if (why) {
            // On API 23 exactly, the dialog is posted 300 ms later; on other versions it is shown
            // at once.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPermissionDialog();
                    }
                }, 300);
            } else {
                this.showPermissionDialog();
            }
        } else {
            this.proceedToMain();
        }
    }

    /**
     * Settings opens the app's system details page, quit finishes the activity, and any dismissal
     * clears _permissionRequested so the next onResume checks again.
     */
    public final void showPermissionDialog() {
        final CloudAlertDialog dialog = this.showDialog(null, null, this.getString(R.string.need_permission_storage),
            this.getString(R.string.setting), this.getString(R.string.finish_quit)
        );
        dialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LaunchActivity.this.finish();
            }
        });
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LaunchActivity.this.openAppSettings();
            }
        });
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                _permissionRequested = false;
            }
        });
    }

    public final void openAppSettings() {
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI points the settings screen at this app.
        final Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        this.startActivity(intent);
    }

    /**
     * Unless the user has logged out, the app id saved in preferences is given to the app and
     * written to storage when the stored copy differs or is missing. With no saved id both steps
     * are skipped.
     */
    public final void proceedToMain() {
        if (!_loggedOut) {
            final LocalAppIdStore localAppIdStore = new LocalAppIdStore();
            final String appId = localAppIdStore.getAppId(this.prefs);
            if (appId != null) {
                app.setAppId(appId);

                final String localSaved = localAppIdStore.readAppIdFromStorage();
                if (!appId.equals(localSaved)) {
                    localAppIdStore.saveAppIdToStorage(appId);
                }
            }
        }
        this.showFirstStartEvent();
        _connectFragment.restartVersionCheck();
        _proceeded = true;
    }

    public final void requestPermissions() {
        // Below API 23 there are no runtime permissions to request, so startup proceeds directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.proceedToMain();
        } else {
            // Four permissions are requested in one batch. A rationale request simply continues
            // without showing any explanation.
            Dexter.withActivity(this)
                .withPermissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE
                ).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    handlePermissionResult(report);
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            }).check();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The content view's size is recorded when the window gains focus.
        if (hasFocus) {
            final View v = this.findViewById(android.R.id.content);
            app.setScreenSize(v.getWidth(), v.getHeight());
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void restartApp() {
        // 空(restart しない)
    }

}
