/*
 * Plays an animated dialog on a transparent SurfaceView whose layout is 256 units wide and 364
 * tall. configure() reads a JSON object and decodes local bitmaps for the chosen size, then
 * downloads in a chain: the title image, then the chip image, then an optional sound. When that
 * chain finishes it starts a render thread. Each frame, the thread advances five Tally state
 * machines (first holds the state, second the frame count) and draws the sprites, scaled with the
 * static scale and offsetY that surfaceChanged sets. Tapping the button sprite clears running; the
 * loop then exits, releases bitmaps and audio, and posts the DismissListener on the handler.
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
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.audio.wav.WavHeader;
import app.net.SignedHttpTask;
import app.log2.Tally;
import app.log.SafeJsonObject;

import yudo.work.saitosan.R;

import java.util.ArrayList;

public class GetChipDiagView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	/**
	 * TYPE_NUM only counts the real sizes; ordinals 0 to 3 are valid sizes.
	 */
	public enum DialogSize {
		SMALL,
		MIDDLE,
		LARGE,
		SPECIAL,
		TYPE_NUM;

		/**
		 * For example, 3 (SPECIAL) passes and 4 (TYPE_NUM) fails, as do negative values.
		 */
		public static boolean isValid(final int type) {
			return (0 <= type)
				&& (type < DialogSize.TYPE_NUM.ordinal());
		}

		/**
		 * Scans all constants, so fromOrdinal(4) returns TYPE_NUM; configure therefore calls
		 * isValid first. Any value with no match gives null.
		 */
		public static DialogSize fromOrdinal(final int type) {
			for (DialogSize dialogType : DialogSize.values()) {
				if (dialogType.ordinal() == type) {
					return dialogType;
				}
			}
			return null;
		}
	}

	/**
	 * Receives one call through the handler when playback ends or configure fails.
	 */
	public interface DismissListener {
		void onDone();
	}

	/**
	 * Holds frame bitmaps and draws the chosen one into destRect, which is in surface pixels;
	 * nothing is drawn until both a frame and bounds are set.
	 */
	public class Sprite {
		public ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
		public Rect srcRect = new Rect();
		public Rect destRect = null;
		public Rect pivotRect = null;
		public Rect rotatedRect = null;
		/**
		 * -1 means no frame has been chosen, which keeps isReady false.
		 */
		public int frameIndex = -1;
		public float rotation = 0.0f;

		public void addFrame(final Bitmap bitmap) {
			if (bitmap != null) {
				this.frames.add(bitmap);
			}
		}

		/**
		 * Returns false until the sprite is ready, so a tap where the button is not yet shown does
		 * nothing.
		 */
		public boolean hitTest(final int x, final int y) {

			if (this.isReady()) {
				return this.destRect.contains(x, y);
			}

			return false;
		}

		/**
		 * The pivot and centred rectangles are cached and rebuilt only after setBounds clears
		 * them.
		 */
		public void drawRotated(final Canvas canvas, final Paint paint) {

			if (this.isReady()) {

				if ((this.pivotRect == null)
					|| (this.rotatedRect == null)) {

					// For example, a destination 201 pixels wide gives a half of 100: the pivot
					// lies 100 pixels in, and rotatedRect spans -100 to 101, so the full width is
					// kept when the size is odd.
					int width = this.destRect.right - this.destRect.left;
					int height = this.destRect.bottom - this.destRect.top;
					width = width / 2;
					height = height / 2;

					// Rotate around the centre of the destination rectangle.
					this.pivotRect = new Rect(
						this.destRect.left + width, this.destRect.top + height,
						0, 0);
					this.rotatedRect = new Rect(
						-width, -height,
						this.destRect.right - this.destRect.left - width,
						this.destRect.bottom - this.destRect.top - height);
				}

				// save and restore keep the translate and rotate from affecting the sprites drawn
				// after this one.
				canvas.save();
				{
					canvas.translate(this.pivotRect.left,
						this.pivotRect.top);
					canvas.rotate(rotation);
					canvas.drawBitmap(
						this.frames.get(this.frameIndex), this.srcRect,
						this.rotatedRect, paint);
				}
				canvas.restore();
			}
	    }

		public void draw(final Canvas canvas, final Paint paint) {

			if (this.isReady()) {

				canvas.drawBitmap(
					this.frames.get(this.frameIndex), this.srcRect,
					this.destRect, paint);
			}
		}

		public boolean isReady() {
			return (this.destRect != null)
				&& (0 <= this.frameIndex)
				&& (this.frames.size() > this.frameIndex);
		}

		/**
		 * All seven chip sprites share the same two bitmaps, so the isRecycled check keeps a
		 * shared bitmap from being recycled again by a later sprite. Rotation is not reset.
		 */
		public void release() {
			for (Bitmap bitmap : this.frames) {

				if (bitmap != null) {

					if (!bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			}
			this.frames.clear();

			this.destRect = null;
			this.pivotRect = null;
			this.rotatedRect = null;

			this.frameIndex = -1;
		}

		/**
		 * An index out of range is ignored and the earlier frame stays. For example, setFrame(1)
		 * on a sprite whose second bitmap failed to decode leaves frame 0 shown.
		 */
		public void setFrame(final int index) {

			if ((0 <= index) && (this.frames.size() > index)) {

				this.frameIndex = index;


				Bitmap bitmap = this.frames.get(index);

				// srcRect left and top stay 0, so the whole bitmap is the source.
				this.srcRect.right = bitmap.getWidth();
				this.srcRect.bottom = bitmap.getHeight();
			}
		}

		// Coordinates are given in a 256-wide layout and scaled to the surface.
		public void setBounds(
			final int x, final int y, final int width, final int height) {

			// scale and offsetY come from surfaceChanged; before it runs they are 1.0 and 0. With
			// scale 4.21875, x 64 and width 128 give left round(270) = 270 and right round(4.21875
			// × 192) = 810. Scaling x + width, rather than adding a scaled width, keeps rounding
			// errors from adding up.
			if (this.destRect == null) {

				int offX = (int)Math.round(GetChipDiagView.getScale() * x);
				int offY = (int)Math.round(GetChipDiagView.getScale() * y)
					+ GetChipDiagView.getOffsetY();

				this.destRect = new Rect(
					offX,
					offY,
					(int)Math.round(GetChipDiagView.getScale() * (x + width)),
					(int)Math.round(GetChipDiagView.getScale() * (y + height))
						+ GetChipDiagView.getOffsetY());
			}
			else {

				this.destRect.left =
					(int)Math.round(GetChipDiagView.getScale() * x);
				this.destRect.top =
					(int)Math.round(GetChipDiagView.getScale() * y)
					+ GetChipDiagView.getOffsetY();
				this.destRect.right =
					(int)Math.round(GetChipDiagView.getScale() * (x + width));
				this.destRect.bottom =
					(int)Math.round(GetChipDiagView.getScale() * (y + height))
						+ GetChipDiagView.getOffsetY();
			}

			// Clearing these makes drawRotated recompute the pivot for the new bounds.
			this.pivotRect = null;
			this.rotatedRect = null;
		}

		public void setRotation(final float rotaion) {
			this.rotation = rotaion;
		}
	}
	/**
	 * Text drawn at a baseline point in surface pixels; draw skips it when paint or text is null.
	 */
	public class TextLabel {
		public Paint paint = null;
		public String text = null;
		public float x;
		public float y;

		public void draw(final Canvas canvas) {

			if ((this.paint != null)
				&& (this.text != null)) {
				canvas.drawText(this.text, this.x, this.y, this.paint);
			}
		}

		public void setPaint(final Paint paint) {
			this.paint = paint;
		}

		// Centres the text on the given layout point.
		public void position(final int x, final int y) {

			// Without a paint or text the offsets stay 0 and the point is only scaled. Otherwise,
			// text measuring 81 pixels shifts x left by 40, and a text size of 42 moves the
			// baseline down by 21, so the text sits roughly centred on the point.
			int width = 0;
			int height = 0;

			if ((this.paint != null)
				&& (this.text != null)) {

				width = Math.round(this.paint.measureText(this.text));
				if (width != 0) {
					width = width / 2;
				}
				height = (int)this.paint.getTextSize();
				if (height != 0) {
					height = height / 2;
				}
			}

			this.x = Math.round(GetChipDiagView.getScale() * x) - width;
			this.y = Math.round(GetChipDiagView.getScale() * y)
				+ GetChipDiagView.getOffsetY() + height;
		}

		public void setText(final String text) {
			this.text = text;
		}
	}

	/**
	 * Created on the thread that builds the view; callbacks and the done notice are posted through
	 * it.
	 */
	public Handler handler;
	public Thread thread;
	public SurfaceHolder holder;
	public Sprite backdrop;
	public Sprite ring;
	public Sprite overlay;
	public Sprite needle;
	public Sprite button;
	/**
	 * Seven chips, matching the seven layout points in stepChipState.
	 */
	public Sprite[] chips;
	public TextLabel label;
	/**
	 * mainState runs the opening animation; the other four stay idle until it sets their first to
	 * 1.
	 */
	public Tally mainState;
	public Tally ringState;
	public Tally chipState;
	public Tally overlayState;
	public Tally needleState;
	public DialogSize dialogSize;
	/**
	 * Static, so every instance shares one scale; it is surface width divided by 256.
	 */
	public static double scale = 1.0f;
	public String titleImage;
	public SignedHttpTask loader;
	public String chipImage;
	public AudioTrack track;
	public String soundPath;
	public String dialogText;
	/**
	 * drawing decides whether sprites are painted; running keeps the loop going. running is
	 * volatile because the UI thread clears it while the render thread reads it.
	 */
	public boolean drawing;
	public volatile boolean running;
	/**
	 * Vertical pixel shift that centres the 364-unit layout on the surface; it is also static.
	 */
	public static int offsetY = 0;

	/**
	 * Both constructors only build empty sprites and state; nothing is drawn until configure and
	 * the downloads finish.
	 */
	public GetChipDiagView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		this.initViews();
	}

	public GetChipDiagView(final Context context,
		final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		this.initViews();
	}

	public static double getScale() {
		return scale;
	}

	public static int getOffsetY() {
		return offsetY;
	}

	// Opening animation; when it finishes the looping sub-animations are started.
	public final void stepMainState() {

		// Each call is one frame. State 0 sets full-size bounds. State 1 shrinks the overlay over
		// 3 frames and then plays the sound. State 2 bounces the overlay and reveals the ring,
		// button and label. State 3 waits 5 frames, then starts the looping machines. State 4
		// stays idle.
		int state = this.mainState.first;
		int count = this.mainState.second + 1;

		int offX = 0;
		int offY = 0;

		switch (state) {
		case 0:
			offX = 0;
			offY = 0;

			this.backdrop.setFrame(0);
			this.backdrop.setBounds(offX, offY, 256, 364);

			this.overlay.setFrame(0);
			this.overlay.setBounds(0, 43, 256, 248);

			state++;
			count = 0;
			break;
		case 1:

			// Setting count to 0 when leaving state 0 makes this branch first see count 1.
			if (3 <= count) {

				if (this.track != null) {

					AudioManager audioMan =
						(AudioManager)this.getContext().getSystemService(
							Context.AUDIO_SERVICE);
					// The track volume follows the music stream; for example, 5 of a maximum of 15
					// gives 0.333 on both channels.
					float volume = (float)audioMan.
						getStreamVolume(AudioManager.STREAM_MUSIC) /
						(float)audioMan.
							getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					this.track.setStereoVolume(volume, volume);
					this.track.play();
				}

				this.overlay.setBounds(64, 105, 128, 124);

				state++;
				count = 0;
			}
			else {

				// At count 1 the rate is 1/3, giving bounds (21, 64, 213, 207). At count 3 the
				// overlay settles at (64, 105, 128, 124).
				double rate = (double)((double)count / 3.0);

				offX = 0;
				offY = 43;
				this.overlay.setBounds(
					offX + (int)Math.round(64 * rate),
					offY + (int)Math.round(62 * rate),
					256 - (int)Math.round(128 * rate),
					248 - (int)Math.round(124 * rate));
			}
			break;
		case 2:

			// Counts 1 to 3 move the overlay 3 units up, down and up again; count 4 settles it and
			// shows the ring, button and label.
			switch (count) {
			case 1:
				this.overlay.setBounds(64, 102, 128, 124);
				break;
			case 2:
				this.overlay.setBounds(64, 105, 128, 124);
				break;
			case 3:
				this.overlay.setBounds(64, 102, 128, 124);
				break;
			default:
				this.overlay.setBounds(64, 105, 128, 124);

				state++;

				this.ring.setFrame(0);
				this.ring.setBounds(50, 62, 156, 59);

				this.button.setFrame(0);
				this.button.setBounds(79, 249, 98, 25);
				this.label.setText(this.dialogText);
				this.label.position(128, 239);

				count = 0;

				break;
			}

			break;
		case 3:

			if (5 <= count) {

				count = 0;

				// Setting first to 1 starts each looping machine on the next frame, since run
				// steps them after this method.
				this.ringState.first = 1;
				this.ringState.second = 0;
				this.overlayState.first = 1;
				this.overlayState.second = 0;
				this.needleState.first = 1;
				this.needleState.second = 0;
				this.chipState.first = 1;
				this.chipState.second = 0;

				state++;
			}
			break;
		default:
			break;
		}

		this.mainState.first = state;
		this.mainState.second = count;
	}

	public final void stepRingState() {

		// Pulses the ring between two sizes every 3 frames. For sizes other than SMALL, backdrop
		// frames 1 and 2 swap in step with it; those sizes load three backdrop frames.
		int state = this.ringState.first;
		int count = this.ringState.second + 1;

		switch (state) {
		case 1:
			this.ring.setBounds(45, 59, 166, 65);
			if ((DialogSize.MIDDLE == this.dialogSize) ||
				(DialogSize.LARGE == this.dialogSize) ||
				(DialogSize.SPECIAL == this.dialogSize)) {
				this.backdrop.setFrame(1);
			}
			state++;
			count = 0;
			break;
		case 2:

			// The state flips on the same frame that count reaches 3, and the new bounds apply at
			// once.
			state += (3 <= count) ? 1 : 0;
			if (3 > count) {
				break;
			}
			count = 0;
			this.ring.setBounds(50, 62, 156, 59);
			if ((DialogSize.MIDDLE == this.dialogSize) ||
				(DialogSize.LARGE == this.dialogSize) ||
				(DialogSize.SPECIAL == this.dialogSize)) {
				this.backdrop.setFrame(2);
			}
			break;
		case 3:

			state += (3 <= count) ? -1 : 0;
			if (3 > count) {
				break;
			}
			count = 0;
			this.ring.setBounds(45, 59, 166, 65);
			if ((DialogSize.MIDDLE == this.dialogSize) ||
				(DialogSize.LARGE == this.dialogSize) ||
				(DialogSize.SPECIAL == this.dialogSize)) {
				this.backdrop.setFrame(1);
			}
			break;
		default:
			break;
		}

		this.ringState.first = state;
		this.ringState.second = count;
	}

	public final void stepOverlayState() {

		// Waits 30 frames, then bounces the overlay over 4 frames and returns to waiting, so one
		// cycle is 34 frames.
		int state = this.overlayState.first;
		int count = this.overlayState.second + 1;

		switch (state) {
		case 1:

			state += (30 <= count) ? 1 : 0;
			if (30 <= count) {
				count = 0;
			}
			break;
		case 2:
			switch (count) {
			case 1:
				this.overlay.setBounds(64, 102, 128, 124);
				break;
			case 2:
				this.overlay.setBounds(64, 105, 128, 124);
				break;
			case 3:
				this.overlay.setBounds(64, 102, 128, 124);
				break;
			default:
				this.overlay.setBounds(64, 105, 128, 124);

				state = 1;
				count = 0;

				break;
			}
			break;
		default:
			break;
		}

	   this.overlayState.first = state;
	   this.overlayState.second = count;
	}

	public final void stepChipState() {

		// A SMALL dialog sets the state to 0, so the chips never get bounds and stay undrawn. The
		// other sizes place each chip as a 34 × 32 box, then swap between chip_bg and
		// chip_bg_foreground every 2 frames.
		int state = this.chipState.first;
		int count = this.chipState.second + 1;

		switch (state) {
		case 1:
			if (DialogSize.MIDDLE == this.dialogSize ||
				DialogSize.LARGE == this.dialogSize ||
				DialogSize.SPECIAL == this.dialogSize) {

				for (int index = 0; index < this.chips.length; ++index) {

					int offX = -34;
					int offY = -32;

					switch (index) {
					case 0:
						offX = 32;
						offY = 43;
						break;
					case 1:
						offX = 31;
						offY = 196;
						break;
					case 2:
						offX = 40;
						offY = 260;
						break;
					case 3:
						offX = 195;
						offY = 55;
						break;
					case 4:
						offX = 203;
						offY = 113;
						break;
					case 5:
						offX = 199;
						offY = 229;
						break;
					case 6:
						offX = 178;
						offY = 287;
						break;
					default:
						break;
					}

					// The index selects a fixed layout point; all seven use the same size.
					this.chips[index].setFrame(0);
					this.chips[index].setBounds(offX, offY, 34, 32);
				}

				state++;
				count = 0;
			}
			else {

				state = 0;
			}
			break;
		case 2:

			state += (2 <= count) ? 1 : 0;
			if (2 <= count) {

				for (int index = 0; index < this.chips.length; ++index) {

					this.chips[index].setFrame(1);
				}

				count = 0;
			}

			break;
		case 3:

			state += (2 <= count) ? -1 : 0;
			if (2 <= count) {

				for (int index = 0; index < this.chips.length; ++index) {

					this.chips[index].setFrame(0);
				}

				count = 0;
			}

			break;
		default:
			break;
		}

		this.chipState.first = state;
		this.chipState.second = count;
	}

	public final void stepNeedleState() {

		// SMALL sets the state to 0, so the needle is never drawn; the other sizes load a needle
		// frame and spin it.
		int state = this.needleState.first;
		int count = this.needleState.second + 1;

		switch (state) {
		case 1:

			if (DialogSize.MIDDLE == this.dialogSize ||
				DialogSize.LARGE == this.dialogSize ||
				DialogSize.SPECIAL == this.dialogSize) {

				this.needle.setFrame(0);
				this.needle.setBounds(28, 75, 200, 200);
				this.needle.setRotation(0);

				state++;
				count = 0;
			}
			else {


				state = 0;
			}

			break;
		case 2:

			// One full turn every 300 frames.
			if (300 > count) {

				this.needle.setRotation(360.0f * (float)count /
					(float)300);
			}
			else {

				this.needle.setRotation(0);
				count = 0;
			}

			break;
		default:
			break;
		}

		this.needleState.first = state;
		this.needleState.second = count;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		int posX = (int)event.getX();
		int posY = (int)event.getY();

		// ACTION_MASK removes the pointer index bits. Only a finger-down inside the scaled button
		// rectangle stops playback.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
		case MotionEvent.ACTION_DOWN:

			if (this.button.hitTest(posX, posY)) {
				this.stopRunning();
			}
			break;
		default:
			break;
		}

		return super.onTouchEvent(event);
	}

	public void stopRunning() {

		// Does nothing when not running. Otherwise the loop ends after its current frame and run
		// does the cleanup.
		if (this.running) {

			this.running = false;
			this.drawing = false;
		}
	}
	public final void initViews() {
		this.handler = new Handler();
		this.thread = null;

		this.holder = null;
		// A TRANSLUCENT format, with the per-frame CLEAR and setZOrderOnTop in configure, lets
		// views behind the surface show through where nothing is drawn.
		SurfaceHolder holder = this.getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.TRANSLUCENT);

		this.backdrop = new Sprite();
		this.ring = new Sprite();
		this.overlay = new Sprite();
		this.needle = new Sprite();
		this.button = new Sprite();
		this.chips = new Sprite[7];
		for (int index = 0; index < this.chips.length; ++index) {

			this.chips[index] = new Sprite();
		}
		this.label = new TextLabel();

		this.mainState = new Tally();
		this.ringState = new Tally();
		this.chipState = new Tally();
		this.overlayState = new Tally();
		this.needleState = new Tally();

		this.track = null;

		this.drawing = false;
		this.running = false;
	}

	/**
	 * Set by configure and cleared by notifyFinished before it is called.
	 */
	public DismissListener callback;
	public final void notifyFinished() {

		if (this.callback != null) {

			// onDone runs on the handler's thread, not the render thread. Clearing the field
			// before the call means a later notifyFinished does not post a call to that listener
			// again.
			this.handler.post(new Runnable() {

				@Override
				public void run() {

					DismissListener callback = GetChipDiagView.this.callback;
					GetChipDiagView.this.callback = null;

					callback.onDone();
				}
			});
		}
	}

	/**
	 * Used when a download fails before the thread starts; running is then false and this
	 * releases the decoded bitmaps and notifies.
	 */
	public final void finishPlayback() {

		// Unlike the end of run, this neither stops the track nor cancels the loader.
		this.stopRunning();

		this.backdrop.release();
		this.ring.release();
		this.overlay.release();
		this.needle.release();
		this.button.release();
		for (int index = 0; index < this.chips.length; ++index) {

			this.chips[index].release();
		}
		this.label.setText(null);

		this.notifyFinished();
	}

	@Override
	public void run() {

		// The machines are stepped before drawing, so each frame shows the newest bounds. The
		// render thread drives all animation; the only timing is this loop and its sleep.
		while (this.running) {



			this.stepMainState();
			this.stepRingState();
			this.stepOverlayState();
			this.stepNeedleState();
			this.stepChipState();

			// The field is copied to a local because surfaceDestroyed can set it to null on the UI
			// thread during the frame.
			SurfaceHolder holder = this.holder;
			if (holder != null) {

				// lockCanvas can return null, for example when the surface is not ready; that
				// frame is then skipped and no unlock is needed.
				Canvas canvas = holder.lockCanvas();

				if (canvas != null) {

					// The canvas is wiped to fully transparent so the previous frame does not show
					// through.
					canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

					if (this.drawing) {
						Paint paint = new Paint();
						paint.setAntiAlias(false);

						// Paint order sets stacking: backdrop at the bottom, then needle, label,
						// button, chips and ring, with the overlay on top.
						this.backdrop.draw(canvas, paint);
						this.needle.drawRotated(canvas, paint);
						this.label.draw(canvas);
						this.button.draw(canvas, paint);
						for (int index = 0; index < this.chips.length;
							++index) {
							this.chips[index].draw(canvas, paint);
						}
						this.ring.draw(canvas, paint);
						this.overlay.draw(canvas, paint);
					}

					holder.unlockCanvasAndPost(canvas);
				}
			}

			try {
				// About 30 frames per second, plus the time spent stepping and drawing.
				Thread.sleep(33);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}


		// Cleanup runs on the render thread once running is false.
		this.drawing = false;

		this.thread = null;

		if (this.loader != null) {
			this.loader.cancel();
			this.loader = null;
		}

		this.backdrop.release();
		this.ring.release();
		this.overlay.release();
		this.needle.release();
		this.button.release();
		for (int index = 0; index < this.chips.length; ++index) {

			this.chips[index].release();
		}
		this.label.setText(null);

		// stop comes before release, and the field is cleared so a later configure starts without
		// a track.
		if (this.track != null) {
			this.track.stop();
			this.track.release();
			this.track = null;
		}

		this.notifyFinished();
	}

	public boolean configure(final SafeJsonObject params,
		final DismissListener callback) {
		// A missing object or a missing or empty image URL returns false before any state changes
		// or a callback is stored.
		if (params == null) {
			return false;
		}
		try {
			String titleImage = params.optString("title_image");
			if ((titleImage == null) || (titleImage.length() <= 0)) {
				return false;
			}
			String chipImage = params.optString("chip_image");
			if ((chipImage == null) || (chipImage.length() <= 0)) {
				return false;
			}
			// The sound is optional; an empty string becomes null so the download chain skips
			// loadSound.
			this.soundPath = params.optString("sound");
			if ((this.soundPath != null)
					&& (this.soundPath.length() <= 0)) {
				this.soundPath = null;
			}
			this.stopRunning();
			this.callback = callback;
			this.titleImage = titleImage;
			this.chipImage = chipImage;
			this.dialogText = params.optString("dialog_text");
			// A non-numeric dialog_type throws. The catch then posts the listener after 300 ms and
			// returns false. A number out of range falls back to SMALL.
			int dialogType = Integer.parseInt(
				params.optString("dialog_type", "0"));
			if (DialogSize.isValid(dialogType)) {
				this.dialogSize = DialogSize.fromOrdinal(dialogType);
			}
			else {
				this.dialogSize = DialogSize.SMALL;
			}
			this.mainState.reset();
			this.ringState.reset();
			this.chipState.reset();
			this.overlayState.reset();
			this.needleState.reset();
			this.setZOrderOnTop(true);
			Resources res = this.getResources();
			Bitmap chip = null;
			// The three sizes that pulse their backdrop load three frames each, matching the
			// frames 0 to 2 used by stepRingState. SMALL loads one frame and no needle or chip
			// bitmaps.
			switch (this.dialogSize) {
			case LARGE:
				this.backdrop.addFrame(
					BitmapFactory.decodeResource(res,
						R.drawable.large_dialog_bg0));
				this.backdrop.addFrame(
					BitmapFactory.decodeResource(res,
						R.drawable.large_dialog_bg1));
				this.backdrop.addFrame(
					BitmapFactory.decodeResource(res,
						R.drawable.large_dialog_bg2));
				this.needle.addFrame(
					BitmapFactory.decodeResource(res,
						R.drawable.large_needle));
				chip = BitmapFactory.decodeResource(res,
					R.drawable.chip_bg);
				break;
			case SPECIAL:
				this.backdrop.addFrame(
					BitmapFactory.decodeResource(res,
						R.drawable.special_dialog_bg0));
				this.backdrop.addFrame(
					BitmapFactory.decodeResource(res,
						R.drawable.special_dialog_bg1));
				this.backdrop.addFrame(
					BitmapFactory.decodeResource(res,
						R.drawable.special_dialog_bg2));
				this.needle.addFrame(
					BitmapFactory.decodeResource(res,
						R.drawable.large_needle));
				chip = BitmapFactory.decodeResource(res,
					R.drawable.chip_bg);
				break;
			case MIDDLE:
				this.backdrop.addFrame(
					BitmapFactory.decodeResource(res,
						R.drawable.middle_dialog_bg0));
				this.backdrop.addFrame(
					BitmapFactory.decodeResource(res,
						R.drawable.middle_dialog_bg1));
				this.backdrop.addFrame(
					BitmapFactory.decodeResource(res,
						R.drawable.middle_dialog_bg2));
				this.needle.addFrame(
					BitmapFactory.decodeResource(res,
						R.drawable.middle_needle));
				chip = BitmapFactory.decodeResource(res,
					R.drawable.chip_bg);
				break;
			default:
				this.backdrop.addFrame(
					BitmapFactory.decodeResource(res,
						R.drawable.small_dialog_bg));
				break;
			}
			// A null chip, from SMALL or a failed decode, leaves every chip sprite empty. A null
			// foreground is dropped by addFrame, so the frame swap has nothing to switch to.
			if (chip != null) {
				Bitmap overlay = BitmapFactory.decodeResource(res,
					R.drawable.chip_bg_foreground);
				for (int index = 0; index < this.chips.length; ++index) {
					this.chips[index].addFrame(chip);
					this.chips[index].addFrame(overlay);
				}
			}
			this.button.addFrame(
				BitmapFactory.decodeResource(res,
					R.drawable.finish_btn));
			// Starts the download chain. true means only that it started, not that the downloads
			// worked.
			this.loadTitleImage();
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();

			this.stopRunning();

			this.handler.postDelayed(new Runnable() {

				@Override
				public void run() {

					if (GetChipDiagView.this.callback != null) {

						GetChipDiagView.this.callback.onDone();
					}
				}
			}, 300);
		}
		return false;
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format,
		final int width, final int height) {

		// For example, a width of 1080 gives a scale of 4.21875 and a layout height of
		// round(1535.625) = 1536. A height of 1920 then leaves 384, so offsetY is 192. A shorter
		// surface gives a negative offset.
		scale = (double)width / 256.0f;

		int defHeight = (int)Math.round(364.0f * scale);

		// Centre the 256x364 layout vertically.
		int space = height - defHeight;
		if (space != 0) {

			offsetY = space / 2;
		}
		else {

			offsetY = 0;
		}

		Paint paint = new Paint();
		// 10 layout units; 42 pixels at scale 4.21875.
		paint.setTextSize(Math.round(10 * scale));
		paint.setColor(Color.BLACK);
		this.label.setPaint(paint);
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {

		this.holder = holder;
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {

		this.holder = null;
	}

	/**
	 * The flags are set before start so the new thread's loop runs at once. Called from each end
	 * of the download chain.
	 */
	public final void startThread() {

		this.drawing = true;
		this.running = true;
		this.thread = new Thread(this);
		this.thread.start();
	}

	public final void loadSound() {

		// Last link in the chain. Whether it succeeds or fails, the thread starts, so a bad sound
		// never blocks the dialog.
		this.loader = new SignedHttpTask(this.handler);
		this.loader.setUrl(this.soundPath);
		this.loader.setCallback(new SignedHttpTask.ResponseCallback(null) {

			@Override
			public void handleResponse(final byte[] response) {

				GetChipDiagView.this.loader = null;

				if (response != null) {

					try {

						WavHeader header = new WavHeader(response);
						// Channels equal to 1 mean mono and anything else stereo; 8 bits mean
						// 8-bit PCM and anything else 16-bit. The buffer is sized to the whole
						// clip because MODE_STATIC needs all data written before play.
						GetChipDiagView.this.track = new AudioTrack(
							AudioManager.STREAM_MUSIC, header.sampleRate,
							header.channels == 1 ?
								AudioFormat.CHANNEL_OUT_MONO :
								AudioFormat.CHANNEL_OUT_STEREO,
							header.bitsPerSample == 8 ?
								AudioFormat.ENCODING_PCM_8BIT :
								AudioFormat.ENCODING_PCM_16BIT,
							header.data.length, AudioTrack.MODE_STATIC);
						GetChipDiagView.this.track.write(
							header.data, 0, header.data.length);
					}
					catch (Exception e) {
						e.printStackTrace();

						// Any parse or audio failure leaves no track, and stepMainState then skips
						// playback.
						GetChipDiagView.this.track = null;
					}
				}

				GetChipDiagView.this.startThread();
			}

			@Override
			public void onError() {
				GetChipDiagView.this.loader = null;
				GetChipDiagView.this.track = null;
				GetChipDiagView.this.startThread();
			}

			@Override
			public void onCancel() {
			}
		});
		this.loader.execute(true);
	}

	public final void loadOverlayImage() {

		// Second link in the chain. The downloaded chip image becomes overlay frame 0; if it fails
		// to decode, the overlay stays empty and undrawn.
		this.loader = new SignedHttpTask(this.handler);
		this.loader.setUrl(this.chipImage);
		this.loader.setCallback(new SignedHttpTask.ResponseCallback(null) {

			@Override
			public void handleResponse(final byte[] response) {

				GetChipDiagView.this.loader = null;

				if (response != null) {

					GetChipDiagView.this.overlay.addFrame(
						BitmapFactory.decodeByteArray(response, 0,
							response.length));
				}

				if (GetChipDiagView.this.soundPath != null) {
					GetChipDiagView.this.loadSound();
				}
				else {
					GetChipDiagView.this.startThread();
				}
			}

			@Override
			public void onError() {
				GetChipDiagView.this.loader = null;
				// A failed download ends playback before any thread starts.
				GetChipDiagView.this.finishPlayback();
			}

			@Override
			public void onCancel() {
			}
		});
		this.loader.execute(true);
	}

	public final void loadTitleImage() {

		// First link in the chain. The title image becomes the ring's only frame, which the ring
		// machine shows at frame 0.
		this.loader = new SignedHttpTask(this.handler);
		this.loader.setUrl(this.titleImage);
		this.loader.setCallback(new SignedHttpTask.ResponseCallback(null) {

			@Override
			public void handleResponse(final byte[] response) {

				GetChipDiagView.this.loader = null;

				if (response != null) {

					GetChipDiagView.this.ring.addFrame(
						BitmapFactory.decodeByteArray(response, 0,
							response.length));
				}

				GetChipDiagView.this.loadOverlayImage();
			}

			@Override
			public void onError() {
				GetChipDiagView.this.loader = null;
				GetChipDiagView.this.finishPlayback();
			}

			@Override
			public void onCancel() {
			}
		});
		this.loader.execute(true);
	}
}
