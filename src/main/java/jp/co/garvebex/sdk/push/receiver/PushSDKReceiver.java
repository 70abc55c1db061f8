package jp.co.garvebex.sdk.push.receiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.R;
import jp.co.garvebex.sdk.push.model.SdkResponseDto;
import jp.co.garvebex.sdk.push.service.PushSDKTrackingNoticeService;
import jp.co.garvebex.sdk.push.utils.CustomSharedPreferences;
import jp.co.garvebex.sdk.push.utils.PushSDKLibs;
import jp.co.garvebex.sdk.push.utils.PushSDKLog;

/**
 * This class receives data from the GCM server and processes it. It reports
 * the notice status (2: notice received, 3: notice opened) to the REST server.
 */
public class PushSDKReceiver extends BroadcastReceiver implements Response.ErrorListener, Response.Listener<SdkResponseDto> {
    private final static String TAG = "PushSDKReceiver ";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet()) {
                PushSDKLog.d(TAG, key + " = \"" + extras.get(key) + "\"");
            }

            if (intent.getExtras().containsKey("registration_id")) {
                CustomSharedPreferences.setPreferences("property_reg_id", intent.getExtras().getString("registration_id"));
                intent.getExtras().clear();
            } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
                // this message from GCM
                String noticeIdStr = intent.getStringExtra("message_id");
                if (extras.containsKey("error")) {
                    String error = extras.getString("error");
                    PushSDKLog.d(TAG, error);
                } else {
                    String message = null;
                    if (!extras.containsKey("title")) {
                        PushSDKLog.i(TAG, "Content Push dont has title key. Abort !!!");
                    } else {
                        message = extras.getString("title");
                        if (!extras.containsKey("message_id")) {
                            PushSDKLog.i(TAG, "Content Push dont has message_id key. Abort !!!");
                        } else {
                            if (!extras.containsKey("flg")) {
                                PushSDKLog.i(TAG, "Content Push dont has flg key. Abort !!!");
                            } else {
                                extras.getString("flg");
                                    if (!CustomSharedPreferences.isInited()) {
                                        CustomSharedPreferences.init(context);
                                        PushSDKLog.i("GCM_" + TAG, "CustomSharedPreferences is null");
                                    }
                                    int noticed_id = CustomSharedPreferences.getPreferences("notice_id", 0);
                                    if (!noticeIdStr.equals(String.valueOf(noticed_id))) {
                                        int notice_id = Integer.parseInt(noticeIdStr);
                                        CustomSharedPreferences.setPreferences("notice_id", notice_id);
                                        boolean enablePush = CustomSharedPreferences.getPreferences("enable_push_pref", false);
                                        if (enablePush) {
                                            // status 3: notice opened
                                            Intent connectServerIntent = createTrackingIntent(context,extras,3);
                                            pushNotification(context, connectServerIntent, message, notice_id);
                                        }
                                        
                                        // status 2: notice received
                                        Intent connectServerIntent = createTrackingIntent(context,extras,2);
                                        context.startService(connectServerIntent);
                                        extras.clear();
                                    }
                            }
                                
                        }
                    }
                }
            }
        }
    }

    private Intent createTrackingIntent(Context context, Bundle extras, int trackingType){
        Intent trackingIntent = new Intent(context, PushSDKTrackingNoticeService.class);
        trackingIntent.putExtra("message_id", extras.getString("message_id"));
        trackingIntent.putExtra("title", extras.getString("title"));
        trackingIntent.putExtra("download_url", extras.getString("download_url"));
        trackingIntent.putExtra("url", extras.getString("url"));
        trackingIntent.putExtra("flg", extras.getString("flg"));
        trackingIntent.putExtra("secret_key", "secret_value");
        trackingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        trackingIntent.putExtra("status", trackingType);
        return trackingIntent;
    }


    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onResponse(SdkResponseDto response) {

    }

    public boolean CheckAppRunning(Context context) {
        boolean isBadgeRun = false;
        final ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = mActivityManager
                .getRunningTasks(Integer.MAX_VALUE);

        for (int i = 0; i < runningTasks.size(); i++) {
            String packageName = runningTasks.get(i).topActivity
                    .getPackageName();
            Log.d(TAG, "CheckAppRunning package: " + packageName);

            if (packageName.equals(context.getPackageName())) {
                isBadgeRun = true;
                break;
            }
        }

        return isBadgeRun;
    }

    public static void pushNotification(Context context, Intent i, String Title,
            int notifyid) {
        PushSDKManager.getBadgeNumber(context);
        String appName = PushSDKLibs.getAppName(context);
        int iconId = context.getApplicationInfo().icon;

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int mNotificationId = notifyid;
        PendingIntent contentIntent = PendingIntent.getService(context,
                mNotificationId,
                i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String channelId = "push_sdk";
        if (Build.VERSION.SDK_INT >= 26) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.gcm_fallback_notification_channel_label), NotificationManager.IMPORTANCE_DEFAULT));
        }
        android.support.v4.app.NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context, channelId).setSmallIcon(iconId)
                .setContentTitle(appName).setContentText(Title)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        Notification notification2 = mBuilder.build();

        mNotificationManager.notify(mNotificationId, notification2);

    }
}
