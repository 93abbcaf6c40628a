// Stand-in for the Pushwoosh push SDK's PushManager: this old API is not served and there is no
// push service here, so onStartup only logs the ids that it would register with and sends nothing.
package com.arellomobile.android.push;

import android.content.Context;
import android.util.Log;

public class PushManager {

    private static final String TAG = "PushManager";

    private final String appId;
    private final String projectId;

    /**
     * The context is ignored here, unlike the real PushManager, which keeps it for registering.
     */
    public PushManager(Context context, String appId, String projectId) {
        this.appId = appId;
        this.projectId = projectId;
    }

    public void onStartup(Context context) {
        Log.i(TAG, "onStartup " + context.getPackageName() + ": would register with app id " + appId
                + " and project " + projectId);
    }
}
