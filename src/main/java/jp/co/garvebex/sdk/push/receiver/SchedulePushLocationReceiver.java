package jp.co.garvebex.sdk.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.garvebex.sdk.push.service.PushSDKLocationService;
import jp.co.garvebex.sdk.push.utils.PushSDKLog;

public class SchedulePushLocationReceiver extends BroadcastReceiver {
    public static final String ACTION_SCHEDULE_PUSH_LOCATION = "jp.co.garvebex.sdk.push.ACTION_PUSH_LOCATION";
    @Override
    public void onReceive(Context context, Intent intent) {
        PushSDKLog.i("SchedulePushLocationReceiver", "action " +  intent.getAction());
        Intent launchIntent = new Intent(context, PushSDKLocationService.class);
        context.startService(launchIntent);
    }
}
