/*
 * Static helpers for an SDK that sets up push notifications and location tracking: the consent
 * dialogs, permission checks, choosing a location fix, checking the stored registration ID,
 * showing error dialogs, saving notices locally and checking Google Play Services.
 * showGPSConfirmDialog stores the location choice, may open the system location settings and
 * starts the location service. Either of its buttons then opens showPushConfirmDialog, which
 * stores the push choice and starts the registration service when Play Services is available. When
 * that second dialog closes, it asks for location permission if none is granted. State is shared
 * through CustomSharedPreferences keys, such as "enable_push_pref", "enable_push_location_pref",
 * "first_start_app", "property_reg_id" and "property_app_version".
 */
package jp.co.garvebex.sdk.push.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.R;
import jp.co.garvebex.sdk.push.db.LocalDb;
import jp.co.garvebex.sdk.push.model.NoticeResponseDto;
import jp.co.garvebex.sdk.push.service.PushSDKLocationService;
import jp.co.garvebex.sdk.push.service.PushSDKRegisterService;

public class PushSDKLibs {

    /**
     * Request code passed to the Play Services error dialog, so the host activity can recognise
     * the result in onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Request code for the location permission request; the host activity matches it in
     * onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_GPS = 101;


    /**
     * Checks only the GPS provider, so this returns false when GPS is off even if network-based
     * location is on.
     */
    public static boolean checkGPSSetting(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE );
        boolean isEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
        return isEnabled;
    }

    /**
     * Ask for register GCM and start Register GCM Service
     */
    static void showPushConfirmDialog(final Activity context) {
        // Second step of the consent chain, opened from either button of showGPSConfirmDialog.
        // Because the dialog is not cancelable, the user must choose Yes or No, and each button
        // stores its preference before anything else runs.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // set the dialog title
        alertDialogBuilder.setTitle(context.getString(R.string.push_sdk_title_dialog));
        alertDialogBuilder.setMessage(context.getString(R.string.push_sdk_register_gcm_confirm_message))
                .setCancelable(false)
                .setPositiveButton(context.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Set yes
                        CustomSharedPreferences.setPreferences("enable_push_pref", true);
                        dialog.cancel();
                        // The registration service starts only when Play Services is usable;
                        // otherwise checkPlayServices may already have shown Google's fix-up
                        // dialog, and "enable_push_pref" stays true anyway.
                        if (checkPlayServices(context)) {
                            Log.d("PushSDKLibs", "start PushSDKRegisterService");
                            context.startService(new Intent(context, PushSDKRegisterService.class));
                        } else {
                            Log.d("PushSDKLibs", "NOT start PushSDKRegisterService  --PushSDKLibs.checkPlayServices is false");
                        }
                        // Runs on both buttons, after the preference has been written.
                        PushSDKManager.updateSetting(context, null);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Set No
                        CustomSharedPreferences.setPreferences("enable_push_pref", false);
                        dialog.cancel();
                        PushSDKManager.updateSetting(context, null);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // dialog.cancel() in either button dismisses the dialog, so this listener runs after every
        // choice. The location permission prompt therefore appears only once the push dialog is
        // gone, and only when neither fine nor coarse location is granted; the stored location
        // preference is not consulted here.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {


            @Override
            public void onDismiss(DialogInterface arg0) {
                if (isNotHaveGpsPermission(context)) {
                    requestGpsPermissionForApp(context);
                }
            }
        });
        // show it
        alertDialog.show();
    }

    /**
     * Ask for location and ask for GCM register
     */
    public static void showGPSConfirmDialog(final Activity context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // The title resource is used as a format string, with the app label from getAppName filled
        // into it.
        String dialogTitle = String.format(context.getString(R.string.push_sdk_register_location_title_dialog), getAppName(context));
        // set the dialog title
        alertDialogBuilder.setTitle(dialogTitle);
        alertDialogBuilder.setMessage(context.getString(R.string.push_sdk_register_location_confirm_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Set yes
                        boolean statusEnable = PushSDKLibs.checkGPSSetting(context);
                        CustomSharedPreferences.setPreferences("enable_push_location_pref", true);
                        // If the GPS provider is off, the system location settings screen opens.
                        // The location service is started straight after, without waiting for the
                        // user to come back.
                        if (!statusEnable) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            context.startActivity(intent);
                        }
                        context.startService(new Intent(context, PushSDKLocationService.class));
                        dialog.cancel();
                        // The push dialog follows whether or not GPS was enabled, so both dialogs
                        // are always shown in sequence.
                        showPushConfirmDialog(context);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Set No
                        CustomSharedPreferences.setPreferences("enable_push_location_pref", false);
                        dialog.cancel();
                        showPushConfirmDialog(context);
                    }
                });


        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

        //Downsize Dialog Textsize on API level 10 or lower
        TextView title = (TextView) alertDialog.findViewById(android.R.id.title);
        // The title view can only be looked up after show(), and findViewById may return null,
        // hence the check; the shrink applies only on API level 10 and below.
        if (title != null && Build.VERSION.SDK_INT <= 10) {
            title.setTextSize(10f);
        }
    }


    /**
     * Runs every check instead of stopping at the first failure, so each missing permission gets
     * its own log line. Missing location permission makes the result false even when the user
     * turned location off, and it may also start a permission request.
     */
    public static boolean hasEnoughPermission(Activity activity) {
        boolean result = true;
        if (isNotHaveGpsPermission(activity)) {
            PushSDKLog.d("PushSDKManager", "Missing permission " + android.Manifest.permission.ACCESS_FINE_LOCATION);
            boolean locationPreference = CustomSharedPreferences.getPreferences("enable_push_location_pref", true);
            boolean appStatus = CustomSharedPreferences.getPreferences("first_start_app", true);
            // Need ask permission user when location_setting is YES and app status not first_start_app
            boolean needCheckPermission = locationPreference && !appStatus;
            if (needCheckPermission) {
                requestGpsPermissionForApp(activity);
            }
            result = false;
        }
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            PushSDKLog.d("PushSDKManager", "Missing permission " + android.Manifest.permission.INTERNET);
            result = false;
        }
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            PushSDKLog.d("PushSDKManager", "Missing permission " + android.Manifest.permission.WAKE_LOCK);
            result = false;
        }
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED) {
            PushSDKLog.d("PushSDKManager", "Missing permission " + android.Manifest.permission.VIBRATE);
            result = false;
        }
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            PushSDKLog.d("PushSDKManager", "Missing permission " + android.Manifest.permission.ACCESS_NETWORK_STATE);
            result = false;
        }
        if (ContextCompat.checkSelfPermission(activity, "com.google.android.c2dm.permission.RECEIVE") != PackageManager.PERMISSION_GRANTED) {
            PushSDKLog.d("PushSDKManager", "Missing permission com.google.android.c2dm.permission.RECEIVE" );
            result = false;
        }
        // The C2D_MESSAGE permission is specific to each app: its name is the host package name
        // followed by ".permission.C2D_MESSAGE".
        if (ContextCompat.checkSelfPermission(activity, activity.getPackageName() + ".permission.C2D_MESSAGE") != PackageManager.PERMISSION_GRANTED) {
            PushSDKLog.d("PushSDKManager", "Missing permission " + activity.getPackageName() + ".permission.C2D_MESSAGE" );
            result = false;
        }
        if (result) {
            PushSDKLog.d("PushSDKManager", "Check permission OK");
        } else {
            PushSDKLog.w("PushSDKManager", "Check permission Miss Some permission");
        }
        return result;
    }

    /**
     * Returns true only when both fine and coarse location are denied; holding just coarse
     * location counts as having permission.
     */
    public static boolean isNotHaveGpsPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for fine and coarse location together; the answer comes back to the activity's
     * onRequestPermissionsResult with MY_PERMISSIONS_REQUEST_GPS.
     */
    public static void requestGpsPermissionForApp(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                MY_PERMISSIONS_REQUEST_GPS);
    }

    /**
     * Picks the better of two fixes. A null fix loses to a non-null one, and null comes back only
     * when both are null. A fix that is more than a minute newer wins outright; otherwise accuracy
     * decides, with recency breaking ties.
     */
    public static final Location getBetterLocation(Location gps, Location network) {
        if (gps == null && network == null)
            return null;
        else if (gps == null && network != null)
            return network;
        else if (gps != null && network == null)
            return gps;
        else {
            // Location.getTime() is in milliseconds, so 60000L below is one minute. Example: a GPS
            // fix 90 s newer gives Dt = 90000, and GPS is returned whatever its accuracy.
            long Dt = gps.getTime() - network.getTime();

            // one minute apart counts as significantly newer or older
            boolean signficateNewer = Dt > 60000L;
            boolean signficateOlder = Dt < -60000L;
            boolean newer = Dt > 0;

            if (signficateNewer)
                return gps;
            else if (signficateOlder)
                return network;
            else {
                // getAccuracy() is a radius in metres, so a larger value is worse. The cast to int
                // truncates: 12.7 m against 12.2 m gives 0.5, which becomes 0, so the two count as
                // equally accurate and recency decides. GPS 30 s newer at 50 m against network at
                // 20 m gives Da = 30, so network is returned.
                int Da = (int) (gps.getAccuracy() - network.getAccuracy());
                boolean lessAccurate = Da > 0;
                boolean moreAccurate = Da < 0;
                // When both time and accuracy are equal (Dt = 0, Da = 0), neither condition holds
                // and the network fix is returned.
                if (moreAccurate || (newer && !lessAccurate))
                    return gps;
                else
                    return network;

            }
        }
    }

    /**
     * Throws a NullPointerException whose message is the localized push_sdk_error_config string,
     * formatted with the given name.
     */
    public static void checkNotNull(Context context, Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException(context.getString(
                    R.string.push_sdk_error_config, name));
        }
    }

    /**
     * Reads versionCode of the app's own package. NameNotFoundException is wrapped in an unchecked
     * exception, so callers need no try block.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String getRegistrationId(Context context) {
        // An empty default stands for "never registered".
        String registrationId = CustomSharedPreferences.getPreferences("property_reg_id", "");
        if (registrationId.isEmpty()) {
            PushSDKLog.i("getRegistrationId", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = CustomSharedPreferences.getPreferences(
                "property_app_version", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // Returns an empty string but leaves the stored ID and version in place.
        if (registeredVersion != currentVersion) {
            PushSDKLog.i("getRegistrationId", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * A null context is ignored. An Activity that is finishing is skipped, because showing a
     * dialog on a window that is closing can fail. Only codes 400, 404, 86 and 500 show a dialog,
     * and all four use the same no-network message; any other code does nothing.
     */
    public static void showErrorDialog(Context context, int code) {
        if(context != null) {
        	if(context instanceof Activity) {
        		Activity activity = (Activity) context;
        		Log.d("PushSDKDebug", "isFinishing:" + activity.isFinishing());
        		if(activity.isFinishing()) {
        			return;
        		}
        	}
            switch (code) {
                case 400:
                case 404:
                case 86:
                case 500:
                    // Show dialog error
                    String errorTitle = context.getString(R.string.push_sdk_title_dialog_error);
                    String errorBody = context.getString(R.string.push_sdk_body_dialog_error_no_network);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle(errorTitle);
                    alertDialogBuilder.setMessage(errorBody)
                            .setCancelable(false)
                            .setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    break;
            }
        }
    }

    /**
     * Creates one LocalDb per call and saves the entries in array order. A null context skips
     * saving entirely, while a null array throws a NullPointerException at data.length.
     */
    public static void saveLocalPush(Context context, NoticeResponseDto[] data) {
        if (context != null) {
            LocalDb mLocalDb = new LocalDb(context);
            for (int i =0 ; i < data.length; i++) {
                mLocalDb.savePushMessage(data[i]);
            }
        }
    }

    /**
     * Opens a new LocalDb for the single update; a null context means nothing is written.
     */
    public static void updateLocalPush(Context context, NoticeResponseDto item) {
        if(context != null) {
            LocalDb mLocalDb = new LocalDb(context);
            mLocalDb.updatePushMessage(item);
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public static boolean checkPlayServices(final Activity context) {
        // Any result other than SUCCESS returns false. A user-recoverable error also shows
        // Google's resolution dialog with PLAY_SERVICES_RESOLUTION_REQUEST, but this call still
        // returns false, so the caller must check again later.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        Log.d("PushSDKLibs", "resultCode=" + resultCode);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, context,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        } else {
            return true;
        }
    }
    
    @SuppressWarnings("deprecation")
	public static String getAppName(Context context) {
		// labelRes is 0 when the app label is not a string resource.
		int appNameLabel = context.getApplicationInfo().labelRes;
		String appName;

		if (appNameLabel != 0) {
			appName = context.getString(appNameLabel);
		} else {
			// Falls back to the literal label; string concatenation turns a null label into "null"
			// rather than throwing.
			appName = "" + context.getApplicationInfo().nonLocalizedLabel;
		}

		return appName;
	}
    
    public static int getAppIconId(Activity context) {
    	// Returns the resource ID of the application icon from ApplicationInfo, which is 0 when no
    	// icon is set.
    	return context.getApplicationInfo().icon;
    	
    }
}
