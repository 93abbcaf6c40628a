/*
 * Hosts one web app in a WebView, set up entirely from boolean and string resources, and connects
 * the page to a few native features. onCreate reads the flags, configures the web settings, the
 * page client, a JavaScript interface and the retry button. It then either loads the app URL at
 * once or leaves loading to onResume when refresh-on-resume is set. MyWebViewClient drives the
 * progress bar and the no-connection screen through handleError and checkConnection, which share
 * the receivedError and receivedCacheError flags and switch the cache mode. The Wrapper interface
 * lets the page start a contact pick, whose result comes back through onActivityResult or the
 * pick-email dialog as a call to a JavaScript function the page named. Push intents are handled by
 * checkMessage and by two receivers that are registered in onResume and unregistered in onStop.
 */
package com.obvara.webapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;

import ee.mobi.scrolls.Log;

/**
 * Main WebView activity with interface methods.
 */
public class WebViewActivity extends Activity {

    /**
     * Request codes that let onActivityResult tell the plain contact pick (1001) from the
     * email-typed contact pick (1002).
     */
    private static final int REQUEST_PICK_CONTACT = 1001;
    private static final int REQUEST_PICK_CONTACT_EMAIL = 1002;
    /**
     * Bundle key under which onActivityResult hands a contact's addresses to onCreateDialog.
     */
    private static final String KEY_EMAILS = "mobi.lab.webapp.KEY_EMAILS";
    private Log log = Log.getInstance(this);
    private WebView webView;
    /**
     * Time of the latest showThrobber call. A delayed progress bar appears only while stopLoading
     * is still earlier than this.
     */
    private long startLoading;
    private View progressBar;
    private View longLoadingView;
    /**
     * Time of the latest hideThrobber call, or 0 until the first one. The 7-second long-loading
     * notice in onCreate shows only while it is still 0.
     */
    private long stopLoading;
    private View noConnectionContainer;
    /**
     * Set when a load failed and no cache retry was made. checkConnection then keeps the
     * no-connection screen up until retry or back navigation clears it.
     */
    private boolean receivedError = false;
    /**
     * Set once handleError has retried a cache-only load with network fallback. A second failure
     * is then treated as a real error, so the retry cannot repeat without end.
     */
    private boolean receivedCacheError = false;
    private boolean offlineApp;
    private boolean useAnalytics;
    private boolean showProgressbar;
    private boolean openUrlsInBrowser;
    private boolean cacheEnabled;
    private ImageView backgroundImage;
    private boolean showThrobber;
    private boolean refreshOnResume;
    /**
     * Prefixes a URL must start with to stay inside the web view or to be granted location. An
     * empty array matches no URL.
     */
    private String[] urlPrefixWhitelist;
    ConnectivityManager cm;

    /**
     * Names of page functions, stored by pickEmailWithParameters. The success one is called with
     * the picked address, the fail one with no arguments.
     */
    private String emailSuccessCallbackName;
    private String emailFailCallbackName;

    private Button retryButton;
    private boolean pickEmailEnabled;
    /**
     * Held only when refreshOnResume is set, so that onResume can restore from it. onStop clears
     * it, so later resumes load the app URL fresh.
     */
    private Bundle savedInstanceState;

    private static final int DIALOG_PICK_EMAIL = 1;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.d("onCreate");

        setContentView(R.layout.activity_webview);

        // Every behaviour switch below comes from resources, so the same class serves differently
        // configured apps.
        offlineApp = getResources().getBoolean(R.bool.offline_app);
        useAnalytics = getResources().getBoolean(R.bool.use_analytics);
        showProgressbar = getResources().getBoolean(R.bool.show_progressbar);
        openUrlsInBrowser = getResources().getBoolean(R.bool.open_urls_in_browser);
        cacheEnabled = getResources().getBoolean(R.bool.appcache_enabled);
        refreshOnResume = getResources().getBoolean(R.bool.refresh_on_resume);
        urlPrefixWhitelist = getResources().getStringArray(R.array.webview_url_whitelist);
        pickEmailEnabled = getResources().getBoolean(R.bool.pick_email);
        showThrobber = getResources().getBoolean(R.bool.showThrobber);

        backgroundImage = findViewById(R.id.splashbg);

        if (urlPrefixWhitelist == null) urlPrefixWhitelist = new String[]{};

        cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        progressBar = findViewById(R.id.progress_bar);

        // Zero marks that no page has finished yet; the long-loading check below depends on this.
        stopLoading = 0;

