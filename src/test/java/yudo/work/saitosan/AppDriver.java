package yudo.work.saitosan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import app.util.ApiClient;
import app.log.SafeJsonObject;
import io.socket.client.Ack;
import io.socket.client.Socket;
import backend.StandInBackend;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app as Android would under Robolectric: the stand-in backend on 127.0.0.1, the app's own
 * setting pointed at it (debug mode and ApiClient.baseUrl_override), the launcher activity, then every
 * activity that the app itself starts, while the main looper and the network threads run.
 */
public class AppDriver {
    public final StandInBackend backend = new StandInBackend();
    public final List<Activity> activities = new ArrayList<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    /** For each activity the app started: the activity below it and the intent it was started with. */
    private final Map<Activity, Activity> starters = new HashMap<>();
    private final Map<Activity, Intent> intents = new HashMap<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    /** Activities covered by another one: stopped, as on a device. */
    private final java.util.Set<Activity> stopped = new java.util.HashSet<>();

    /** When false, activities the app starts are left unopened (for a test to read their intent). */
    public boolean followStarts = true;

    public AppDriver(String... options) throws Exception {
        backend.configure(options);
        String url = backend.start();
        // The stand-in under the app's test host name: by the app's own rule (ApiClient) the tel and
        // storage servers are then its plain-http test hosts. The hosts file points every such name
        // at this machine, and the JVM's http proxy setting brings those requests to the stand-in.
        ApiClient.baseUrl_override = url.replace("127.0.0.1", "test.service-api.example");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.server.getAddress().getPort()));
        // each request on a connection of its own: through a proxy the JVM would keep connections
        // that the stand-in closes after each answer
        System.setProperty("http.keepAlive", "false");
        SaitoApplication.debugMode = true;
        // no fixed address of the app's servers is ever contacted from here
        ApiClient.hosts.clear();
        // the manifest's content providers start with the app, as on a device (Picasso.get() needs its one)
        Context ctx = RuntimeEnvironment.getApplication();
        for (ProviderInfo p : ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
        }
    }

    public void stop() {
        // the screens still open close, so their receivers leave the process-wide broadcast manager
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = controllers.remove(activities.get(i));
            try {
                if (controller != null && !stopped.remove(activities.get(i))) controller.pause().stop();
                if (controller != null) controller.destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        backend.stop();
        ApiClient.baseUrl_override = null;
    }

    /** Launches the manifest's launcher activity and runs the app for up to the given time. */
    public Activity launch(long millis) throws Exception {
        return launch(millis, null);
    }

    /** Launches as a tapped notification does: the launcher activity with the message's extras. */
    public Activity launch(long millis, android.os.Bundle extras) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // the user allows what the app asks for at its start
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_PHONE_STATE);
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (launch == null) throw new IllegalStateException("no launcher activity in manifest");
        if (extras != null) launch.putExtras(extras);
        return start(launch, millis);
    }

    /** Starts an activity from an intent and follows what it starts for up to the given time. */
    public Activity start(Intent intent, long millis) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        show(cls, intent);
        run(millis);
        return current();
    }

    /**
     * Lets the main looper and the request threads run, starting each activity that the app starts
     * and, when one finishes, returning to the activity below it as Android does.
     */
    public void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // an activity that starts another and finishes is covered by the new one before it closes
            // the started-for-result list holds every start, with its request code (-1 for none)
            ShadowActivity.IntentForResult started = activities.isEmpty() || !followStarts ? null
                    : shadowOf(activities.get(0)).getNextStartedActivityForResult();
            Intent next = started == null ? null : started.intent;
            if (next != null) shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity starter = current();
                Activity shown = show(cls, next);
                starters.put(shown, starter);
                intents.put(shown, next);
                requestCodes.put(shown, started.requestCode);
                continue;
            }
            if (closeFinished()) continue;
            Thread.sleep(20);
            // the app's clock goes on with the real one, so delayed posts run too
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs as run() does until the condition holds, for at most the given time. */
    public void runUntil(java.util.function.BooleanSupplier done, long maxMillis) throws Exception {
        long end = System.currentTimeMillis() + maxMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) run(40);
    }

    /** Creates, resumes and shows an activity, its window taking the focus as on a device. */
    private Activity show(Class<? extends Activity> cls, Intent intent) {
        // as on a device: the screen on top pauses, the new one comes up, then the one below stops
        Activity top = null;
        for (int i = activities.size() - 1; i >= 0 && top == null; i--) {
            if (controllers.containsKey(activities.get(i)) && !stopped.contains(activities.get(i))) top = activities.get(i);
        }
        ActivityController<? extends Activity> below = controllers.get(top);
        if (below != null) below.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        Activity activity = controller.get();
        activities.add(activity);
        controllers.put(activity, controller);
        controller.setup().windowFocusChanged(true);
        if (below != null) {
            below.stop();
            stopped.add(top);
        }
        return activity;
    }

    /**
     * Closes the newest activity that has finished. When it was on top it is paused, the newest
     * open activity under it comes back (getting the result when it started the finished one for
     * one), and only then is the finished one stopped, as on a device; a covered one is destroyed.
     */
    private boolean closeFinished() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity done = activities.get(i);
            if (!done.isFinishing() || !controllers.containsKey(done)) continue;
            ActivityController<? extends Activity> doneController = controllers.remove(done);
            boolean covered = stopped.remove(done);
            Activity below = null;
            if (!covered) {
                doneController.pause();
                for (int j = activities.size() - 1; j >= 0 && below == null; j--) {
                    Activity a = activities.get(j);
                    if (controllers.containsKey(a) && !a.isFinishing()) below = a;
                }
            }
            ActivityController<? extends Activity> belowController = controllers.get(below);
            if (belowController != null) {
                // covered by the finished one, it was stopped: it restarts, gets the result, resumes
                belowController.restart();
                stopped.remove(below);
                if (below == starters.get(done) && requestCodes.get(done) >= 0) {
                    shadowOf(below).receiveResult(intents.get(done), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
                belowController.resume();
            }
            if (!covered) doneController.stop();
            doneController.destroy();
            return true;
        }
        return false;
    }

    /** The newest activity that is not finishing. */
    public Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) return activities.get(i);
        }
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** The dialog showing now, if any. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The app's preferences file. */
    public static SharedPreferences prefs() {
        Context ctx = RuntimeEnvironment.getApplication();
        return ctx.getSharedPreferences(ctx.getString(R.string.preferences), Context.MODE_PRIVATE);
    }

    /** Emits an event on a test's own socket.io client and waits for the ack's answer. */
    public static JSONObject ask(Socket socket, String event, JSONObject data) throws Exception {
        JSONObject[] answer = new JSONObject[1];
        CountDownLatch done = new CountDownLatch(1);
        socket.emit(event, data, (Ack) a -> {
            answer[0] = SafeJsonObject.fromString(a[0].toString());
            done.countDown();
        });
        if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError(event + " answered");
        return answer[0];
    }

    /** A finger's tap on the list's row at this position, as it lies on the screen: a down and an up at its middle. */
    public static void tapRow(AbsListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The visible texts under a view. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
