/*
 * Decodes image files at reduced size and writes bitmaps to files as JPEG.
 */
package com.lornerel.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;

public class BitmapUtil {

    /** Decodes the image sampled down to about 480x800. */
    public static Bitmap getSmallBitmap(String path) {
        return createBitmap(path, 800, 480);
    }

    /** Decodes the image sampled down by powers of two to fit maxH x maxW; null on failure. */
    public static Bitmap createBitmap(String path, int maxH, int maxW) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds only the image size is read into o; no pixels are allocated.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            int sample = 1;
            // The sample doubles while one more halving still leaves the height ≥ maxH or the
            // width ≥ maxW. For example, 4000 wide by 3000 high with maxes of 1280: 3000/2 ≥ 1280
            // gives 2; then 750 and 1000 are both under, so decoding is at 2000x1500. A max of
            // zero or less turns sampling off.
            while (maxH > 0 && maxW > 0 && (o.outHeight / (sample * 2) >= maxH || o.outWidth / (sample * 2) >= maxW)) {
                sample *= 2;
            }
            o.inSampleSize = sample;
            o.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, o);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Writes bmp as JPEG of quality q to path; false on failure. */
    public static boolean saveBmp(Bitmap bmp, String path, int q) {
        if (bmp == null || path == null) return false;
        try {
            FileOutputStream out = new FileOutputStream(path);
            boolean ok = bmp.compress(Bitmap.CompressFormat.JPEG, q, out);
            out.close();
            return ok;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Returns dir + name, or null when it could not be written. */
    public static String saveBmp(Bitmap bmp, String dir, String name, int q) {
        // A dir of "/a/" and a name of "b.jpg" give "/a/b.jpg" when the write succeeds.
        return saveBmp(bmp, dir + name, q) ? dir + name : null;
    }
}
