/*
 * Keeps one MyDBUser for the process: the Context overload creates and initialises it once, and
 * the no-argument overload reloads it from preferences while its id is 0.
 */
package com.lornerel.util;

import android.content.Context;

import com.lornerel.db.MyDBUser;

public class UserInfoManager {
    private static MyDBUser userInfoDPB = null;

    /**
     * 目的：确保全局同步
     * 注意：id字段的验证才是标准
     */
    public static MyDBUser getUserInfoInstance(Context context) {
        if (userInfoDPB == null) {
            userInfoDPB = new MyDBUser();
            userInfoDPB.init(context);
        }
        return userInfoDPB;
    }

    /**
     * Requires a prior call of the Context overload, because userInfoDPB is dereferenced here
     * without a null check.
     */
    public static MyDBUser getUserInfoInstance() {
        if (userInfoDPB.id == 0) {
            try {
                userInfoDPB.loadFromPref();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return userInfoDPB;
    }

}
