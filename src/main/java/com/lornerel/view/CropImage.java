/*
 * Drives a square crop of a bitmap shown in CropImageView. crop centres a box, startRotate rotates
 * the bitmap on a worker thread and resets the view and box on the handler's thread, and
 * cropAndSave cuts the box out of the bitmap last given to crop. The view holds the box in bitmap
 * coordinates.
 */
package com.lornerel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;

import com.lornerel.activity.ImageFilterCropActivity;

/**
 * 头像裁剪功能：正方形裁剪框、旋转、取出裁剪区域
 */
public class CropImage {

    private CropImageView mImageView;
    private Handler mHandler;
    private Bitmap mBitmap;
    private boolean mRotating;

    public CropImage(Context context, CropImageView imageView, Handler handler) {
        mImageView = imageView;
        mHandler = handler;
    }

    /** 在图片中央放一个边长为短边4/5的裁剪框 */
    public void crop(Bitmap bm) {
        mBitmap = bm;
        // For a 1000x600 bitmap the side is 480 and the box starts at (260, 60).
        float size = Math.min(bm.getWidth(), bm.getHeight()) * 4 / 5f;
        float left = (bm.getWidth() - size) / 2, top = (bm.getHeight() - size) / 2;
        mImageView.setCropRect(new RectF(left, top, left + size, top + size));
    }

    public void startRotate(final float degrees) {
        // Ignored while a rotation is running or before crop has supplied a bitmap.
        if (mRotating || mBitmap == null) {
            return;
        }
        mRotating = true;
        mHandler.sendEmptyMessage(ImageFilterCropActivity.SHOW_PROGRESS);
        new Thread() {
            @Override
            public void run() {
                Matrix m = new Matrix();
                m.setRotate(degrees);
                final Bitmap b = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Touches the view, so the handler must run on the view's thread; the old
                        // box is dropped because its coordinates fit the unrotated bitmap.
                        mImageView.clear();
                        mImageView.setImageBitmapResetBase(b, true);
                        crop(b);
                        mRotating = false;
                        mHandler.sendEmptyMessage(ImageFilterCropActivity.REMOVE_PROGRESS);
                    }
                });
            }
        }.start();
    }

    /** 返回裁剪框内的图片 */
    public Bitmap cropAndSave() {
        RectF r = mImageView.getCropRect();
        if (mBitmap == null || r == null) {
            return null;
        }
        int left = Math.max(0, Math.round(r.left)), top = Math.max(0, Math.round(r.top));
        // Rounding can reach a pixel past the bitmap, so the side is clamped to the room left,
        // e.g. at most 740 from left 260 on a 1000-wide bitmap.
        int size = Math.min(Math.round(r.width()), Math.min(mBitmap.getWidth() - left, mBitmap.getHeight() - top));
        return Bitmap.createBitmap(mBitmap, left, top, size, size);
    }
}
