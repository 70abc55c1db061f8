/*
 * Builds the Volley request that POSTs a user's uuid to the push/badge endpoint of the current
 * environment and parses the reply into a BadgeDto. The request is returned to the caller and is
 * not added to a queue here.
 */
package jp.co.garvebex.sdk.push.model;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.utils.CustomJsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class BadgeDao {

    /**
     * Read only to look up the current environment through PushSDKManager each time a request is
     * built.
     */
    private Context context;
    public BadgeDao(Context context){
        this.context = context;
    }

    /**
     * Returns null if no current environment is set or building the JSON body fails. The body carries only user_uuid.
     */
    public CustomJsonRequest<BadgeDto> getBadgeNumber(final String uuid, Response.Listener<BadgeDto> listener, Response.ErrorListener errorListener) {
        String path = "push/badge";
        JSONObject request_params = new JSONObject();
        CustomJsonRequest<BadgeDto> request = null;

        try {
            request_params.put("user_uuid", uuid);
            if (PushSDKManager.getCurrentEnvironment(context) == null) {
                return null;
            }
            // Plain concatenation adds no separator, so hostUrl must end where "push/badge" can
            // follow directly.
            String url = PushSDKManager.getCurrentEnvironment(context).hostUrl + path;
            request = new CustomJsonRequest<>(
                    Request.Method.POST,
                    url,
                    BadgeDto.class,
                    request_params,
                    listener,
                    errorListener
            );

            // Volley grows the timeout by timeout × multiplier on each retry. With 1.0f the first
            // try waits 10000 ms and each retry doubles the wait, for up to DEFAULT_MAX_RETRIES
            // retries.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }
}
