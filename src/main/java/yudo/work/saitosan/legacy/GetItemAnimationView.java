/*
 * Plays a looping item-acquired animation on a transparent SurfaceView: loadAnimation decodes the
 * bundled frames into Sprite objects and then fetches the item image over HTTP, and the fetch's
 * response or error callback starts a worker thread. On each pass of its loop, about every 33 ms,
 * that thread advances five Tally-based timelines (intro, ribbon, flash, spin, stars). Each
 * timeline is a small state machine with a phase in first and a tick count in second, and after
 * advancing them the thread redraws every sprite in a fixed back-to-front order. Layout is written
 * in a 256 x 364 reference space, which surfaceChanged maps to pixels through the static scale and
 * offsetY. The intro timeline starts the other four once it ends, and a tap on the button sprite
 * reports to the listener through the handler. When stop clears the flags, the thread leaves its
 * loop, cancels any pending fetch and recycles the sprite bitmaps.
 */
package yudo.work.saitosan.legacy;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.log2.Tally;
import app.net.SignedHttpTask;

import yudo.work.saitosan.R;

import java.util.ArrayList;

/**
 * アイテム入手アニメーションビュー
 */
public class GetItemAnimationView extends SurfaceView implements
        SurfaceHolder.Callback, Runnable {

    // ---------------------------------------------------------------------
    // スプライトクラス
    // ---------------------------------------------------------------------
    public class Sprite {

        /**
         * Null frames are skipped rather than stored, so a failed decode shifts each later frame
         * down one index, and setFrame calls aimed past the shortened end are then ignored.
         */
        public void addFrame(Bitmap frame) {
            if (frame != null) {
                _frames.add(frame);
            }
        }

        /**
         * Compares pixel coordinates against the scaled _rect; a sprite without bounds or without
         * a valid frame never reports a hit.
         */
        public boolean hitTest(int touchX, int touchY) {
            if (!isVisible()) {
                return false;
            }
            return _rect.contains(touchX, touchY);
        }

        /**
         * Stretches the selected frame's whole area (_sourceRect) into _rect, so the bitmap's own
         * size does not decide the on-screen size.
         */
        public void draw(Canvas canvas, Paint paint) {
            if (isVisible()) {
                canvas.drawBitmap(_frames.get(_frameIndex), _sourceRect, _rect, paint);
            }
        }

        /**
         * Rotates about the centre of _rect: the canvas is moved to that centre, rotated by
         * _rotation degrees, and the frame is drawn into a rectangle centred on the origin. save
         * and restore keep the transform from leaking into later sprites. Example at scale 1 with
         * bounds (28, 75, 200, 200): _rect is (28,75)-(228,275), the pivot is (128,175) and the
         * centred rect is (-100,-100)-(100,100).
         */
        public void drawRotated(Canvas canvas, Paint paint) {
            if (isVisible()) {
                // Both helper rectangles are built lazily and cached; setBounds and release null
                // them, so they are rebuilt from the current _rect.
                if (_pivotRect == null || _centeredRect == null) {
                    int width = _rect.right - _rect.left;
                    int height = _rect.bottom - _rect.top;
                    int centerX = width / 2;
                    int centerY = height / 2;
                    // Only left and top of _pivotRect are read, as the translation target.
                    _pivotRect = new Rect(_rect.left + centerX, _rect.top + centerY, 0, 0);
                    _centeredRect = new Rect(-centerX, -centerY, width - centerX, height - centerY);
                }
                canvas.save();
                canvas.translate(_pivotRect.left, _pivotRect.top);
                canvas.rotate(_rotation);
                canvas.drawBitmap(_frames.get(_frameIndex), _sourceRect, _centeredRect, paint);
                canvas.restore();
            }
        }

        /**
         * Recycles each frame bitmap that is still alive. The star bitmaps are shared by all ring
         * sprites, so the first release recycles them and the isRecycled check makes the others
         * skip them. Afterwards the sprite stays invisible until frames and bounds are set again.
         */
        public void release() {
            for (Bitmap frame : _frames) {
                if (frame != null && !frame.isRecycled()) {
                    frame.recycle();
                }
            }
            _frames.clear();
            _rect = null;
            _pivotRect = null;
            _centeredRect = null;
            _frameIndex = -1;
        }

        /**
         * A sprite draws and hit-tests only after setBounds has given it a rectangle and setFrame
         * has chosen an index that still exists in _frames.
         */
        public boolean isVisible() {
            return ((_rect != null) && (_frameIndex >= 0) && (_frames.size() > _frameIndex));
        }

        /**
         * Out-of-range indices are ignored and the previous frame stays selected; a valid index
         * resizes _sourceRect to the whole bitmap, with left and top left at 0.
         */
        public void setFrame(int frameIndex) {
            if (frameIndex < 0 || _frames.size() <= frameIndex) {
                return;
            }
            _frameIndex = frameIndex;
            Bitmap bitmap = _frames.get(frameIndex);
            _sourceRect.right = bitmap.getWidth();
            _sourceRect.bottom = bitmap.getHeight();
        }

        /**
         * Takes bounds in the 256 x 364 reference space; x values are only scaled, while y values
         * are also shifted by offsetY. Example with scale 2 and offsetY 36: (64, 115, 128, 124)
         * becomes left 128, top 266, right 384, bottom 514. An existing rectangle is reused, and
         * the cached rotation rectangles are dropped.
         */
        public void setBounds(int x, int y, int width, int height) {
            if (_rect == null) {
                _rect = new Rect((int)Math.round(x * scale),
                        (int)Math.round(y * scale) + offsetY,
                        (int)Math.round((x + width) * scale),
                        (int)Math.round((y + height) * scale) + offsetY);
            } else {
                _rect.left = (int)Math.round(x * scale);
                _rect.top = (int)Math.round(y * scale) + offsetY;
                _rect.right = (int)Math.round((x + width) * scale);
                _rect.bottom = (int)Math.round((y + height) * scale) + offsetY;
            }
            _pivotRect = null;
            _centeredRect = null;
        }

        /**
         * Degrees; only drawRotated applies this angle.
         */
        public void setRotation(float rotation) {
            _rotation = rotation;
        }

        public Sprite() {

            _frames = new ArrayList<Bitmap>();
            _sourceRect = new Rect();
            _rect = null;
            _pivotRect = null;
            _centeredRect = null;

            _frameIndex = -1;
            _rotation = 0.0f;
        }

        // アニメーションフレーム
        public ArrayList<Bitmap> _frames;

        // 選択されているアニメーションフレームインデックス
        public int _frameIndex;

        // フレーム内の描画領域
        public Rect _sourceRect;

        // スクリーン上の表示位置と大きさ
        public Rect _rect;

        // 回転の中心位置
        public Rect _pivotRect;

        // 中心を原点とした描画領域
        public Rect _centeredRect;

        // 表示されるときの回転角度（単位：度）
        public float _rotation;
    };

    // ---------------------------------------------------------------------
    // テキストラベルクラス
    // ---------------------------------------------------------------------
    public class TextLabel {

        public void setPaint(Paint paint) {
            _paint = paint;
        }

        public void setText(String text) {
            _text = text;
        }

        /**
         * Must run after setPaint and setText, because the text is measured at call time and later
         * changes to either do not move the label. The reference point becomes the text's centre:
         * half the measured width is taken off the scaled x, and half the text size is added to
         * the scaled, offset y to give the baseline. Example at scale 1, offsetY 0, text 60 px
         * wide and size 10: (128, 255) draws at (98, 260).
         */
        public void setPosition(int x, int y) {
            int textWidth = 0;
            int textHeight = 0;
            if (_paint != null && _text != null) {
                textWidth = Math.round(_paint.measureText(_text));
                if (textWidth != 0) {
                    textWidth = textWidth / 2;
                }
                textHeight = (int)_paint.getTextSize();
                if (textHeight != 0) {
                    textHeight = textHeight / 2;
                }
            }
            x = (int)Math.round(x * getScale());
            x -= textWidth;
            y = (int)Math.round(y * getScale());
            y += getOffsetY();
            y += textHeight;
            _posX = (float)x;
            _posY = (float)y;
        }

        /**
         * Draws nothing until both paint and text are set; release sets the text to null, which
         * hides the label.
         */
        public void draw(Canvas canvas) {
            if (_paint != null && _text != null) {
                canvas.drawText(_text, _posX, _posY, _paint);
            }
        }

        public Paint _paint = null;
        public String _text = null;
        public float _posX;
        public float _posY;
    };

    // ---------------------------------------------------------------------
    // ボタン押下時の通知リスナー
    // ---------------------------------------------------------------------
    public interface AnimationListener {
        public void onFinished();
    }

    // ---------------------------------------------------------------------
    // サイズ比率（基準解像度は 256 x 364）
    // ---------------------------------------------------------------------
    public static double scale = 1.0;
    /**
     * scale and offsetY are static, so every instance of this view uses the values from whichever
     * instance last ran surfaceChanged.
     */
    public static double getScale() {
        return scale;
    }

    // ---------------------------------------------------------------------
    // （余白）Y座標
    // ---------------------------------------------------------------------
    public static int offsetY = 0;
    public static int getOffsetY() {
        return offsetY;
    }

    // ---------------------------------------------------------------------
    // 実装
    // ---------------------------------------------------------------------
    public GetItemAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public GetItemAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    // 開始
    public boolean loadAnimation(int drawableResId, String imageUrl, String text, AnimationListener listener) {
        // Returns false with nothing changed when imageUrl is null. It also returns false, after
        // calling stop, when any step throws. True only means the fetch was started, because the
        // thread is launched later from the fetch callbacks.
        try {
            if (imageUrl == null) {
                return false;
            }
            _imageUrl = imageUrl;
            _labelText = text;
            // Clears the flags and waits for a running thread, so the release at the end of run
            // empties the sprites before frames are appended below.
            Thread previousThread = _thread;
            stop();
            if (previousThread != null) {
                previousThread.join();
            }
            _listener = listener;
            // All five timelines are reset here, before a new thread can read them.
            _introTimeline.reset();
            _ribbonTimeline.reset();
            _ringTimeline.reset();
            _flashTimeline.reset();
            _spinTimeline.reset();
            // Places this surface above the window, so together with the translucent format set in
            // initialize, the pixels that are cleared each frame show what lies beneath.
            setZOrderOnTop(true);
            Resources res = getResources();
            _bgSprite.addFrame(BitmapFactory.decodeResource(res, R.drawable.getitem_base0));
            _bgSprite.addFrame(BitmapFactory.decodeResource(res, R.drawable.getitem_base1));
            _bgSprite.addFrame(BitmapFactory.decodeResource(res, R.drawable.getitem_base2));
            _glowSprite.addFrame(BitmapFactory.decodeResource(res, R.drawable.getitem_glow));
            Bitmap starBitmap1 = BitmapFactory.decodeResource(res, R.drawable.getitem_star0);
            Bitmap starBitmap2 = BitmapFactory.decodeResource(res, R.drawable.getitem_star1);
            // The two star bitmaps are decoded once and shared by every ring sprite rather than
            // decoded per sprite.
            for (int i = 0; i < _ringSprites.length; i++) {
                _ringSprites[i].addFrame(starBitmap1);
                _ringSprites[i].addFrame(starBitmap2);
            }
            _buttonSprite.addFrame(BitmapFactory.decodeResource(res, R.drawable.getitem_button));
            // The head frame comes from the caller's resource id rather than a fixed drawable.
            _headSprite.addFrame(BitmapFactory.decodeResource(getResources(), drawableResId));
            // Starts the item fetch; the animation thread is started only from this fetch's
            // callbacks.
            loadFromUrl();
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            stop();
            return false;
        }
    }

    /**
     * Only clears the flags. The worker sees _running on its next loop check, so the cleanup in
     * run happens later on that thread; callers that need it finished must join the thread, as
     * loadAnimation does.
     */
    public void stop() {
        if (_running) {
            _drawing = false;
            _running = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The render loop reads this holder each frame and skips drawing while it is null.
        _holder = holder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Maps the reference layout to the surface: scale fits the width, and any leftover height
        // is split so the layout is centred vertically. Example: 512 x 800 gives scale 2 and 800 -
        // 728 = 72 spare, so offsetY is 36. A surface shorter than the scaled height gives a
        // negative offset.
        scale = ((double)width / 256);
        height -= (int)Math.round(364 * scale);
        if (height != 0) {
            offsetY = height / 2;
        } else {
            offsetY = 0;
        }
        // setPosition measures with this paint, so the label is centred only if the surface was
        // sized before stepIntro places it.
        Paint paint = new Paint();
        paint.setTextSize(Math.round(10 * scale));
        paint.setColor(Color.BLACK);
        _label.setPaint(paint);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        _holder = null;
    }

    @Override
    public void run() {
        // Each pass advances every timeline first and then draws, so a frame shows the state of
        // that tick.
        while (_running) {
            stepIntro();
            stepRibbon();
            stepFlash();
            stepSpin();
            stepRings();
            // 描画
            SurfaceHolder holder = _holder;
            if (holder != null) {
                Canvas canvas = holder.lockCanvas();
                if (canvas != null) {
                    // Clears to transparent on every pass; while _drawing is false, an empty frame
                    // is still posted.
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    if (_drawing) {
                        Paint paint = new Paint();
                        paint.setAntiAlias(false);
                        // Drawing order sets the stacking: background, rotating glow, label,
                        // button, stars, head, and then the item on top.
                        _bgSprite.draw(canvas, paint);
                        _glowSprite.drawRotated(canvas, paint);
                        _label.draw(canvas);
                        _buttonSprite.draw(canvas, paint);
                        for (int i = 0; i < _ringSprites.length; i++) {
                            _ringSprites[i].draw(canvas, paint);
                        }
                        _headSprite.draw(canvas, paint);
                        _itemSprite.draw(canvas, paint);
                    }
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            // 待機
            try {
                // The 33 ms sleep plus the time spent stepping and drawing sets the tick length,
                // so timeline durations are counted in ticks, at most about 30 per second.
                Thread.sleep(33);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Cleanup runs on the worker after the loop ends: a pending fetch is cancelled and
        // cleared, and then the bitmaps and audio are released.
        _drawing = false;
        SignedHttpTask loader = _loader;
        if (loader != null) {
            loader.cancel();
            _loader = null;
        }
        release();
        // Cleared so that the next loadAnimation call finds no thread to join.
        _thread = null;
        onAnimationStopped();
    }

    // 通知リスナー呼び出し（UIスレッドで実行）
    public final void notifyListener() {
        // Posts to _handler, which is bound to the looper of the thread that built this view, so
        // onFinished runs on that thread.
        if (_listener != null) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _listener.onFinished();
                }
            });
        }
    }

    // 画像取得
    public final void loadFromUrl() {
        // A fetch that is still pending is cancelled before a new one replaces it in _loader.
        if (_loader != null) {
            _loader.cancel();
        }
        _loader = new SignedHttpTask(_handler);
        _loader.setUrl(_imageUrl);
        _loader.setCallback(new SignedHttpTask.ResponseCallback(null) {
            @Override
            public void handleResponse(byte[] responseData) {
                // If the body is null or cannot be decoded, _itemSprite gets no frame and stays
                // invisible, but the animation still starts.
                _loader = null;
                if (responseData != null) {
                    _itemSprite.addFrame(BitmapFactory.decodeByteArray(responseData, 0, responseData.length));
                }
                startThread();
            }
            @Override
            public void onError() {
                // A failed fetch also starts the animation, just without an item image.
                _loader = null;
                restartAnimation();
            }
            @Override
            public void onCancel() {
            }
        });
        _loader.execute(true);
    }

    // アニメーション開始
    public final void restartAnimation() {
        startThread();
    }

    // アニメーションスレッド起動
    public final void startThread() {
        // Sets both flags before starting so the new thread enters its loop and draws. It does not
        // check for a running thread, so it relies on loadAnimation having joined the previous
        // one.
        _drawing = true;
        _running = true;
        _thread = new Thread(this);
        _thread.start();
    }

    // イントロシーケンス
    public final void stepIntro() {
        // first holds the phase and second the ticks since that phase began; elapsed is
        // incremented first, so the first tick of a phase sees 1.
        int phase = _introTimeline.first;
        int elapsed = _introTimeline.second;
        ++elapsed;
        switch (phase) {
        // Phase 0 runs once: it shows background frame 0 and places the item at full width, (0,
        // 53, 256, 248).
        case 0:
            _bgSprite.setFrame(0);
            _bgSprite.setBounds(0, 0, 256, 364);
            _itemSprite.setFrame(0);
            _itemSprite.setBounds(0, 53, 256, 248);
            phase += 1;
            elapsed = 0;
            break;
        case 1:
            {
                final int duration = 3;
                if (elapsed < duration) {
                    // Shrinks the item linearly toward half size around its centre over three
                    // ticks. Example at elapsed 1: t = 1/3, the offsets are 21 and 21 and the
                    // shrink is 43 by 41, giving (21, 74, 213, 207). At t = 1 the formula would
                    // give (64, 115, 128, 124), the value set directly when the phase ends.
                    double t = (double)elapsed / duration;
                    int x = (int)Math.round(128 * 0.5 * t);
                    int y = (int)Math.round(124 * 0.5 * t);
                    int width = (int)Math.round(256 * 0.5 * t);
                    int height = (int)Math.round(248 * 0.5 * t);
                    _itemSprite.setBounds(0 + x, 53 + y, 256 - width, 248 - height);
                } else {
                    // Plays only if _audioTrack is set. Its volume is the music stream's current
                    // level as a fraction of its maximum, so 5 of 15 gives 0.33 on both channels.
                    if (_audioTrack != null) {
                        AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
                        float volume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        _audioTrack.setStereoVolume(volume, volume);
                        _audioTrack.play();
                    }
                    _itemSprite.setBounds(64, 115, 128, 124);
                    phase += 1;
                    elapsed = 0;
                }
            }
            break;
        case 2:
            // Bounce: the item rises 3 units on ticks 1 and 3 and rests on tick 2; tick 4 settles
            // it and reveals the head, button and label.
            switch (elapsed) {
            case 1:
            case 3:
                _itemSprite.setBounds(64, 112, 128, 124);
                break;
            case 2:
                _itemSprite.setBounds(64, 115, 128, 124);
                break;
            default:
                _itemSprite.setBounds(64, 115, 128, 124);
                phase += 1;
                elapsed = 0;
                _headSprite.setFrame(0);
                _headSprite.setBounds(50, 62, 156, 59);
                _buttonSprite.setFrame(0);
                _buttonSprite.setBounds(79, 269, 98, 25);
                // setText must come before setPosition, which centres the label using the measured
                // width of the text.
                _label.setText(_labelText);
                _label.setPosition(128, 255);
                break;
            }
            break;
        case 3:
            // After five ticks the other four timelines all start at phase 1. Phase 4 has no case,
            // so from then on the intro only counts ticks.
            if (elapsed >= 5) {
                _ribbonTimeline.first = 1;
                _ribbonTimeline.second = 0;
                _flashTimeline.first = 1;
                _flashTimeline.second = 0;
                _spinTimeline.first = 1;
                _spinTimeline.second = 0;
                _ringTimeline.first = 1;
                _ringTimeline.second = 0;
                ++phase;
                elapsed = 0;
            }
            break;
        }
        _introTimeline.first = phase;
        _introTimeline.second = elapsed;
    }

    // リボンシーケンス
    public final void stepRibbon() {
        int phase = _ribbonTimeline.first;
        int elapsed = _ribbonTimeline.second;
        ++elapsed;
        switch (phase) {
        // Phase 1 runs once. Phases 2 and 3 then alternate every three ticks, swapping background
        // frames 1 and 2 and enlarging the head banner while frame 1 shows, so it pulses without
        // end.
        case 1:
            _headSprite.setBounds(45, 59, 166, 65);
            _bgSprite.setFrame(1);
            ++phase;
            elapsed = 0;
            break;
        case 2:
            {
                final int duration = 3;
                if (elapsed >= duration) {
                    _headSprite.setBounds(50, 62, 156, 59);
                    _bgSprite.setFrame(2);
                    ++phase;
                    elapsed = 0;
                }
            }
            break;
        case 3:
            {
                final int duration = 3;
                if (elapsed >= duration) {
                    _headSprite.setBounds(45, 59, 166, 65);
                    _bgSprite.setFrame(1);
                    --phase;
                    elapsed = 0;
                }
            }
            break;
        default:
            break;
        }
        _ribbonTimeline.first = phase;
        _ribbonTimeline.second = elapsed;
    }

    // フラッシュシーケンス
    public final void stepFlash() {
        int phase = _flashTimeline.first;
        int elapsed = _flashTimeline.second;
        ++elapsed;
        switch (phase) {
        case 1:
            // Waits 30 ticks, then replays the intro's bounce on the item and returns to phase 1,
            // so the item hops once every 34 ticks (30 waiting plus 4 bouncing).
            final int duration = 30;
            if (elapsed >= duration) {
                ++phase;
                elapsed = 0;
            }
            break;
        case 2:
            switch (elapsed) {
            case 1:
            case 3:
                _itemSprite.setBounds(64, 112, 128, 124);
                break;
            case 2:
                _itemSprite.setBounds(64, 115, 128, 124);
                break;
            default:
                _itemSprite.setBounds(64, 115, 128, 124);
                phase = 1;
                elapsed = 0;
                break;
            }
            break;
        default:
            break;
        }
        _flashTimeline.first = phase;
        _flashTimeline.second = elapsed;
    }

    // 回転シーケンス
    public final void stepSpin() {
        int phase = _spinTimeline.first;
        int elapsed = _spinTimeline.second;
        ++elapsed;
        switch (phase) {
        case 1:
            // Phase 1 runs once, placing the glow at (28, 75, 200, 200) with no rotation.
            _glowSprite.setFrame(0);
            _glowSprite.setBounds(28, 75, 200, 200);
            _glowSprite.setRotation(0.0f);
            ++phase;
            elapsed = 0;
            break;
        case 2:
            {
                final int duration = 300;
                if (elapsed < duration) {
                    // Phase 2 turns the glow one full revolution per 300 ticks; for example,
                    // elapsed 75 gives 90 degrees. At 300 the angle and the count restart while
                    // the phase stays 2.
                    float rotation = (float)elapsed * 360 / duration;
                    _glowSprite.setRotation(rotation);
                } else {
                    _glowSprite.setRotation(0.0f);
                    elapsed = 0;
                }
            }
            break;
        default:
            break;
        }
        _spinTimeline.first = phase;
        _spinTimeline.second = elapsed;
    }

    // 星シーケンス
    public final void stepRings() {
        int phase = _ringTimeline.first;
        int elapsed = _ringTimeline.second;
        ++elapsed;
        switch (phase) {
        case 1:
            // Places the star sprites at fixed spots around the layout, each 34 x 32. The preset
            // (-34, -32) would put a sprite wholly outside the top-left corner, but each index of
            // the seven-element array has its own case.
            for (int i = 0; i < _ringSprites.length; i++) {
                int x = -34;
                int y = -32;
                switch (i) {
                case 0:
                    x =  32;
                    y =  43;
                    break;
                case 1:
                    x =  31;
                    y = 196;
                    break;
                case 2:
                    x =  40;
                    y = 260;
                    break;
                case 3:
                    x =  195;
                    y = 55;
                    break;
                case 4:
                    x =  203;
                    y = 113;
                    break;
                case 5:
                    x =  199;
                    y = 229;
                    break;
                case 6:
                    x =  178;
                    y = 287;
                    break;
                default:
                    break;
                }
                _ringSprites[i].setFrame(0);
                _ringSprites[i].setBounds(x, y, 34, 32);
            }
            ++phase;
            elapsed = 0;
            break;
        case 2:
            {
                // Phases 2 and 3 swap every star between its two frames every two ticks, a
                // four-tick twinkle that repeats.
                final int duration = 2;
                if (elapsed >= duration) {
                    for (int i = 0; i < _ringSprites.length; i++) {
                        _ringSprites[i].setFrame(1);
                    }
                    ++phase;
                    elapsed = 0;
                }
            }
            break;
        case 3:
            {
                final int duration = 2;
                if (elapsed >= duration) {
                    for (int i = 0; i < _ringSprites.length; i++) {
                        _ringSprites[i].setFrame(0);
                    }
                    --phase;
                    elapsed = 0;
                }
            }
            break;
        default:
            break;
        }
        _ringTimeline.first = phase;
        _ringTimeline.second = elapsed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // View pixels, the same space as the scaled sprite rectangles.
        int x = (int)e.getX();
        int y = (int)e.getY();
        int action = e.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // A press inside the visible button notifies once. _touchDown blocks repeats until any
            // other action arrives, and because the default branch includes moves, a move also
            // clears it.
            if (!_touchDown && _buttonSprite.hitTest(x, y)) {
                _touchDown = true;
                notifyListener();
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        default:
            _touchDown = false;
            break;
        }
        // Touches outside the button, and all actions other than a press, go to the default
        // handling.
        return super.onTouchEvent(e);
    }

    /**
     * Called from both constructors. It registers for surface callbacks, asks for a translucent
     * surface so the cleared background is see-through, and creates every sprite and timeline so
     * later calls never meet null members.
     */
    public final void initialize() {
        _handler = new Handler();
        _drawing = false;
        _running = false;
        _thread = null;
        _holder = null;
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSLUCENT);
        _bgSprite = new Sprite();
        _headSprite = new Sprite();
        _itemSprite = new Sprite();
        _glowSprite = new Sprite();
        _buttonSprite = new Sprite();
        // Seven star sprites, one for each position set in stepRings.
        _ringSprites = new Sprite[7];
        for (int i = 0; i < _ringSprites.length; i++) {
            _ringSprites[i] = new Sprite();
        }
        _label = new TextLabel();
        _introTimeline = new Tally();
        _ribbonTimeline = new Tally();
        _ringTimeline = new Tally();
        _flashTimeline = new Tally();
        _spinTimeline = new Tally();
        _audioTrack = null;
    }

    /**
     * Called from run after the loop ends. Each sprite recycles its frames, clearing the label
     * text hides it, and any audio track is stopped and freed.
     */
    private void release() {
        _bgSprite.release();
        _headSprite.release();
        _itemSprite.release();
        _glowSprite.release();
        _buttonSprite.release();
        for (int i = 0; i < _ringSprites.length; i++) {
            _ringSprites[i].release();
        }
        _label.setText(null);
        if (_audioTrack != null) {
            _audioTrack.stop();
            _audioTrack.release();
            _audioTrack = null;
        }
    }

    // スレッド終了後に呼ばれる（処理なし）
    public final void onAnimationStopped() {}

    /**
     * Keeps the worker looping; it is volatile so a stop from the UI thread is seen by the worker.
     */
    public volatile boolean _running;
    /**
     * Set by startThread and cleared by run when the loop ends; loadAnimation joins it.
     */
    public Thread _thread;
    public Handler _handler;
    public SurfaceHolder _holder;
    /**
     * The pending item fetch, set to null by its callbacks or cancelled by run at exit.
     */
    public SignedHttpTask _loader;

    /**
     * Each Tally holds a phase in first and the ticks within that phase in second, advanced once
     * per loop by its step method.
     */
    public Tally _introTimeline;
    public Tally _ribbonTimeline;
    public Tally _ringTimeline;
    public Tally _flashTimeline;
    public Tally _spinTimeline;
    public AudioTrack _audioTrack;

    /**
     * Gates sprite drawing inside the loop; stop clears it together with _running.
     */
    public volatile boolean _drawing;
    public String _imageUrl;
    public String _labelText;
    public AnimationListener _listener;

    /**
     * Set by a press inside the button so that one press notifies at most once.
     */
    public boolean _touchDown;

    public Sprite _bgSprite;
    public Sprite _headSprite;
    public Sprite _itemSprite;
    public Sprite _glowSprite;
    public Sprite _buttonSprite;
    public Sprite[] _ringSprites;
    public TextLabel _label;
}
