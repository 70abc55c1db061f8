/*
 * Runs with a plain Application instead of the app's own application class, checking that layouts
 * and preference keys resolve from the packaged resources: the splash layout's progress bar, and
 * NotificationSetting's defaults read through the default shared preferences.
 */
package com.ixvabex.android.reagepro.music.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.garvebex.SPA000414.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationSettingTest {

    @Test
    public void readsItsKeysAndDefaultsFromThePackagedResources() {
        Context context = RuntimeEnvironment.getApplication();
        View splash = LayoutInflater.from(context).inflate(R.layout.splash_activity, null);
        ProgressBar progress = (ProgressBar) splash.findViewById(R.id.progress);
        assertNotNull(progress);
        assertEquals(100, progress.getMax());

        NotificationSetting setting = new NotificationSetting(context);
        // Notifications stay off until the user turns them on.
        assertFalse(setting.getEnable());
        // The default distance is 3600000 ms, one hour; the preference holds a string, so
        // "21600000" (six hours) is parsed to a long, and the same object gives the new value,
        // because it reads the preference on each call.
        assertEquals(3600000L, setting.getDistance());
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.key_setting_notification_distance), "21600000").commit();
        assertEquals(21600000L, setting.getDistance());
    }
}
