/*
 * Holds app-wide constants (log level tags, result codes, photo and profile-edit request codes),
 * two mutable static fields shared by the app, and helpers that report the caller's source file,
 * line and method.
 */
package com.lornerel.util;

import com.lornerel.bean.PushCommentCache;

public final class VAR {
    // 全局编码
    public static final String LEVEL_ERROR = "_____error_____";
    public static final String LEVEL_WARNING = "_____warning_____";
    public static final String LEVEL_INFO = "_____info_____";
    public static final String KEY = "1234567890-=[]";
    public static final int INTERVAL = 500;//时间间隔
    public static final int rINTERVAL = 100;

    public static final int OK = 0;
    public static final int ERROR = -1;

    // 获取上一次按键时间
    public static Long ExitTime = 0L;

    // 获取图片
    public static final int PHOTO_OK = 0;
    /**
     * PHOTO_OK and PHOTO_ERROR reuse the values of OK and ERROR.
     */
    public static final int PHOTO_ERROR = -1;
    public static final int PHOTO_HRAPH = 8;
    public static final int PHOTO_ALBUM = 9;
    public static final int TAKE_PICTURE = 10;

    // 编辑资料
    public static final int EDIT_AVATAR = 1;
    public static final int EDIT_NICKNAME = 2;
    public static final int EDIT_INNERNAME = 3;
    public static final int EDIT_BIRTH = 4;
    public static final int EDIT_GENDER = 5;
    public static final int EDIT_PHONE = 6;

    // 推送评论
    public static PushCommentCache pushCommentCache = new PushCommentCache();


    /**
     * Frame 0 of a fresh Throwable's stack trace is this method, so index 1 is whoever called it;
     * _LINE_ and _FUNC_ read the same frame.
     */
    public static final String _FILE_() {
        return new Throwable().getStackTrace()[1].getFileName();
    }

    public static final int _LINE_() {
        return new Throwable().getStackTrace()[1].getLineNumber();
    }

    public static final String _FUNC_() {
        return new Throwable().getStackTrace()[1].getMethodName();
    }
}
