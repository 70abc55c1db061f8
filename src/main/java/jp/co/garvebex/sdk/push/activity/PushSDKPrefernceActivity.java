/*
 * Settings screen, built from the push_setting preference XML, for push delivery, location sending
 * and the number of saved messages. When the screen opens, values stored in
 * CustomSharedPreferences fill the widgets. Each accepted change is written back there and then
 * sent through PushSDKManager.updateSetting while a progress dialog is up. The activity is its own
 * response handler: a reply closes the dialog, and an error also shows an alert. Turning location
 * on may first need a runtime permission, and the permission result re-enters the change handler.
 */
package jp.co.garvebex.sdk.push.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.annotation.NonNull;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.PushSdkResponseHandler;
import jp.co.garvebex.sdk.push.R;
import jp.co.garvebex.sdk.push.model.SdkResponseDto;
import jp.co.garvebex.sdk.push.service.PushSDKLocationService;
import jp.co.garvebex.sdk.push.utils.CustomSharedPreferences;
import jp.co.garvebex.sdk.push.utils.PushSDKLibs;
import jp.co.garvebex.sdk.push.utils.PushSDKLog;

public class PushSDKPrefernceActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, PushSdkResponseHandler<SdkResponseDto> {

    /* Key in xml push_setting */
    private CheckBoxPreference cPush, cLocation;
    private ListPreference cNoMessage;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Without a "secret_key" extra, the screen closes before any preference is built.
        if (extras == null || !extras.containsKey("secret_key")) {
            this.finish();
            return;
        }
        addPreferencesFromResource(R.xml.push_setting);
        initPref();
        initListener();
    }

    /**
     * Init pref, load from data
     */
    private void initPref() {
        CustomSharedPreferences.init(this);
        // The flag is read and then cleared at once, so the GPS check below runs only the first
        // time this screen opens.
        boolean firstOpenSetting = CustomSharedPreferences.getPreferences("first_open_setting", true);
        CustomSharedPreferences.setPreferences("first_open_setting", false);
        /* Load Saved Setting */
        boolean isPushOn = CustomSharedPreferences.getPreferences("enable_push_pref", true);
        CustomSharedPreferences.getPreferences("enable_cache_message_pref", true);
        boolean isSendLocation = CustomSharedPreferences.getPreferences("enable_push_location_pref", true);
        cPush = (CheckBoxPreference) findPreference(getString(R.string.pref_key_push));
        cLocation = (CheckBoxPreference) findPreference(getString(R.string.pref_key_send_location_info));
        cNoMessage = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.pref_key_num_of_messages));
        cPush.setChecked(isPushOn);
        cLocation.setChecked(isSendLocation);
        // ListPreference works with string values, so the stored int is converted first, for
        // example 50 becomes "50".
        cNoMessage.setValue(String.valueOf(CustomSharedPreferences.getPreferences("max_saved_message_pref", 50)));
        // The user id row shows the stored uuid as its title, or an empty title if none is stored.
        getPreferenceScreen().findPreference(getString(R.string.pref_key_user_id)).setTitle(CustomSharedPreferences.getPreferences("uuid_pref", ""));
        cNoMessage.setSummary("" + CustomSharedPreferences.getPreferences("max_saved_message_pref", 50));
        // When offline, all three controls are disabled and the error alert appears right away.
        if (!PushSDKManager.isNetworkOnline(this)) {
            cPush.setEnabled(false);
            cLocation.setEnabled(false);
            cNoMessage.setEnabled(false);
            onResponseError(404, "");
        }
        /* auto turn off location setting state from GPS is turned off in system settings */
        if (firstOpenSetting && !PushSDKLibs.checkGPSSetting(this)) {
            cLocation.setChecked(false);
            CustomSharedPreferences.setPreferences("enable_push_location_pref", false);
            PushSDKManager.updateSetting(this, this);
        }
    }

    private void initListener() {
        cPush.setOnPreferenceChangeListener(this);
        cLocation.setOnPreferenceChangeListener(this);
        cNoMessage.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals(getString(R.string.pref_key_push))) {
            CustomSharedPreferences.setPreferences("enable_push_pref", Boolean.valueOf(newValue.toString()));
            // Turning push on re-runs SDK initialisation with this activity as the handler.
            // Turning it off only stores the flag before the shared upload below.
            if (Boolean.valueOf(newValue.toString())) {
                PushSDKManager.initPushSDK(this, this);
            }
        }
        if (preference.getKey().equals(getString(R.string.pref_key_send_location_info))) {
            if (Boolean.valueOf(newValue.toString())) {
                // Returning false rejects the change: the checkbox stays unchecked and nothing is
                // stored or sent. onRequestPermissionsResult replays the change once the
                // permission is granted.
                if (PushSDKLibs.isNotHaveGpsPermission(this)) {
                    PushSDKLibs.requestGpsPermissionForApp(this);
                    return false;
                } else {
                    startService(new Intent(this, PushSDKLocationService.class));
                }
            } else {
                PushSDKManager.pausePushSDK(this);
            }
            CustomSharedPreferences.setPreferences("enable_push_location_pref", Boolean.valueOf(newValue.toString()));
        }
        if (preference.getKey().equals(getString(R.string.pref_key_num_of_messages))) {
            // The list value arrives as a string, for example "30", which is parsed to 30 for
            // storage and echoed back as the summary.
            CustomSharedPreferences.setPreferences("max_saved_message_pref", Integer.valueOf(newValue.toString()));
            preference.setSummary(String.valueOf(newValue));
        }
        // Every accepted change, for any of the three keys, ends with the same progress dialog and
        // a full settings upload. Returning true lets the preference keep its new value.
        showProgressDialog(getString(R.string.sdk_acquiring_log_progress_dialog_message));
        PushSDKManager.updateSetting(this, this);
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 101) {
            PushSDKLog.d("PushSDKManager", "perfercence screen onRequestPermissionsResult ");
            // Every entry must be granted. For example, results [GRANTED, DENIED] leave isGranted
            // false and nothing changes. An empty result array also changes nothing.
            if (grantResults.length > 0) {
                boolean isGranted = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isGranted = false;
                    }
                }
                if (isGranted) {
                    cLocation.setChecked(true);
                    // The box is checked and the change is re-run with true. This time the
                    // permission check passes, so PushSDKLocationService starts, the flag is
                    // stored and the settings are uploaded.
                    this.onPreferenceChange(cLocation, true);
                    PushSDKLog.d("PushSDKManager", "onRequestPermissionsResult have gps permission start location service");
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void showProgressDialog(String message) {
        // Each call creates a new dialog and replaces the reference. Because the dialog is not
        // cancelable, it stays up until a response dismisses it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PushSDKPrefernceActivity.this.cancelTask();
            }
        });
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        // This does nothing when no dialog is showing, so both response callbacks can call it
        // every time.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public void cancelTask() {
    }

    @Override
    public void onResponseSuccess(SdkResponseDto responseDto) {
        dismissProgressDialog();
    }

    @Override
    public void onResponseError(int responseCode, String message) {
        dismissProgressDialog();
        // The alert always shows the same update-setting error text. The responseCode and message
        // arguments are not displayed.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title;
        alertDialogBuilder.setTitle(getString(R.string.push_sdk_title_dialog_error));
        // set dialog message
        alertDialogBuilder.setMessage(getString(R.string.push_sdk_body_dialog_update_setting_error)).setCancelable(false).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }
}
