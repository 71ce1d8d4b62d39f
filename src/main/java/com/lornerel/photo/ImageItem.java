/*
 * Holds one picked image, either as a file path that is decoded on demand or as a bitmap set
 * directly.
 */
package com.lornerel.photo;

import android.graphics.Bitmap;

import com.lornerel.util.BitmapUtil;

/** 选中的一张图片：相册里的路径，或拍照得到的位图 */
public class ImageItem {
    private String imagePath;
    private Bitmap bitmap;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /** Decoded from imagePath on first use, sampled down to about 1280px, then kept. */
    public Bitmap getBitmap() {
        // A bitmap set through setBitmap is returned as is. If decoding fails, null is returned
        // and the decode is tried again on the next call.
        if (bitmap == null && imagePath != null) {
            bitmap = BitmapUtil.createBitmap(imagePath, 1280, 1280);
        }
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
