package com.dorvodex.usbcamera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows a picture fitted to the view; two fingers zoom it (up to {@link #MAX_ZOOM} times the
 * fitted size) and a finger drags it. The picture never zooms out below the fitted size and is
 * kept centred on any axis where it is smaller than the view.
 */
public class ZoomImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final RectF mBounds = new RectF();
    private final ScaleGestureDetector mScaleDetector;
    private float mFitScale = 1f;
    private float mLastX;
    private float mLastY;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The matrix only ever scales evenly, so MSCALE_X also stands for the Y scale.
                mMatrix.getValues(mValues);
                float scale = mValues[Matrix.MSCALE_X];
                // The new scale stays between the fitted scale and MAX_ZOOM times it. For example,
                // with a fit of 0.5, a scale of 1.8 and a gesture factor of 1.25, the result 2.25
                // is cut to 2.0.
                float target = Math.max(mFitScale, Math.min(scale * detector.getScaleFactor(), mFitScale * MAX_ZOOM));
                // Scaling by the ratio about the gesture's focus keeps the point between the
                // fingers where it was on screen.
                mMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * Shows the picture fitted to the view; null clears it.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasImage()) {
            return false;
        }
        mScaleDetector.onTouchEvent(event);
        // The drag follows the centre of the fingers that stay down.
        int action = event.getActionMasked();
        // ACTION_POINTER_UP still lists the finger being lifted. Leaving it out keeps the centre
        // from jumping when one finger of two goes up. At least one finger then remains, so count
        // is never 0.
        int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0;
        float y = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != lifted) {
                x += event.getX(i);
                y += event.getY(i);
                count++;
            }
        }
        x /= count;
        y /= count;
        // Only a move shifts the picture. Every other action just re-bases the last centre, so
        // adding or lifting a finger causes no jump.
        if (action == MotionEvent.ACTION_MOVE) {
            mMatrix.postTranslate(x - mLastX, y - mLastY);
            applyMatrix();
        }
        mLastX = x;
        mLastY = y;
        return true;
    }

    private boolean hasImage() {
        Drawable drawable = getDrawable();
        return drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0;
    }

    private void fitImage() {
        // Before layout the size is 0. onSizeChanged calls this again once there is one.
        if (!hasImage() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Drawable drawable = getDrawable();
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        // For example, a 1280×720 picture in a 640×640 view gives min(0.5, 0.889) = 0.5. It is
        // then shown 640×360, shifted down by (640 - 360) / 2 = 140.
        mFitScale = Math.min(getWidth() / dw, getHeight() / dh);
        mMatrix.setScale(mFitScale, mFitScale);
        mMatrix.postTranslate((getWidth() - dw * mFitScale) / 2, (getHeight() - dh * mFitScale) / 2);
        setImageMatrix(mMatrix);
    }

    /** Keeps the picture on screen, then shows the matrix. */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        mBounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(mBounds);
        mMatrix.postTranslate(offset(mBounds.left, mBounds.right, getWidth()),
                offset(mBounds.top, mBounds.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    /** The shift that centres [start, end] in [0, size] if it fits, else closes any gap at an edge. */
    private static float offset(float start, float end, int size) {
        if (end - start <= size) {
            // For example, [100, 500] in a size of 800 gives (800 - 500 - 100) / 2 = 100, which
            // moves it to [200, 600].
            return (size - end - start) / 2;
        }
        if (start > 0) {
            return -start;
        }
        // When the picture is wider than the view, only one edge can show a gap. A gap at the
        // start is closed first; a gap at the end is closed next.
        return end < size ? size - end : 0;
    }
}
