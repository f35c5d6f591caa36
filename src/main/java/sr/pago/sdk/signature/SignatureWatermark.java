/*
 * Draws a scaled copy of an image as a faint tiled pattern over the whole view, sizing the grid
 * from the screen's pixel dimensions and shifting every other row by half a tile.
 */
package sr.pago.sdk.signature;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import sr.pago.sdk.utils.BitmapUtils;

final class SignatureWatermark extends View {
    private final int DFL_PX_DIMEN = 256;

    private Bitmap watermark;
    private final Paint paint;

    private int xDistance;
    private int yDistance;
    private int xCount;
    private int yCount;

    public SignatureWatermark(@NonNull Activity activity, @Nullable Bitmap image) {
        super(activity);

        // With a null or recycled image, watermark and the counts stay unset and onDraw draws
        // nothing.
        if (image != null && !image.isRecycled()) {
            watermark = BitmapUtils.getScaledBitmap(image, DFL_PX_DIMEN, true);

            DisplayMetrics metrics = new DisplayMetrics();
            Display display = activity.getWindowManager().getDefaultDisplay();
            display.getMetrics(metrics);

            // With a 256x256 tile on a 1080x1920 screen: xCount 4, yCount 7, and leftovers 56 and
            // 128 put the first tile at x 28, y 64.
            yDistance = metrics.heightPixels % watermark.getHeight();
            xDistance = metrics.widthPixels % watermark.getWidth();

            yCount = metrics.heightPixels / watermark.getHeight();
            xCount = metrics.widthPixels / watermark.getWidth();
        }

        paint = new Paint();
        // Alpha 10 out of 255 keeps the tiles faint.
        paint.setAlpha(10);
    }


    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Both dimensions are forced to MATCH_PARENT whatever the caller set, and the passed
        // params object is changed in place.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        super.setLayoutParams(params);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (watermark != null) {
            boolean offset = false;
            int xPos, yPos = yDistance / 2;
            for (int i = 0; i < yCount; i++, yPos += watermark.getHeight()) {
                // Every other row is shifted by half a tile and gets one extra tile.
                int j;
                if (offset) {
                    j = -1;
                    // In that example a shifted row draws 5 tiles at x -128, 128, 384, 640 and
                    // 896, so both screen edges are covered.
                    xPos = -(watermark.getWidth() / 2);
                    offset = false;
                } else {
                    j = 0;
                    xPos = xDistance / 2;
                    offset = true;
                }

                for (; j < xCount; j++, xPos += watermark.getWidth()) {
                    canvas.drawBitmap(watermark, xPos, yPos, paint);
                }
            }
        }
    }
}
