/*
 * Sets the logging backend and verbosity before any Log instance is obtained, limits analytics
 * logging, then logs the application's label as a startup message.
 */
package com.obvara.webapp;

import android.app.Application;

import ee.mobi.scrolls.Log;
import ee.mobi.scrolls.LogImplCat;

public class FresnoApplication extends Application{

    @Override
    public void onCreate() {
        super.onCreate();

        Log.setImplementation(LogImplCat.class);
        Log.setVerbosity(android.util.Log.VERBOSE);

        AnalyticsUtil.initAnalytics(this);
        Log log = Log.getInstance(this);
        log.d("Application '%s' started", getString(getApplicationInfo().labelRes));
    }

}
