/*
 * Preference screen built from setting_pref. Changes to notification enable or distance set a
 * flag. When the screen is destroyed with the flag set, DataSourceManager.SyncService is
 * re-initialised with the current distance from NotificationSetting.
 */
package com.ixvabex.android.reagepro.music.setting;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.ixvabex.android.reagepro.music.DataSourceManager;

import jp.co.garvebex.SPA000414.R;

import org.apache.commons.lang.ArrayUtils;

/**
* setting for popup.
*/
@SuppressWarnings("deprecation")
public class SettingActivity extends PreferenceActivity {

    /**
     * Only the enable and distance listeners set this; LED and vibration changes leave it false.
     */
    private boolean _isNotificationSettingChanged = false;
    
    private Preference.OnPreferenceChangeListener changedListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange( Preference preference,
                Object newValue ) {
            _isNotificationSettingChanged = true;
            // Returning true lets the preference store the new value.
            return true;
        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        
        addPreferencesFromResource( R.xml.setting_pref );
        
        findPreference( this.getResources().getString( R.string.key_setting_notification_enable ))
            .setOnPreferenceChangeListener( changedListener );
        final ListPreference notificationDistance = (ListPreference)findPreference( this.getResources().getString( R.string.key_setting_notification_distance ) );
        notificationDistance.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange( Preference preference,
                    Object newValue ) {
                _isNotificationSettingChanged = true;
                // entryValues and entries are parallel arrays: if values were {"100","500"} and
                // newValue "500", index is 1 and the summary shows entries[1].
                int index = ArrayUtils.indexOf( notificationDistance.getEntryValues(), newValue );
                notificationDistance.setSummary( notificationDistance.getEntries()[index] );
                return true;
            }
        });
        // The stored distance is turned back into a string to find its label for the initial
        // summary.
        long distance = new NotificationSetting( this ).getDistance();
        int index = ArrayUtils.indexOf( notificationDistance.getEntryValues(), Long.toString( distance ) );
        notificationDistance.setSummary( notificationDistance.getEntries()[index] );
    }
    
    @Override
    protected void onDestroy() {

        // Only re-initialises the sync service when a tracked setting changed during this screen's
        // lifetime.
        if ( _isNotificationSettingChanged ) {
            NotificationSetting setting = new NotificationSetting( this );
            DataSourceManager.SyncService.init(this, setting.getDistance());
        }

        super.onDestroy();
    }
}
