/*
 * Runs one start-up as a device would and prints what happened, instead of asserting anything. It
 * resolves the launcher activity from the manifest and builds it, then advances the main looper
 * past the splash delay. It then builds whatever activity the splash started, passing on that
 * intent, and prints every collected log line and the URL the WebView loaded.
 */
package com.obvara.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Starts the app as a device would: `mvn -q test -Dtest=Launch`. Not a test of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // This resolves the MAIN/LAUNCHER intent against the app's manifest, so the splash class
        // is not named in code. It fails with NullPointerException if no activity matches.
        String splashName = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.name;
        Activity splash = Robolectric.buildActivity(Class.forName(splashName).asSubclass(Activity.class), launcher)
                .setup().get();
        System.out.println("Started " + splashName);

        // 3 s reaches the splash delay, so the hand-off intent exists for the next line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The started intent is passed on, so any extras the splash set reach the next activity.
        Activity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Started " + next.getComponent().getClassName());

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        WebView webView = main.findViewById(R.id.web_view);
        System.out.println("WebView loads " + shadowOf(webView).getLastLoadedUrl());
    }
}
