/*
 * Small helpers for reading this app's version name and handing an apk file to the system
 * installer.
 */
package com.lornerel.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class SpocketHelper {

    /** versionName of this app, "" if it cannot be read. */
    public static String getPackageVersion(Context context) {
        try {
            // Any failure, such as the package not being found, is printed and yields an empty
            // string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void openApk(File file, Context context) {
        openApk(Uri.fromFile(file), context);
    }

    /** Opens the package installer for the apk. */
    public static void openApk(Uri uri, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Needed when the context is not an activity, since starting an activity from such a
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
