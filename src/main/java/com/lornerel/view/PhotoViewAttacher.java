/*
 * Adds fit, zoom and pan to an ImageView by driving its image matrix. baseMatrix fits the drawable
 * centred in the view, and suppMatrix holds the user's zoom and pan on top of it. Every change
 * goes through checkAndDisplayMatrix, which combines the two, nudges the image back into bounds
 * and records which horizontal edge is reached. Touches feed a scale detector and a gesture
 * detector, and the reached edge decides when a parent such as a pager may take over a horizontal
 * drag.
 */
package com.lornerel.view;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

/**
 * 图片查看：适配屏幕，双指/双击缩放，拖动，单击回调
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    /**
     * Upper limit of suppMatrix's scale; 1 is the fitted size and the lower limit.
     */
    private static final float MAX_SCALE = 3f;
    private static final int EDGE_NONE = 0, EDGE_LEFT = 1, EDGE_RIGHT = 2, EDGE_BOTH = 3;

    private ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF rect = new RectF();
    private final float[] values = new float[9];
    /**
     * Which horizontal image edges touch the view's edges after the last correction.
     */
    private int scrollEdge = EDGE_BOTH;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private OnViewTapListener viewTapListener;

    public PhotoViewAttacher(ImageView view) {
        imageView = view;
        imageView.setScaleType(ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (viewTapListener != null) {
                    viewTapListener.onViewTap(imageView, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                if (scale < 1.5f) {
                    // Zooms to exactly 2x about the tap: at scale 1.2 the factor is 2 / 1.2 ≈
                    // 1.67. At 1.5 or more, zoom and pan are reset instead.
                    suppMatrix.postScale(2f / scale, 2f / scale, e.getX(), e.getY());
                } else {
                    suppMatrix.reset();
                }
                checkAndDisplayMatrix();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scaleDetector.isInProgress()) {
                    return false;
                }
                // dx and dy are distances since the last event, positive when the finger moves
                // left or up, so they are negated to drag the image with the finger.
                suppMatrix.postTranslate(-dx, -dy);
                checkAndDisplayMatrix();
                // 未放大或已到边缘时交给ViewPager翻页
                ViewParent parent = imageView.getParent();
                // EDGE_LEFT means the image's left edge sits at the view's left, so only a
                // rightward drag (dx <= -1) goes back to the parent; with the whole width visible,
                // any drag does.
                if (parent != null && (scrollEdge == EDGE_BOTH || (scrollEdge == EDGE_LEFT && dx <= -1)
                        || (scrollEdge == EDGE_RIGHT && dx >= 1))) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // Clamps the step so the scale stays in 1 to 3: at 2.5 a factor of 1.5 is cut to 3
                // / 2.5 = 1.2, and at 1.2 a factor of 0.5 is raised to 1 / 1.2 ≈ 0.83.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                checkAndDisplayMatrix();
                return true;
            }
        });
        update();
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        viewTapListener = listener;
    }

    public void cleanup() {
        imageView.setOnTouchListener(null);
        imageView.removeOnLayoutChangeListener(this);
        viewTapListener = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (imageView.getDrawable() == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN && v.getParent() != null) {
            // Parents may not intercept from touch down on; onScroll lifts this only at an edge,
            // so a zoomed image pans before the parent moves.
            v.getParent().requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Always consumed while a drawable is shown, so both detectors see the whole gesture.
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
            int oldBottom) {
        // Only a real size change refits, and refitting also drops the user's zoom.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }

    /** 按控件大小居中适配图片，并取消缩放 */
    private void update() {
        Drawable d = imageView.getDrawable();
        int w = imageView.getWidth(), h = imageView.getHeight();
        if (d == null || w == 0 || h == 0) {
            return;
        }
        baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()), new RectF(0, 0, w, h),
                Matrix.ScaleToFit.CENTER);
        suppMatrix.reset();
        checkAndDisplayMatrix();
    }

    private float getScale() {
        suppMatrix.getValues(values);
        // Reading only the x scale is enough because suppMatrix only ever receives uniform scales
        // and translations.
        return values[Matrix.MSCALE_X];
    }

    /** 限制图片不离开控件，小于控件时居中 */
    private void checkAndDisplayMatrix() {
        Drawable d = imageView.getDrawable();
        if (d == null) {
            return;
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.mapRect(rect);
        int w = imageView.getWidth(), h = imageView.getHeight();
        float dx = 0, dy = 0;
        if (rect.height() <= h) {
            // A shorter image is centred; a taller one has any gap at the top or bottom closed,
            // e.g. a top at 40 moves it up by 40.
            dy = (h - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < h) {
            dy = h - rect.bottom;
        }
        if (rect.width() <= w) {
            dx = (w - rect.width()) / 2 - rect.left;
            scrollEdge = EDGE_BOTH;
        } else if (rect.left >= 0) {
            dx = -rect.left;
            scrollEdge = EDGE_LEFT;
        } else if (rect.right <= w) {
            dx = w - rect.right;
            scrollEdge = EDGE_RIGHT;
        } else {
            scrollEdge = EDGE_NONE;
        }
        // The correction is added to suppMatrix too, so the next gesture starts from the corrected
        // position.
        suppMatrix.postTranslate(dx, dy);
        drawMatrix.postTranslate(dx, dy);
        imageView.setImageMatrix(drawMatrix);
    }

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }
}
