/*
 * Holds the push message permission name as one string constant.
 */
package com.lornerel;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE="com.lornerel.permission.JPUSH_MESSAGE";
    }
}
