/*
 * Drives the push features end to end through the app's own screens and services, with PushServer
 * keeping per user what the requests sent. Robolectric only records the services and activities
 * the app starts. So each test takes the recorded intent with started(), builds that component
 * itself, and waits with idleUntil until the server map or a view reaches the expected state. The
 * helpers chain: push() is gcm() plus the received-status service, open() runs the tap's service
 * and then shows the notice screen, and settingsRow() reaches the two push screens from the
 * settings list. Setting uuid_pref to a user the server lacks reaches the error paths.
 */
package jp.co.garvebex.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.android.volley.RequestQueue;
import com.ixvabex.android.lib.widget.BabelView;
import com.ixvabex.android.reagepro.music.AppTestBase;
import com.ixvabex.android.reagepro.music.ApplicationStateManager;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.contents.setting.SettingFragment;

import jp.co.garvebex.sdk.push.activity.PushSDKNoticeList;
import jp.co.garvebex.sdk.push.activity.PushSDKPrefernceActivity;
import jp.co.garvebex.sdk.push.fragment.SdkMessageDetailFragment;
import jp.co.garvebex.sdk.push.service.PushSDKLocationService;
import jp.co.garvebex.sdk.push.service.PushSDKRegisterService;
import jp.co.garvebex.sdk.push.service.PushSDKTrackingNoticeService;
import jp.co.garvebex.sdk.push.utils.CustomSharedPreferences;
import standin.server.PushServer;
import standin.server.StandInServer;

/**
 * The push jobs from the app's start, against the push server stand-in. The test plays the host:
 * it answers the first-run questions, runs the services the app starts and delivers the broadcasts.
 */
public class PushJobsTest extends AppTestBase {

