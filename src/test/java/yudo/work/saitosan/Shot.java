package yudo.work.saitosan;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Throwaway: writes /tmp/shots/<name>.png of the activity (and a dialog showing). */
public class Shot {
    public static void of(Activity activity, String name) {
        try {
            View root = activity.getWindow().getDecorView();
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            root.draw(canvas);
            int n = 0;
            for (Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (!dialog.isShowing()) continue;
                View d = dialog.getWindow().getDecorView();
                canvas.save();
                canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
                d.draw(canvas);
                canvas.restore();
                System.out.println("DIALOG " + AppDriver.texts(d));
                Bitmap db = Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888);
                Canvas dc = new Canvas(db); dc.drawColor(0xFF808080); d.draw(dc);
                try (OutputStream os = new FileOutputStream("/tmp/shots/" + name + "_d" + (n++) + ".png")) { db.compress(Bitmap.CompressFormat.PNG, 100, os); }
            }
            File f = new File("/tmp/shots/" + name + ".png");
            f.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(f)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, os); }
            System.out.println("SHOT " + f + " texts=" + AppDriver.texts(root));
        } catch (Exception e) { e.printStackTrace(); }
    }
}
