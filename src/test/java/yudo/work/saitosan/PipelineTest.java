/*
 * Checks that a Banner model fills its fields from JSON and that the Robolectric application
 * resolves its package name and R.string values, so app code and packaged resources both load in
 * tests.
 */
package yudo.work.saitosan;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import app.model.Banner;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's pipeline: app code against android-all, and the aapt resources that Robolectric reads. */
@RunWith(RobolectricTestRunner.class)
public class PipelineTest {
    @Test
    public void modelParsesJsonAndResourcesResolveThroughR() throws Exception {
        Banner b = new Banner(new JSONObject("{\"title\":\"t\",\"width\":320}"));
        assertEquals("t", b.title);
        assertEquals(320, b.width);
        // The JSON has no url key, so Banner is expected to default url to an empty string rather
        // than leave it null.
        assertEquals("", b.url);
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("yudo.work.saitosan", ctx.getPackageName());
        assertEquals("Saitosan", ctx.getString(R.string.app_name));
    }
}
