/*
 * Static, app-wide list of picked images that the photo screens share.
 */
package com.lornerel.photo;

import java.util.ArrayList;

/** 发动态时选中的图片（最多9张） */
public class Bimp {
    public static int max = 0;
    public static ArrayList<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();
}
