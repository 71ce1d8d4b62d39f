/*
 * Static helpers used across the app: server URL building, toasts from any thread, a PHP-like
 * emptiness test, SQL string quoting, conversion between server date text and Unix seconds,
 * friendly time labels, input rule checks and clipboard copying. The date helpers take whole
 * seconds, not milliseconds, and use the device's default time zone.
 */
package com.lornerel.util;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * App-wide static helpers: server addresses, toasts, emptiness tests, SQL quoting, dates and media
 * URLs.
 */
public class Common {

    /** API base, ends in "/"; the login screen may switch it. */
    public static String ServerUrl = System.getProperty("lornerel.server", "http://127.0.0.1:8000/");
    /** Base of WeChat's sns API, ends in "/". */
    public static String WeixUrl = System.getProperty("lornerel.weix", ServerUrl);

    /**
     * ServerUrl already ends in "/", so a path that starts with "/" gives a double slash.
     */
    public static String domains(String path) {
        return ServerUrl + path;
    }

    public static void tip(Context context, String msg) {
        tip(context, msg, Toast.LENGTH_SHORT);
    }

    /** Shows a toast, also when called from a worker thread. */
    public static void tip(final Context context, final String msg, final int duration) {
        if (context == null) return;
        // A toast must be shown from a thread with a Looper, so calls from other threads are
        // posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, duration).show();
                }
            });
        }
    }

    /** PHP-style empty: null, "", 0, false and empty arrays, collections, maps and JSON. */
    public static boolean empty(Object o) {
        if (o == null) return true;
        if (o instanceof String) return ((String) o).length() == 0;
        // Any numeric type counts, so 0, 0L and 0.0 are empty, while NaN is not.
        if (o instanceof Number) return ((Number) o).doubleValue() == 0;
        if (o instanceof Boolean) return !((Boolean) o);
        if (o instanceof Collection) return ((Collection<?>) o).isEmpty();
        if (o instanceof Map) return ((Map<?, ?>) o).isEmpty();
        if (o instanceof JSONArray) return ((JSONArray) o).length() == 0;
        if (o instanceof JSONObject) return ((JSONObject) o).length() == 0;
        // Primitive arrays such as int[] are measured through reflection.
        if (o.getClass().isArray()) return Array.getLength(o) == 0;
        // Every other object counts as not empty, including the string "0", unlike PHP.
        return false;
    }

    public static String formatSqlValue(String value) {
        // Doubles each single quote for use inside an SQL string literal: it's becomes it''s.
        return value == null ? "" : value.replace("'", "''");
    }

    /** {"a","b"} gives 'a','b'. */
    public static String sImplode(String[] values) {
        StringBuilder sb = new StringBuilder();
        // An empty array gives an empty string.
        for (String v : values) {
            if (sb.length() > 0) sb.append(",");
            sb.append("'").append(formatSqlValue(v)).append("'");
        }
        return sb.toString();
    }

    /**
     * Server date ("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd", local time) or
     * digits to Unix seconds as digits; "0" when it cannot be read.
     */
    @SuppressLint("SimpleDateFormat")
    public static String getChangeTime(String time) {
        if (empty(time)) return "0";
        time = time.trim();
        // Digits alone are taken as seconds already and returned unchanged.
        if (time.matches("\\d+")) return time;
        // The longest pattern goes first because SimpleDateFormat.parse ignores trailing text.
        // "yyyy-MM-dd" would otherwise accept full timestamps and drop the time.
        for (String f : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" }) {
            try {
                // Dividing by 1000 truncates milliseconds to whole seconds.
                return String.valueOf(new SimpleDateFormat(f).parse(time).getTime() / 1000);
            } catch (Exception e) {
            }
        }
        return "0";
    }

    @SuppressLint("SimpleDateFormat")
    private static String format(String pattern, long secs) {
        // secs is a long, so secs * 1000 does not overflow for any int time.
        return new SimpleDateFormat(pattern).format(new Date(secs * 1000));
    }

    public static String sgmdate2(int time) {
        return format("yyyy-MM-dd HH:mm:ss", time);
    }

    public static String sgmdate3(int time) {
        return format("yyyy-MM-dd", time);
    }

    /** Same text as sgmdate; the views are left as they are. */
    public static String sgmdate3(int time, LinearLayout head, TextView tv) {
        return sgmdate(time);
    }

    public static String sgmdateMD(int time) {
        // No zero padding: March 5 gives 3/5.
        return format("M/d", time);
    }

    /** Friendly time: 刚刚, N分钟前, 今天/昨天 HH:mm, MM-dd HH:mm, or the full date for other years. */
    public static String sgmdate(int time) {
        // diff is the number of seconds since time. A future time gives a negative diff and skips
        // the first two cases.
        long diff = Sys.getCurrentTimestamp() - time;
        if (diff >= 0 && diff < 60) return "刚刚";
        // Integer division: 150 s ago gives 2分钟前.
        if (diff >= 0 && diff < 3600) return diff / 60 + "分钟前";
        long today = Sys.getStartOfDay(0);
        // The checks use a 24-hour window starting at today, and the 24 hours just before it.
        if (time >= today && time < today + 86400) return "今天 " + format("HH:mm", time);
        if (time >= today - 86400 && time < today) return "昨天 " + format("HH:mm", time);
        Calendar c = Calendar.getInstance();
        // 1000L makes the multiplication long, so the millisecond value does not overflow int.
        c.setTimeInMillis(time * 1000L);
        if (c.get(Calendar.YEAR) == Sys.getCurrentYear()) return format("MM-dd HH:mm", time);
        return format("yyyy-MM-dd HH:mm", time);
    }

    public static String showAudLen(int secs) {
        // Minutes appear only from 60 s on: 45 gives 45秒, 75 gives 1分15秒, 120 gives 2分0秒.
        return (secs >= 60 ? secs / 60 + "分" : "") + secs % 60 + "秒";
    }

    private static String mediaUrl(String path) {
        if (empty(path)) return "";
        // Paths starting with "http", which includes https, are used as they are. Other paths are
        // placed under ServerUrl.
        return path.startsWith("http") ? path : ServerUrl + path;
    }

    /**
     * All five media URL helpers return the same URL; no size or thumbnail variant is picked here.
     */
    public static String getAvatarThumbs(String path) {
        return mediaUrl(path);
    }

    public static String getAvatarOriginals(String path) {
        return mediaUrl(path);
    }

    public static String getPublicImagesSmallUrl(String path) {
        return mediaUrl(path);
    }

    public static String getPublicImagesBigUrl(String path) {
        return mediaUrl(path);
    }

    public static String getPublicAudioUrl(String path) {
        return mediaUrl(path);
    }

    public static int dip2px(Context context, float dpValue) {
        return Sys.Dp2Px(context, dpValue);
    }

    /** 0 ok, 1 not letters plus digits, 2 shorter than 6, 3 longer than 16. */
    public static int checkPassword(String pw) {
        // Length is checked before content, so a short password gives 2 even if it lacks letters.
        if (pw == null || pw.length() < 6) return 2;
        if (pw.length() > 16) return 3;
        // At least one digit and one ASCII letter are required: abc123 gives 0, abcdef gives 1.
        if (!pw.matches(".*[0-9].*") || !pw.matches(".*[a-zA-Z].*")) return 1;
        return 0;
    }

    /** 0 ok, -1 characters other than Chinese, letters or digits, -2 length not 1 to 16. */
    public static int checkName(String name) {
        if (name == null || name.length() < 1 || name.length() > 16) return -2;
        // The range covers the common CJK ideographs. Spaces, underscores and punctuation give -1.
        if (!name.matches("[\\u4e00-\\u9fa5a-zA-Z0-9]+")) return -1;
        return 0;
    }

    public static String md5_3(String s) {
        return MD5Util.encode(s);
    }

    /** External storage mounted and writable. */
    public static boolean isSDcardExist() {
        String path = Sys.getSDCardPath();
        // Writability of the storage directory is the test for mounted and writable.
        return path != null && new File(path).canWrite();
    }

    public static String getSDFilePath() {
        return Sys.getSDCardPath() + "/lornerel/";
    }

    public static void copy(String text, Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
        tip(context, "已复制");
    }
}
