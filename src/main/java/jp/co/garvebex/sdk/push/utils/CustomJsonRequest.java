package jp.co.garvebex.sdk.push.utils;

import android.text.format.DateFormat;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.garvebex.sdk.push.PushSDKManager;
import jp.co.garvebex.sdk.push.utils.PushSDKConstant.Preference_Key;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * CustomJsonRequest.
 *
 * @param <T>
 */
public class CustomJsonRequest<T> extends JsonRequest<T> {
    
	/** The gson. */
	private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    
    /** The clazz. */
    private final Class<T> clazz;
    
    /** The headers. */
    private Map<String, String> headers;
    
    /** The params. */
    private Map<String, String> params;
    
    /** The listener. */
    private Response.Listener<T> listener;
    
    /** The tag. */
    private static String TAG = "CustomJsonRequest";

    /**
     * Make a request and return a parsed object from JSON.
     *
     * @param method {@link com.android.volley.Request.Method}
     * @param url URL of the request to make
     * @param jsonRequest to post with the request.
     * @param clazz Relevant class object, for Gson's reflection. Set null if it is return JsonObject.
     * @param listener the listener
     * @param errorListener Error listener, or null to ignore errors.
     */
    public CustomJsonRequest(int method, String url, Class<T> clazz, JSONObject jsonRequest,
            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // The request body is the JSON text of jsonRequest, or no body when jsonRequest is null.
        // The listener is also kept here because deliverResponse below is overridden to use this
        // field.
        super(method, url,  (jsonRequest == null) ? null : jsonRequest.toString(), listener,
                errorListener);
        this.listener = listener;
        this.clazz = clazz;
        // The header map is built once per request, so the User-Agent holds the value stored when
        // the request is constructed. If the preferences are not initialised yet, getPreferences
        // returns null and the header value is null.
        headers = new HashMap<String, String>();
        String headerValue = CustomSharedPreferences.getPreferences(Preference_Key.USER_AGENT_APP, "");
        headers.put("User-Agent", headerValue);
    }

    /* (non-Javadoc)
     * @see com.android.volley.Request#getHeaders()
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The constructor always sets headers, so this returns the User-Agent map rather than
        // Volley's default headers.
        return headers != null ? headers : super.getHeaders();
    }

    /* (non-Javadoc)
     * @see com.android.volley.toolbox.JsonRequest#parseNetworkResponse(com.android.volley.NetworkResponse)
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            
            // This logging runs only in debug mode. getMethod() == 0 is Method.GET, and every
            // other method is logged as POST.
            if(PushSDKManager.isIsDebug())
            { 
            	PushSDKLog.d(TAG, "******* Log API *******");
            	PushSDKLog.d(TAG, "実行api名: "+getUrl());
            	PushSDKLog.d(TAG, "Method: "+(getMethod()== 0?"GET":"POST"));
            	PushSDKLog.d(TAG, "Params: ");
				PushSDKLog.d(TAG, "---- Post Body: "+ (getBody() == null ? "" : new String(getBody())));
            	PushSDKLog.d(TAG, "ステータスコード: "+response.statusCode);
            	PushSDKLog.d(TAG, "レスポンスボディ: "+json);
            	PushSDKLog.d(TAG, "実行日時: "+ DateFormat.format("yyyy-MM-dd hh:mm:ss a", new Date()));
            	PushSDKLog.d(TAG, "******* Log API *******");
            }
          
            // When clazz is null the success carries a null result. The Gson instance parses dates
            // with the pattern "yyyy-MM-dd HH:mm:ss".
            return Response.success(
                    (clazz != null) ? gson.fromJson(json, clazz) : null,
                            HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Only a charset decoding failure is turned into a ParseError here.
            return Response.error(new ParseError(e));
        }
    }
    
    /* (non-Javadoc)
     * @see com.android.volley.toolbox.JsonRequest#parseNetworkError(com.android.volley.VolleyError)
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
    	
    	if(PushSDKManager.isIsDebug())
    	{
    		// networkResponse is null for errors with no HTTP response, such as timeouts or no
    		// connection. The empty catch keeps such logging failures from stopping error
    		// delivery.
    		try{
    			PushSDKLog.d(TAG, "******* Log API *******");
    	        	PushSDKLog.d(TAG, "実行api名: "+getUrl());
    	        	PushSDKLog.d(TAG, "Method: "+(getMethod()== 0?"GET":"POST"));
    	        	PushSDKLog.d(TAG, "Params: ");
    				PushSDKLog.d(TAG, "---- Post Body: "+ new String(getBody()));
    	        	PushSDKLog.d(TAG, "ステータスコード: "+volleyError.networkResponse.statusCode);
    	        	PushSDKLog.d(TAG, "レスポンスボディ: "+ new String(volleyError.networkResponse.data));
    	        	PushSDKLog.d(TAG, "実行日時: "+ DateFormat.format("yyyy-MM-dd hh:mm:ss a", new Date()));
    	        	PushSDKLog.d(TAG, "******* Log API *******");
    		}catch (Exception e) {
    		}
    		
    	}
    	
    	// The error is passed on unchanged to Volley's default handling.
    	return super.parseNetworkError(volleyError);
    }

    /* (non-Javadoc)
     * @see com.android.volley.toolbox.JsonRequest#deliverResponse(java.lang.Object)
     */
    @Override
    protected void deliverResponse(T response) {
        // If listener is null, the parsed response is silently dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
    
    /**
     * Gets the url.
     *
     * @param method the method
     * @param url the url
     * @param mParam the m param
     * @return the url
     */
    public static String getUrl(int method, String url, HashMap<String, String> mParam)
    {
    	if(method == Method.GET)
    	{
    		List<NameValuePair> qParams = new LinkedList<NameValuePair>(); 
    		// For GET, mParam must be non-null, and every key and value must be non-null because
    		// toString is called on each.
    		if(!mParam.isEmpty()){ 
    			Set<Map.Entry<String, String>> set = mParam.entrySet(); 
    			Iterator<Map.Entry<String,String>> i = set.iterator(); 
    			  while(i.hasNext()) { 
    			   Map.Entry<String,String> item = (Map.Entry<String,String>)i.next(); 
    			   qParams.add( new BasicNameValuePair(item.getKey().toString(),item.getValue().toString() )); 
    			  } 
    			}
    		String queryParam = URLEncodedUtils.format(qParams, "utf-8");
    		// No second "?" is added when url already ends with one. With an empty map, a URL that
    		// does not end in "?" still gains a trailing "?".
    		if(!url.endsWith("?"))
                queryParam =  "?" + queryParam;
    		
    		url +=queryParam;
    	}
    	return url;
    }

}
