/*
 * Collects touch input into one Path: ACTION_DOWN starts a new subpath at the touch point, every
 * other action extends it with a straight line, and the view is redrawn. onDraw and getBitmap
 * paint that same path with the same black, round-capped 6-pixel stroke, so the exported image
 * matches what the screen showed. clear empties the path, which makes getBitmap return null again.
 */
package sr.pago.sdk.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The signing pad: records the finger's strokes and gives them as a Bitmap.
 */
public class SignaturePad extends View {
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            path.moveTo(event.getX(), event.getY());
        } else {
            // Any action other than down adds a segment, including ACTION_UP and ACTION_CANCEL; an
            // up at the last move point adds nothing visible.
            path.lineTo(event.getX(), event.getY());
        }
        invalidate();
        // Returning true claims the gesture, so the later MOVE and UP events keep arriving at this
        // view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    void clear() {
        path.reset();
        invalidate();
    }

    /**
     * The strokes in black on white, at the pad's size; null while nothing is drawn.
     */
    Bitmap getBitmap() {
        if (path.isEmpty()) {
            return null;
        }
        // The view must be laid out first, because createBitmap throws for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }
}
