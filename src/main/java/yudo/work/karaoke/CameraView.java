/*
 * Shows a legacy android.hardware.Camera preview in a SurfaceView and passes NV21 frames to a
 * CameraListener. Surface callbacks set surfaceReady and, when cameraEnabled, open the current
 * camera. openCamera works out display and output rotation, picks a preview size through
 * chooseBestPreviewSize and allocates three frame buffers. startPreview or startCamera then
 * register previewCallback and queue a buffer. The camera fills only queued buffers, so the flow
 * of frames depends on calls to addNextCallbackBuffer. The listener must be set before the surface
 * is created, because openCamera reports each attempt on a ready surface through it.
 */
package yudo.work.karaoke;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import app.log2.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("NewApi")
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    // Interface
    public interface CameraListener {
        void onCameraOpened(boolean result, int cameraIndex);
        void onFrameData(byte[] frame);
    }

    public CameraListener listener;

    // display
    public int displayOrientation;
    /**
     * Screen rotation in degrees (0, 90, 180 or 270), read once in init from the default display.
     */
    public int displayRotation;
    public boolean surfaceReady;
    // camera
    public Camera camera;
    public int cameraCount;
    /**
     * -1 means no camera has been chosen yet; openCurrentCamera then falls back to
     * defaultCameraIndex.
     */
    public int currentCameraIndex = -1;
    public boolean cameraEnabled = true;
    /**
     * Set by switchCamera; previewCallback drops the next frame it receives and clears the flag.
     */
    public boolean cameraSwitching;
    public int defaultCameraIndex = 0;
    // camera preview
    public int requestedWidth;
    /**
     * Both requested sizes stay 0 until setPreviewSize is called, and with 0x0
     * chooseBestPreviewSize picks the smallest supported size.
     */
    public int requestedHeight;
    public int outputWidth;
    public int outputHeight;
    /**
     * Frame rotation in degrees, computed in openCamera and read through
     * getOutputImageOrientation.
     */
    public int outputOrientation;
    // camera image
    public byte[] currentImageData;
    // thread
    public Thread frameThread;
    public int bufferIndex;
    /**
     * Three buffers, each sized for one NV21 frame of outputWidth by outputHeight; bufferIndex
     * picks the next one to queue.
     */
    public byte[][] callbackBuffers;
    public final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @SuppressWarnings("deprecation")
        public void onPreviewFrame(byte[] data, Camera camera) {
            // While switching, the frame is dropped and the next buffer in rotation is queued, so
            // the camera still has one to fill.
            if (cameraSwitching) {
                cameraSwitching = false;
                addNextCallbackBuffer();
                return;
            }

            currentImageData = data;
            // listener must be non-null by the time frames arrive.
            listener.onFrameData(currentImageData);
        }
    };

    public CameraView(Context context) {
        super(context);
        init();
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CameraView(Activity activity, CameraListener listener) {
        super(activity);
        init();

        this.listener = listener;
    }

    /**
     * Queues callbackBuffers in the order 0, 1, 2, 0 and so on, and each call allows one more
     * frame. A camera that openCamera leaves non-null always has buffers allocated.
     */
    public void addNextCallbackBuffer() {
        if (camera != null) {
            camera.addCallbackBuffer(callbackBuffers[bufferIndex]);
            bufferIndex = (bufferIndex + 1) % 3;
        }
    }

    public final boolean openCurrentCamera() {
        if (!surfaceReady) return false;

        try {
            // No camera chosen yet (index -1), so start from defaultCameraIndex.
            if (currentCameraIndex < 0)
                currentCameraIndex = defaultCameraIndex;
            return openCamera(getHolder(), currentCameraIndex);
        } catch (Exception e) {
            // Any exception while opening is printed and reported as false.
            e.printStackTrace();
        }

        return false;
    }

    public int getCameraCount() {
        return this.cameraCount;
    }

    public int getCurrentCameraIndex() {
        return this.currentCameraIndex;
    }

    public byte[] getCurrentImageData() {
        return this.currentImageData;
    }

    public int getOutputImageHeight() {
        return this.outputHeight;
    }

    public int getOutputImageOrientation() {
        return this.outputOrientation;
    }

    public int getOutputImageWidth() {
        return this.outputWidth;
    }

    /**
     * Closes any open camera first, so a refused or failed open leaves none open. It returns false
     * without calling the listener when the surface isn't ready, and every later failure calls
     * onCameraOpened(false, index).
     */
    public final boolean openCamera(SurfaceHolder holder, int index) {
        closeCamera();
        if (!surfaceReady) return false;

        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            camera = Camera.open(index);
            Camera.getCameraInfo(index, info);
            {
                outputOrientation = info.orientation;
                Logger.debug("cameraInfo", "ori info :" + info.orientation);
                Logger.debug("cameraInfo", "deg :" + displayRotation);

                // Front camera: add the screen rotation, then invert for the mirrored view. For
                // example, sensor 270 with displayRotation 0 gives 270, then 90, and
                // outputOrientation becomes (180 + 90) % 360 = 270.
                if (Camera.CameraInfo.CAMERA_FACING_FRONT == info.facing) {
                    displayOrientation = (info.orientation + displayRotation) % 360;
                    displayOrientation = (360 - displayOrientation) % 360;
                    outputOrientation = 180;
                } else {// back-facing
                    // Back camera: subtract the screen rotation, adding 360 to keep the result
                    // non-negative. For example, sensor 90 with displayRotation 270 gives (90 -
                    // 270 + 360) % 360 = 180, and outputOrientation becomes 180.
                    displayOrientation = (info.orientation - displayRotation + 360) % 360;
                    outputOrientation = 0;
                }

                outputOrientation = (outputOrientation + displayOrientation) % 360;
                Logger.debug("cameraInfo", "ori image :" + outputOrientation);
                Logger.debug("cameraInfo", "ori disp :" + displayOrientation);
            }

        } catch (Exception e) {
            // Camera.open may have succeeded before getCameraInfo threw, so a non-null camera is
            // released here.
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }

        if (camera == null) {
            listener.onCameraOpened(false, index);
            return false;
        }

        Camera.Size sz = null;
        boolean ret = false;
        try {
            // A failure to rotate the preview is only printed, and opening continues.
            camera.setDisplayOrientation(displayOrientation);
        } catch (Exception e) {
            e.printStackTrace();
        }

        sz = chooseBestPreviewSize(info, requestedWidth, requestedHeight);
        // No supported size covers the request, so release the camera and report failure.
        if (sz == null) {
            camera.release();
            camera = null;
            listener.onCameraOpened(false, index);
            return false;
        }
        outputWidth = sz.width;
        outputHeight = sz.height;
        Logger.debug("params.setPreviewSize", "m_outputImageWidth : " + outputWidth
                + "  m_outputImageHeight: " + outputHeight);

        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(outputWidth, outputHeight);
        params.setPreviewFormat(ImageFormat.NV21);

        // recreate buffers
        int mBytesPerPixel = ImageFormat.getBitsPerPixel(params.getPreviewFormat());
        if (null != callbackBuffers)
            callbackBuffers = null;
        // The value holds bits per pixel (12 for NV21), hence the division by 8. For example,
        // 1280x720 gives 1280 * 720 * 12 / 8 = 1382400 bytes per buffer.
        callbackBuffers = new byte[3][(outputWidth * outputHeight * mBytesPerPixel / 8)];
        // Reset so the first buffer queued after reopening is buffer 0.
        bufferIndex = 0;

        Logger.debug("callbackBuffer", "width : " + outputWidth + " height : " + outputHeight + " bit : "
                + mBytesPerPixel);
        Logger.debug("callbackBuffer", "size : " + callbackBuffers[0].length);

        try {
            // Attaches the surface and applies size and format; if either throws, the camera is
            // released and the attempt is reported as failed.
            camera.setPreviewDisplay(holder);
            camera.setParameters(params);
            ret = true;
        } catch (Exception e) {
            camera.release();
            camera = null;
            ret = false;
        }
        listener.onCameraOpened(ret, index);
        return ret;
    }

    // Picks the supported preview size that covers the requested size with the least excess.
    public Camera.Size chooseBestPreviewSize(Camera.CameraInfo cameraInfo, int widthRequested,
                                             int heightRequested) {
        // Smallest excess seen so far; a size must beat it strictly, so on a tie the earlier,
        // smaller-area size is kept.
        int selectedSz = Integer.MAX_VALUE;
        Camera.Size result = null;
        try {
            Camera.Parameters params = camera.getParameters();

            int width = widthRequested;
            int height = heightRequested;
            // For a sensor at 90 or 270 degrees, the request is swapped before comparing; for
            // example, 720x1280 becomes 1280x720.
            if (cameraInfo.orientation == 90 || cameraInfo.orientation == 270) {
                int tmp = width;
                width = height;
                height = tmp;
            }

            // Called by reflection. Any exception here or later is printed, and whatever result
            // was chosen so far, possibly null, is returned.
            List<Camera.Size> szList = (List<Camera.Size>) Camera.Parameters.class.getMethod(
                    "getSupportedPreviewSizes").invoke(params);
            // Sorting by ascending area means that, among equal scores, the smaller size is met
            // first.
            Collections.sort(szList, new Comparator<Camera.Size>() {
                public int compare(final Camera.Size a, final Camera.Size b) {
                    return a.width * a.height - b.width * b.height;
                }
            });

            for (Camera.Size sz : szList) {
                int w = sz.width, h = sz.height;
                Logger.debug("camerasize", "w : " + w + " h : " + h + "  need: " + width + ":" + height);

                if ((w >= width) && (h >= height)) {
                    // The score is the product of both overshoots, so it is 0 whenever either side
                    // matches exactly. For a 1280x720 need, 1280x720 and 1280x960 both score 0 and
                    // the smaller one wins, while 1920x1080 scores 640 * 360 = 230400.
                    int sz0 = ((w - width) * (h - height));

                    if (sz0 < selectedSz) {
                        Logger.debug("camerasize > select", "w : " + w + " h : " + h + "  need: " + width
                                + ":" + height);
                        selectedSz = sz0;
                        result = sz;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Called from every constructor: registers this view for surface callbacks, counts cameras and
     * records the screen rotation used by the orientation math in openCamera. The rotation is not
     * read again afterwards.
     */
    public final void init() {
        cameraSwitching = false;
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        cameraCount = Camera.getNumberOfCameras();
        currentCameraIndex = -1;

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int screenRotation = wm.getDefaultDisplay().getRotation();
        switch (screenRotation) {
            // Rotation values other than the four listed share this case and map to 0 degrees.
            case Surface.ROTATION_0:
            default:
                displayRotation = 0;
                break;
            case Surface.ROTATION_90:
                displayRotation = 90;
                break;
            case Surface.ROTATION_180:
                displayRotation = 180;
                break;
            case Surface.ROTATION_270:
                displayRotation = 270;
                break;
        }
    }

    public void release() {
        closeCamera();
    }

    /**
     * Only stores the request. An open camera keeps its current preview size and just restarts the
     * preview, so the new size takes effect at the next openCamera.
     */
    public void setPreviewSize(int width, int height) {
        requestedWidth = width;
        requestedHeight = height;

        if (camera != null) {
            try {
                camera.stopPreview();
                camera.setDisplayOrientation(displayOrientation);
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint({"NewApi", "NewApi", "NewApi"})
    public void startPreview() {
        if (camera != null) {
            camera.startPreview();
            // The callback is registered and one buffer queued, so the first frame has a buffer to
            // land in.
            camera.setPreviewCallbackWithBuffer(previewCallback);
            addNextCallbackBuffer();
        }
    }

    public void stopPreview() {
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared so getCurrentImageData returns null while the preview is stopped.
            currentImageData = null;
        }
    }

    public void startCamera() {
        // Opening neither starts the preview nor registers the callback; only an already open
        // camera is restarted here.
        if (camera == null) {
            openCurrentCamera();
        } else {
            camera.setPreviewCallbackWithBuffer(previewCallback);
            camera.startPreview();
            addNextCallbackBuffer();
        }
    }

    public void setEnableCamera(boolean enable) {
        // cameraEnabled also decides whether surfaceCreated opens the camera automatically.
        cameraEnabled = enable;
        if (enable)
            startCamera();
        else
            stopPreview();
    }

    public final boolean resumePreview() {
        // Returns false only when there is no camera; a startPreview that throws releases the
        // camera.
        if (camera == null) return false;

        try {
            camera.startPreview();
        } catch (Exception e) {
            camera.release();
            camera = null;
        }

        return true;
    }

    public void switchCamera() {
        // Needs more than one camera and one already open. The index wraps: with 2 cameras, index
        // 1 goes to 2 and then back to 0.
        if (cameraCount > 1 && camera != null) {
            cameraSwitching = true;

            currentCameraIndex++;
            if (currentCameraIndex >= cameraCount)
                currentCameraIndex = 0;

            closeCamera();

            // openCamera does not register previewCallback, so cameraSwitching stays set until
            // frames reach the callback again through startPreview or startCamera.
            openCamera(getHolder(), currentCameraIndex);
            resumePreview();
        }
    }

    public void setListener(CameraListener listener) {
        this.listener = listener;
    }

    /**
     * Stops frame delivery and waits for frameThread to end, but leaves the camera open;
     * closeCamera or release frees it.
     */
    public void shutdown() {
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        currentImageData = null;

        if (frameThread != null) {
            try {
                frameThread.join();
            } catch (Exception e) {
                // If join is interrupted, the thread is stopped by force.
                frameThread.stop();
            }
            frameThread = null;
        }
        System.gc();
    }

    @SuppressLint("NewApi")
    public final void closeCamera() {
        if (camera != null) {
            try {
                // The callback is cleared first, so no frame reaches previewCallback while the
                // camera is stopped and released.
                camera.setPreviewCallbackWithBuffer(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Surface size changes are ignored; the preview size comes only from requestedWidth and
     * requestedHeight.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    /**
     * Opening here needs the listener set; the preview itself still needs startPreview or
     * startCamera.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (cameraEnabled) openCurrentCamera();
    }

    /**
     * With surfaceReady false, open attempts return false until the surface is created again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        try {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
