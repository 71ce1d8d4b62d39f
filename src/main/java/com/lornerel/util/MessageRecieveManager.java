/*
 * Holds intent action strings that name broadcasts between components, plus process-wide counters
 * of updated items. The counters are public static ints, so any code can read and change them
 * directly.
 */
package com.lornerel.util;

public class MessageRecieveManager
{
    public static final String NEWS_UPDATE_ACTION = "com.lornerel.android.NEWS_UPDATE_ACTION";
    public static final String FAMILY_NEWS_UPDATE_ACTION = "com.lornerel.android.FAMILY_NEWS_UPDATE_ACTION";

    public static final String UPDATA_NEWSS_TOTAL_COUNT_ACTION = "com.lornerel.android.UPDATA_NEWSS_TOTAL_COUNT_ACTION";
    public static final String NEWSS_TOTAL_COUNT_ACTION = "com.lornerel.android.NEWSS_TOTAL_COUNT_ACTION";

    public static final String GREETING_ADD_ACTION = "com.lornerel.android.GREETING_ADD_ACTION";
    public static final String GREETING_NEWS_UPDATE_ACTION = "com.lornerel.android.GREETING_NEWS_UPDATE_ACTION";

    public static final String FAMILY_NEWS_ADD_ACTION = "com.lornerel.android.FAMILY_NEWS_ADD_ACTION";

    /**
     * 极光推送消息接收动作
     */
    public static final String JPUSH_NEWSS_ACTION = "com.lornerel.android.JPUSH_NEWSS_ACTION";

    /**
     * 极光推送消息接收主页消息页面优先级
     */
    public static final int MESSAGE_RECEIVED_PRIORITY_MAIN = 200;

    /**
     * Each counter starts at 0 and changes only when other code assigns it; nothing in this class
     * updates them.
     */
    public static int NEWS_UPDATE__NUM = 0;

    /** 推送 更新消息数目 **/
    public static int total_count = 0;

    public static int FAMILY_NEWS_UPDATE_NUM = 0;

    public static int GREETING_NEWS_UPDATE_NUM = 0;

}
