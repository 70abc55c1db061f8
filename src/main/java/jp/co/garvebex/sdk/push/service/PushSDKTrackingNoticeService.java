package jp.co.garvebex.sdk.push.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.activity.PushSDKNoticeList;
import jp.co.garvebex.sdk.push.db.LocalDb;
import jp.co.garvebex.sdk.push.model.NoticeDao;
import jp.co.garvebex.sdk.push.model.NoticeResponseDto;
import jp.co.garvebex.sdk.push.model.SdkResponseDto;
import jp.co.garvebex.sdk.push.utils.CustomSharedPreferences;
import jp.co.garvebex.sdk.push.utils.PushSDKLog;

public class PushSDKTrackingNoticeService extends IntentService implements Response.ErrorListener, Response.Listener<SdkResponseDto> {
    static final String TAG = "PushSDKRegisterService";
    private RequestQueue mQueueRequest;
    public static final String FLG_PATTERN_1 = "1";
    public static final String FLG_PATTERN_2 = "0";

    public PushSDKTrackingNoticeService() {
        super(TAG);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CustomSharedPreferences.init(this);
        String mFlg = FLG_PATTERN_2;
        // status 2: notice received
        int mTrackingType = 2;
        NoticeResponseDto item = new NoticeResponseDto();
        if (intent.getExtras().containsKey("title")) {
            item.title = intent.getExtras().getString("title");
        }
        if (intent.getExtras().containsKey("message_id")) {
            item.id = Integer.parseInt(intent.getExtras().getString("message_id"));
        }
        if (intent.getExtras().containsKey("status")) {
            mTrackingType = intent.getExtras().getInt("status",0);
        }
        if (intent.getExtras().containsKey("url")) {
            item.link_url = intent.getExtras().getString("url");
        }
        if (intent.getExtras().containsKey("download_url")) {
            item.download_url = intent.getExtras().getString("download_url");
        }
        if (intent.getExtras().containsKey("flg")) {
            mFlg = intent.getExtras().getString("flg");
        }
        item.send_datetime = new Date();
        PushSDKLog.e("HandleIntent", "title: " + item.title);
        intent.getExtras().clear();
        // status 3: notice opened
        if (mTrackingType == 3) {
            if(mFlg != null && mFlg.equalsIgnoreCase(FLG_PATTERN_2)){
                if(isValidURL(item.link_url)){
                    Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(item.link_url));
                    intentBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentBrowser);
                }
                sendRecievedNotice(item, mFlg, mTrackingType);
            } else {
                Intent mMainAvtivityIntent = new Intent(this, PushSDKNoticeList.class);
                mMainAvtivityIntent.putExtra("secret_key", "secret_value");
                mMainAvtivityIntent.putExtra("push_data", item);

                mMainAvtivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mMainAvtivityIntent);
                stopSelf();
            }
        } else {

            sendRecievedNotice(item, mFlg, mTrackingType);
        }
    }
    public boolean isValidURL(String urlStr) {
        boolean valid = false;
        try {
            new URL(urlStr);
            valid = true;
        } catch (MalformedURLException e) {
            PushSDKLog.e("PushSDKTrackingNoticeService alert:", " URL is valid");

        }
        return valid;
    }


    private void sendRecievedNotice(NoticeResponseDto item, String mFlg,
            int mTrackingType) {
        if (item.id > 0) {
            if (mFlg != null && mFlg.equalsIgnoreCase(FLG_PATTERN_1)){
                LocalDb mLocalDB = new LocalDb(this);
                item.title = "";
                mLocalDB.savePushMessage(item);
            }

            PushSDKManager.retoreSavedEnvinroment(getApplicationContext());
            if (PushSDKManager.getCurrentEnvironment(this) != null) {
                PushSDKLog.i(TAG, "send notice "
                        + item.id + " to server "+mTrackingType);
                mQueueRequest = PushSDKManager.getCurrentNetWorkRequest(this);

                NoticeDao mNoticeDao = new NoticeDao(PushSDKTrackingNoticeService.this);
                String uuid = CustomSharedPreferences.getPreferences("uuid_pref", "");
                mQueueRequest.add(mNoticeDao.UpdateMessage(uuid, String.valueOf(item.id),
                        mTrackingType, this, this));
            }

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if(error.networkResponse != null){
            PushSDKLog.e("error", error.networkResponse.statusCode + " " + new String(error.networkResponse.data));
        }
        stopSelf();
    }

    @Override
    public void onResponse(SdkResponseDto response) {
        stopSelf();
    }
}
