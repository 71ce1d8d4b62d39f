/*
 * Shows a bitmap fitted and centred by an image matrix, dims everything outside a square crop box,
 * and lets the user drag the box or resize it by a corner. The box stays in bitmap coordinates:
 * fit maps it to the screen for drawing and inverse maps touches back. Both are rebuilt once a
 * bitmap and a nonzero size exist. The mode, anchor and signs chosen on touch down steer the moves
 * that follow.
 */
package com.lornerel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lornerel.R;

/**
 * 头像裁剪显示：居中适配图片，画出正方形裁剪框，拖动框内移动、拖动四角缩放
 */
public class CropImageView extends ImageView {

    private static final int MODE_NONE = 0, MODE_MOVE = 1, MODE_RESIZE = 2;

    private final Matrix fit = new Matrix();
    private final Matrix inverse = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private RectF crop; // 裁剪框，位图坐标
    private Drawable handle;
    private int handleSize;
    private int mode;
    /**
     * Last touch, fixed opposite corner and drag direction per axis (+1 or -1), all in bitmap
     * units.
     */
    private float lastX, lastY, anchorX, anchorY, signX, signY;

    public CropImageView(Context context) {
        super(context);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        handle = getResources().getDrawable(R.drawable.picture_cut_button_normal);
        // Half a handle's side, 12 dp in pixels; it is also the base for the grab distance and the
        // minimum box size.
        handleSize = (int) (12 * getResources().getDisplayMetrics().density);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void clear() {
        setImageBitmap(null);
        bitmap = null;
        crop = null;
    }

    public void setImageBitmapResetBase(Bitmap b, boolean resetSupp) {
        bitmap = b;
        setScaleType(ScaleType.MATRIX);
        setImageBitmap(b);
        // Does nothing until the view has a width; onSizeChanged repeats it then.
        fit();
    }

    void setCropRect(RectF r) {
        crop = r;
        invalidate();
    }

    RectF getCropRect() {
        return crop;
    }

    private void fit() {
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        // CENTER keeps the aspect ratio: a 1000x600 bitmap in a 500x500 view scales by 0.5 to
        // 500x300 and sits 100 px from the top.
        fit.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, getWidth(), getHeight()),
                Matrix.ScaleToFit.CENTER);
        fit.invert(inverse);
        setImageMatrix(fit);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (crop == null || bitmap == null) {
            return;
        }
        RectF r = new RectF();
        fit.mapRect(r, crop);
        int w = getWidth(), h = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        // The bands above and below span the full width and the side pieces only the box's height,
        // so nothing is shaded twice.
        canvas.drawRect(0, 0, w, r.top, paint);
        canvas.drawRect(0, r.bottom, w, h, paint);
        canvas.drawRect(0, r.top, r.left, r.bottom, paint);
        canvas.drawRect(r.right, r.top, w, r.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(r, paint);
        float[] corners = { r.left, r.top, r.right, r.top, r.left, r.bottom, r.right, r.bottom };
        for (int i = 0; i < corners.length; i += 2) {
            int x = (int) corners[i], y = (int) corners[i + 1];
            handle.setBounds(x - handleSize, y - handleSize, x + handleSize, y + handleSize);
            handle.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (crop == null || bitmap == null) {
            return false;
        }
        float[] p = { event.getX(), event.getY() };
        inverse.mapPoints(p); // 转为位图坐标
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The 24 dp grab distance in bitmap units: with a 0.5 fit scale it covers twice as
            // many bitmap pixels.
            float t = inverse.mapRadius(handleSize * 2);
            boolean left = Math.abs(p[0] - crop.left) < t, right = Math.abs(p[0] - crop.right) < t;
            boolean top = Math.abs(p[1] - crop.top) < t, bottom = Math.abs(p[1] - crop.bottom) < t;
            // A corner needs the touch near both a vertical and a horizontal edge; the opposite
            // corner becomes the anchor.
            if ((left || right) && (top || bottom)) {
                mode = MODE_RESIZE;
                anchorX = left ? crop.right : crop.left;
                anchorY = top ? crop.bottom : crop.top;
                signX = left ? -1 : 1;
                signY = top ? -1 : 1;
            } else {
                // Outside the box the down event returns false, so the rest of that gesture is not
                // delivered here.
                mode = crop.contains(p[0], p[1]) ? MODE_MOVE : MODE_NONE;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mode == MODE_MOVE) {
                crop.offset(p[0] - lastX, p[1] - lastY);
                // Pushes the box back inside the bitmap: a left of -15 shifts it right by 15, and
                // a right 20 past the width shifts it left by 20.
                crop.offset(Math.max(0, -crop.left) - Math.max(0, crop.right - bitmap.getWidth()),
                        Math.max(0, -crop.top) - Math.max(0, crop.bottom - bitmap.getHeight()));
            } else if (mode == MODE_RESIZE) {
                float max = Math.min(signX > 0 ? bitmap.getWidth() - anchorX : anchorX, signY > 0 ? bitmap.getHeight() - anchorY : anchorY);
                // The farther axis sets the side, keeping the box square. With anchor (740, 540),
                // both signs -1 and the finger at (300, 200), the side is max(440, 340) = 440. The
                // box becomes (300, 100) to (740, 540), within the room min(740, 540) = 540.
                float size = Math.max(signX * (p[0] - anchorX), signY * (p[1] - anchorY));
                // The minimum side is 48 dp in bitmap units, but the room wins when it is smaller.
                size = Math.min(max, Math.max(size, inverse.mapRadius(handleSize * 4)));
                crop.set(Math.min(anchorX, anchorX + signX * size), Math.min(anchorY, anchorY + signY * size),
                        Math.max(anchorX, anchorX + signX * size), Math.max(anchorY, anchorY + signY * size));
            }
            invalidate();
            break;
        }
        // Saved on down too, so the first move measures from the touch-down point.
        lastX = p[0];
        lastY = p[1];
        return mode != MODE_NONE;
    }
}
