/*
 * An ImageView for the album's photo viewer and before/after compare. The picture is fitted and
 * centred whenever it arrives or the view changes size; pinching zooms between 1x and MAX around
 * the fingers, and one finger pans while zoomed. The picture is kept on screen: centred along an
 * axis where it is smaller than the view, edges clamped where it is larger. The view's tag is left
 * to the caller, which uses it to match asynchronous loads.
 */
package com.bridatix.aligner;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** 可双指缩放、单指拖动的大图。 */
final class ZoomImageView extends ImageView {
    private static final float MAX = 5f;
    private final Matrix base = new Matrix();   // fit-centre
    private final Matrix user = new Matrix();   // zoom and pan on top of it
    private final Matrix draw = new Matrix();
    private final ScaleGestureDetector scaler;
    private float zoom = 1f, lastX, lastY;

    ZoomImageView(Context c) {
        super(c);
        setScaleType(ScaleType.MATRIX);
        scaler = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                float f = Math.max(1f, Math.min(MAX, zoom * d.getScaleFactor())) / zoom;
                zoom *= f;
                user.postScale(f, f, d.getFocusX(), d.getFocusY());
                apply();
                return true;
            }
        });
    }

    // setImageBitmap goes through here as well.
    @Override public void setImageDrawable(Drawable d) {
        super.setImageDrawable(d);
        fit();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        // ImageView's constructor may call setImageDrawable before the fields exist.
        if (user == null) return;
        user.reset();
        zoom = 1f;
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0) return;
        base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        apply();
    }

    private void apply() {
        Drawable d = getDrawable();
        if (d == null) return;
        draw.set(base);
        draw.postConcat(user);
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        draw.mapRect(r);
        float dx = shift(r.left, r.right, getWidth()), dy = shift(r.top, r.bottom, getHeight());
        user.postTranslate(dx, dy);
        draw.postTranslate(dx, dy);
        setImageMatrix(draw);
    }

    /** How far to move one axis: centre it when it fits, else close any gap at an edge. */
    private static float shift(float lo, float hi, int size) {
        if (hi - lo <= size) return (size - hi - lo) / 2f;
        if (lo > 0) return -lo;
        if (hi < size) return size - hi;
        return 0;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        scaler.onTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = e.getX();
                lastY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaler.isInProgress() && e.getPointerCount() == 1 && zoom > 1f) {
                    user.postTranslate(e.getX() - lastX, e.getY() - lastY);
                    apply();
                }
                lastX = e.getX();
                lastY = e.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Carry on panning from the finger that stays down.
                int k = e.getActionIndex() == 0 ? 1 : 0;
                lastX = e.getX(k);
                lastY = e.getY(k);
                break;
            default:
                break;
        }
        if (zoom > 1f && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }
}