    /**
     * Robolectric's application, used by every helper for shadows, system services and broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startRegistersTheUserAndTheDeviceAndSendsTheLanguage() {
        // Answers location with no and push with yes, which is why the settings checked below read
        // position 0 and push 1.
        startApp(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE);
        // The start only recorded an intent for the register service, so the test builds and
        // creates the service from that intent.
        Robolectric.buildService(PushSDKRegisterService.class, started(PushSDKRegisterService.class)).create();

        Map<String, Object> user = PushServer.user(uuid());
        idleUntil("the device token", () -> user.get("device_token") != null);
        // The token sent must be the registration id that the app stored under property_reg_id.
        assertEquals(CustomSharedPreferences.getPreferences("property_reg_id", ""), user.get("device_token"));
        idleUntil("the language", () -> "en".equals(((Map<?, ?>) user.get("attrs")).get("language")));
        idleUntil("the settings", () -> user.get("params") != null);
        // The settings come back as Double values (1.0, 0.0, 50.0), so they are compared as
        // Doubles; 50 is the same notice count that the settings screen shows when first opened.
        Map<?, ?> params = (Map<?, ?>) user.get("params");
        assertEquals(1.0, params.get("push"));
        assertEquals(0.0, params.get("position"));
        assertEquals(50.0, params.get("notice_count"));
    }

    @Test
    public void aStartTheServerRefusesAsksNoQuestion() {
        // An app serial the server refuses (400): the main screen, and no first-run question.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("APP_ID", "");
        boolean[] refused = {false};
        // Volley calls this for each finished request; |= keeps the flag set once a user/init
        // request has finished.
        RequestQueue.RequestFinishedListener<Object> init = request -> refused[0] |= request.getUrl().contains("user/init");
        PushSDKManager.getCurrentNetWorkRequest(app).addRequestFinishedListener(init);
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, launchSplash()).setup().get();
        idleUntil("the refusal", () -> refused[0]);
        PushSDKManager.getCurrentNetWorkRequest(app).removeRequestFinishedListener(init);
        assertTrue(content(activity).isResumed());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPushShowsANotificationThatOpensTheNotice() {
        startApp(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE);
        // The page given as download_url is the one the detail WebView must load at 174.
        String page = StandInServer.ROOT + "push/page/2.html";
        Notification notification = push("2", "Live tour announced", page);
        assertEquals("Live tour announced", shadowOf(notification).getContentText());
        // Status 2 is reached once push() has run the received-status service; status 3 at 175 is
        // reached once the notice is opened.
        idleUntil("the received status", () -> status(2) == 2);

        PushSDKNoticeList screen = open(notification);
        WebView page2 = screen.findViewById(R.id.sdk_webDetail);
        assertEquals(page, shadowOf(page2).getLastLoadedUrl());
        idleUntil("the read status", () -> status(2) == 3);

        // A notice the server does not know (404): its page can't be had, the error dialog shows.
        open(push("9", "Gone", null));
        idleUntil("the error dialog", () -> ShadowDialog.getLatestDialog() != null
                && app.getString(R.string.push_sdk_body_dialog_error_no_network).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void aNoticeTappedBeforeItIsStoredShowsTheError() {
        startApp(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE);
        // The user taps the notification before the received-status service has stored the notice.
        PushSDKNoticeList screen = open(gcm("2", "Live tour announced", StandInServer.ROOT + "push/page/2.html"));
        assertEquals(app.getString(R.string.push_sdk_body_dialog_error_no_network),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // With the notice missing, the header's right button is left hidden.
        assertFalse(screen.findViewById(R.id.btn_header_right).getVisibility() == View.VISIBLE);
    }

    @Test
    public void noticeListShowsUnreadInBoldAndOpensANotice() {
        BaseActivity activity = startApp();
        // Row 0 of the settings list opens the notice list; row 1 opens the push preferences.
        PushSDKNoticeList screen = (PushSDKNoticeList) settingsRow(activity, 0, PushSDKNoticeList.class);
        ListView list = screen.findViewById(R.id.lstMessage);
        idleUntil("the notices", () -> list.getAdapter().getCount() == 3);
        assertRow(list, 1, "Live tour announced", true);

        // The click goes to a row view made fresh by getView and not attached to the list, so the
        // open works only because the adapter itself gives each row a click handler.
        list.getAdapter().getView(1, null, list).performClick();
        idleUntil("the detail", () -> detail(screen) != null && detail(screen).isResumed());
        WebView page = screen.findViewById(R.id.sdk_webDetail);
        assertEquals(StandInServer.ROOT + "push/page/2.html", shadowOf(page).getLastLoadedUrl());
        // Reading one notice lowers the unread count kept by ApplicationStateManager to 2.
        idleUntil("the badge count", () -> ApplicationStateManager.getInstance(activity).loadUnread() == 2);

        screen.onBackPressed();
        // The list is looked up again after going back, because the view found at 198 is not
        // relied on to survive the return from the detail.
        idleUntil("the list", () -> screen.findViewById(R.id.lstMessage) != null);
        ListView again = screen.findViewById(R.id.lstMessage);
        idleUntil("the notices", () -> again.getAdapter().getCount() == 3);
        assertRow(again, 1, "Live tour announced", false);
        // Row 1 is now shown as read, while row 0, never opened, is still bold.
        assertRow(again, 0, "Fan club news", true);
    }

    @Test
    public void pushSettingsSendEachChangeAndOfflineShowTheError() {
        // Yes to both questions, so push starts at 1 and the first row click below turns it to 0.
        BaseActivity activity = startApp(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_POSITIVE);
        PushSDKPrefernceActivity settings = (PushSDKPrefernceActivity) settingsRow(activity, 1, PushSDKPrefernceActivity.class);
        Map<String, Object> user = PushServer.user(uuid());
        ListView list = settings.getListView();
        // Preference 2 is the notice count, and its summary shows the current value.
        assertEquals("50", settings.getPreferenceScreen().getPreference(2).getSummary().toString());

        // Each item click toggles or opens one preference; the server param then changes to the
        // new value.
        list.performItemClick(null, 0, 0);
        idleUntil("push off", () -> param(user, "push") == 0);
        list.performItemClick(null, 2, 2);
        // Picks 10; the platform's posted dismiss that applies the choice is not run here: dismiss as it does.
        AlertDialog count = ShadowAlertDialog.getLatestAlertDialog();
        count.getListView().performItemClick(null, 0, 0);
        count.dismiss();
        idleUntil("10 notices", () -> param(user, "notice_count") == 10);
        // Row 1 toggles location from on to off; push is then checked again, to prove the later
        // sends kept its earlier change.
        list.performItemClick(null, 1, 1);
        idleUntil("location off", () -> param(user, "position") == 0);
        assertEquals(0, param(user, "push"));

        // The server no longer knows the user (404): the error dialog.
        CustomSharedPreferences.setPreferences("uuid_pref", "lost-user");
        list.performItemClick(null, 0, 0);
        idleUntil("the error dialog", () -> isSettingError(ShadowAlertDialog.getLatestAlertDialog()));

        // Offline: the settings are disabled and the error dialog shows at once.
        ShadowDialog.reset();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The screen is reopened offline and checked at once, with no wait, so the error and the
        // disabled rows must come from its creation.
        settings = (PushSDKPrefernceActivity) settingsRow(activity, 1, PushSDKPrefernceActivity.class);
        assertTrue(isSettingError(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(settings.getPreferenceScreen().getPreference(0).isEnabled());
    }

    @Test
    public void locationReportPostsThePositionAndReArmsItsAlarm() throws Exception {
        startApp(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE);
        // The user turns GPS on in the location settings opened, and grants the permission asked.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Map<String, Object> user = PushServer.user(uuid());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // report() starts the service from its recorded intent and simulates a GPS fix of 35.68,
        // 139.76.
        report(started(PushSDKLocationService.class), 35.68, 139.76);
        // The map holds a Double, so the test compares boxed values.
        idleUntil("the position", () -> Double.valueOf(35.68).equals(user.get("lat")));
        assertEquals(139.76, user.get("long"));
        idleUntil("the alarm", () -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm must be due at least PUSH_LOCATION_PERIOD ahead of now, less one minute; the
        // minute allows for time passing between arming and this check.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + PushSDKLocationService.PUSH_LOCATION_PERIOD - 60000);

        // The alarm goes off: the service starts again; for a user the server lost (404) it re-arms too.
        alarm.operation.send();
        // Sending the alarm's PendingIntent leads to a recorded service start, which the next
        // started() call needs.
        idleUntil("the receiver", () -> shadowOf(app).peekNextStartedService() != null);
        CustomSharedPreferences.setPreferences("uuid_pref", "lost-user");
        report(started(PushSDKLocationService.class), 34.69, 135.50);
        // getNextScheduledAlarm at 262 removed the first alarm, while peek only looks, so a
        // non-null result here proves that a new alarm was armed.
        idleUntil("the alarm again", () -> alarms.peekNextScheduledAlarm() != null);
        // The lost user's fix of 34.69 was not stored, so the first latitude stays.
        assertEquals(35.68, user.get("lat"));
    }

    @Test
    public void locationServiceStartedBeforeThePermissionReArmsItsAlarm() {
        // Yes to location starts the service at once; the permission is asked after the push question.
        startApp(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // No permission is granted in this test, unlike the test before, so this is the service's
        // path for a missing permission.
        Service service = Robolectric.buildService(PushSDKLocationService.class, started(PushSDKLocationService.class))
                .create().startCommand(0, 1).get();
        // The service stops itself but still leaves an alarm, so the report is tried again later.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm() != null);
    }

    /** Starts the app and answers the first-run questions: location, then push. */
    private static BaseActivity startApp(int location, int push) {
        BaseActivity activity = startApp();
        clickDialog(location);
        clickDialog(push);
        return activity;
    }

