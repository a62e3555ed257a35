// Stand-in for the hand-drawing canvas view of the tegakicanvas library (not served by any
// registry), written from the app's calls: it draws pen and eraser strokes, fills and picks
// colours on a bitmap of the size set by resizeCanvas, keeps every edit for undo and redo, and
// gives the picture out as PNG bytes.
package com.lanlarel.and.lib.tegakicanvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;

public class CanvasView extends View {

    public enum PaintMode {
        DRAW,
        ERASE,
        FILL,
        PICK_COLOR,
        ZOOM
    }

    public interface PickColorListener {
        void onColorPicked(int color);
    }

    /** Colour of an empty canvas, also painted by the eraser. */
    private static final int BACKGROUND_COLOR = Color.WHITE;

    /** One edit of the picture. */
    private interface Command {
        void apply(Canvas canvas, Bitmap bitmap);
    }

    private static class StrokeCommand implements Command {
        final Path path = new Path();
        final Paint paint;

        StrokeCommand(int color, float width) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(color);
            paint.setStrokeWidth(width);
        }

        @Override
        public void apply(Canvas canvas, Bitmap bitmap) {
            canvas.drawPath(path, paint);
        }
    }

    private static class FillCommand implements Command {
        final int x;
        final int y;
        final int color;

        FillCommand(int x, int y, int color) {
            this.x = x;
            this.y = y;
            this.color = color;
        }

        @Override
        public void apply(Canvas canvas, Bitmap bitmap) {
            floodFill(bitmap, x, y, color);
        }
    }

    private static class ClearCommand implements Command {
        @Override
        public void apply(Canvas canvas, Bitmap bitmap) {
            bitmap.eraseColor(BACKGROUND_COLOR);
        }
    }

    private Bitmap baseBitmap;
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private final ArrayList<Command> commands = new ArrayList<>();
    private final ArrayList<Command> redoCommands = new ArrayList<>();
    private StrokeCommand currentStroke;
    private float lastX;
    private float lastY;

    private PaintMode paintMode = PaintMode.DRAW;
    private int paintColor = Color.BLACK;
    private int paintSize = 1;
    private float zoom = 1.0f;
    private PickColorListener pickColorListener;

    private final Paint bitmapPaint = new Paint();
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();

    public CanvasView(Context context) {
        this(context, null);
    }

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resizeCanvas(200, 200);
    }

    /**
     * Starts an empty picture of the given size in pixels, dropping all edits.
     */
    public void resizeCanvas(int width, int height) {
        baseBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        baseBitmap.eraseColor(BACKGROUND_COLOR);
        commands.clear();
        redoCommands.clear();
        render();
        requestLayout();
    }

    /**
     * Starts from the given picture, scaled to the canvas size, dropping all edits.
     */
    public void loadBitmap(Bitmap source) {
        Bitmap base = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        base.eraseColor(BACKGROUND_COLOR);
        Canvas canvas = new Canvas(base);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, new Rect(0, 0, source.getWidth(), source.getHeight()),
                new Rect(0, 0, base.getWidth(), base.getHeight()), paint);
        baseBitmap = base;
        commands.clear();
        redoCommands.clear();
        render();
    }

    public void setOnPickColorListener(PickColorListener listener) {
        pickColorListener = listener;
    }

    public void setPaintMode(PaintMode mode) {
        paintMode = mode;
    }

    public void setPaintColor(int color) {
        paintColor = color;
    }

    /** Pen and eraser width in canvas pixels. */
    public void setPaintSize(int size) {
        paintSize = size;
    }

    /**
     * The zoom the canvas is shown at. Zoomed in, the pixels are drawn sharp instead of smoothed.
     */
    public void setZoom(float value) {
        zoom = value;
        invalidate();
    }

    public boolean hasCommands() {
        return !commands.isEmpty();
    }

    public void undo() {
        if (commands.isEmpty()) {
            return;
        }
        redoCommands.add(commands.remove(commands.size() - 1));
        render();
    }

    public void redo() {
        if (redoCommands.isEmpty()) {
            return;
        }
        commands.add(redoCommands.remove(redoCommands.size() - 1));
        render();
    }

    /** Clears the picture to the background colour; this can be undone. */
    public void clearCanvas() {
        addCommand(new ClearCommand());
    }

    /** The picture as PNG bytes. */
    public byte[] toPng() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void addCommand(Command command) {
        command.apply(bitmapCanvas, bitmap);
        commands.add(command);
        redoCommands.clear();
        invalidate();
    }

    /** Draws the picture again from the starting picture and every edit. */
    private void render() {
        bitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        bitmapCanvas = new Canvas(bitmap);
        for (Command command : commands) {
            command.apply(bitmapCanvas, bitmap);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Without a fixed height the view takes the picture's shape.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int wanted = width * baseBitmap.getHeight() / baseBitmap.getWidth();
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
        }
        setMeasuredDimension(width, height);
    }

    /** Fits the picture into the view, centred, keeping its shape. */
    private void updateDstRect() {
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        float left = (getWidth() - w) / 2.0f;
        float top = (getHeight() - h) / 2.0f;
        dstRect.set(left, top, left + w, top + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateDstRect();
        srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        bitmapPaint.setFilterBitmap(zoom <= 1.0f);
        canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);
    }

    private float toBitmapX(float x) {
        return (x - dstRect.left) * bitmap.getWidth() / dstRect.width();
    }

    private float toBitmapY(float y) {
        return (y - dstRect.top) * bitmap.getHeight() / dstRect.height();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (paintMode == PaintMode.ZOOM || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        updateDstRect();
        float x = toBitmapX(event.getX());
        float y = toBitmapY(event.getY());

        switch (paintMode) {
            case DRAW:
            case ERASE:
                return onStrokeTouch(event, x, y);
            case FILL:
                if (event.getActionMasked() == MotionEvent.ACTION_UP && contains(x, y)) {
                    addCommand(new FillCommand((int) x, (int) y, paintColor));
                }
                return true;
            case PICK_COLOR:
                if (event.getActionMasked() == MotionEvent.ACTION_UP && contains(x, y)) {
                    int color = bitmap.getPixel((int) x, (int) y);
                    if (pickColorListener != null) {
                        pickColorListener.onColorPicked(color);
                    }
                }
                return true;
            default:
                return false;
        }
    }

    private boolean contains(float x, float y) {
        return x >= 0 && y >= 0 && x < bitmap.getWidth() && y < bitmap.getHeight();
    }

    private boolean onStrokeTouch(MotionEvent event, float x, float y) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentStroke = new StrokeCommand(paintMode == PaintMode.ERASE ? BACKGROUND_COLOR : paintColor, paintSize);
                currentStroke.path.moveTo(x, y);
                // A tap leaves a dot.
                currentStroke.path.lineTo(x + 0.01f, y);
                bitmapCanvas.drawPath(currentStroke.path, currentStroke.paint);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (currentStroke == null) {
                    return false;
                }
                for (int i = 0; i < event.getHistorySize(); i++) {
                    strokeTo(toBitmapX(event.getHistoricalX(i)), toBitmapY(event.getHistoricalY(i)));
                }
                strokeTo(x, y);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (currentStroke == null) {
                    return false;
                }
                strokeTo(x, y);
                commands.add(currentStroke);
                redoCommands.clear();
                currentStroke = null;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // An interrupted stroke is dropped.
                currentStroke = null;
                render();
                return true;
            default:
                return true;
        }
    }

    private void strokeTo(float x, float y) {
        Path segment = new Path();
        segment.moveTo(lastX, lastY);
        segment.lineTo(x, y);
        bitmapCanvas.drawPath(segment, currentStroke.paint);
        currentStroke.path.lineTo(x, y);
        lastX = x;
        lastY = y;
    }

    /** Paints the area of the colour at (x, y), as far as it connects, with the given colour. */
    private static void floodFill(Bitmap bitmap, int x, int y, int color) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int target = pixels[y * width + x];
        if (target == color) {
            return;
        }
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(y * width + x);
        pixels[y * width + x] = color;
        while (!queue.isEmpty()) {
            int p = queue.poll();
            int px = p % width;
            int py = p / width;
            if (px > 0 && pixels[p - 1] == target) {
                pixels[p - 1] = color;
                queue.add(p - 1);
            }
            if (px < width - 1 && pixels[p + 1] == target) {
                pixels[p + 1] = color;
                queue.add(p + 1);
            }
            if (py > 0 && pixels[p - width] == target) {
                pixels[p - width] = color;
                queue.add(p - width);
            }
            if (py < height - 1 && pixels[p + width] == target) {
                pixels[p + width] = color;
                queue.add(p + width);
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
