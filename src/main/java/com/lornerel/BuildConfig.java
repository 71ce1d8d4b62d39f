package com.lornerel;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
