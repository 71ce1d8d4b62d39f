/*
 * Sets up process-wide state once, when the app process starts, and exposes it through static
 * fields. onCreate records the instance and builds the storage folders. It then installs the
 * database and starts user info, push, sound settings, the image cache and analytics, in that
 * order. Other code reads the static paths, context and image cache, so they hold real values only
 * after onCreate has run. Two instance flags track pending friend updates and whether an update
 * check ran.
 */
package com.lornerel;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import cn.jpush.android.api.JPushInterface;

import com.lornerel.activity.NewsSoundSettingActivity;
import com.lornerel.db.DatabaseApi;
import com.lornerel.imgCache.BitmapUtils;
import com.lornerel.util.Common;
import com.lornerel.util.UserInfoManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class MyApplication extends Application {

    public static Context mcontext;
    public static String dbdir = "";
    public static String dbfile = "lornerel.db";
    public static final int databaseversion = 8;// 数据格式版本

    public static final int UPLOAD_NOTIFICATION_ID = 1;
    public static final int UPDATE_VERSION_NOTIFICATION_ID = 0;

    public static String FILE_PATH_IMAGES_SMALL;
    public static String FILE_PATH_IMAGES_MIDDLE;
    public static String FILE_PATH_IMAGES_BIG;
    public static String FILE_PATH_AUDIO;
    public static String FILE_PATH_TEMP;

    private DatabaseApi databaseapi;

    public static BitmapUtils finalbitmap;

    private boolean updateFriend = false; // 设置是否有好友信息需要更新
    private boolean checkUpdate = false;  // app是否检查了更新

    private static MyApplication myApplication;

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored first so that getInstance returns this running object rather than building a new
        // one.
        myApplication = this;
        // Must run before the image cache below, which reads FILE_PATH_IMAGES_BIG; it also sets
        // dbdir before the database api is obtained.
        init_app_path();

        databaseapi = DatabaseApi.getDataBaseApi(this);
        databaseapi.InstallDatabase();

        UserInfoManager.getUserInfoInstance(getApplicationContext());

        //打开调试模式
        JPushInterface.setDebugMode(true);
        //初始化
        JPushInterface.init(this);
        NewsSoundSettingActivity.applySetting(this);

        mcontext = this.getApplicationContext();
        finalbitmap = new BitmapUtils(mcontext, FILE_PATH_IMAGES_BIG);
        // RGB_565 keeps two bytes per pixel and drops alpha, which halves memory compared with
        // ARGB_8888.
        finalbitmap.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        finalbitmap.configDefaultAutoRotation(false);
        finalbitmap.configMemoryCacheEnabled(true);
        finalbitmap.configDiskCacheEnabled(true);

        //关闭debug模式
        MobclickAgent.setDebugMode(false);

        //禁止默认的页面统计方式，这样将不会再自动统计Activity  
        MobclickAgent.openActivityDurationTrack(false);

        //更新在线参数  
        MobclickAgent.updateOnlineConfig(this);
    }

    public void init_app_path() {
        String filedir = "";

        getAppPath();

        // External storage is used when present; otherwise media goes under the private app path.
        if (Common.isSDcardExist()) {
            filedir = Common.getSDFilePath();
        } else {
            filedir = getAppPath();
        }

        // In the private case the base ends in "/.", so for a base of P/. the temp folder becomes
        // P/.temp/, a dot-prefixed folder.
        FILE_PATH_TEMP = filedir + "temp/";
        FILE_PATH_IMAGES_SMALL = filedir + "images/small/";
        FILE_PATH_IMAGES_MIDDLE = filedir + "images/middle/";
        FILE_PATH_IMAGES_BIG = filedir + "images/big/";
        FILE_PATH_AUDIO = filedir + "audio/";

        File fileTmp = new File(FILE_PATH_TEMP);
        // mkdirs also creates missing parents, so nested folders such as images/small need one
        // call; its result is ignored.
        if (!fileTmp.exists()) {
            fileTmp.mkdirs();
        }

        File fileImagesSmall = new File(FILE_PATH_IMAGES_SMALL);
        if (!fileImagesSmall.exists()) {
            fileImagesSmall.mkdirs();
        }

        File fileImagesMiddle = new File(FILE_PATH_IMAGES_MIDDLE);
        if (!fileImagesMiddle.exists()) {
            fileImagesMiddle.mkdirs();
        }

        File fileImagesBig = new File(FILE_PATH_IMAGES_BIG);
        if (!fileImagesBig.exists()) {
            fileImagesBig.mkdirs();
        }

        File fileAudio = new File(FILE_PATH_AUDIO);
        if (!fileAudio.exists()) {
            fileAudio.mkdirs();
        }

        // The database folder always sits under the private app path, even when media goes to the
        // SD card; for P/. it becomes P/.databases.
        dbdir = getAppPath() + "databases";
    }

    public String getAppPath() {
        // Appends "/." to the parent of the files dir, so each name concatenated later becomes a
        // dot-prefixed sibling of files.
        return getApplicationContext().getFilesDir().getParent() + "/.";
    }

    /**
     * Synchronized so that concurrent first calls create at most one object; after onCreate it
     * returns the running application.
     */
    public static synchronized MyApplication getInstance() {
        if (myApplication == null) {
            myApplication = new MyApplication();
        }
        return myApplication;
    }

    public boolean isUpdateFriend() {
        return updateFriend;
    }

    public void setUpdateFriend(boolean updateFriend) {
        this.updateFriend = updateFriend;
    }

    /**
     * Clears only the friend flag; checkUpdate keeps its value.
     */
    public void resetUpdateInfo() {
        updateFriend = false;
    }

    public boolean isCheckUpdate() {
        return checkUpdate;
    }

    public void setCheckUpdate(boolean checkUpdate) {
        this.checkUpdate = checkUpdate;
    }
}
