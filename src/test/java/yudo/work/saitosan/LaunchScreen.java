package yudo.work.saitosan;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a unit test (surefire does not pick it up by name): the start. Boots the app from the manifest's
 * launcher against the stand-in backend (options in -Dstandin="--maintenance --required-version=9999"),
 * lets the launch flow run, prints the activity showing with its visible texts and writes a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LaunchScreen {
    @Test
    public void launch() throws Exception {
        AppDriver app = new AppDriver(System.getProperty("standin", "").trim().split("\\s+"));
        try {
            Activity activity = app.launch(Long.getLong("runMillis", 8000));
            System.out.println("activity showing: " + activity.getClass().getName());
            View root = activity.getWindow().getDecorView();
            System.out.println("texts: " + AppDriver.texts(root));
            Dialog dialog = AppDriver.dialog();
            if (dialog != null) {
                System.out.println("dialog: " + AppDriver.texts(dialog.getWindow().getDecorView()));
            }
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            root.draw(canvas);
            if (dialog != null) {
                // the dialog's own window, drawn centred over the activity
                View d = dialog.getWindow().getDecorView();
                canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
                d.draw(canvas);
            }
            File f = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
            f.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("screenshot: " + f);
        } finally {
            app.stop();
        }
    }
}
