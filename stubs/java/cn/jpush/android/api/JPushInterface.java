// Stand-in for the JPush push SDK (cn.jpush.android.api.JPushInterface): no push service is reachable here,
// so only the members the app calls exist, and they do no more than a log line and the alias callback.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.Set;

public class JPushInterface {
    private static final String TAG = "JPush";

    /** The intent JPush sends to the app's receiver for a custom message, and its extras. */
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    public static void setDebugMode(boolean debug) {
        Log.d(TAG, "setDebugMode " + debug);
    }

    public static void init(Context context) {
        Log.d(TAG, "init");
    }

    /** The builder that the push notifications of this app are made with. */
    public static BasicPushNotificationBuilder defaultBuilder;

    public static void setDefaultPushNotificationBuilder(BasicPushNotificationBuilder builder) {
        defaultBuilder = builder;
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /** Answers the callback at once, as the SDK does once the alias is registered (code 0 = success). */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
        // The callback runs before this method returns; the real SDK calls it later, once its
        // servers have answered.
        if (callback != null) {
            callback.gotResult(0, alias, tags);
        }
    }
}
