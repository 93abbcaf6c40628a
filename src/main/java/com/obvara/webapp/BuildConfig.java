package com.obvara.webapp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.boombilla.android";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "boombilla";
    public static final int VERSION_CODE = 59;
    public static final String VERSION_NAME = "2016.04.07.r4";
}
