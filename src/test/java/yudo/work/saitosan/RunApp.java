package yudo.work.saitosan;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start: `mvn -B test-compile exec:exec@run`: boot the app's launcher activity under Robolectric. */
public final class RunApp {
    private RunApp() {}

    public static void main(String[] args) {
        Result r = new JUnitCore().run(LaunchScreen.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
