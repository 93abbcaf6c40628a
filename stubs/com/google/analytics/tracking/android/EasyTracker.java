// Stand-in for Google Analytics v3's EasyTracker: sends nothing over the network, it writes each
// hit and each activity start and stop to logcat under the tag "EasyTracker".
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

    private static final String TAG = "EasyTracker";

    private static EasyTracker instance;

    /**
     * The context is ignored, unlike the real EasyTracker, which reads its tracker settings from
     * the app's resources through it.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.i(TAG, "activityStart " + activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        Log.i(TAG, "activityStop " + activity.getClass().getName());
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, "send " + hit);
    }
}
