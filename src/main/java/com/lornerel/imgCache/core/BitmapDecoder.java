/*
 * Decodes an image byte range into a Bitmap reduced by a power-of-two sample size, after a
 * bounds-only pass reads its dimensions.
 */
package com.lornerel.imgCache.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecoder {

    public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int offset, int length, int reqWidth, int reqHeight) {
        return decodeSampledBitmapFromByteArray(data, offset, length, reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
    }

    /** Samples down by powers of two while both sides stay at least reqWidth x reqHeight; null on failure. */
    public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int offset, int length, int reqWidth, int reqHeight,
            Bitmap.Config config) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, offset, length, options);
            int sample = 1;
            // For a 4000x3000 image and a 480x800 request, sample 2 gives 2000x1500, which still
            // covers it; 4 would give 750 rows, below 800, so sample stays 2. A zero or negative
            // request, or failed bounds, keeps 1.
            while (reqWidth > 0 && reqHeight > 0 && options.outWidth / (sample * 2) >= reqWidth
                    && options.outHeight / (sample * 2) >= reqHeight) {
                sample *= 2;
            }
            options.inSampleSize = sample;
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = config;
            return BitmapFactory.decodeByteArray(data, offset, length, options);
        } catch (Throwable e) {
            // Throwable also catches OutOfMemoryError, which then yields null.
            e.printStackTrace();
            return null;
        }
    }
}