    private static String uuid() {
        // Returns the empty string when no uuid is stored yet.
        return CustomSharedPreferences.getPreferences("uuid_pref", "");
    }

    /** The next activity or service the app started of that class, skipping others. */
    private Intent started(Class<?> component) {
        boolean service = Service.class.isAssignableFrom(component);
        Intent intent;
        // Each call pops an intent, so intents for other components ahead of the match are dropped
        // and later calls cannot find them.
        while ((intent = service ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(component.getName())) {
                return intent;
            }
        }
        fail("not started: " + component.getSimpleName());
        // Never reached, because fail throws; the return only satisfies the compiler.
        return null;
    }

    private int status(int notice) {
        Object status = ((Map<?, ?>) PushServer.user(uuid()).get("status")).get(notice);
        // Notice ids are Integer keys; a notice with no recorded status counts as 0.
        return status == null ? 0 : (Integer) status;
    }

    private static int param(Map<String, Object> user, String key) {
        Map<?, ?> params = (Map<?, ?>) user.get("params");
        // Gives -1 until any params have been sent, so a wait for 0 cannot pass before the first
        // send; the Double is cut to an int.
        return params == null ? -1 : ((Double) params.get(key)).intValue();
    }

    /** GCM delivers a push (flg 1: opens in the notice screens); runs the received-status service. */
    private Notification push(String id, String title, String page) {
        Notification notification = gcm(id, title, page);
        Robolectric.buildIntentService(PushSDKTrackingNoticeService.class, started(PushSDKTrackingNoticeService.class))
                .create().handleIntent();
        return notification;
    }

