/*
 * Wraps the base HTTP client so each request's response body is parsed into a JSONObject. GET
 * requests get their parameters appended to the URL as a UTF-8 form-encoded query string. POST
 * variants pass form parameters (optionally with image bytes) or a serialized JSON body to the
 * base class's post methods. A body that is not a JSON object surfaces as JSONException from the
 * JSONObject constructor.
 */
package com.ixvabex.android.lib.http.json;

import com.ixvabex.android.lib.http.HttpClient;
import com.ixvabex.android.lib.http.HttpNetworkException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json向けHTTPクライアントクラス
 */
public class JSONHttpClient extends HttpClient {
	
	public JSONHttpClient() {
		super();
	}
	
	public JSONHttpClient(HttpParams params) {
		super(params);
	}
	
	public JSONHttpClient(ClientConnectionManager conman, HttpParams params) {
		super(conman, params);
	}
	
	/**
	 * json向けGETメソッド
	 * @param url
	 * @param parameters
	 * @return JSONオブジェクト
	 * @throws JSONException
	 * @throws HttpNetworkException
	 */
	public JSONObject getJSON(String url, Map<String, String> parameters) throws JSONException, HttpNetworkException {
		// The query string is built first, so the base get sees the full URL; parsing fails with
		// JSONException if the response is a JSON array or plain text.
		String jsonString = super.get(appendQuery(url, parameters));
		return new JSONObject(jsonString);
	}
	
	/**
	 * json向けPOSTメソッド
	 * @param url
	 * @param parameters
	 * @return JSONオブジェクト
	 * @throws JSONException
	 * @throws HttpNetworkException
	 */
	public JSONObject postJSON(String url, Map<String, String> parameters) throws JSONException, HttpNetworkException {
		// Passes null image data and type to the four-argument overload, so both POST forms share
		// one parsing path.
		return this.postJSON(url, parameters, null, null);
	}
	
	/**
	 * json向けPOSTメソッド
	 * @param url
	 * @param parameters
	 * @param imageData
	 * @param imageType
	 * @return JSONオブジェクト
	 * @throws JSONException
	 * @throws HttpNetworkException
	 */
	public JSONObject postJSON(String url, Map<String, String> parameters, byte[] imageData, ImageType imageType) throws JSONException, HttpNetworkException {
		String jsonString = super.post(url, parameters, imageData, imageType);
		return new JSONObject(jsonString);
	}
	
	/**
	 * json POSTメソッド
	 * @param url
	 * @param body
	 * @return JSONオブジェクト
	 * @throws JSONException
	 * @throws HttpNetworkException
	 */
	public JSONObject postJSON(String url, JSONObject body) throws JSONException, HttpNetworkException {
		// The JSONObject is serialized with toString and sent with the application/json content
		// type.
		String jsonString = super.post(url, "json", body.toString(), "application/json");
		return new JSONObject(jsonString);
	}
	
	/**
	 * With a null or empty map the URL is returned unchanged; otherwise pairs follow the map's
	 * iteration order.
	 */
	private static String appendQuery(String url, Map<String, String> parameters) {
		if (parameters == null || parameters.isEmpty()) {
			return url;
		}
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + URLEncodedUtils.format(pairs, "UTF-8");
	}
}
