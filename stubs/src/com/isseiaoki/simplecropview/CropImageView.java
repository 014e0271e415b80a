// Stand-in for the isseiaoki SimpleCropView library, which no registry serves here: only the members this app calls.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a bitmap with a crop frame over it. The frame covers the whole image at first; dragging
 * moves the frame edge nearest to the finger. getCroppedBitmap returns the part inside the frame.
 * Keep the default scale type (fitCenter), which the frame mapping relies on.
 */
public class CropImageView extends ImageView {

    public enum RotateDegrees {
        ROTATE_90D(90);

        private final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }
    }

    private Bitmap bitmap;
    /** The crop frame in bitmap coordinates. */
    private final RectF frame = new RectF();
    private final Paint framePaint = new Paint();
    private int dragEdge;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setOriginalImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            frame.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        setImageBitmap(bitmap);
    }

    public void rotateImage(RotateDegrees degrees) {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees.degrees);
        setOriginalImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /** The part of the bitmap inside the frame, or null when there is no image. */
    public Bitmap getCroppedBitmap() {
        if (bitmap == null) {
            return null;
        }
        Rect crop = new Rect();
        frame.round(crop);
        return Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
    }

    /** Maps bitmap coordinates to view coordinates, the way ImageView draws the drawable. */
    private Matrix bitmapToView() {
        Matrix matrix = new Matrix();
        matrix.setScale((float) getDrawable().getIntrinsicWidth() / bitmap.getWidth(),
                (float) getDrawable().getIntrinsicHeight() / bitmap.getHeight());
        matrix.postConcat(getImageMatrix());
        matrix.postTranslate(getPaddingLeft(), getPaddingTop());
        return matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF rect = new RectF(frame);
        bitmapToView().mapRect(rect);
        canvas.drawRect(rect, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        Matrix viewToBitmap = new Matrix();
        bitmapToView().invert(viewToBitmap);
        float[] point = {event.getX(), event.getY()};
        viewToBitmap.mapPoints(point);
        float x = Math.max(0, Math.min(bitmap.getWidth(), point[0]));
        float y = Math.max(0, Math.min(bitmap.getHeight(), point[1]));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 0 left, 1 top, 2 right, 3 bottom
                float[] distances = {Math.abs(x - frame.left), Math.abs(y - frame.top),
                        Math.abs(x - frame.right), Math.abs(y - frame.bottom)};
                dragEdge = 0;
                for (int i = 1; i < 4; i++) {
                    if (distances[i] < distances[dragEdge]) {
                        dragEdge = i;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragEdge == 0) {
                    frame.left = Math.min(x, frame.right - 1);
                } else if (dragEdge == 1) {
                    frame.top = Math.min(y, frame.bottom - 1);
                } else if (dragEdge == 2) {
                    frame.right = Math.max(x, frame.left + 1);
                } else {
                    frame.bottom = Math.max(y, frame.top + 1);
                }
                invalidate();
                break;
        }
        return true;
    }
}
