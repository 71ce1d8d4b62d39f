/*
 * Shared base for the app's screens. Every onCreate stores the display size in static fields and
 * fetches the user object and the database api, so subclasses must call super.onCreate before
 * using them. A static map of named activity lists lets code register screens with addActToGroup
 * and finish a whole list with destroyGroup, and each activity takes itself out of every list in
 * onDestroy. The remaining methods wrap startActivity, the slide transitions and a two-press exit.
 */
package com.lornerel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.lornerel.db.DatabaseApi;
import com.lornerel.db.MyDBUser;
import com.lornerel.util.Common;
import com.lornerel.util.UserInfoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the app's screens: the shared user object, database api, screen size, navigation helpers
 * and named activity groups that can be closed together (e.g. "All" on logout).
 */
public class BaseActivity extends Activity {

    public static final String USER_HEAD_IMAGE_DEFAULT = "head_crop.jpg";
    /**
     * Static and rewritten by every activity's onCreate, so they hold the size seen by the latest
     * screen; AlbumActivity sizes its thumbnails from mScreenWidth.
     */
    public static int mScreenWidth, mScreenHeight;

    /**
     * Guarded by synchronizing on the map itself; a list stays in the map after it is emptied,
     * until destroyGroup removes it.
     */
    private static final Map<String, List<Activity>> groups = new HashMap<String, List<Activity>>();

    protected MyDBUser userInfoManager;
    protected DatabaseApi databaseapi;
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        UserInfoManager.getUserInfoInstance(getApplicationContext());
        userInfoManager = UserInfoManager.getUserInfoInstance();
        databaseapi = DatabaseApi.getDataBaseApi(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so no group keeps a destroyed activity that destroyGroup
        // would later try to finish.
        synchronized (groups) {
            for (List<Activity> list : groups.values()) {
                list.remove(this);
            }
        }
        super.onDestroy();
    }

    public static void addActToGroup(String group, Activity act) {
        synchronized (groups) {
            List<Activity> list = groups.get(group);
            if (list == null) {
                list = new ArrayList<Activity>();
                groups.put(group, list);
            }
            // Adding the same activity to a group twice is ignored.
            if (!list.contains(act)) {
                list.add(act);
            }
        }
    }

    /** Finishes every activity of the group; the caller may be one of them. */
    public static void destroyGroup(String group) {
        List<Activity> list;
        synchronized (groups) {
            // The list is taken out of the map under the lock and finished outside it; onDestroy
            // only walks lists still in the map, so it never edits the one being iterated here.
            list = groups.remove(group);
        }
        if (list != null) {
            for (Activity act : list) {
                if (!act.isFinishing()) {
                    act.finish();
                }
            }
        }
    }

    /** Saves userInfoManager to nn_users and to the preferences read at startup. */
    public void update_gUser() {
        userInfoManager.updateDBUser();
    }

    public void openActivity(Class<?> cls) {
        openActivity(cls, null);
    }

    public void openActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    public void openActivity(Class<?> cls, int requestCode) {
        openActivity(cls, null, requestCode);
    }

    public void openActivity(Class<?> cls, Bundle bundle, int requestCode) {
        Intent intent = new Intent(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }

    public void startAnimationLeftToRight() {
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void myfinish() {
        finish();
        // overridePendingTransition has to follow finish directly to change this exit's animation.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_to);
    }

    /** First back press shows a hint, a second one within 2 s closes the app. */
    public void exit() {
        // exitTime starts at 0, so the first press always gets the tip; a second press 1500 ms
        // later finishes, while one 2500 ms later shows the tip again and restarts the timer.
        if (System.currentTimeMillis() - exitTime > 2000) {
            Common.tip(this, "再按一次退出程序");
            exitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }
}
