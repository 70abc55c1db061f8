package jp.co.garvebex.sdk.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.model.SdkResponseDto;
import jp.co.garvebex.sdk.push.model.UserDao;
import jp.co.garvebex.sdk.push.utils.CustomSharedPreferences;
import jp.co.garvebex.sdk.push.utils.PushSDKLibs;
import jp.co.garvebex.sdk.push.utils.PushSDKLog;

public class PushSDKRegisterService extends Service implements Response.ErrorListener, Response.Listener<SdkResponseDto> {
    private GoogleCloudMessaging gcm;
    static final String TAG = "PushSDKRegisterService";
    String regid = "";
    String SENDER_ID;
    private RequestQueue mQueueRequest;
    private UserDao mUserDao;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PushSDKLog.i(TAG, "PushSDKRegisterService onCreate");
        mQueueRequest = PushSDKManager.getCurrentNetWorkRequest(this);
        mUserDao = new UserDao(this);
        try {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = PushSDKLibs.getRegistrationId(this);
            SENDER_ID = CustomSharedPreferences.getPreferences("send_id_pref", "");
            registerInBackground();
        } catch (Exception exp) {
            stopSelf();
        }
    }
    private void registerInBackground() {
        new AsyncTask(){

            @Override
            protected Object doInBackground(Object[] params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(PushSDKRegisterService.this);
                    }
                    if (regid.isEmpty()) {
                        regid = gcm.register(SENDER_ID);
                        msg = "Device registered, registration ID=" + regid;
                        PushSDKLog.i(TAG, msg);
                    } else {
                        msg = "Already Register with id " + regid;
                        PushSDKLog.i(TAG, msg);
                    }
                    storeRegistrationId(PushSDKRegisterService.this, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    PushSDKLog.e(TAG, msg);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object object) {
                super.onPostExecute(object);
                if (regid.isEmpty()) {
                    stopSelf();
                    return;
                }
                sendRegistrationIdToBackend();
            }

        }.execute(null, null, null);
    }

    private void sendRegistrationIdToBackend() {
        String uuid = CustomSharedPreferences.getPreferences("uuid_pref", "");
        mQueueRequest.add(mUserDao.UpdateDeviceToken(uuid, regid, this, this));
    }

    private void storeRegistrationId(Context context, String regId) {
        int appVersion = PushSDKLibs.getAppVersion(context);
        PushSDKLog.i(TAG, "Saving regId on app version " + appVersion
                + " regId " + regId);
        CustomSharedPreferences.setPreferences("property_reg_id", regId);
        CustomSharedPreferences.setPreferences("property_app_version", appVersion);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if(error.networkResponse != null){
            PushSDKLog.e(TAG, new String(error.networkResponse.data));
            PushSDKLog.e(TAG, error.networkResponse.statusCode + "");
        }
        PushSDKLog.e("error", error.getMessage() + "");
        stopSelf();
    }

    @Override
    public void onResponse(SdkResponseDto response) {
        if(response != null && response.success) {
            boolean userGPSSetting = CustomSharedPreferences.getPreferences("enable_push_location_pref",true);
            String uuid = CustomSharedPreferences.getPreferences("uuid_pref","");
            boolean userPushSetting = CustomSharedPreferences.getPreferences("enable_push_pref",true);
            boolean cacheMessge = CustomSharedPreferences.getPreferences("enable_cache_message_pref",true);
            int message_no = CustomSharedPreferences.getPreferences("max_saved_message_pref",50);

            if(userGPSSetting) {
                startService(new Intent(this, PushSDKLocationService.class));
            }
            PushSDKLog.i(TAG,"start call user/update api");
            mQueueRequest.add(mUserDao.SettingPush(uuid, userPushSetting, userGPSSetting,cacheMessge,message_no, new Response.Listener<SdkResponseDto>(){
                @Override
                public void onResponse(SdkResponseDto response) {
                    stopSelf();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    stopSelf();
                }
            }));
        } else {
            stopSelf();
        }
    }
}
