/*
 * Checks the app's start-up path under Robolectric: the application's start log, and the splash
 * screen's timed hand-off to WebViewActivity. The splash is built with setup() and the main
 * looper's fake clock is advanced in steps, so the tests fix the delay at exactly 3 s. They also
 * show that a recreation during the wait keeps the opening, and that Back during the wait cancels
 * it. Every check reads Robolectric shadows: the log, the next started intent, and isFinishing().
 */
package com.obvara.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationLogsItsLabelAtStart() {
        boolean logged = false;
        // Robolectric creates the application before each test, so its start-up log is already
        // there without building any activity.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FresnoApplication")) {
            // |= keeps the flag set once any entry under the tag matches, whatever entries follow.
            logged |= item.msg.equals("Application 'Fresno' started");
        }
        assertTrue(logged);
    }

    @Test
    public void splashOpensWebViewAfterThreeSecondsAndFinishes() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // 2900 ms stops just short of the delay and the next 100 ms reaches it, so together they
        // pin the opening to 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashRotatedDuringTheDelayStillOpensWebViewAndFinishes() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        controller.recreate();
        // This brings the clock to 3 s after the first start. A full new 3 s delay in the
        // recreated instance would not have fired yet, so the pending opening must carry over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(WebViewActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void backDuringSplashCancelsTheOpening() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        controller.get().onBackPressed();
        // 5 s goes well past the 3 s mark, so an opening still pending after Back would show up as
        // a started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertTrue(controller.get().isFinishing());
    }
}
