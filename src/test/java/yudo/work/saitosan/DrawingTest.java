package yudo.work.saitosan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import app.util.IconCache;
import app.util.LocalAppIdStore;
import backend.StandInBackend;
import com.lanlarel.and.lib.tegakicanvas.CanvasView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import yudo.work.saitosan.activity.ProfilePartnerActivity;
import yudo.work.saitosan.activity.SelectAvatarActivity;
import yudo.work.saitosan.activity.TegakiCanvasActivity;
import yudo.work.saitosan.fragment.TegakiCanvasFragment;
import yudo.work.saitosan.view.ZoomView;

/** Drawing an icon on the canvas. */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest {
    /**
     * The account is registered in the backend under this id, and the same id is saved on the
     * device so the launched app signs in as it.
     */
    private static final String MY_APP_ID = "0123456789abcdef0123456789abcdef";
    private AppDriver app;
    private StandInBackend.Account me;

    @After
    public void stop() {
        if (app != null) app.stop();
    }

    /** Signs in a registered user: the main screen. */
    private Activity signIn() throws Exception {
        app = new AppDriver();
        // Call is an inner class of the backend, so it is made from the backend instance.
        StandInBackend.Call call = app.backend.new Call();
        call.params.put("app_id", MY_APP_ID);
        // The registered account gets a name and a set birthday flag.
        app.backend.register(call).put("name", "Taro").put("is_register_birthday", true);
        me = app.backend.accounts.get(MY_APP_ID);
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.preferences), Context.MODE_PRIVATE);
        new LocalAppIdStore().saveAppId(prefs, MY_APP_ID);
        prefs.edit().putBoolean("KEY_CHECKED_FIRST_TERMS", true).putBoolean("KEY_CHECKED_CRASH_REPORT_TERMS", true).apply();
        app.launch(0);
        // Polls for up to 8000 ms until MainActivity is the current screen.
        app.runUntil(() -> app.current().getClass().getSimpleName().equals("MainActivity"), 8000);
        return app.current();
    }

    private Activity openAvatars() throws Exception {
        Activity main = signIn();
        return app.start(SelectAvatarActivity.createIntent(main), 500);
    }

    /** Signs in and opens the canvas for the given icon slot from its intent. */
    private Activity openCanvas(int slot) throws Exception {
        Activity main = signIn();
        return app.start(TegakiCanvasActivity.createCanvasIntent(main, slot, R.layout.activity_tegaki_canvas,
                main.getString(R.string.tegaki_title), 0), 500);
    }

    /** A touch on the drawing area, as the finger gives it to the window. */
    private static void touch(View zoom, int action, float x, float y) {
        // Down time and event time are the same for a one-shot event; recycle returns the event to
        // the pool once dispatch has used it.
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        zoom.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Sends down, one move at the midpoint and up; for (100, 20) to (200, 120) the move is at
     * (150, 70).
     */
    private static void stroke(View zoom, float x0, float y0, float x1, float y1) {
        touch(zoom, MotionEvent.ACTION_DOWN, x0, y0);
        touch(zoom, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(zoom, MotionEvent.ACTION_UP, x1, y1);
    }

    private static Bitmap picture(CanvasView canvas) {
        byte[] png = canvas.toPng();
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /** Taps the canvas at the picture's point (x, y) of its 200 x 200 pixels. */
    private static void tap(CanvasView canvas, View zoom, int x, int y) {
        // Maps picture coordinates to view coordinates, taking the 200 x 200 picture as scaled by
        // the smaller side and centred with the zoom at 1. For a 400 x 600 canvas: scale 2, left
        // 0, top 100, so (190, 100) becomes (380, 300).
        float scale = Math.min(canvas.getWidth(), canvas.getHeight()) / 200f;
        float left = (canvas.getWidth() - 200 * scale) / 2;
        float top = (canvas.getHeight() - 200 * scale) / 2;
        touch(zoom, MotionEvent.ACTION_DOWN, left + x * scale, top + y * scale);
        touch(zoom, MotionEvent.ACTION_UP, left + x * scale, top + y * scale);
    }

    /** Two fingers on the zoom area moving apart, from a span of 180 to 220 (the pinch starts) and then 660. */
    private static void pinchOut(View zoom) {
        long t = SystemClock.uptimeMillis();
        // The spans are 240 - 60 = 180, then 260 - 40 = 220, then 480 - (-180) = 660. 660 / 220 =
        // 3, the zoom the test expects from the span once the pinch has started.
        pinch(zoom, t, MotionEvent.ACTION_DOWN, 1, 60, 240);
        // The second finger's pointer index, 1, is shifted into the action's index bits so the
        // event says which pointer went down or up.
        pinch(zoom, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 60, 240);
        pinch(zoom, t + 20, MotionEvent.ACTION_MOVE, 2, 40, 260);
        pinch(zoom, t + 30, MotionEvent.ACTION_MOVE, 2, -180, 480);
        pinch(zoom, t + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, -180, 480);
        pinch(zoom, t + 50, MotionEvent.ACTION_UP, 1, -180, 480);
    }

    /**
     * Builds one event with the given number of fingers; finger 0 is at x0 and finger 1 at x1,
     * both at y 100.
     */
    private static void pinch(View zoom, long time, int action, int fingers, float x0, float x1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = 100;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta and button state, device, edge flags, source and flags are all 0, and both
        // precisions are 1.
        MotionEvent e = MotionEvent.obtain(time, time, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        zoom.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void drawFillUndoAndSaveTheIcon() throws Exception {
        // an empty slot of the avatar screen opens the canvas for it
        Activity avatars = openAvatars();
        GridView slots = avatars.findViewById(R.id.grid_view);
        // Slot 1 is empty, so a tap opens the canvas for it.
        slots.performItemClick(slots.getChildAt(1), 1, 1);
        app.run(500);
        Activity canvasScreen = app.current();
        assertTrue(canvasScreen instanceof TegakiCanvasActivity);
        CanvasView canvas = canvasScreen.findViewById(R.id.View_Canvas);
        View zoom = canvasScreen.findViewById(R.id.View_Zoom);
        stroke(zoom, 100, 20, 200, 120);
        // Undo removes the stroke from the history and redo puts it back.
        assertTrue(canvas.hasCommands());
        canvasScreen.findViewById(R.id.Button_Undo).performClick();
        assertTrue(!canvas.hasCommands());
        canvasScreen.findViewById(R.id.Button_Redo).performClick();
        assertTrue(canvas.hasCommands());

        // red, then the fill tool on an empty spot
        GridView colors = canvasScreen.findViewById(R.id.grid_view);
        // Colour slot 3 is red in the palette the test expects.
        colors.performItemClick(colors.getChildAt(3), 3, 3);
        canvasScreen.findViewById(R.id.Button_Fill).performClick();
        tap(canvas, zoom, 190, 100);
        // The fill spreads across the empty area, so the picture's right edge at x 199 is red too.
        assertEquals(Color.RED, picture(canvas).getPixel(199, 100));

        // the header's save button keeps the picture as the icon of slot 1
        canvasScreen.findViewById(R.id.Button_Profile).performClick();
        app.run(300);
        assertTrue(canvasScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(canvasScreen).getResultCode());
        // The saved icon is read back from IconCache for slot 1 of the account's user id.
        Bitmap saved = new IconCache().loadIconBitmap(canvasScreen, me.userId, 1, false);
        assertEquals(Color.RED, saved.getPixel(199, 100));
        // back on the avatar screen, the slot shows the drawing and can now be chosen
        assertEquals(avatars, app.current());
        ImageView slot = slots.getChildAt(1).findViewById(R.id.Image_Avatar);
        assertEquals(Color.RED, ((BitmapDrawable) slot.getDrawable()).getBitmap().getPixel(199, 100));

        // made public, it is uploaded and the profile as others see it shows it
        slots.performItemClick(slots.getChildAt(1), 1, 1);
        app.run(100);
        // Item 0 of the slot's menu is then confirmed with the dialog's positive button, which
        // uploads the icon.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        app.run(100);
        AppDriver.dialog().findViewById(R.id.Button_Posi).performClick();
        // The upload ends when the backend profile gains an avatar_url, and the test polls for it
        // for up to 5000 ms.
        app.runUntil(() -> me.profile.has("avatar_url"), 5000);
        Activity profile = app.start(ProfilePartnerActivity.createUserIntent(avatars, me.userId), 1200);
        ImageView shown = profile.findViewById(R.id.Image_Avatar);
        // The partner profile loads the image asynchronously, so the test waits until a bitmap is
        // set.
        app.runUntil(() -> shown.getDrawable() instanceof BitmapDrawable, 5000);
        assertEquals(Color.RED, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(199, 100));
    }

    @Test
    public void zoomingPansInsteadOfDrawingAndNarrowsThePen() throws Exception {
        Activity canvasScreen = openCanvas(0);
        TegakiCanvasFragment drawing = ((TegakiCanvasActivity) canvasScreen).canvasFragment;
        CanvasView canvas = canvasScreen.findViewById(R.id.View_Canvas);
        ZoomView zoom = canvasScreen.findViewById(R.id.View_Zoom);
        // at full size the pen is 6 pixels wide, the eraser 13
        assertEquals(6, drawing.computePaintSize());
        canvasScreen.findViewById(R.id.Button_Erase).performClick();
        assertEquals(13, drawing.computePaintSize());
        canvasScreen.findViewById(R.id.Button_Draw).performClick();

        // With zoom mode on, the same stroke pans instead of drawing, so no command is added.
        canvasScreen.findViewById(R.id.Button_Zoom).performClick();
        stroke(zoom, 100, 20, 200, 120);
        assertFalse(canvas.hasCommands());
        pinchOut(zoom);
        assertEquals(3f, zoom.getZoom(), 0.01f);
        // zoom off: the pen again, narrower at this zoom; the eraser too
        canvasScreen.findViewById(R.id.Button_Zoom).performClick();
        // At zoom 3 the pen narrows from 6 to 5 pixels and the eraser from 13 to 11, and strokes
        // draw again.
        assertEquals(5, drawing.computePaintSize());
        stroke(zoom, 100, 20, 200, 120);
        assertTrue(canvas.hasCommands());
        canvasScreen.findViewById(R.id.Button_Erase).performClick();
        assertEquals(11, drawing.computePaintSize());
    }

    @Test
    public void aColourPickedFromThePictureGoesIntoTheSelectedSlotAndIsKept() throws Exception {
        Activity canvasScreen = openCanvas(0);
        CanvasView canvas = canvasScreen.findViewById(R.id.View_Canvas);
        View zoom = canvasScreen.findViewById(R.id.View_Zoom);
        GridView colors = canvasScreen.findViewById(R.id.grid_view);
        // Colour slot 6 is used to fill the whole empty picture from its centre, so any point then
        // reads that colour, green.
        colors.performItemClick(colors.getChildAt(6), 6, 6);
        canvasScreen.findViewById(R.id.Button_Fill).performClick();
        tap(canvas, zoom, 100, 100);
        // slot 1 takes the green of the picture, and the pen is chosen again
        colors.performItemClick(colors.getChildAt(1), 1, 1);
        canvasScreen.findViewById(R.id.Button_PickColor).performClick();
        // The picker tool reads the pixel at (10, 10) into the selected slot 1 and then sets the
        // tool back to the pen.
        tap(canvas, zoom, 10, 10);
        assertEquals(Color.GREEN, TegakiCanvasFragment.colors[1]);
        // The colours are saved as a comma-separated list of ints; -16777216 is Color.BLACK in
        // slot 0, followed by slot 1's green.
        assertTrue(canvasScreen.getSharedPreferences(canvasScreen.getString(R.string.preferences), Context.MODE_PRIVATE)
                .getString("KEY_COLORS", "").startsWith("-16777216," + Color.GREEN + ","));
        assertEquals(CanvasView.PaintMode.DRAW, ((TegakiCanvasActivity) canvasScreen).canvasFragment.tool);
        // Slot 1 lives in a static array, so it is set back to white for the tests that follow.
        TegakiCanvasFragment.colors[1] = Color.WHITE;
    }

    @Test
    public void aHuePickedInTheDarkKeepsItsHueWhenTheBrightnessRises() throws Exception {
        Activity canvasScreen = openCanvas(0);
        GridView colors = canvasScreen.findViewById(R.id.grid_view);
        // A long press on a colour slot opens the picker for that slot.
        colors.getOnItemLongClickListener().onItemLongClick(colors, colors.getChildAt(1), 1, 1);
        app.run(300);
        View picker = AppDriver.dialog().getWindow().getDecorView();
        View wheel = picker.findViewById(R.id.color_wheel);
        View slider = picker.findViewById(R.id.color_slider);
        // the slider to black, a hue on the wheel's right half, then the slider half way up
        touch(slider, MotionEvent.ACTION_DOWN, 1, slider.getHeight());
        // The wheel is touched at 0.4 of its smaller side to the right of its centre.
        touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f + Math.min(wheel.getWidth(), wheel.getHeight()) * 0.4f, wheel.getHeight() / 2f);
        touch(slider, MotionEvent.ACTION_DOWN, 1, slider.getHeight() / 2f);
        picker.findViewById(R.id.Button_Ok).performClick();
        app.run(300);
        float[] hsv = new float[3];
        Color.colorToHSV(TegakiCanvasFragment.colors[1], hsv);
        // Black has no hue in RGB, so the picker has to keep the hue chosen at zero brightness.
        // The test expects a hue near 180 (within 2 degrees), with saturation above 0.7 and
        // brightness above 0.4 once the slider is raised.
        assertEquals(180f, hsv[0], 2f);
        assertTrue(hsv[1] > 0.7f && hsv[2] > 0.4f);
        TegakiCanvasFragment.colors[1] = Color.WHITE;
    }

    @Test
    public void leavingWithStrokesAsksAndClearingCanBeUndone() throws Exception {
        Activity canvasScreen = openCanvas(2);
        CanvasView canvas = canvasScreen.findViewById(R.id.View_Canvas);
        View zoom = canvasScreen.findViewById(R.id.View_Zoom);
        GridView colors = canvasScreen.findViewById(R.id.grid_view);
        colors.performItemClick(colors.getChildAt(3), 3, 3);
        canvasScreen.findViewById(R.id.Button_Fill).performClick();
        tap(canvas, zoom, 100, 100);
        canvasScreen.findViewById(R.id.Button_Clear).performClick();
        app.run(200);
        AppDriver.dialog().getWindow().getDecorView().findViewById(R.id.Button_Posi).performClick();
        // Clearing needs a confirmation; after it the filled red point is white, and undo brings
        // the red back.
        assertEquals(Color.WHITE, picture(canvas).getPixel(100, 100));
        canvasScreen.findViewById(R.id.Button_Undo).performClick();
        assertEquals(Color.RED, picture(canvas).getPixel(100, 100));

        back(canvasScreen);
        app.run(200);
        View ask = AppDriver.dialog().getWindow().getDecorView();
        // Leaving with strokes asks first; the negative button keeps the canvas open.
        ask.findViewById(R.id.Button_Nega).performClick();
        app.run(200);
        assertFalse(canvasScreen.isFinishing());
        back(canvasScreen);
        app.run(200);
        AppDriver.dialog().getWindow().getDecorView().findViewById(R.id.Button_Posi).performClick();
        assertTrue(canvasScreen.isFinishing());
        // Leaving through the positive button saves nothing, so slot 2 has no icon.
        assertNull(new IconCache().loadIconBitmap(canvasScreen, me.userId, 2, false));
    }

    @Test
    public void savingOverAnIconAsksFirst() throws Exception {
        Activity canvasScreen = openCanvas(0);
        CanvasView canvas = canvasScreen.findViewById(R.id.View_Canvas);
        // Slot 0 has no icon yet, so saving finishes the screen without asking.
        canvasScreen.findViewById(R.id.Button_Profile).performClick();
        app.run(200);
        assertTrue(canvasScreen.isFinishing());
        // the same slot again: its icon is loaded, and edits ask before they replace it
        canvasScreen = app.start(TegakiCanvasActivity.createCanvasIntent(canvasScreen, 0, R.layout.activity_tegaki_canvas, "", 0), 500);
        canvas = canvasScreen.findViewById(R.id.View_Canvas);
        GridView colors = canvasScreen.findViewById(R.id.grid_view);
        colors.performItemClick(colors.getChildAt(3), 3, 3);
        canvasScreen.findViewById(R.id.Button_Fill).performClick();
        tap(canvas, canvasScreen.findViewById(R.id.View_Zoom), 100, 100);
        canvasScreen.findViewById(R.id.Button_Profile).performClick();
        app.run(200);
        // This time saving over the existing icon asks for confirmation, and the screen stays open
        // until it is given.
        assertFalse(canvasScreen.isFinishing());
        assertTrue(AppDriver.texts(AppDriver.dialog().getWindow().getDecorView())
                .contains(canvasScreen.getString(R.string.override_avatar_confirm)));
        AppDriver.dialog().getWindow().getDecorView().findViewById(R.id.Button_Posi).performClick();
        app.run(200);
        assertTrue(canvasScreen.isFinishing());
        assertEquals(Color.RED, new IconCache().loadIconBitmap(canvasScreen, me.userId, 0, false).getPixel(100, 100));
    }

    private static void back(Activity activity) {
        // A back key press is sent as down and then up, as a real key gives it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
