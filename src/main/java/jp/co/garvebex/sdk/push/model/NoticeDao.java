/*
 * Builds the Volley requests for the notice endpoints: setting a message's status, listing notices
 * and fetching one notice's detail. Each method fills a JSONObject body keyed by user_uuid,
 * resolves the current environment through PushSDKManager, and POSTs to hostUrl plus a relative
 * path. The response class passed in tells CustomJsonRequest what to parse the reply into. Each
 * method returns null when no environment is set (logged under "devuser") or when filling the body
 * throws JSONException, and none of them adds the request to a queue.
 */
package jp.co.garvebex.sdk.push.model;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.PushSDKManager.Environment;
import jp.co.garvebex.sdk.push.utils.CustomJsonRequest;
import jp.co.garvebex.sdk.push.utils.PushSDKLog;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeDao {

    /**
     * Status codes sent as the "status" field of UpdateMessage: received is 2 and read is 3.
     */
    public static final int NOTICE_STATUS_RECEIVED  = 2;
    public static final int NOTICE_STATUS_READ  	= 3;

    /**
     * Read only to resolve the current environment when each request is built.
     */
    private Context context;
	public NoticeDao(Context context){
		this.context = context;
	}

    // 【POST/status】API (メッセージ毎のステータス設定)
    // ----------------------------------------------------------------
    public CustomJsonRequest<SdkResponseDto> UpdateMessage(final String uuid, final String notice_id, final int status,
                                                           Response.Listener<SdkResponseDto> listener, Response.ErrorListener errorListener) {
        String laspath = "push/status";
        JSONObject request_params = new JSONObject();
        CustomJsonRequest<SdkResponseDto> gsonRequest = null;

        try {
            request_params.put("user_uuid", uuid);
            request_params.put("message_id", notice_id);
            // status goes out as a JSON number, so NOTICE_STATUS_READ gives "status": 3, while
            // message_id stays the string the caller passed.
            request_params.put("status", status);

            // The environment is read once and reused for the URL. A null here skips building the
            // request, and the method returns null after logging.
            Environment inEnvironment = PushSDKManager.getCurrentEnvironment(context);
            if (inEnvironment != null) {
                String url = inEnvironment.hostUrl + laspath;
                gsonRequest = new CustomJsonRequest<>(
                        Request.Method.POST,
                        url,
                        SdkResponseDto.class,
                        request_params,
                        listener,
                        errorListener);

            } else {
                PushSDKLog.e("devuser", "get environment is null");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gsonRequest;
    }


	/**
	 * List のNotice一覧を取得
	 */
	public CustomJsonRequest<NoticeResponseDto[]> GetListNotice(final String uuid, final String after,
			Response.Listener<NoticeResponseDto[]> listener, Response.ErrorListener errorListener) {
		String laspath = "push/list";
		JSONObject request_params =  new JSONObject();
		CustomJsonRequest<NoticeResponseDto[]> gsonRequest = null;

		try {
			request_params.put("user_uuid", uuid);
            // Concatenating with "" turns a null after into the string "null" rather than dropping
            // the key, so the body always carries an "after" value.
            request_params.put("after", "" + after);

			Environment inEnvironment = PushSDKManager.getCurrentEnvironment(context);
			if (inEnvironment != null) {
				// laspath is overwritten with the full URL, so it holds host plus "push/list" when
				// it reaches the constructor.
				laspath = inEnvironment.hostUrl + laspath;

				gsonRequest = new CustomJsonRequest<>(
						Request.Method.POST,
						laspath,
						NoticeResponseDto[].class,
						request_params,
						listener,
						errorListener);
			} else {
				PushSDKLog.e("devuser", "get environment is null");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return gsonRequest;
	}

    /**
     * Notice詳細を取得
     */
    public CustomJsonRequest<NoticeResponseDto> GetDetailNotice(final String uuid, int notice_id,
                                                         Response.Listener<NoticeResponseDto> listener, Response.ErrorListener errorListener) {
        String laspath = "push/detail";
        HashMap<String, String> params = new HashMap<>();
        params.put("user_uuid", uuid);
        params.put("message_id", "" + notice_id);

        JSONObject request_params = new JSONObject();
        CustomJsonRequest<NoticeResponseDto> gsonRequest = null;

        try {
            request_params.put("user_uuid", uuid);
            // The int notice_id is sent as text, so 42 becomes "42".
            request_params.put("message_id", "" + notice_id);

            Environment inEnvironment = PushSDKManager.getCurrentEnvironment(context);
            if (inEnvironment != null) {
                String url = inEnvironment.hostUrl + laspath;
                gsonRequest = new CustomJsonRequest<NoticeResponseDto>(
                        Request.Method.POST,
                        url,
                        NoticeResponseDto.class,
                        request_params,
                        listener,
                        errorListener);

            } else {
                PushSDKLog.e("devuser", "get environment is null");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gsonRequest;
    }


}
