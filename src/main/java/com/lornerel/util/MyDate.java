/*
 * Formats the current local time as text, building a new formatter on every call.
 */
package com.lornerel.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Silences the lint warning about the formatter's implied default locale for the whole class.
 */
@SuppressLint("SimpleDateFormat")
public class MyDate {

    /** Now as "yyyy-MM-dd HH:mm", for "last refreshed" labels. */
    public static String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    /** Now as "HH:mm". */
    public static String getDateHM() {
        return new SimpleDateFormat("HH:mm").format(new Date());
    }
}
