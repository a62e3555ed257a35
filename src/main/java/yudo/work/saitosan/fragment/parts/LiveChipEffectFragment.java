/*
 * Plays a queue of chip bitmaps one after another as a short flash effect. enqueueFrame appends a
 * bitmap and starts playback only when the queue had been empty; otherwise the running sequence
 * reaches it later. showCurrentFrame is a step machine on frameIndex. Step 1 sizes and scales in
 * the head bitmap, and steps 2 to 8 toggle a margin view on timed handler callbacks. The step
 * after 8 removes the head bitmap and restarts at 1 if more bitmaps wait. Each animation end and
 * each scheduled callback advances frameIndex and calls showCurrentFrame again.
 */
package yudo.work.saitosan.fragment.parts;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import app.fragment.live.UserActionFragment;

import java.util.ArrayList;

import yudo.work.saitosan.R;

public class LiveChipEffectFragment extends UserActionFragment implements Animation.AnimationListener {

    /**
     * Bitmaps waiting to play; index 0 is the one on screen. The list is created in onCreateView,
     * so enqueueFrame needs the view to exist first.
     */
    public ArrayList<Bitmap> frameQueue;
    /**
     * Current step of the sequence for the head bitmap; 1 starts it, and any value above 8
     * finishes it.
     */
    public int frameIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_chip_effect, container, false);

        this.frameQueue = new ArrayList<Bitmap>();
        this.frameIndex = 0;

        return view;
    }

    public void enqueueFrame(Bitmap bm) {

        synchronized (this.frameQueue) {
            this.frameQueue.add(bm);
        }

        int length = this.frameQueue.size();
        // A size of 1 means this bitmap is the only one, so nothing is playing and the sequence
        // starts. Larger queues are picked up when the current bitmap finishes.
        if (1 >= length) {
            this.frameIndex = 1;
            showCurrentFrame();
        }
    }

    public final void showCurrentFrame() {
        View rootView = getView();
        // Without a view the sequence stops here, and frameIndex stays where it is.
        if (rootView == null) {
            return;
        }

        Animation animation = null;
        ImageView imageView = rootView.findViewById(R.id.Image_ChipEffect);
        View marginView = rootView.findViewById(R.id.View_ChipEffectMargin);

        switch (this.frameIndex) {
            case 1: {
                Bitmap bm = this.frameQueue.get(0);
                {
                    // Half the bitmap size, scaled by screen density; for example, 200 by 100 at
                    // density 2.0 gives a 200 by 100 pixel view.
                    float ratio = 0.5F;
                    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                    float screenRatio = app.getScreenDensity();
                    layoutParams.width = Math.round(bm.getWidth() * screenRatio * ratio);
                    layoutParams.height = Math.round(bm.getHeight() * screenRatio * ratio);
                }
                // Step 1 advances through onAnimationEnd rather than a handler delay.
                animation = createScaleAnimation();
                imageView.setImageBitmap(bm);
                imageView.setVisibility(View.VISIBLE);
                marginView.setVisibility(View.GONE);
                break;
            }

            case 2: {
                // Each later step sets the margin now and then waits before the next step. Steps 2
                // to 8 take 50, 500, 50, 50, 50, 1000 and 50 ms; with the 50 ms scale, one bitmap
                // lasts about 1.8 seconds.
                scheduleFrame(50L);
                marginView.setVisibility(View.VISIBLE);
                break;
            }
            case 3: {
                scheduleFrame(500L);
                marginView.setVisibility(View.GONE);
                break;
            }
            case 4: {
                scheduleFrame(50L);
                marginView.setVisibility(View.VISIBLE);
                break;
            }

            case 5: {
                scheduleFrame(50L);
                marginView.setVisibility(View.GONE);
                break;
            }

            case 6: {
                scheduleFrame(50L);
                marginView.setVisibility(View.VISIBLE);
                break;
            }

            case 7: {
                scheduleFrame(1000L);
                marginView.setVisibility(View.GONE);
                break;
            }

            case 8: {
                scheduleFrame(50L);
                // The image hides for a last 50 ms gap before the head bitmap is dropped.
                imageView.setVisibility(View.GONE);
                break;
            }



            // The finished bitmap is removed, and the next one, if any, starts at step 1 at once.
            default: {
                marginView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                synchronized (this.frameQueue) {
                    this.frameQueue.remove(0);
                }

                int size = this.frameQueue.size();
                if (size > 0) {
                    this.frameIndex = 1;
                    showCurrentFrame();
                }
            }
        }

        if (animation != null) {
            animation.setAnimationListener(this);
            rootView.findViewById(R.id.Image_ChipEffect).startAnimation(animation);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Makes the image visible as the scale animation begins.
        getView().findViewById(R.id.Image_ChipEffect).setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        this.frameIndex++;
        showCurrentFrame();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    public final void scheduleFrame(long delay) {
        // Runs on the fragment's handler, so the step advances on that handler's thread after the
        // delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                frameIndex++;
                showCurrentFrame();
            }
        }, delay);
    }

    public final Animation createScaleAnimation() {
        // Shrinks from 105 percent to full size about the top-left corner, the default pivot, over
        // the 50 ms set on the set, and holds the final size.
        Animation anim1 = new ScaleAnimation(1.05f, 1.0f, 1.05f, 1.0f);
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(anim1);
        animSet.setDuration(50);
        animSet.setFillAfter(true);
        animSet.setFillEnabled(true);

        return animSet;
    }
}
