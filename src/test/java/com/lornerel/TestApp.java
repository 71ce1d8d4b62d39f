/*
 * Resets the app's static state before MyApplication starts, because Robolectric keeps classes
 * loaded from one test to the next. Cached static instances are nulled through reflection, and
 * counters, flags and caches are zeroed or replaced. Only then does super.onCreate run. After it,
 * the userInfoManager fields of nnSyncApi and HttpService are pointed at the user instance that
 * exists once startup has run.
 */
package com.lornerel;

import com.lornerel.activity.FamilyNewsActivity;
import com.lornerel.activity.MyActivity;
import com.lornerel.activity.NewssActivity;
import com.lornerel.bean.PushCommentCache;
import com.lornerel.db.DatabaseAccess;
import com.lornerel.db.DatabaseApi;
import com.lornerel.photo.Bimp;
import com.lornerel.util.AudioPlayerManager;
import com.lornerel.util.MessageRecieveManager;
import com.lornerel.util.PlayerManager;
import com.lornerel.util.UserInfoManager;
import com.lornerel.util.VAR;
import com.lornerel.util.network.HttpService;
import com.lornerel.web.nnSyncApi;

import java.lang.reflect.Field;
import java.util.Map;

/** MyApplication for tests: the app's statics outlive a test in Robolectric, so each test starts them afresh. */
public class TestApp extends MyApplication {
    @Override
    public void onCreate() {
        set(UserInfoManager.class, "userInfoDPB", null);
        set(DatabaseApi.class, "dbApi", null);
        set(DatabaseAccess.class, "mDbHelper", null);
        set(AudioPlayerManager.class, "player", null);
        set(PlayerManager.class, "playerManager", null);
        ((Map<?, ?>) get(BaseActivity.class, "groups")).clear();
        MessageRecieveManager.NEWS_UPDATE__NUM = MessageRecieveManager.total_count = 0;
        MessageRecieveManager.FAMILY_NEWS_UPDATE_NUM = MessageRecieveManager.GREETING_NEWS_UPDATE_NUM = 0;
        FamilyNewsActivity.isForeground = NewssActivity.isForeground = MyActivity.isForeground = false;
        Bimp.tempSelectBitmap.clear();
        VAR.ExitTime = 0L;
        VAR.pushCommentCache = new PushCommentCache();
        // Runs after the resets so that MyApplication's own startup sees the cleared state.
        super.onCreate();
        set(nnSyncApi.class, "userInfoManager", UserInfoManager.getUserInfoInstance());
        set(HttpService.class, "userInfoManager", UserInfoManager.getUserInfoInstance());
    }

    /**
     * Private fields are reached with access checks turned off. get and set pass null as the
     * instance, so they work only on static fields.
     */
    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Class<?> c, String name) {
        try {
            return field(c, name).get(null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails app startup, and with it the test, with an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    static void set(Class<?> c, String name, Object value) {
        try {
            field(c, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
