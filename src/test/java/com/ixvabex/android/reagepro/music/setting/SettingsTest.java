/*
 * Drives the settings screens and the services behind them: the menu's rows and what they open,
 * the first-run manual, a language change that restarts the app, notification settings that arm
 * the sync alarm and its update notification, and a drawable override from the files folder.
 * settingsList fires the setting2 action and returns the menu list; texts builds each row from the
 * adapter to read its text, and tap clicks the row that has a given text and then idles the main
 * looper.
 */
package com.ixvabex.android.reagepro.music.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import com.ixvabex.android.lib.rss.RssDatabaseOpenHelper;
import com.ixvabex.android.reagepro.music.ConfigVariantTestBase;
import com.ixvabex.android.reagepro.music.contents.ManualFragment;
import com.ixvabex.android.reagepro.music.BaseActivity;
import com.ixvabex.android.reagepro.music.DataSourceManager;
import com.ixvabex.android.reagepro.music.SplashActivity;

import jp.co.garvebex.SPA000414.R;

public class SettingsTest extends ConfigVariantTestBase {

    private static ListView settingsList(BaseActivity activity) {
        activity.fireAction("setting2", false);
        idleUntil("the settings list", () -> content(activity) instanceof SettingsMenuFragment
                && content(activity).getView() != null);
        return (ListView) content(activity).getView().findViewById(R.id.settings_menu_item_list);
    }

    private static List<String> texts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are built fresh from the adapter rather than read from the laid-out list, so
            // rows outside the visible area are read too.
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static void tap(ListView list, String text, int textId) {
        // The row is found by its text, so a text that is not in the list gives position -1.
        int position = texts(list, textId).indexOf(text);
        // performItemClick goes through the list's item click listener with a freshly built row
        // view, and idling runs whatever the click posts.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsListsTheCurrentLanguagesRowsWithoutTheManualRow() {
        BaseActivity activity = startApp();
        ListView list = settingsList(activity);
        // The How to use row is absent while the configuration has no description images; the next
        // test adds them.
        assertEquals(Arrays.asList("Language", "ID and PIN", "Points", "Restore account", "Profile", "Terms of use", "Copyright"),
                texts(list, R.id.settings_menu_item));

        tap(list, "Terms of use", R.id.settings_menu_item);
        // Terms of use opens a dialog whose text view holds the terms.
        TextView terms = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text);
        assertTrue(terms.getText().toString().startsWith("To use this app"));
        ShadowDialog.getLatestDialog().dismiss();

        idleUntil("the double-tap guard", () -> true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        tap(list, "Copyright", R.id.settings_menu_item);
        idleUntil("the copyright page", () -> content(activity) instanceof CopyrightFragment);
        TextView copyright = (TextView) content(activity).getView().findViewById(R.id.copyright);
        assertEquals("Music\nVer.1.0", copyright.getText().toString());
    }

    @Test
    public void howToOpensTheManualWhenTheConfigurationHasOne() throws Exception {
        // One image set with one slide is enough for the configuration to have a manual, which
        // then also shows on first run and must be closed by its start button before the settings
        // open.
        BaseActivity activity = startAppWith(configuration -> configuration.put("description_images",
                new org.json.JSONArray().put(new org.json.JSONArray().put("slide1"))));
        idleUntil("the first-run manual", () -> manual(activity) != null && manual(activity).isResumed());
        manual(activity).getView().findViewById(R.id.manual_start_button).performClick();
        idleUntil("the manual's end", () -> manual(activity) == null);

        ListView list = settingsList(activity);
        assertTrue(texts(list, R.id.settings_menu_item).contains("How to use"));
        tap(list, "How to use", R.id.settings_menu_item);
        idleUntil("the manual", () -> manual(activity) != null && manual(activity).isResumed());
        // Opened from the settings, the manual's start button reads OK.
        assertEquals("OK", ((TextView) manual(activity).getView().findViewById(R.id.manual_start_button)).getText().toString());
    }

    private static ManualFragment manual(BaseActivity activity) {
        // The manual is found by its fragment tag, so null means it is not attached.
        return (ManualFragment) activity.getSupportFragmentManager().findFragmentByTag("manual_fragment");
    }

