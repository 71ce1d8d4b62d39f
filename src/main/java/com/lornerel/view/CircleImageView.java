/*
 * Draws the view's drawable as a circle. The image is scaled to cover the view, centred and
 * cropped, then painted through a bitmap shader onto a filled circle whose diameter is the shorter
 * side. The shader is cached and rebuilt only when the drawable object or the view size changes.
 */
package com.lornerel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：图片居中裁剪后画成圆形
 */
public class CircleImageView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable shaded; // 当前着色器对应的图片
    /**
     * Size the cached shader was built for.
     */
    private int shadedW, shadedH;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();
        int w = getWidth(), h = getHeight();
        if (d == null || w == 0 || h == 0) {
            return;
        }
        if (d != shaded || w != shadedW || h != shadedH) {
            Bitmap bmp = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
            if (bmp == null) {
                // 非位图图片先画到位图上
                bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                d.setBounds(0, 0, w, h);
                d.draw(new Canvas(bmp));
            }
            // Cover scaling picks the larger ratio. A 200x100 bitmap in a 100x100 view gets scale
            // max(0.5, 1) = 1 and is shifted by (100 - 200) / 2 = -50 in x, so its middle square
            // shows.
            float scale = Math.max((float) w / bmp.getWidth(), (float) h / bmp.getHeight());
            Matrix m = new Matrix();
            m.setScale(scale, scale);
            m.postTranslate((w - bmp.getWidth() * scale) / 2, (h - bmp.getHeight() * scale) / 2);
            BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(m);
            paint.setShader(shader);
            shaded = d;
            shadedW = w;
            shadedH = h;
        }
        // ImageView's own onDraw is not called, so only this circle appears; in a 100x60 view the
        // radius is 30.
        canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, paint);
    }
}
