/*
 * Saves a camera bitmap as a JPEG named picName in the app's temporary folder, using the general
 * utility class.
 */
package com.lornerel.photo;

import android.graphics.Bitmap;

import com.lornerel.MyApplication;

import java.io.File;

public class FileUtils {

    /** 保存拍照图片到临时目录 picName.jpg */
    public static void saveBitmap(Bitmap bm, String picName) {
        com.lornerel.util.FileUtils.saveBitmapJpeg(bm, new File(MyApplication.FILE_PATH_TEMP + picName + ".jpg"), 0);
    }
}