    /** GCM delivers a push (flg 1); its notification, with the received-status service not yet run. */
    private Notification gcm(String id, String title, String page) {
        // The GCM receive action with the package as category, carrying the notice id, title, flg
        // and page as string extras.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message_id", id).putExtra("title", title).putExtra("flg", "1").putExtra("download_url", page);
        app.sendBroadcast(gcm);
        // The notification is read only after the receiver has started its service.
        idleUntil("the received service", () -> shadowOf(app).peekNextStartedService() != null);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the message id, so "2" is looked up as 2.
        return shadowOf(manager).getNotification(Integer.parseInt(id));
    }

    /** The user taps the notification: its service starts the notice screen, which is shown. */
    private PushSDKNoticeList open(Notification notification) {
        // The tap's PendingIntent starts the tracking service; the test runs the service itself
        // with the saved intent, and that service records the notice-screen start used at 342.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildIntentService(PushSDKTrackingNoticeService.class, tap).create().handleIntent();
        PushSDKNoticeList screen = Robolectric.buildActivity(PushSDKNoticeList.class, started(PushSDKNoticeList.class)).setup().get();
        idleUntil("the detail", () -> detail(screen) != null && detail(screen).isResumed());
        return screen;
    }

    private static SdkMessageDetailFragment detail(PushSDKNoticeList screen) {
        // The detail fragment lives in the layout_fragment container of the notice screen.
        return (SdkMessageDetailFragment) screen.getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
    }

    /** Opens the "setting" action and taps a row; returns the screen it starts. */
    private Activity settingsRow(BaseActivity activity, int row, Class<? extends Activity> screen) {
        activity.fireAction("setting", true);
        idleUntil("the settings", () -> content(activity) instanceof SettingFragment && content(activity).isResumed());
        ListView rows = content(activity).getView().findViewById(android.R.id.list);
        ((BabelView) rows.getAdapter().getView(row, null, rows)).getContentView().performClick();
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    private static void assertRow(ListView list, int position, String title, boolean unread) {
        View row = list.getAdapter().getView(position, null, list);
        TextView text = row.findViewById(R.id.sdk_tvTitle);
        assertEquals(title, text.getText().toString());
        // An unread row has a bold title and a visible ic_read mark; a read row has neither.
        assertEquals(unread, text.getTypeface().getStyle() == Typeface.BOLD);
        assertEquals(unread, row.findViewById(R.id.ic_read).getVisibility() == View.VISIBLE);
    }

    private boolean isSettingError(AlertDialog dialog) {
        return dialog != null && dialog.isShowing() && app.getString(R.string.push_sdk_body_dialog_update_setting_error)
                .equals(shadowOf(dialog).getMessage());
    }

    /** Runs the location service as the host does and gives it a fix. */
    private void report(Intent intent, double lat, double lon) {
        // The service is created and started first, so it is listening before the fix is
        // simulated; simulateLocation only reaches listeners that are already registered.
        Robolectric.buildService(PushSDKLocationService.class, intent).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The fix gets the current time, not the default 0.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }
}
