/*
 * Sends HTTP requests to the point API, signs each one with an HMAC header, and turns the JSON
 * reply into a PointJsonBean. Callers build a URL with one of the get...URL helpers, which append
 * a path to the configured prefix, then call methodGet or methodPost, methodPut or methodDelete.
 * Map overloads are turned into a key=value query by createQueryString. GET appends the query to
 * the URL, while the other methods send it as a UTF-8 request body through service. Each request
 * returns null on a non-200 status, an I/O error or a reply that does not parse as a JSON object;
 * otherwise setJsonData fills the bean.
 */
package com.ixvabex.android.reagepro.music.contents.point;

import android.content.Context;
import android.os.Build;

import com.ixvabex.android.reagepro.music.ConfigurationManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointAPIClient {

    /** 成功時のステータスコード */
    public static final String SUCCESS = "0";
    /**
     * Each get...URL helper appends its path to this prefix without adding a slash, so the
     * configured value needs a trailing slash for paths like users/... to form correctly.
     */
    private String apiUrlPrefix = null;
    private ConfigurationManager _configurationManager;
    /**
     * The configured API key; the requests below never send it as is, only its HMAC computed by
     * toMac.
     */
    private String _keyValue = null;
    
    public PointAPIClient(Context context) {
    	_configurationManager = ConfigurationManager.getInstance(context);
    	apiUrlPrefix = _configurationManager.getString("default_point_api_url", null);
    	
    	JSONObject headerData = _configurationManager.getJSONObject("default_point_api_header");
    	
    	// A missing X-PointSys-API-Key entry is only logged, which leaves _keyValue null.
    	try {
			_keyValue = headerData.getString("X-PointSys-API-Key");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    }

	/**
	 * GETメソッド 
	 * <p>
	 * 戻り値はPointJsonBeanクラスのオブジェクト
	 * </p>
	 * 
	 * @param apiURL
	 * @return
	 */
	public PointJsonBean methodGet(String apiURL) {
		
		// Created up front but filled only after a 200 reply parses as a JSON object.
		PointJsonBean pointJsonBean = new PointJsonBean();
		StringBuilder stringBuilder = new StringBuilder();
		
		HttpURLConnection httpConnection = null;
		
		try {
			URL url = new URL(apiURL);
			
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestMethod("GET");
			// The header value is the lowercase hex HMAC of the configured key, keyed by the Tokyo
			// date, so it changes from day to day.
			httpConnection.setRequestProperty("X-PointSys-Api-Key", toMac(_keyValue));
			httpConnection.connect();

			// レスポンスコード
			final int statusCode = httpConnection.getResponseCode();

			// Any status other than 200 returns null before the body is read; the finally block
			// still disconnects.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				return null;
			}

			// GETデータ取得
			try (InputStream inputStream = httpConnection.getInputStream(); 
					InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
					BufferedReader bReader = new BufferedReader(reader) ) {
				
				String line = null;
				// Lines are joined without separators, which leaves JSON intact because raw line
				// breaks can only occur between tokens.
				while ((line = bReader.readLine()) != null) {
					stringBuilder.append(line);
				}
			}
		
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// connectionがあれば切断
			if (httpConnection != null) {				
				// This runs after the body has been read fully into stringBuilder, so the parsing
				// below no longer needs the connection.
				httpConnection.disconnect();
			}
		}
		
		try {
			JSONObject responseData = new JSONObject(stringBuilder.toString());
			setJsonData(pointJsonBean, responseData);
			return pointJsonBean;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * GETメソッド.
	 * クエリ文字列を受け取る
	 * 
	 * @param apiURL
	 * @param parameters
	 * @return
	 */
	public PointJsonBean methodGet(String apiURL, String parameters) {
		// The query is appended after a question mark even when it is empty, e.g. an empty map
		// gives a URL ending in a bare question mark.
		return methodGet(apiURL + "?" + parameters);
	}
	
	/**
	 * GETメソッド.
	 * Mapでそれぞれのパラメータを渡すことも可能
	 * 
	 * @param apiURL
	 * @param parameters
	 * @return
	 */
	public PointJsonBean methodGet(String apiURL, Map<String, String> parameters) {
		final String queryString = createQueryString(parameters);
		return methodGet(apiURL, queryString);
	}
	
	
	/**
	 * POST
	 * クエリ文字列を渡して使用する場合
	 * 
	 * @param apiURL
	 * @param parameters
	 * @return
	 */
	public PointJsonBean methodPost(String apiURL, String parameters) {
		return service(apiURL, parameters, "POST");
	}
	
	/**
	 * POST
	 * 
	 * @param apiURL
	 * @param parameters
	 * @return
	 */
	public PointJsonBean methodPost(String apiURL, Map<String, String> parameters) {
		return service(apiURL, parameters, "POST");
	}
	
	/**
	 * PUT
	 * クエリ文字列を渡して使用する場合
	 * 
	 * @param apiURL
	 * @param parameters
	 * @return
	 */
	public PointJsonBean methodPut(String apiURL, String parameters) {
		return service(apiURL, parameters, "PUT");
	}
	
	/**
	 * PUT
	 * 
	 * @param apiURL
	 * @param parameters
	 * @return
	 */
	public PointJsonBean methodPut(String apiURL, Map<String, String> parameters) {
		return service(apiURL, parameters, "PUT");
	}
	
	/**
	 * DELETE
	 * クエリ文字列を渡して使用する場合
	 * 
	 * @param apiURL
	 * @param parameters
	 * @return
	 */
	public PointJsonBean methodDelete(String apiURL, String parameters) {
		return service(apiURL, parameters, "DELETE");
	}
	
	/**
	 * DELETE
	 * 
	 * @param apiURL
	 * @param parameters
	 * @return
	 */
	public PointJsonBean methodDelete(String apiURL, Map<String, String> parameters) {
		return service(apiURL, parameters, "DELETE");
	}
	
	/**
	 * リクエスト HTTPメソッドとパラメータ
	 * 
	 * @param apiURL
	 * @param parameters
	 * @param method
	 * @return
	 */
	public PointJsonBean service(String apiURL, Map<String, String> parameters, String method) {
		// A null map gives a null query, and service then sends no request body.
		final String queryString = createQueryString(parameters);
		PointJsonBean pointJsonBean = service(apiURL, queryString, method);
		return pointJsonBean;
	}

	/**
	 * リクエスト HTTPメソッドとクエリ文字列
	 * 
	 * @param apiURL
	 * @param queryString
	 * @param method
	 * @return
	 */
	public PointJsonBean service(String apiURL, String queryString, String method) {
		
		PointJsonBean pointJsonBean = new PointJsonBean();
		StringBuilder stringBuilder = new StringBuilder();
		
		HttpURLConnection httpConnection = null;
		
		try {
			URL url = new URL(apiURL);
			// HTTPコネクションを確立
			httpConnection = (HttpURLConnection) url.openConnection();
			// Needed so getOutputStream can carry the body below; it is set for every method,
			// DELETE included.
			httpConnection.setDoOutput(true);
			httpConnection.setRequestMethod(method); // リクエストメソッドをセット
			httpConnection.setRequestProperty("X-PointSys-Api-Key", toMac(_keyValue));
			
			// Sends Connection: close only on API levels 15 to 18, so on those versions the socket
			// is not kept alive for reuse.
			if(Build.VERSION.SDK_INT > 14 && Build.VERSION.SDK_INT < 19) {
				httpConnection.setRequestProperty("Connection", "close");
			}
			
			// 接続
			httpConnection.connect();
			
			// The query string goes out as the request body rather than on the URL, e.g. a=1&b=2
			// as UTF-8 bytes.
			if (null != queryString)
			{
				OutputStream os = null;
				try {
					os = httpConnection.getOutputStream();
					os.write(queryString.getBytes("UTF-8"));
					os.flush();
				}
				catch (IOException e) {
					e.printStackTrace();
					// A failed body write returns null; the inner finally closes the stream and
					// the outer finally disconnects.
					return null;
				}
				finally {
					if (null != os) os.close();
				}
			}
			
			// レスポンスコード
			final int statusCode = httpConnection.getResponseCode();
			
			if (statusCode != HttpURLConnection.HTTP_OK) {
				return null;
			}

			// レスポンスデータ取得
			try (InputStream inputStream = httpConnection.getInputStream();
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8")) {
				
				// The readers close innermost first; a read failure reaches the IOException
				// handler below and returns null.
				try (BufferedReader bufferedReader = new BufferedReader(
						inputStreamReader)) {
						String line = null;
						while ((line = bufferedReader.readLine()) != null) {
							stringBuilder.append(line);
						}
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// connectionがあれば切断
			if (httpConnection != null) {				
				httpConnection.disconnect();
			}
		}
		
		try {
			JSONObject responseData = new JSONObject(stringBuilder.toString());
			setJsonData(pointJsonBean, responseData);
			
			return pointJsonBean;
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Mapで受け取ったものをkey=value&...の形にする。 
	 * 
	 * @param parameters
	 * @return
	 */
	private String createQueryString(Map<String, String> parameters) {
		// A null map returns null, while an empty map returns an empty string because the loop
		// adds nothing and the trim is skipped.
		String queryString = null;
		
		if (null != parameters) {
			queryString = "";
			
			final Set<Entry<String, String>> entrySet = parameters.entrySet();
			
			for (Entry<String, String> entry : entrySet) {
				// Each entry adds key=value& in the map's iteration order, e.g. {a=1, b=2} builds
				// a=1&b=2& before the trim.
				queryString += entry.getKey() + "=" + entry.getValue() + "&";
			}
			if (queryString.length() > 0)
			{
				// Drops the trailing ampersand left by the loop, giving a=1&b=2.
				queryString = queryString
						.substring(0, queryString.length() - 1);
			}
		}
		
		return queryString;
	}
	
	/**
	 * JSONDataからPointJsonBeanに変換する
	 * @param pointJsonBean
	 * @param responseData
	 */
	private void setJsonData(PointJsonBean pointJsonBean,
			JSONObject responseData) {
		try {
			if (responseData != null) {
				
				// result is required: if it is missing, getBoolean throws, the catch below only
				// logs it, and the caller still returns the bean with nothing set.
				pointJsonBean.setResult(responseData.getBoolean("result"));
				// Other fields are read only when code equals SUCCESS ("0"); otherwise only result
				// and code are filled. A missing code becomes "", as callers read it unchecked.
				pointJsonBean.setCode(responseData.optString("code", ""));
				
				if (SUCCESS.equals(pointJsonBean.getCode())) {
					
					// isNull is true both for an absent key and for an explicit JSON null, so such
					// fields keep the bean's defaults.
					if (!responseData.isNull("uuid")) {
						pointJsonBean.setUuid(responseData.getString("uuid"));
					}
	
					if (!responseData.isNull("user_id")) {
						pointJsonBean.setUserId(responseData.getString("user_id"));
					}
					
					if (!responseData.isNull("pin_code")) {
						pointJsonBean.setPinCode(responseData.getString("pin_code"));
					}
					
					if (!responseData.isNull("access_token")) {
						pointJsonBean.setAccessToken(responseData.getString("access_token"));
					}
					
					if (!responseData.isNull("attribute1")) {
						pointJsonBean.setAttribute1(responseData.getString("attribute1"));
					}
					
					if (!responseData.isNull("attribute2")) {
						pointJsonBean.setAttribute2(responseData.getString("attribute2"));
					}
					
					if (!responseData.isNull("attribute3")) {
						pointJsonBean.setAttribute3(responseData.getString("attribute3"));
					}
					
					if (!responseData.isNull("attribute4")) {
						pointJsonBean.setAttribute4(responseData.getString("attribute4"));
					}
					
					if (!responseData.isNull("point")) {
						pointJsonBean.setPoint(responseData.getString("point"));
					}
					
					// A JSONException inside the loop leaves the histories unset, since the list
					// is stored only after every element has been read.
					if (!responseData.isNull("histories")) {
						
						List<PointHistoriesBean> pointHistoriesList = new ArrayList<PointHistoriesBean>();
						JSONArray array = responseData.getJSONArray("histories");
						for (int i = 0; i < array.length(); i++) {
							
							// Each element is cast to a JSON object; any of its keys that are null
							// or missing leave that history field unset.
							JSONObject object = (JSONObject) array.get(i);
							PointHistoriesBean pointHistoriesBean = new PointHistoriesBean();
							
							if (!object.isNull("id")) {
								pointHistoriesBean.setId(object.getString("id"));
							}
							
							if (!object.isNull("user_entity_id")) {
								pointHistoriesBean.setUserEntityId(object.getString("user_entity_id"));
							}
							
							if (!object.isNull("point_id")) {
								pointHistoriesBean.setPointId(object.getString("point_id"));
							}
							
							if (!object.isNull("point_diff")) {
								pointHistoriesBean.setPointDiff(object.getString("point_diff"));
							}
							
							if (!object.isNull("point_hist")) {
								pointHistoriesBean.setPointHist(object.getString("point_hist"));
							}
							
							if (!object.isNull("log_date")) {
								pointHistoriesBean.setLogDate(object.getString("log_date"));
							}
							
							if (!object.isNull("log_type")) {
								pointHistoriesBean.setLogType(object.getString("log_type"));
							}
							
							pointHistoriesList.add(pointHistoriesBean);
						}
						
						pointJsonBean.setPointHistories(pointHistoriesList);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * HEADER
	 * 
	 * @param httpURLConnection
	 * @param headers
	 */
	private void setHeaders(final HttpURLConnection httpURLConnection, final Map<String, String> headers) {
		if (null != httpURLConnection && null != headers) {
			final Set<Entry<String, String>> entrySet = headers.entrySet();
			for (Entry<String, String> entry : entrySet) {
				httpURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}
	}

    /**
     * ユーザ情報登録処理.
     *
     * @return
     */
    public String getUserInformationRegistrationURL() {
        // With a prefix P/ this gives P/users; the helpers below add an id and a sub-path in the
        // same way, e.g. P/users/abc/points.
        String url = this.apiUrlPrefix + "users";
        return url;
    }

    /**
     * ユーザー情報参照処理.
     *
     * @param unittyId
     * @return
     */
    public String getReferenceUserInformationURL(String unittyId) {
        String url = this.apiUrlPrefix + "users/" + unittyId;
        return url;
    }
    
    /**
     * ユーザー端末認証処理.
     *
     * @param uUid
     * @return
     */
    public String getUserTerminalAuthenticationURL(String uUid) {
        String url = this.apiUrlPrefix + "users/" + uUid + "/token";
        return url;
    }

    /**
     * ユーザー端末変更処理.
     *
     * @param unittyId
     * @return
     */
    public String getUserTerminalChangeURL(String unittyId) {
        String url = this.apiUrlPrefix + "users" + "/" + unittyId + "/device";
        return url;
    }

    /**
    * ユーザ情報更新処理.
    *
    * @return
    */
    public String getUserInformationUpdateURL(String unittyId) {
        String url = this.apiUrlPrefix + "users" + "/" + unittyId;
        return url;
    }
    
    /**
     * ポイント情報参照処理.
     *
     * @return
     */
     public String getPointInformationReferenceURL(String unittyId) {
         // Builds the same path as getPointInformationUpdateURL; the two differ only by the HTTP
         // method the caller sends with them.
         String url = this.apiUrlPrefix + "users" + "/" + unittyId + "/points";
         return url;
     }

    /**
    * ポイント履歴情報一覧取得処理.
    *
    * @return
    */
    public String getPointHistoryInformationListURL(String unittyId) {
        String url = this.apiUrlPrefix + "users" + "/" + unittyId + "/point_hists";
        return url;
    }

    /**
    * ポイント情報更新処理.
    *
    * @return
    */
    public String getPointInformationUpdateURL(String unittyId) {
        String url = this.apiUrlPrefix + "users" + "/" + unittyId + "/points";
        return url;
    }

    /**
     * 日付確認処理.
     *
     * @return
     */
    public String getDateTimeCheckURL() {
        String url = this.apiUrlPrefix + "date";
        return url;
    }

	/**
	 * Returns the lowercase hex HMAC-SHA256 of plaintext, keyed by the current Tokyo date as
	 * yyyyMMdd followed by a fixed string.
	 */
	public String toMac(String plaintext) {
		String macText = null;
		String alg = "HmacSHA256";
		try {
			TimeZone timeZone = TimeZone.getTimeZone("Asia/Tokyo");
			// The fixed zone makes the key change at Tokyo midnight whatever the device's own time
			// zone is.
			Calendar calendar = Calendar.getInstance(timeZone);
			int YYYY = calendar.get(Calendar.YEAR);
			// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12.
			int MM = calendar.get(Calendar.MONTH) + 1;
			int DD = calendar.get(Calendar.DATE);
			String sYYYY = String.valueOf(YYYY);
			String sMM;
			String sDD;

			// Zero-pads to two digits so the date part is always eight characters, e.g. month 3
			// and day 5 become 03 and 05.
			if (MM < 10) {
				sMM = "0" + MM;
			} else {
				sMM = String.valueOf(MM);
			}

			if (DD < 10) {
				sDD = "0" + DD;
			} else {
				sDD = String.valueOf(DD);
			}

			// 鍵は日付(yyyyMMdd)と固定文字列の連結
			String keyString = sYYYY + sMM + sDD + "<HMAC_SALT>";
			// getBytes uses the platform default charset, both here and for plaintext below.
			SecretKeySpec keySpec = new SecretKeySpec(keyString.getBytes(), alg);

			// Hmacインスタンス取得
			Mac hMac256 = Mac.getInstance(alg);

			// 初期化
			hMac256.init(keySpec);

			// MAC計算
			byte[] bytes = hMac256.doFinal(plaintext.getBytes());

			// A SHA-256 MAC is 32 bytes, so the builder's capacity and the result are both 64 hex
			// characters.
			StringBuilder hash = new StringBuilder(bytes.length * 2);

			// Masking with 0xFF keeps each byte in 0 to 255, e.g. byte -1 becomes ff instead of a
			// sign-extended value.
			for (byte b : bytes) {
				// ハッシュを１６進数に変換
				hash.append(String.format("%02x", b & 0xFF)); // 16進小文字
			}

			// MACの16進文字列
			macText = hash.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		// Stays null when either exception is caught.
		return macText;
	}
}