    @Test
    public void changingTheLanguageRestartsFromTheSplashInThatLanguageWithStoredFeedsCleared() {
        // startMain keeps the controller, so the activity can be paused, stopped and destroyed
        // after the language change.
        ActivityController<BaseActivity> main = startMain();
        BaseActivity activity = main.get();
        // Waiting until the home screen has stored news makes the later check for an empty table
        // meaningful.
        idleUntil("the news stored by the home screen", () -> rssRows() > 0);
        tap(settingsList(activity), "Language", R.id.settings_menu_item);
        idleUntil("the language list", () -> content(activity) instanceof LanguageSettingFragment);
        ListView languages = (ListView) content(activity).getView();
        tap(languages, "日本語", R.id.lang_name);
        // Confirming the language finishes the activity and starts SplashActivity, which must then
        // load the Japanese configuration and clear the rss table.
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        assertTrue(activity.isFinishing());
        main.pause().stop().destroy();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // Robolectric only records started activities, so the splash is run here by launchSplash.
        Intent japaneseMain = launchSplash();
        assertEquals(0, rssRows());
        BaseActivity japanese = Robolectric.buildActivity(BaseActivity.class, japaneseMain).setup().get();
        idleUntil("the Japanese settings", () -> content(japanese) != null);
        // The first row is the language row, now in Japanese.
        assertEquals("言語", texts(settingsList(japanese), R.id.settings_menu_item).get(0));
    }

    private static int rssRows() {
        Context context = RuntimeEnvironment.getApplication();
        // Counts every row in the rss table of the library's database.
        return (int) android.database.DatabaseUtils.queryNumEntries(
                RssDatabaseOpenHelper.getInstance(context).getReadableDatabase(), "rss");
    }

    @Test
    public void notificationSettingsReArmTheSyncWhichPostsWhatWasUpdated() {
        Application app = RuntimeEnvironment.getApplication();
        // as the system settings open the app's own settings screen
        Intent preferences = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(app.getPackageName());
        // Resolving ACTION_APPLICATION_PREFERENCES to SettingActivity shows that the manifest
        // declares it as the app's settings screen.
        assertEquals(SettingActivity.class.getName(), app.getPackageManager().resolveActivity(preferences, 0).activityInfo.name);
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, preferences).setup();
        CheckBoxPreference enable = (CheckBoxPreference) settings.get()
                .findPreference(app.getString(R.string.key_setting_notification_enable));
        // The change listener is called by hand, as a user's tap would call it, before the box is
        // checked; once the screen is destroyed an alarm must be scheduled with the default
        // one-hour interval.
        enable.getOnPreferenceChangeListener().onPreferenceChange(enable, true);
        enable.setChecked(true);
        settings.pause().stop().destroy();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(3600000L, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());

        // Clearing the alarms before the boot broadcast shows that the receiver schedules the sync
        // again after a restart.
        shadowOf(alarms).getScheduledAlarms().clear();
        new DataSourceManager.BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        // The splash run downloads the app's data first, so the sync service started next finds
        // news that was updated and posts its notification.
        launchSplash();
        ServiceController<DataSourceManager.SyncService> sync = Robolectric.buildService(DataSourceManager.SyncService.class);
        sync.create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil("the updated notification",
                () -> shadowOf(notifications).getNotification(R.id.notification_datasource_updated) != null);
        Notification updated = shadowOf(notifications).getNotification(R.id.notification_datasource_updated);
        assertEquals("News updated", updated.tickerText.toString());
        Intent open = shadowOf(updated.contentIntent).getSavedIntent();
        assertEquals(DataSourceManager.NotificationLaunchActivity.class.getName(), open.getComponent().getClassName());
        // The notification opens a trampoline activity that starts another screen and finishes at
        // once.
        DataSourceManager.NotificationLaunchActivity trampoline = Robolectric
                .buildActivity(DataSourceManager.NotificationLaunchActivity.class, open).setup().get();
        assertTrue(trampoline.isFinishing());
        assertNotNull(shadowOf(trampoline).getNextStartedActivity());
    }

    @Test
    public void aDrawableFileInTheFilesFolderReplacesThePackagedOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The packaged search drawable is 64 pixels wide; a search.png in the files folder, here
        // the 48-pixel icon written as PNG, is loaded in its place on the next getDrawable.
        assertEquals(64, ((BitmapDrawable) app.getResources().getDrawable(R.drawable.search)).getBitmap().getWidth());
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "search.png"))) {
            ((BitmapDrawable) app.getResources().getDrawable(R.drawable.icon)).getBitmap()
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(48, ((BitmapDrawable) app.getResources().getDrawable(R.drawable.search)).getBitmap().getWidth());
    }
}
