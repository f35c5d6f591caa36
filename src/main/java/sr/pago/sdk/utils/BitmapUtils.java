package sr.pago.sdk.utils;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * util class for bitmap management
 */
public final class BitmapUtils {

    /**
     * Returns a scaled version of the Bitmap passed in.
     *
     * @param srcBitmap        image to scale
     * @param maxPxDimen       the max dimension to allowed scale
     * @param recycleOriginals true to recycle the original image; false otherwise
     * @return the scaled image
     */
    public static Bitmap getScaledBitmap(@NonNull Bitmap srcBitmap, int maxPxDimen, boolean recycleOriginals) {
        Bitmap scaledBitmap = srcBitmap;
        int originalWidth = srcBitmap.getWidth();
        int originalHeight = srcBitmap.getHeight();
        // Images already within maxPxDimen on both sides are returned as the same instance and
        // never recycled, so callers must not assume a new bitmap.
        if ((originalWidth > maxPxDimen) || (originalHeight > maxPxDimen)) {
            boolean isLargerByWidth = originalWidth > originalHeight;
            int scaledWidth;
            int scaledHeight;
            if (isLargerByWidth) {
                // Scales so the longer side becomes maxPxDimen and the aspect ratio is kept;
                // integer division truncates, e.g. 4000x3000 with max 1000 gives height
                // 3000*1000/4000 = 750.
                scaledHeight = srcBitmap.getHeight() * maxPxDimen / srcBitmap.getWidth();
                scaledWidth = maxPxDimen;
            } else {
                scaledWidth = srcBitmap.getWidth() * maxPxDimen / srcBitmap.getHeight();
                scaledHeight = maxPxDimen;
            }
            scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, scaledWidth, scaledHeight, false);
            // Recycling happens only when a scaled copy was made, so the returned bitmap is never
            // the recycled one.
            if (recycleOriginals) srcBitmap.recycle();
        }
        return scaledBitmap;
    }

    /**
     * Returns the Bitmap as a byte array.
     *
     * @param bitmap           image to convert
     * @param format           format to compress
     * @param recycleOriginals true to recycle the original image; false otherwise
     * @return the array of bytes representing the image
     */
    public static byte[] toByteArray(@NonNull Bitmap bitmap, Bitmap.CompressFormat format, boolean recycleOriginals) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // image quality always set to 100
        bitmap.compress(format, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.close();
        } catch (IOException ignored) {
        }
        // Recycled after compression, since compress needs the pixel data; the caller must not use
        // the bitmap afterwards.
        if (recycleOriginals) bitmap.recycle();
        return byteArray;
    }
}
