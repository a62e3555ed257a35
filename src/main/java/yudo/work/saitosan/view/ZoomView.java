package yudo.work.saitosan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Container that zooms and pans its children with a pinch and a one-finger drag. Gestures are
 * taken only while zoom is enabled; otherwise touches go to the children as usual. The zoom runs
 * from 1 (the children at their own size) up to the maximum zoom.
 */
public class ZoomView extends FrameLayout {

    public interface ZoomListener {
        /** The zoom changed during a pinch; center is the pinch focus in this view. */
        void onZoomChanged(float value, float centerX, float centerY);

        /** A pinch ended at this zoom. */
        void onZoomEnd(float value, float centerX, float centerY);
    }

    private final ScaleGestureDetector scaleDetector;
    private ZoomListener listener;
    private boolean enableZoom;
    private float maxZoom = 1.0f;
    private float zoom = 1.0f;
    private float translateX;
    private float translateY;
    private float lastX;
    private float lastY;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public ZoomView(Context context) {
        this(context, null);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                float newZoom = Math.max(1.0f, Math.min(zoom * detector.getScaleFactor(), maxZoom));
                // The point under the focus stays under it.
                translateX = focusX - (focusX - translateX) * newZoom / zoom;
                translateY = focusY - (focusY - translateY) * newZoom / zoom;
                zoom = newZoom;
                applyTransform();
                if (listener != null) {
                    listener.onZoomChanged(zoom, focusX, focusY);
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (listener != null) {
                    listener.onZoomEnd(zoom, detector.getFocusX(), detector.getFocusY());
                }
            }
        });
    }

    public void setListner(ZoomListener listener) {
        this.listener = listener;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setEnableZoom(boolean enable) {
        enableZoom = enable;
    }

    public float getZoom() {
        return zoom;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return enableZoom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableZoom) {
            return false;
        }
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                if (index < 0) {
                    break;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                // A one-finger drag pans; during a pinch the scale listener moves the content.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    translateX += x - lastX;
                    translateY += y - lastY;
                    applyTransform();
                }
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                if (event.getPointerId(index) == activePointerId) {
                    // Another finger takes over the drag.
                    int newIndex = index == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastX = event.getX(newIndex);
                    lastY = event.getY(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    /**
     * Keeps the zoomed content covering this view and applies zoom and offset to every child.
     */
    private void applyTransform() {
        translateX = Math.min(0.0f, Math.max(translateX, getWidth() - getWidth() * zoom));
        translateY = Math.min(0.0f, Math.max(translateY, getHeight() - getHeight() * zoom));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The children's offset inside this view is scaled together with them.
            child.setPivotX(-child.getLeft());
            child.setPivotY(-child.getTop());
            child.setScaleX(zoom);
            child.setScaleY(zoom);
            child.setTranslationX(translateX);
            child.setTranslationY(translateY);
        }
    }
}
