/*
 * Reads the notification preferences from the default SharedPreferences, with keys from string
 * resources. Enabled defaults to false, and LED and vibration default to true.
 */
package com.ixvabex.android.reagepro.music.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import jp.co.garvebex.SPA000414.R;

public class NotificationSetting {

    private Resources _resource;
    private SharedPreferences _sharedPreferences;
    
    public NotificationSetting( Context context ) {
        _sharedPreferences = PreferenceManager.getDefaultSharedPreferences( context );
        _resource = context.getResources();
    }

    public boolean getEnable() {
        String key = _resource.getString( R.string.key_setting_notification_enable );
        return _sharedPreferences.getBoolean( key, false );
    }

    /**
     * Uses the stored string, or the first entry of setting_notification_distance_item_value when
     * unset, and parses it with Long.parseLong. A non-numeric value throws NumberFormatException.
     */
    public long getDistance() {
        String key = _resource.getString( R.string.key_setting_notification_distance );
        String value = _sharedPreferences.getString( key,
                null );
        if ( value == null ) {
            String[] distanceArray = _resource.getStringArray( R.array.setting_notification_distance_item_value );
            value = distanceArray[0];
        }
        long distance = Long.parseLong( value );
        return distance;
    }

    public boolean withLED() {
        String key = _resource.getString( R.string.key_setting_notification_with_led );
        return _sharedPreferences.getBoolean( key, true );
    }
    
    public boolean withViblation() {
        String key = _resource.getString( R.string.key_setting_notification_with_vibration );
        return _sharedPreferences.getBoolean( key, true );
    }
}