        webView = findViewById(R.id.web_view);
        noConnectionContainer = findViewById(R.id.no_network_container);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // With caching on, pages are stored in the app's cache directory and read from there
        // first.
        if (cacheEnabled) {

            // Path where to store the cache files
            webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
            // Enable the file system access
            webSettings.setAllowFileAccess(true);
            // Enable the app caches
            webSettings.setAppCacheEnabled(true);

             webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            // On KitKat and later, cached copies are used first and the network only when nothing
            // is cached; older versions keep the default policy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            } else {
                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            }
        } else if (offlineApp) {
            webSettings.setAppCacheEnabled(false);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Location goes only to the whitelisted site's own pages.
                callback.invoke(origin, isWhitelistUrl(origin), false);
            }
        });

        // Page scripts reach the Wrapper object under the global name Wrapper. The pickEmail
        // helper on it is added by onPageFinished.
        webView.addJavascriptInterface(new Wrapper(), "Wrapper");

        longLoadingView = findViewById(R.id.text_long_loading);
        // If no page has finished within 7000 ms, the long-loading notice appears. hideThrobber
        // hides it again once a page finishes.
        longLoadingView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (stopLoading == 0) {

                    longLoadingView.setVisibility(View.VISIBLE);
                }
            }
        }, 7000);

        retryButton = findViewById(R.id.retry_button);
        // Clearing both flags lets the next checkConnection hide the error screen if the reload
        // succeeds.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                 // they have pushed the retry button, reset the error flags..
                 receivedError = false;
                 receivedCacheError = false;

                 // Try again.
                 webView.reload();
                // FORCED shows the progress bar at once, even when show_progressbar is off.
                showThrobber(0, Throbber.FORCED);
            }
        });

        // Ensure that after focus change from e.g. webView to EditText and back to webView there is focus on the link
        webView.requestFocus(View.FOCUS_DOWN);
        // Returning false leaves the touch to the web view. The listener only gives the view focus
        // on press or release.
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // use software rendering
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // transparent background
        webView.setBackgroundColor(Color.TRANSPARENT);

        // With refresh on resume, loading waits for onResume, which follows onCreate, so the page
        // is not loaded twice at start.
        if (refreshOnResume) {
            this.savedInstanceState = savedInstanceState;
        } else {
            // Only now load app url since webView settings are altered above
            initOrRestoreWebViewState(savedInstanceState, false);
        }

        boolean pushEnabled = getResources().getBoolean(R.bool.enable_push);

        if (pushEnabled) {
            String pushWooshAppId = getResources().getString(R.string.pushwoosh_app_id);
            String projectId = getResources().getString(R.string.google_project_nr);

            //Create and start push manager
            PushManager mPushManager = new PushManager(this, pushWooshAppId, projectId);
            // The push manager is started only when push is enabled. An activity launched from a
            // push then handles that event at once through checkMessage.
            mPushManager.onStartup(this);

            //and check if we were started because of push
            checkMessage(getIntent());
        }
    }

    /**
     * A null bundle means a fresh start: the app URL is loaded and the progress bar shown or
     * hidden according to showThrobber. Otherwise the saved history is restored, and the current
     * page is fetched again when reloadAfterRestore is true; onResume passes cacheEnabled for
     * this.
     */
    private void initOrRestoreWebViewState(Bundle savedInstanceState, boolean reloadAfterRestore) {
        log.d("initOrRestoreWebView savedInstanceState == null: " + (savedInstanceState == null));

        if (savedInstanceState == null) {
            if (showThrobber) {
                showThrobber(0, Throbber.FORCED);
            } else {
                hideThrobber();
            }
            webView.loadUrl(getResources().getString(R.string.app_url));
        } else {
            webView.restoreState(savedInstanceState);
            if (reloadAfterRestore) {
                webView.reload();
            }
        }
    }

    /**
     * The new intent becomes current so that checkMessage and resetIntentValues act on it. It is
     * then replaced by an empty intent, so a later check of getIntent cannot handle the same push
     * event twice.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);

        checkMessage(intent);

        setIntent(new Intent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //Save web view state
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        log.d("onStart");

        if (useAnalytics) {
            // Each start counts as a new analytics session, matched by stopActivity in onStop.
            AnalyticsUtil.startActivity(this);
            AnalyticsUtil.sendNewSession(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        log.d("onResume");

        // Each resume reloads. The cache mode is first reset from whatever an earlier load left.
        // The page is then restored from the bundle kept by onCreate or, after onStop cleared it,
        // loaded from the app URL.
        if (refreshOnResume) {
            log.d("refresh on resume");
            if (cacheEnabled) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                } else {
                    webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                }
            }

            initOrRestoreWebViewState(savedInstanceState, cacheEnabled);
        }

        // Push broadcasts are received from resume until stop.
        registerReceivers();
    }

    @Override
    protected void onStop() {
        super.onStop();

        log.d("onStop");

        // Clearing the bundle makes the next onResume load the app URL instead of restoring the
        // state from creation time.
        savedInstanceState = null;

        if (useAnalytics) {
            AnalyticsUtil.stopActivity(this);
        }

        unregisterReceivers();
    }

    @Override
    public void onBackPressed() {
        log.d("onBackPressed");

        boolean isWebViewVisible = webView.getVisibility() == View.VISIBLE;
        boolean isNoConnectionScreenVisible = noConnectionContainer.getVisibility() == View.VISIBLE;
        // Back walks the web history while the web view is visible, or while the no-connection
        // screen is up but cached pages can be shown. The error flags are cleared so that the
        // earlier page is not covered by the error screen again. Otherwise back closes the
        // activity as usual.
        if (webView.canGoBack() && (isWebViewVisible || (isNoConnectionScreenVisible && cacheEnabled))) {
            receivedError = false;
            receivedCacheError = false;
            webView.goBack();
            log.d("onBackPressed webview go back");
        } else {
            super.onBackPressed();
        }
    }

    private boolean isNetworkConnected() {
        // Any active network counts as connected; whether it reaches the app's server is not
        // checked.
        return cm.getActiveNetworkInfo() != null;
    }

    private void showNoConnectionMessage() {

        log.d("showNoConnectionMessage");

        if (useAnalytics) AnalyticsUtil.sendConnectivityIssue(this);

        // Both the progress bar and the web view are hidden, so only the no-connection container
        // with its retry button shows.
        noConnectionContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
    }

    private void hideNoConnectionMessage() {

        log.d("hideNoConnectionMessage");

        // Only the container is hidden here; hideThrobber shows the web view again.
        noConnectionContainer.setVisibility(View.GONE);
    }

    /**
     * Plain, case-sensitive prefix match. For example, an entry "abc" matches "abcdef" but not
     * "ABCdef".
     */
    private boolean isWhitelistUrl(String url){
        for (String whitelistUrl : urlPrefixWhitelist) {
            if (url.startsWith(whitelistUrl)) {
                return true;
            }
        }
        return false;
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        if (value == null) return null;
        // Backslashes are escaped first, so the backslashes added for quotes and line breaks are
        // not doubled again. For example, it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    private class MyWebViewClient extends WebViewClient {

        /**
         * Returning true keeps the web view from loading the URL. mailto: links always go to an
         * email app. With open_urls_in_browser set, links tagged opentab: and links outside the
         * whitelist go to an external app. Every other URL loads in the web view. When no app can
         * handle the intent, the URL is still consumed and nothing loads.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            log.d("shouldOverrideUrlLoading openUrlsInBrowser: " + openUrlsInBrowser + " url: " + url + " isWhitelistUrl: " + isWhitelistUrl(url));

            if(url.startsWith("mailto:")){
                try {
                    Intent openUrlIntent = new Intent(Intent.ACTION_SENDTO);
                    openUrlIntent.setData(Uri.parse(url));
                    startActivity(openUrlIntent);
                    return true;

                } catch (ActivityNotFoundException e) {
                    // TODO: notify user
                    return true;
                }
            } else if (openUrlsInBrowser && (url.startsWith("opentab:") || !isWhitelistUrl(url))){
                try {
                    // The tag added by the script in onPageFinished is stripped, so "opentab:X"
                    // opens as "X".
                    if (url.startsWith("opentab:")) {
                        // clean tag
                        url = url.substring("opentab:".length());
                    }

                    Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
                    openUrlIntent.setData(Uri.parse(url));
                    startActivity(openUrlIntent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // TODO: notify user
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            log.d("onPageStarted: %s", url);
            log.d("webView cacheMode = " + webView.getSettings().getCacheMode());

            // Each navigation shows the progress bar at once or hides it, following the
            // showThrobber resource.
            if (showThrobber) {
                showThrobber(0, Throbber.FORCED);
            } else {
                hideThrobber();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            log.d("onPageFinished: %s", url);

            // The injected script retargets links that would open a new window. Their target
            // becomes _self and their href gets the opentab: prefix, so a click reaches
            // shouldOverrideUrlLoading and opens outside the app.
            if (openUrlsInBrowser) {

                // Modify Javascript at page end to intercept url tags with target="_blank"
                String js = "javascript: "
                    + "var links = document.getElementsByTagName('a'); "
                    + "if (links) {"
                    + "for (i in links) {"
                    + "var link = links[i];"
                    + "var target = link.getAttribute('target'); "
                    + "if (target && target == '_blank') {"
                    + "link.setAttribute('target','_self');"
                    + "link.href = 'opentab:'+link.href;"
                    + "}"
                    + "}"
                    + "}";

                view.loadUrl(js);
            }

            if (showThrobber)  {
                hideThrobber();
            }

            // The splash background stays only until the first page finishes.
            backgroundImage.setVisibility(View.GONE);
            // This check shows the error screen when an error was recorded for this load, and
            // hides it otherwise.
            checkConnection();

            // A finished load clears the cache retry flag. Unless the mode is cache-only, it is
            // reset to the version's cache-first or default mode.
            if (cacheEnabled) {
                log.d("Setting cacheMode to cache only");
                receivedCacheError = false;

                if (webView.getSettings().getCacheMode() != WebSettings.LOAD_CACHE_ONLY) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    } else {
                        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                    }
                }
            }

            /*
             * This is where we define a method that the HTML file can call to get access to the Pick Email function.
             * It redirects the call back to the same method but it is in native code.
             */
            if(pickEmailEnabled) {
                // The helper passes the name property of each function the page gives it. The
                // callbacks are later run as javascript:name(...), so they must be reachable under
                // that name from the page's global scope.
                String defineMethodJavascriptCode =
                        "javascript: Wrapper.pickEmail = function(successCallback, errorCallback) { " +
                                "Wrapper.pickEmailWithParameters(successCallback.name, errorCallback.name); };";
                view.loadUrl(defineMethodJavascriptCode);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            log.d("onReceivedError desc: " + description + " url: " + failingUrl);

            // Load errors and SSL errors share one path, handleError.
            handleError();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The superclass's default handling cancels the load; the failure then goes through
            // handleError like any other.
            super.onReceivedSslError(view, handler, error);

            log.d("onReceivedSslError");

            handleError();
        }

    }

    private void handleError() {

        // A failed cache-only load while online gets one reload with network fallback.
        // receivedCacheError makes sure this happens once per failure. Any other failure records
        // receivedError. Because that flag is set after checkConnection runs, it takes effect at
        // the next checkConnection, such as the one in onPageFinished.
        if (isNetworkConnected() && !receivedCacheError && cacheEnabled && webView.getSettings().getCacheMode() == WebSettings.LOAD_CACHE_ONLY) {
            log.d("error with cache enabled, trying to load from network");
            receivedCacheError = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            } else {
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            }

            webView.reload();
        } else {
            checkConnection();
            receivedError = true;
        }
    }

    private void checkConnection() {

        log.d("checkConnection, isConnected: " + isNetworkConnected() + " receivedError: " + receivedError);

        // Offline apps never show the no-connection screen. Otherwise it shows after a recorded
        // error, or when there is neither network nor cache. For example, no network with cache on
        // and no error keeps it hidden.
        if (!offlineApp) {
            if (((!isNetworkConnected()) && (!cacheEnabled)) || (receivedError)) {
                showNoConnectionMessage();
            } else {
                hideNoConnectionMessage();
            }
        }
    }

    private void hideThrobber() {

        log.d("hideThrobber");

        longLoadingView.setVisibility(View.GONE);

        // Recording the finish time cancels any pending delayed progress bar and the long-loading
        // notice.
        stopLoading = System.currentTimeMillis();

        // The bar is hidden when progress bars are configured, or when a forced call made it
        // visible.
        if (showProgressbar || progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        // The web view is always made visible, including after showNoConnectionMessage hid it.
        webView.setVisibility(View.VISIBLE);
    }

    private void showThrobber(long timing, final Throbber force) {

        log.d("showThrobber, timing: " + timing);

        // With timing above 0, the bar appears only after that delay and only if no hideThrobber
        // ran since this call. For example, timing 500 with a load that finishes after 200 ms
        // never shows it. Every call in this class passes 0, so the bar shows at once.
        startLoading = System.currentTimeMillis();

        if (showProgressbar || (force == Throbber.FORCED)) {
            if (timing > 0) {
                progressBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (stopLoading < startLoading) {
                            progressBar.setVisibility(View.VISIBLE);
                        }    
                    }
                }, timing);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes return the chosen address to the page by calling the stored success
        // function with the address as a single-quoted string, or the fail function with no
        // arguments.
        if (requestCode == REQUEST_PICK_CONTACT_EMAIL) {
            if(pickEmailEnabled) {
                // The email-typed picker returns a row of the email data table, so the address is
                // read directly from its DATA1 column.
                if (resultCode == RESULT_OK) {
                    // Always uses the Email V2 table
                    log.d("onActivityResult() data returned: " + data.getDataString());

                    Uri contactUri = data.getData();
                    Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        String contactEmail = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                        log.d("onActivityResult() sending back: " + contactEmail);
                        if (emailSuccessCallbackName != null) {
                            log.d("onActivityResult() sending back: " + contactEmail + " to method: " + emailSuccessCallbackName);
                            webView.loadUrl("javascript:" + emailSuccessCallbackName + "('" + escapeJs(contactEmail) + "');");
                        }
                    } else if (emailFailCallbackName != null) {
                        log.d("onActivityResult() email sending failed for some reason");
                        webView.loadUrl("javascript:" + emailFailCallbackName + "();");
                    }
                    cursor.close();
                } else {
                    // Pick operation cancelled
                    webView.loadUrl("javascript:" + emailFailCallbackName + "();");
                }
            }
        } else if (requestCode == REQUEST_PICK_CONTACT) {
            // The plain picker returns a contact, so its _ID is used to query the email table for
            // all of that contact's addresses.
            if(pickEmailEnabled) {
                if (resultCode == RESULT_OK) {
                    Uri contactUri = data.getData();

                    log.d("onActivityResult pick contact returned: " + contactUri);

                    Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
                    if (cursor != null) {
                        String contactEmail = null;
                        String contactId = null;
                        if (cursor.moveToFirst()) {
                            contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                            Cursor emailCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId, null, null);

                            if (emailCursor != null) {

                                // With several addresses the user chooses in a dialog, which calls
                                // the success function itself. The cursor starts before the first
                                // row, so the i-th moveToNext lands on row i.
                                if (emailCursor.getCount() > 1) {
                                    final String[] emails = new String[emailCursor.getCount()];
                                    for (int i = 0; i < emailCursor.getCount(); i++) {
                                        emailCursor.moveToNext();
                                        emails[i] = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                                    }
                                    Bundle args = new Bundle();
                                    args.putStringArray(KEY_EMAILS, emails);
                                    // Drops the managed dialog of an earlier pick, so this contact's addresses are shown.
                                    removeDialog(DIALOG_PICK_EMAIL);
                                    showDialog(DIALOG_PICK_EMAIL, args);
                                } else if (emailCursor.getCount() == 1) {
                                    emailCursor.moveToFirst();
                                    contactEmail = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                                    log.d("onActivityResult() sending back: " + contactEmail + " to method: " + emailSuccessCallbackName);
                                    webView.loadUrl("javascript:" + emailSuccessCallbackName + "('" + escapeJs(contactEmail) + "');");
                                } else {
                                    // With no address only a toast is shown, and neither function
                                    // is called.
                                    Toast.makeText(this, R.string.message_no_email, Toast.LENGTH_LONG).show();
                                    //No need to do anything, we are still in the HTML page
                                }

                                emailCursor.close();
                            }
                        } else {
                            // When the contact row cannot be read, the fail function is called.
                            webView.loadUrl("javascript:" + emailFailCallbackName + "();");
                        }
                        cursor.close();
                    }
                } else {
                    // Pick operation cancelled
                    webView.loadUrl("javascript:" + emailFailCallbackName + "();");
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        // The list is built from the address array in args. Closing it without a choice calls
        // neither function.
        if (id == DIALOG_PICK_EMAIL) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_pick_email);
            final String[] emails = args.getStringArray(KEY_EMAILS);
            builder.setItems(emails, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    webView.loadUrl("javascript:" + emailSuccessCallbackName + "('" + escapeJs(emails[which]) + "');");
                }
            });
            dialog = builder.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * JavaScript interface exposed to the page as Wrapper.
     */
    private class Wrapper {
        /**
         * A separate logger, tagged with the Wrapper class instead of the activity.
         */
        private Log log = Log.getInstance(Wrapper.class);

        @JavascriptInterface
        public void shareText(String text) {
            log.d("shareText:" + text);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }

        @JavascriptInterface
        public void pickEmailWithParameters(String successCallback, String errorCallback) {
            log.d("pickEmailWithParameters() success method names: " + successCallback + " " + errorCallback);

            emailSuccessCallbackName = successCallback;
            emailFailCallbackName = errorCallback;

            Intent emailV2PickContactIntent = new Intent(Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI);
            emailV2PickContactIntent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
            if (emailV2PickContactIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(emailV2PickContactIntent, REQUEST_PICK_CONTACT_EMAIL);
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
                if(intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, REQUEST_PICK_CONTACT);
                } else {
                    // Called on the JavaScript bridge thread; the web view runs only on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:" + emailFailCallbackName + "();");
                        }
                    });
                }
            }
        }
    }

    // Whether showing the throbber is forced.
    enum Throbber {
        /**
         * FORCED shows the bar whatever show_progressbar says.
         */
        FORCED,
        NOT_FORCED
    }

    public void registerReceivers() {
        // Both action names start with the package name, so only this app's push broadcasts match.
        // Called from every onResume and undone in onStop.
        IntentFilter intentFilter = new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");
        registerReceiver(mReceiver, intentFilter);

        registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
    }

    public void unregisterReceivers() {
        //Unregister receivers on stop
        try {
            // Exceptions are ignored because unregisterReceiver throws for a receiver that is not
            // registered.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            //pass
        }

        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            //pass through
        }
    }

    //Registration receiver
    BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {
        @Override
        public void onRegisterActionReceive(Context context, Intent intent) {
            // Registration broadcasts go through checkMessage, which picks the event by its extra.
            checkMessage(intent);
        }
    };

    //Push message receiver
    private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
        @Override
        protected void onMessageReceive(Intent intent) {
            //pw_data_json_string contains JSON payload of push notification.
            doOnMessageReceive("push message is " + intent.getExtras().getString("pw_data_json_string"));
        }
    };

    public void checkMessage(Intent intent) {
        // Extras are checked in a fixed order, and only the first one present is handled. For
        // example, an intent with both REGISTER_EVENT and UNREGISTER_EVENT runs only
        // doOnRegistered. resetIntentValues then strips that key from the activity's current
        // intent, which may differ from the intent passed in.
        if (null != intent) {
            if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
                doOnMessageReceive(intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
            } else if (intent.hasExtra("REGISTER_EVENT")) {
                doOnRegistered(intent.getExtras().getString("REGISTER_EVENT"));
            } else if (intent.hasExtra("UNREGISTER_EVENT")) {
                doOnUnregistered(intent.getExtras().getString("UNREGISTER_EVENT"));
            } else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
                doOnRegisteredError(intent.getExtras().getString("REGISTER_ERROR_EVENT"));
            } else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
                doOnUnregisteredError(intent.getExtras().getString("UNREGISTER_ERROR_EVENT"));
            }

            resetIntentValues();
        }
    }

    /**
     * Logs a received push message.
     */
    public void doOnMessageReceive(String message) {
        // The push message is only logged; the page is not told.
        Log.getInstance(this).d("Reveived push " + message);
    }

    /**
     * Logs a push registration.
     */
    public void doOnRegistered(String registrationId) {
        Log.getInstance(this).d("Push registered");
    }

    /**
     * Logs a push registration error.
     */
    public void doOnRegisteredError(String errorId) {
        Log.getInstance(this).d("Push register error");
    }

    /**
     * Logs a push unregistration.
     */
    public void doOnUnregistered(String registrationId) {
        Log.getInstance(this).d("Push unregistered");
    }

    /**
     * Logs a push unregistration error.
     */
    public void doOnUnregisteredError(String errorId) {
        Log.getInstance(this).d("Push unregistering error");
    }

    //Reset intent
    private void resetIntentValues() {
        // Uses the same order as checkMessage, so when both look at the same intent it removes the
        // key just handled. Only one key is removed per call.
        Intent mainAppIntent = getIntent();

        if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
            mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
        } else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
            mainAppIntent.removeExtra("REGISTER_EVENT");
        } else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
            mainAppIntent.removeExtra("UNREGISTER_EVENT");
        } else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
            mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
        } else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
            mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
        }

        setIntent(mainAppIntent);
    }
}
