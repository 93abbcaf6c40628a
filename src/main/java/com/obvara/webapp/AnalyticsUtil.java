/*
 * Wraps the EasyTracker and GoogleAnalytics singletons in static methods, so activities and the
 * application can report to analytics without holding a tracker. initAnalytics limits the
 * library's logging to errors. startActivity and stopActivity are meant to pair with an activity's
 * start and stop. The two send methods post events with fixed category and action strings.
 */
package com.obvara.webapp;

import android.app.Activity;
import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;

public class AnalyticsUtil {
    private static final String CATEGORY_DEFAULT = "DEFAULT";
    private static final String ACTION_NEW_SESSION = "NEW_SESSION";

    private static final String CATEGORY_ERROR = "ERROR";
    private static final String ACTION_NETWORK_REQUEST = "NETWORK_REQUEST";
    private static final String LABEL_NO_CONNECTION = "NO_CONNECTION";


    public static void initAnalytics(Context context) {
        // Called once at process start from the application class, so only errors from the
        // analytics library reach the log.
        GoogleAnalytics.getInstance(context).getLogger().setLogLevel(Logger.LogLevel.ERROR);
    }

    public static void startActivity(Activity activity) {
        EasyTracker.getInstance(activity).activityStart(activity);
    }

    public static void stopActivity(Activity activity) {
        EasyTracker.getInstance(activity).activityStop(activity);
    }

    public static void sendNewSession(Context context){
        EasyTracker tracker = EasyTracker.getInstance(context);
        // The two nulls leave the label and the numeric value unset, so only the category and
        // action are sent.
        tracker.send(
                MapBuilder.createEvent(CATEGORY_DEFAULT, ACTION_NEW_SESSION,
                        null, null)
                .build()
        );
    }

    public static void sendConnectivityIssue(Context context){
        EasyTracker tracker = EasyTracker.getInstance(context);
        tracker.send(
                MapBuilder.createEvent(CATEGORY_ERROR, ACTION_NETWORK_REQUEST, LABEL_NO_CONNECTION, null)
                        .build()
        );
    }

}
