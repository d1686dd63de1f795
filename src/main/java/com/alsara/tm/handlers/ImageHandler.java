/*
 * Prepares photos for display or upload: squareBitmap center-crops to a square, correctOrientation
 * rotates a decoded bitmap to match the EXIF orientation stored in the file at the given path, and
 * scaleBitmap shrinks an image by a divisor. The class holds no state, so its methods can be
 * called in any order. correctOrientation retries on smaller copies of the image when memory runs
 * out.
 */
package com.alsara.tm.handlers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.alsara.tm.utils.TMprint;

import java.io.IOException;

public class ImageHandler {

    /**
     * Crops the centered square whose side is the shorter dimension. For a 400x300 landscape image
     * the x offset is 400/2 - 300/2 = 50, giving the 300x300 region from x 50 to 349. A 300x400
     * portrait gets a y offset of 50 instead.
     */
    public Bitmap squareBitmap(Bitmap srcBmp){
        Bitmap dstBmp;
        if (srcBmp.getWidth() >= srcBmp.getHeight()){

            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    srcBmp.getWidth()/2 - srcBmp.getHeight()/2,
                    0,
                    srcBmp.getHeight(),
                    srcBmp.getHeight()
            );

        }else{

            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    0,
                    srcBmp.getHeight()/2 - srcBmp.getWidth()/2,
                    srcBmp.getWidth(),
                    srcBmp.getWidth()
            );
        }
        return dstBmp;
    }

    /**
     * Reads the EXIF orientation from path rather than from the bitmap, so path must name the file
     * that originalBm was decoded from. Only the three pure rotations are corrected. Any other
     * value, including the flip orientations, leaves the image unrotated.
     */
    public Bitmap correctOrientation(Context ctx, Bitmap originalBm, String path){
        Bitmap bitmap = null;
        int scale = 1;
        boolean tryAgain = true;
        do {
            try {
                Bitmap bm;
                // Each OutOfMemoryError doubles scale, so a 4000x3000 original is retried at
                // 2000x1500, then at 1000x750, until the rotated copy fits in memory.
                if (scale > 1) {
                    int reducedHeight = originalBm.getHeight() / scale;
                    int reducedWidth = originalBm.getWidth() / scale;
                    bm = Bitmap.createScaledBitmap(originalBm, reducedWidth, reducedHeight, true);
                    TMprint.d(null, "TM", "Out of memory, decreasing scale to " + reducedWidth +" x "+ reducedHeight);
                } else {
                    bm = originalBm;
                }
                ExifInterface ei = new ExifInterface(path);
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                TMprint.d(null, "TM", "Image orientation: " + orientation);
                Matrix matrix = new Matrix();

                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                    TMprint.d(null, "TM", "Correcting orientation: " + orientation);
                    bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                    TMprint.d(null, "TM", "Correcting orientation: " + orientation);
                    bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                    TMprint.d(null, "TM", "Correcting orientation: " + orientation);
                    bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                } else {
                    bitmap = bm;
                }

                tryAgain = false;
            } catch (IOException e) {
                tryAgain = false;
                // without its orientation the image is kept as it is
                bitmap = originalBm;
                TMprint.writeErrorToFile(ctx, e);
            } catch (OutOfMemoryError e){
                // retry with a smaller copy of the image
                tryAgain = true;
                scale *= 2;
            }
        }while(tryAgain);
        return bitmap;
    }

    /**
     * Divides both sides by scale and rounds, so 1000x750 with a scale of 2.5 becomes 400x300, and
     * a scale below 1 enlarges the image.
     */
    public Bitmap scaleBitmap(Bitmap originalBm, float scale){
        int reducedHeight = Math.round(originalBm.getHeight()/scale);
        int reducedWidth = Math.round(originalBm.getWidth()/scale);
        Bitmap bm = Bitmap.createScaledBitmap(originalBm, reducedWidth, reducedHeight, true);
        return bm;
    }
}
