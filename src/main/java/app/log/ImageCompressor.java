/*
 * Turns a camera YUV frame into JPEG bytes cropped to the target aspect ratio, rotated and scaled,
 * on a new background thread. compress copies the input into a CompressTask, whose worker Runnable
 * does the work. start2 stores the listener before it starts the thread, so the listener runs on
 * that worker thread, not the caller's. argbToYuv420 and bitmapToYuv420 convert the other way,
 * from pixels to a Y plane followed by interleaved V/U bytes.
 */
package app.log;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

public class ImageCompressor {

    public  static void compressAsync(byte[] data,
                               int format,
                               int rotation,
                               Size sourceSize,
                               Size targetSize, OnCompressedListener callback){
        ImageCompressor compressor = new ImageCompressor();
        compressor.compress(data,format,rotation,sourceSize,targetSize,callback);
    }
    public void compress(byte[] data,
                                int format,
                                int rotation,
                                Size sourceSize,
                                Size targetSize, OnCompressedListener callback){
new CompressTask(data,format,rotation,sourceSize,targetSize).start2(callback);
    }
       public interface OnCompressedListener{
           void onCompressed(byte[] yuv);
       }

    public class CompressTask {
        public byte[] data;
        public int format ;
        public int rotation ;
        public Size sourceSize;
        public Size targetSize;
        public OnCompressedListener callback;
        public int quality = 70;

         public CompressTask( byte[] data,
                       int format ,
                       int rotation ,
                       Size sourceSize,
                       Size targetSize){
            // The copy lets the caller reuse or overwrite its array while the worker thread is
            // still reading.
            this.data = data.clone();
            this.format = format;
            this.rotation = rotation;
            this.sourceSize = sourceSize;
            this.targetSize  = targetSize;

        }
     public Runnable worker   = new Runnable() {
            @Override
            public void run() {

                YuvImage yuvImage = new YuvImage(data, format, sourceSize.width, sourceSize.height, null);
                int tWidth;
                int tHeight;

                if (rotation == 90||rotation == 270){
                    //returned image is portrait, so compare to portrait version of target size
                    tWidth = targetSize.height;
                    tHeight = targetSize.width;
                } else{
                    tWidth = targetSize.width;
                    tHeight = targetSize.height;
                }

                Rect rect;

                //retain aspect ratio calculation
                if ((float) sourceSize.width/ (float)sourceSize.height< (float) tWidth/tHeight) {
                    int croppedHeight = tHeight * sourceSize.width / tWidth;
                    int yo = (sourceSize.height-croppedHeight)/2;
                    rect = new Rect(0, yo, sourceSize.width, yo+ croppedHeight);
                }else {
                    int croppedWidth = tWidth * sourceSize.height / tHeight;
                    int xo = (sourceSize.width-croppedWidth)/2;
                    rect = new Rect(xo,0, xo+croppedWidth, sourceSize.height);
                }

                //first get jpeg byte array from yuv
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The intermediate JPEG uses quality 100 so that little detail is lost before the
                // final encode at quality (70 by default).
                yuvImage.compressToJpeg(rect, 100, out);

                byte[] imageBytes = out.toByteArray();

                //now get bitmap for scaling and rotating operations
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes,0, imageBytes.length);
                Matrix m = new Matrix();
                m.postRotate(rotation);

                // Width and height are clamped to the decoded bitmap so createBitmap never reads
                // beyond its bounds. The matrix applies the rotation during this copy.
                bitmap = Bitmap.createBitmap(bitmap,0,0, Math.min(rect.width(), bitmap.getWidth()), Math.min(rect.height(), bitmap.getHeight()), m,false);
                // After rotation the image already has the target orientation, so it is scaled to
                // targetSize unswapped.
                bitmap = Bitmap.createScaledBitmap(bitmap, targetSize.width, targetSize.height, false);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                byte[] yuv = baos.toByteArray();
                if(callback!=null){
                    callback.onCompressed(yuv);
                }
            }
        };



        public void start2(OnCompressedListener callback){
            this.callback = callback;
            Thread t = new Thread(worker);
            t.start();
        }
    }


    /**
     * Integer BT.601 formulas give a width*height Y plane followed by V,U byte pairs. A pair is
     * written for each pixel on an even row whose index pos1 is even. For 4x2: 8 Y bytes plus 2
     * pairs, which is 12 = 4 * 2 * 3 / 2.
     */
    public static byte[] argbToYuv420(int[] argb, int width, int height){
        int R,G,B,Y,U,V;
        byte[] yuv420 =new byte[width*height*3/2];
        int pos1=0,pos2 = width*height;
        for(int y=0; y<height; y++){
            for (int x=0; x<width; x++){
                        R = Color.red(argb[pos1]);
                        G = Color.green(argb[pos1]);
                        B = Color.blue(argb[pos1]);
                        Y= ((66*R + 129*G + 25*B +128)>>8)+16;
                        U= ((-38*R - 74*G + 112*B+128)>>8)+128;
                        V= ((112*R- 94*G - 18*B+128)>>8)+128;
                        // Each value is clamped to 0 to 255 before narrowing to a byte.
                        yuv420[pos1] =(byte) (Y<0?0:(Y>255?255:Y));
                        if(y%2 == 0 && pos1%2 == 0){
                            yuv420[pos2++] =(byte) (V<0?0:(V>255?255:V));
                            yuv420[pos2++] =(byte)(U<0?0:(U>255?255:U)) ;
                        }
                        pos1++;
            }
        }
        return yuv420;
    }
    /**
     * Only the scaled copy made here is recycled; the caller's bitmap is left alone.
     */
    public static byte[] bitmapToYuv420(Bitmap bm,int width,int height){
        boolean scaled;
        if(bm.getWidth() != width || bm.getHeight() != height){
            bm = Bitmap.createScaledBitmap(bm,width,height,false);
            scaled = true;
        }else {
            scaled = false;
        }
        int[] data = new int[width*height]  ;
        bm.getPixels(data,0,width,0,0,width,height);
        if(scaled){
            bm.recycle();
        }
        return argbToYuv420(data,width,height);


    }
}
