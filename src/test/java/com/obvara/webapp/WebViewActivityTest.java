/*
 * Tests WebViewActivity's handling of its WebView by calling the registered WebViewClient and
 * WebChromeClient directly, in the order a real WebView would. It also steps the main looper's
 * fake clock for timers, and reads visibility, history and started intents from Robolectric
 * shadows. start, webView, client, recordingView and playFailedLoad are package-level helpers, so
 * BridgePushAnalyticsTest reuses them. Each test builds its own activity through start, so nothing
 * is shared between tests except APP_URL.
 */
package com.obvara.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * This must equal the URL the activity loads first;
     * loadsAppUrlWithProgressUntilThePageFinishes checks it against the last loaded URL.
     */
    static final String APP_URL = "https://example.com/";

    /**
     * Starts WebViewActivity the way the app does: the launcher's splash opens it after 3 s.
     */
    static ActivityController<WebViewActivity> start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The intent that the splash actually started is reused, so the activity sees the same
        // component and extras as on a device.
        return Robolectric.buildActivity(WebViewActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    static WebView webView(WebViewActivity activity) {
        return activity.findViewById(R.id.web_view);
    }

    static WebViewClient client(WebViewActivity activity) {
        // This returns the client that the activity registered on its WebView, so tests drive its
        // callbacks without any network.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /**
     * A WebView that records the scripts and URLs that the client hands to it.
     */
    static WebView recordingView(Context context, final List<String> loaded) {
        return new WebView(context) {
            @Override
            public void loadUrl(String url) {
                // Nothing is loaded; every URL or "javascript:" script the client sends is
                // appended in call order.
                loaded.add(url);
            }
        };
    }

    /**
     * Plays a load that fails in the order a WebView calls the client.
     */
    static void playFailedLoad(WebViewActivity activity) {
        WebView webView = webView(activity);
        client(activity).onPageStarted(webView, APP_URL, null);
        // ERROR_HOST_LOOKUP stands for an unreachable host. The test that checks the screen looks
        // only after onPageFinished, so the error alone is what selects the no-connection screen.
        client(activity).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", APP_URL);
        client(activity).onPageFinished(webView, APP_URL);
    }

    private static int visibility(WebViewActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void loadsAppUrlWithProgressUntilThePageFinishes() {
        WebViewActivity activity = start().get();
        WebView webView = webView(activity);
        // The cast holds only under Robolectric, where WebView settings are RoboWebSettings.
        RoboWebSettings settings = (RoboWebSettings) webView.getSettings();

        assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getGeolocationEnabled());
        client(activity).onPageStarted(webView, APP_URL, null);
        assertEquals(View.VISIBLE, visibility(activity, R.id.progress_bar));

        client(activity).onPageFinished(webView, APP_URL);
        // 8 s passes the 7 s long-loading timer, so the GONE text shows that a finished page keeps
        // that timer from revealing it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.GONE, visibility(activity, R.id.progress_bar));
        assertEquals(View.GONE, visibility(activity, R.id.splashbg));
        assertEquals(View.GONE, visibility(activity, R.id.text_long_loading));
    }

    @Test
    public void slowFirstLoadShowsLongLoadingTextAfterSevenSeconds() {
        WebViewActivity activity = start().get();

        // 6900 ms and then 100 ms pin the long-loading text to exactly 7000 ms after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6900));
        assertEquals(View.GONE, visibility(activity, R.id.text_long_loading));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, visibility(activity, R.id.text_long_loading));
    }

    @Test
    public void routesLinksByScheme() {
        WebViewActivity activity = start().get();
        WebView webView = webView(activity);

        assertTrue(client(activity).shouldOverrideUrlLoading(webView, "mailto:someone@example.org"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:someone@example.org"), mail.getData());

        // A host other than APP_URL's is handed to an outside viewer with ACTION_VIEW, and
        // returning true stops the WebView loading it.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, "https://example.org/elsewhere"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("https://example.org/elsewhere"), outside.getData());

        // The "opentab:" prefix is stripped and the rest is opened outside, even on the app's own
        // host.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, "opentab:https://example.com/page"));
        assertEquals(Uri.parse("https://example.com/page"), shadowOf(activity).getNextStartedActivity().getData());

        // Returning false lets the WebView load same-host links itself, so no intent is started.
        assertFalse(client(activity).shouldOverrideUrlLoading(webView, "https://example.com/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void finishedPageTurnsBlankTargetLinksIntoOpentabLinks() {
        WebViewActivity activity = start().get();
        List<String> loaded = new ArrayList<String>();

        client(activity).onPageFinished(recordingView(activity, loaded), APP_URL);

        assertTrue(loaded.get(0).startsWith("javascript:"));
        // Links that open in a new tab get an "opentab:" prefix, so shouldOverrideUrlLoading sends
        // them outside.
        assertTrue(loaded.get(0).contains("link.href = 'opentab:'+link.href;"));
    }

    @Test
    public void failedLoadShowsNoConnectionScreenUntilRetrySucceeds() {
        WebViewActivity activity = start().get();
        WebView webView = webView(activity);

        playFailedLoad(activity);
        assertEquals(View.VISIBLE, visibility(activity, R.id.no_network_container));
        assertEquals(View.GONE, visibility(activity, R.id.web_view));
        assertEquals(View.GONE, visibility(activity, R.id.progress_bar));

        activity.findViewById(R.id.retry_button).performClick();
        // Retry reloads the same WebView rather than loading APP_URL afresh.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(View.VISIBLE, visibility(activity, R.id.progress_bar));

        client(activity).onPageStarted(webView, APP_URL, null);
        client(activity).onPageFinished(webView, APP_URL);
        assertEquals(View.GONE, visibility(activity, R.id.no_network_container));
        assertEquals(View.VISIBLE, visibility(activity, R.id.web_view));
    }

    @Test
    public void sslErrorShowsNoConnectionScreen() {
        WebViewActivity activity = start().get();
        WebView webView = webView(activity);

        client(activity).onPageStarted(webView, APP_URL, null);
        // A null SslError is enough here, because the assertion only checks that the error leads
        // to the no-connection screen.
        client(activity).onReceivedSslError(webView, new SslErrorHandler(), null);
        client(activity).onPageFinished(webView, APP_URL);

        assertEquals(View.VISIBLE, visibility(activity, R.id.no_network_container));
    }

    @Test
    public void finishedLoadWithoutNetworkShowsNoConnectionScreen() {
        WebViewActivity activity = start().get();
        WebView webView = webView(activity);
        // With no active network, even a load that reports no error ends on the no-connection
        // screen.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        client(activity).onPageStarted(webView, APP_URL, null);
        client(activity).onPageFinished(webView, APP_URL);

        assertEquals(View.VISIBLE, visibility(activity, R.id.no_network_container));
        assertEquals(View.GONE, visibility(activity, R.id.web_view));
    }

    @Test
    public void backGoesBackInHistoryThenLeaves() {
        WebViewActivity activity = start().get();
        WebView webView = webView(activity);
        shadowOf(webView).pushEntryToHistory(APP_URL);
        // Two entries make canGoBack true, so the first Back goes back in history.
        shadowOf(webView).pushEntryToHistory(APP_URL + "page");

        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnNoConnectionScreenLeavesEvenWithHistory() {
        WebViewActivity activity = start().get();
        WebView webView = webView(activity);
        shadowOf(webView).pushEntryToHistory(APP_URL);
        shadowOf(webView).pushEntryToHistory(APP_URL + "page");
        // The failed load comes after the history, so Back on the no-connection screen finishes
        // even though it could go back.
        playFailedLoad(activity);

        activity.onBackPressed();

        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedActivityRestoresTheWebViewInsteadOfLoadingAfresh() {
        ActivityController<WebViewActivity> controller = start();
        shadowOf(webView(controller.get())).pushEntryToHistory(APP_URL + "page");

        // recreate() saves and restores instance state, so the WebView comes back on its last
        // page.
        WebView restored = webView(controller.recreate().get());

        // A fresh load would have set the URL back to app_url.
        assertEquals(APP_URL + "page", restored.getUrl());
    }

    @Test
    public void geolocationIsGrantedOnlyToWhitelistedOrigins() {
        WebViewActivity activity = start().get();
        final List<Object> granted = new ArrayList<Object>();
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                granted.add(origin);
                granted.add(allow);
            }
        };

        shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt(APP_URL, callback);
        shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other.example.net/", callback);

        // Each prompt appends its origin and then its verdict, so the list alternates origin and
        // allow.
        assertEquals(Arrays.asList(APP_URL, true, "https://other.example.net/", false), granted);
    }
}
