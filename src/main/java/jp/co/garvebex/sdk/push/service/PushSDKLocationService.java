package jp.co.garvebex.sdk.push.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.Volley;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.model.SdkResponseDto;
import jp.co.garvebex.sdk.push.model.UserDao;
import jp.co.garvebex.sdk.push.receiver.SchedulePushLocationReceiver;
import jp.co.garvebex.sdk.push.utils.CustomSharedPreferences;
import jp.co.garvebex.sdk.push.utils.PushSDKLibs;
import jp.co.garvebex.sdk.push.utils.PushSDKLog;

public class PushSDKLocationService extends Service {
    public static final int PUSH_LOCATION_PERIOD = 15 * 60 * 1000;
    private LocationManager mLocationManager = null;
    private static final int LOCATION_INTERVAL = 1000;
    private static final float LOCATION_DISTANCE = 10f;
    private static final String TAG = "PushSDKLocationService";
    private RequestQueue mQueueRequest;
    private AndroidHttpClient mHttpClient;
    private UserDao mUserDao;
    
    private void initializeLocationManager() {
        PushSDKLog.e(TAG, "initializeLocationManager");
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
        }
    }

    LocationListener[] mLocationListeners = new LocationListener[] {
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER) };

    private class LocationListener implements android.location.LocationListener, Response.ErrorListener, Response.Listener<SdkResponseDto> {
        Location mLastLocation;

        public LocationListener(String provider) {
            PushSDKLog.e(TAG, "LocationListener " + provider);
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location newlocation) {
            PushSDKLog.e(TAG, "onLocationChanged: " + newlocation);
            if(newlocation!=null){
                stopLocationListener();
                if (ActivityCompat.checkSelfPermission(PushSDKLocationService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(PushSDKLocationService.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Location gpsLocation = null;
                    Location networkLocation = null;
                    gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    Location currentLocation = PushSDKLibs.getBetterLocation(gpsLocation, networkLocation);
                    mLastLocation.set(currentLocation);

                    // Request to update location
                    String uuid = CustomSharedPreferences.getPreferences("uuid_pref", "");
                    if(uuid.length() > 0 && PushSDKManager.getCurrentEnvironment(PushSDKLocationService.this) != null) {
                        mQueueRequest.add(mUserDao.UpdateLocation(uuid, currentLocation.getLatitude()
                                , currentLocation.getLongitude(), this, this));

                    } else {
                        PushSDKLog.d("PushSDKLocationService","not register userId");
                        repeatLocationService();
                        stopSelf();
                    }
                } else {
                    repeatLocationService();
                    stopSelf();
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            PushSDKLog.e(TAG, "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            PushSDKLog.e(TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            PushSDKLog.e(TAG, "onStatusChanged: " + provider);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            repeatLocationService();
            stopSelf();
        }

        @Override
        public void onResponse(SdkResponseDto response) {
            repeatLocationService();
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PushSDKLog.e(TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PushSDKLog.i(TAG, "onCreate");
        if (PushSDKLibs.checkGPSSetting(this)
                && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            PushSDKLog.e(TAG, "onCreate");
            PushSDKManager.retoreSavedEnvinroment(PushSDKLocationService.this);
            mHttpClient = AndroidHttpClient.newInstance("push_sdk");
            HttpClientStack httpClientStack = new HttpClientStack(mHttpClient);
            mQueueRequest = Volley.newRequestQueue(this,httpClientStack);
            mUserDao = new UserDao(this);

            CustomSharedPreferences.init(this);
            initializeLocationManager();
            try {
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL,
                        LOCATION_DISTANCE, mLocationListeners[1]);
            } catch (final SecurityException exception) {
                PushSDKLog.i(TAG, "fail to request location update, ignore", exception);
            } catch (final IllegalArgumentException exception) {
                PushSDKLog.d(TAG, "network provider does not exist, " + exception.getMessage());
            }
            try {
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, LOCATION_INTERVAL,
                        LOCATION_DISTANCE, mLocationListeners[0]);
            } catch (final SecurityException exception) {
                PushSDKLog.i(TAG, "fail to request location update, ignore", exception);
            } catch (final IllegalArgumentException exception) {
                PushSDKLog.d(TAG, "gps provider does not exist " + exception.getMessage());
            }

        } else {
            repeatLocationService();
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        PushSDKLog.e(TAG, "onDestroy");
        super.onDestroy();
        stopLocationListener();
        if (mQueueRequest != null) {
            mQueueRequest.stop();
        }
        if (mHttpClient != null) {
            mHttpClient.close();
        }
    }

    private void stopLocationListener(){
        if (mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    if (ActivityCompat.checkSelfPermission(PushSDKLocationService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(PushSDKLocationService.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        mLocationManager.removeUpdates(mLocationListeners[i]);
                    } else {
                        PushSDKLog.i(TAG, "stopLocationListener, ignore, do not have enough gps permisson");
                        return;
                    }
                } catch (final Exception exception) {
                    PushSDKLog.i(TAG, "fail to remove location listeners, ignore",
                            exception);
                }
            }
        }
    }
    private void repeatLocationService(){
        String ALARM_ACTION = SchedulePushLocationReceiver.ACTION_SCHEDULE_PUSH_LOCATION;
        Intent intentToFire = new Intent(ALARM_ACTION, null, this, SchedulePushLocationReceiver.class);
        PendingIntent alarmScheduleIntent=PendingIntent.getBroadcast(this, 0, intentToFire, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager service=(AlarmManager) getSystemService(Context.ALARM_SERVICE);
        service.cancel(alarmScheduleIntent);
        service.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + PUSH_LOCATION_PERIOD, alarmScheduleIntent);
    }
}
