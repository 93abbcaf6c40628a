/*
 * Tests WebViewActivity's JavaScript "Wrapper" bridge, its push handling and its analytics hits,
 * reusing the start and WebView helpers from WebViewActivityTest. For e-mail picking, pick
 * registers the fake Contacts provider and a resolvable picker, then pickAgain calls the bridge
 * and answers the started request with a result. The page callbacks are then read back as the
 * WebView's last loaded "javascript:" URL. Push and analytics checks read what the app and the
 * push and analytics stubs write to logcat, collected by ShadowLog. DeviceDialogs is switched on
 * only for the test that needs managed dialogs.
 */
package com.obvara.webapp;

import static com.obvara.webapp.WebViewActivityTest.APP_URL;
import static com.obvara.webapp.WebViewActivityTest.client;
import static com.obvara.webapp.WebViewActivityTest.start;
import static com.obvara.webapp.WebViewActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgePushAnalyticsTest {

    private static final Intent EMAIL_PICKER = new Intent(Intent.ACTION_PICK).setType(Email.CONTENT_TYPE);
    /**
     * When only this picker is installed, the e-mail picker intent does not resolve, and the test
     * expects the contact picker to serve as the fallback.
     */
    private static final Intent CONTACT_PICKER = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

    /**
     * Plays the device's contacts provider: every contact or e-mail row it is asked for is contact 7,
     * whose addresses are those in emails.
     */
    public static class Contacts extends ContentProvider {
        /**
         * This is static because Robolectric creates the provider instance itself; pickAgain sets
         * it before each pick. The empty default gives contact 7 with no address.
         */
        static String[] emails = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.equals(Email.CONTENT_URI)) {
                MatrixCursor cursor = new MatrixCursor(new String[]{Email.DATA1});
                for (String email : emails) {
                    // A row is added only when the selection is exactly CONTACT_ID + " = 7". Any
                    // other selection, such as one using "?" with args, returns an empty cursor.
                    if (selection.equals(Email.CONTACT_ID + " = 7")) cursor.addRow(new Object[]{email});
                }
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, Email.DATA1});
            // Every other URI, whether a contact or a data row such as data/42, gives one row
            // holding id 7 and the first address, or null when emails is empty.
            cursor.addRow(new Object[]{"7", emails.length > 0 ? emails[0] : null});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Has showDialog and removeDialog run as on a device, through onCreateDialog(int, Bundle) and
     * the activity's cache of managed dialogs; Robolectric's own showDialog reaches only onCreateDialog(int).
     */
    @Implements(Activity.class)
    public static class DeviceDialogs extends ShadowActivity {
        @RealObject Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // @Direct calls Activity's own showDialog rather than this shadow, so the framework's
            // managed-dialog path runs and reaches onCreateDialog(int, Bundle).
            return reflector(ManagedDialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface ManagedDialogs {
            @Direct boolean showDialog(int id, Bundle args);
            @Direct void removeDialog(int id);
        }
    }

    /**
     * This looks up the object the activity registered under "Wrapper" and finds a public method
     * with one String parameter per argument. For example, ("pickEmailWithParameters", "ok",
     * "fail") needs method(String, String). A missing method throws NoSuchMethodException out of
     * the test.
     */
    private static Object wrapperCall(WebViewActivity activity, String method, String... args) throws Exception {
        Object wrapper = shadowOf(webView(activity)).getJavascriptInterface("Wrapper");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        return wrapper.getClass().getMethod(method, types).invoke(wrapper, (Object[]) args);
    }

    /**
     * Without a ResolveInfo for this intent, nothing resolves it, and the page's error callback
     * runs at once, as noPickerCallsTheErrorCallback shows.
     */
    private static void installPicker(Activity activity, Intent picker) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.packageName = info.activityInfo.applicationInfo.packageName = "contacts";
        info.activityInfo.name = "Picker";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(picker, info);
    }

    /**
     * Has the page pick with callbacks ok and fail, and answers the picker with the given result.
     */
    private static WebViewActivity pick(Intent picker, int resultCode, String uri, String... emails) throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        WebViewActivity activity = start().get();
        installPicker(activity, picker);
        return pickAgain(activity, resultCode, uri, emails);
    }

    private static WebViewActivity pickAgain(WebViewActivity activity, int resultCode, String uri, String... emails) throws Exception {
        // The addresses are set before the bridge call, because the provider is queried only when
        // the result comes back.
        Contacts.emails = emails;
        wrapperCall(activity, "pickEmailWithParameters", "ok", "fail");
        // getNextStartedActivityForResult returns null when the bridge started nothing for a
        // result, and the next line would then throw NullPointerException.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Robolectric delivers this to the activity's onActivityResult, with the picked URI as the
        // intent's data.
        shadowOf(activity).receiveResult(request, resultCode, new Intent().setData(Uri.parse(uri)));
        return activity;
    }

    private static String lastScript(WebViewActivity activity) {
        // Scripts reach the page as loadUrl("javascript:..."), so the last loaded URL is the last
        // script the activity ran.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        // ShadowLog keeps messages in the order they were logged, which the analytics and push
        // tests rely on.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    @Test
    public void shareTextStartsPlainTextSend() throws Exception {
        WebViewActivity activity = start().get();

        wrapperCall(activity, "shareText", "look at this");

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("look at this", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void finishedPageDefinesPickEmail() {
        WebViewActivity activity = start().get();
        List<String> loaded = new ArrayList<String>();

        client(activity).onPageFinished(WebViewActivityTest.recordingView(activity, loaded), APP_URL);

        // Index 0 holds the opentab link rewrite (see WebViewActivityTest), so the pickEmail
        // definition is the second script loaded.
        assertTrue(loaded.get(1).contains("Wrapper.pickEmail = function(successCallback, errorCallback)"));
    }

    @Test
    public void pickedEmailGoesEscapedToTheSuccessCallback() throws Exception {
        WebViewActivity activity = pick(EMAIL_PICKER, Activity.RESULT_OK, "content://com.android.contacts/data/42", "o'neil@example.org");

        assertEquals("javascript:ok('o\\'neil@example.org');", lastScript(activity));
    }

    @Test
    public void contactPickerIsTheFallbackForOneAddress() throws Exception {
        WebViewActivity activity = pick(CONTACT_PICKER, Activity.RESULT_OK, "content://com.android.contacts/contacts/7", "one@example.org");

        assertEquals("javascript:ok('one@example.org');", lastScript(activity));
    }

    @Test
    @Config(shadows = DeviceDialogs.class)
    public void contactWithSeveralAddressesOffersThemInADialog() throws Exception {
        String contact = "content://com.android.contacts/contacts/7";
        WebViewActivity activity = pick(CONTACT_PICKER, Activity.RESULT_OK, contact, "one@example.org", "two@example.org");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.title_pick_email), shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("javascript:ok('two@example.org');", lastScript(activity));

        // A later contact's addresses replace the earlier contact's.
        pickAgain(activity, Activity.RESULT_OK, contact, "three@example.org", "four@example.org");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("javascript:ok('three@example.org');", lastScript(activity));
    }

    @Test
    public void contactWithoutAddressShowsAToast() throws Exception {
        WebViewActivity activity = pick(CONTACT_PICKER, Activity.RESULT_OK, "content://com.android.contacts/contacts/7");

        // Contact 7 comes back with a null address, because emails is empty here.
        assertEquals(activity.getString(R.string.message_no_email), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledPickCallsTheErrorCallback() throws Exception {
        WebViewActivity activity = pick(EMAIL_PICKER, Activity.RESULT_CANCELED, "content://com.android.contacts/data/42");

        assertEquals("javascript:fail();", lastScript(activity));
    }

    @Test
    public void noPickerCallsTheErrorCallback() throws Exception {
        WebViewActivity activity = start().get();

        // No installPicker call is made here, so no activity answers the pick and fail() runs
        // without any result being received.
        wrapperCall(activity, "pickEmailWithParameters", "ok", "fail");

        assertEquals("javascript:fail();", lastScript(activity));
    }

    @Test
    public void pushAtStartIsHandledAndItsExtraRemoved() {
        Intent opened = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("PUSH_RECEIVE_EVENT", "{\"title\":\"hello\"}");

        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, opened).setup().get();

        // The first PushManager log comes from the stub's onStartup; endsWith checks only the ids
        // that the app passed to it.
        assertTrue(logs("PushManager").get(0).endsWith("app id 00000-00000 and project 000000000000"));
        assertTrue(logs("WebViewActivity").contains("Reveived push {\"title\":\"hello\"}"));
        // The extra is removed from the activity's own intent once handled.
        assertFalse(activity.getIntent().hasExtra("PUSH_RECEIVE_EVENT"));
    }

    @Test
    public void eachPushEventThroughNewIntentGoesToItsHandler() {
        ActivityController<WebViewActivity> controller = start();
        String[] events = {"REGISTER_EVENT", "REGISTER_ERROR_EVENT", "UNREGISTER_EVENT", "UNREGISTER_ERROR_EVENT"};
        // This array runs parallel to events: event i must log message i.
        String[] logged = {"Push registered", "Push register error", "Push unregistered", "Push unregistering error"};

        for (int i = 0; i < events.length; i++) {
            Intent intent = new Intent().putExtra(events[i], "id");
            // newIntent delivers the intent through onNewIntent to the running activity.
            controller.newIntent(intent);
            List<String> messages = logs("WebViewActivity");
            assertEquals(logged[i], messages.get(messages.size() - 1));
            // The very Intent object passed in loses its extra, so the handler changes it in
            // place.
            assertFalse(intent.hasExtra(events[i]));
        }
    }

    @Test
    public void pushBroadcastsReachTheScreenOnlyUntilItStops() {
        ActivityController<WebViewActivity> controller = start();
        String packageName = controller.get().getPackageName();
        // The action is built from the package name: "<package>.action.PUSH_MESSAGE_RECEIVE",
        // carrying the JSON under pw_data_json_string.
        Intent message = new Intent(packageName + ".action.PUSH_MESSAGE_RECEIVE").putExtra("pw_data_json_string", "{}");

        controller.get().sendBroadcast(message);
        controller.get().sendBroadcast(new Intent(packageName + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION")
                .putExtra("REGISTER_EVENT", "id"));
        // Broadcasts are delivered on the main looper, so the receivers run only once it idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logs("WebViewActivity").contains("Reveived push push message is {}"));
        assertTrue(logs("WebViewActivity").contains("Push registered"));

        controller.pause().stop();
        // The log is cleared so that the entry from before the stop cannot satisfy the assertFalse
        // below.
        ShadowLog.clear();
        controller.get().sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(logs("WebViewActivity").contains("Reveived push push message is {}"));
    }

    @Test
    public void analyticsTracksTheScreenAndReportsNoConnection() {
        ActivityController<WebViewActivity> controller = start();
        WebViewActivityTest.playFailedLoad(controller.get());
        controller.pause().stop();

        // Hits from the analytics stub arrive in this order: start, then a session event, then the
        // failed load, then stop.
        List<String> hits = logs("EasyTracker");
        assertEquals("activityStart com.obvara.webapp.WebViewActivity", hits.get(0));
        // No &el or &ev appears, because the stub MapBuilder drops fields that are null. The order
        // follows its LinkedHashMap.
        assertEquals("send {&t=event, &ec=DEFAULT, &ea=NEW_SESSION}", hits.get(1));
        assertEquals("send {&t=event, &ec=ERROR, &ea=NETWORK_REQUEST, &el=NO_CONNECTION}", hits.get(2));
        assertEquals("activityStop com.obvara.webapp.WebViewActivity", hits.get(3));
    }
}
