/*
 * Drives the app's start through the AppDriver harness under Robolectric and checks where each
 * device state leads: a fresh device answering the consent dialogs, a maintenance flag, a required
 * version above the app's own, an already registered device, and a stopped backend. Each test
 * builds its own AppDriver, sometimes with startup flags, and seeds the backend or the shared
 * preferences before launching. It then advances the app by fixed run times before asserting. The
 * driver is kept in a field so that stop can tear it down after every test, whether the test
 * passed or failed.
 */
package yudo.work.saitosan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.content.Context;
import android.content.SharedPreferences;
import app.util.LocalAppIdStore;
import backend.StandInBackend;
import org.robolectric.RuntimeEnvironment;
import app.dialog.AppUpdateDialog;
import androidx.fragment.app.FragmentActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start, from the manifest's launcher against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Set by each test before launch. It stays null if a test fails before creating it, which stop
     * checks for.
     */
    private AppDriver app;

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    private static void click(Dialog dialog, int id) {
        // Looks the button up in the dialog's own window, because dialog views are not in the
        // activity's view tree. A missing id throws NullPointerException and fails the test.
        dialog.getWindow().getDecorView().findViewById(id).performClick();
    }

    @Test
    public void newDeviceAgreesToTermsAndGoesOnToTheAccountScreen() throws Exception {
        app = new AppDriver();
        // A fresh device lands on the launch activity first. The next two clicks answer the two
        // dialogs shown there, and each click is followed by run time so the next dialog can
        // appear.
        assertEquals("yudo.work.saitosan.activity.LaunchActivity", app.launch(4000).getClass().getName());
        click(AppDriver.dialog(), R.id.Button_Yes);
        app.run(1500);
        click(AppDriver.dialog(), R.id.Button_Ok);
        app.run(1500);
        // The third dialog shows the crash-report yes-confirmation text. Dismissing it lets the
        // start go on to the account screen within three seconds.
        Dialog agreed = AppDriver.dialog();
        assertTrue(AppDriver.texts(agreed.getWindow().getDecorView())
                .contains(app.current().getString(R.string.crash_report_confirm_yes)));
        agreed.dismiss();
        app.run(3000);
        assertEquals("yudo.work.saitosan.activity.AccountTopActivity", app.current().getClass().getName());
    }

    @Test
    public void maintenanceOpensTheMaintenanceScreen() throws Exception {
        app = new AppDriver("--maintenance");
        app.launch(4000);
        assertEquals("yudo.work.saitosan.activity.AppMaintenanceActivity", app.current().getClass().getName());
    }

    @Test
    public void forcedUpdateShowsTheUpdateDialog() throws Exception {
        // A required version far above the app's own forces the update. The dialog is a fragment,
        // so it is looked up among the launch activity's fragments rather than among the shown
        // dialogs.
        app = new AppDriver("--required-version=99999");
        FragmentActivity launch = (FragmentActivity) app.launch(4000);
        View shown = null;
        for (androidx.fragment.app.Fragment f : launch.getSupportFragmentManager().getFragments()) {
            // If several matched, the last one wins. If none is found, shown stays null and the
            // assertion reports "update dialog".
            if (f instanceof AppUpdateDialog) shown = f.getView();
        }
        assertNotNull("update dialog", shown);
        // download is the only choice
        assertTrue(shown.findViewById(R.id.Button_Download).isShown());
        assertFalse(shown.findViewById(R.id.Button_Skip).isShown());
    }

    @Test
    public void registeredDeviceGoesToTheMainScreen() throws Exception {
        app = new AppDriver();
        // Registers the account on the backend directly. It then writes the same app id and both
        // terms flags into the app's preferences, so the start does not show the consent dialogs.
        StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", "0123456789abcdef0123456789abcdef");
        app.backend.register(call).put("name", "Taro").put("is_register_birthday", true);
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.preferences), Context.MODE_PRIVATE);
        new LocalAppIdStore().saveAppId(prefs, "0123456789abcdef0123456789abcdef");
        prefs.edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true).apply();
        app.launch(6000);
        assertEquals("yudo.work.saitosan.activity.MainActivity", app.current().getClass().getName());
    }

    @Test
    public void unreachableBackendEndsInTheNetworkErrorDialog() throws Exception {
        app = new AppDriver();
        // Stopping the backend before launch means the start cannot get answers, so it should end
        // in the common network-error dialog instead of a new screen.
        app.backend.stop();
        app.launch(4000);
        Dialog error = AppDriver.dialog();
        assertNotNull("error dialog", error);
        assertTrue(AppDriver.texts(error.getWindow().getDecorView())
                .contains(app.current().getString(R.string.network_error_common_message)));
    }
}
