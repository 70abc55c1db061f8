/*
 * A DefaultHttpClient subclass with string and binary GETs plus multipart or url-encoded POSTs.
 * get(String) and getBinary(String) use HttpURLConnection directly. The overloads that take a map
 * build a query string in getInternal and run on the Apache client. Every Apache-path request goes
 * through send, which is synchronized, applies the headers given to the constructor and returns
 * the entity only on 200. Failures on both paths are thrown as HttpNetworkException, but only send
 * records the HTTP status; the other path leaves it at 0.
 */
package com.ixvabex.android.lib.http;

import com.ixvabex.android.lib.utils.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Android HTTPClient
 * 
 * 
 */
public class HttpClient extends DefaultHttpClient {
	private static final String TAG = "HttpClient";

	private static final String ENCODING = "UTF-8";
	
	/*
	 * Httpリクエスト時にヘッダーに仕込む固定的な項目
	 */
	private Header _headers[];

	/*
	 * [---------------]
	 * 画像のタイプ
	 * [---------------]
	 */
	public enum ImageType {
		jpeg,
		png,
	}

	/*
	 * [---------------]
	 * コンストラクタ
	 * [---------------]
	 */
	public HttpClient() {
	}

	public HttpClient(HttpParams httpParams) {
		super(httpParams);
	}

	public HttpClient(ClientConnectionManager conman, HttpParams httpParams) {
		super(conman, httpParams);
	}

	/**
	 * The headers are stored for send to apply to every request. This constructor keeps the
	 * default client parameters, and the other constructors leave the headers null.
	 */
	public HttpClient(Header[] headers) {
		_headers = headers;
	}

	/**
	 * GETリクエスト(通常のjava networkクラスを使う。
	 * 
	 * @param apiUrl
	 * @return 取得文字列
	 * @throws HttpNetworkException
	 */
	public String get(final String apiUrl) throws HttpNetworkException {
		String b = null;
		
		HttpURLConnection urlConnection = null;
		URL url;
		try {
			url = new URL(apiUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();

			if (HttpURLConnection.HTTP_OK != urlConnection.getResponseCode()) {
				// A non-200 status is thrown with statusCode 0. Because this exception is not an
				// IOException, it skips the catches below, and the finally block still
				// disconnects.
				throw new HttpNetworkException("");
			}

			InputStream inputStream = urlConnection.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(inputStream);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			int result = bis.read();
			while (result != -1) {
				byte o = (byte) result;
				buf.write(o);
				result = bis.read();
			}
			// toString() decodes the bytes with the platform default charset, whereas the
			// map-based get decodes with UTF-8.
			b = buf.toString();

		} catch (MalformedURLException e) {
			throw new HttpNetworkException("");
		} catch (IOException e) {
			throw new HttpNetworkException("");
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return b;
	}

	/**
	 * GETリクエスト
	 * @param uri URI
	 * @param params GETパラメータ
	 * @return 取得文字列
	 * @throws HttpNetworkException
	 */
	public String get(final String uri, final Map<String, String> params) throws HttpNetworkException {
		String t = null;
		try {
			// UTF-8 is only the fallback, used when the response's Content-Type declares no
			// charset.
			t = EntityUtils.toString(getInternal(uri, params), ENCODING);
		} catch (IOException e) {
			throw new HttpNetworkException("");
		}
		return t;
	}

	/**
	 * GETリクエスト(通常のjava networkクラスを使う。
	 * @param apiUrl URL
	 * @return イメージのバイナリ
	 */
	public byte[] getBinary(final String apiUrl) throws HttpNetworkException {
		byte[] byteArray = null;
		HttpURLConnection urlConnection = null;
		URL url;
		try {
			url = new URL(apiUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();

			if (HttpURLConnection.HTTP_OK != urlConnection.getResponseCode()) {
				throw new HttpNetworkException("");
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream is = urlConnection.getInputStream();

			int bufSize = 1024;
			// The body is copied in 1024-byte chunks until read returns -1.
			byte[] buf = new byte[bufSize];
			int len = 0;
			// A read error here is printed and then reported as a failed download.
			try {
				while ((len = is.read(buf)) != -1) {
					baos.write(buf, 0, len);
				}
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw new HttpNetworkException("");
			}

			byteArray = baos.toByteArray();
		} catch (MalformedURLException e) {
			throw new HttpNetworkException("");
		} catch (IOException e) {
			throw new HttpNetworkException("");
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return byteArray;
	}

	/**
	 * GETリクエスト
	 * @param uri URI
	 * @param params GETパラメータ
	 * @return 画像のバイナリ
	 * @throws HttpNetworkException
	 */
	public byte[] getBinary(final String uri, final Map<String, String> params) throws HttpNetworkException {
		byte[] b = null;
		Log.d(TAG, "HTTP GET(binary) : " + uri);
		try {
			b = EntityUtils.toByteArray(getInternal(uri, params));
		} catch (IOException e) {
			throw new HttpNetworkException("");
		}
		return b;
	}

	/**
	 * POSTリクエスト (Stringパラメータのみ)
	 * @param uri URI
	 * @param params POSTパラメータ
	 * @return 取得文字列
	 * @throws HttpNetworkException
	 */
	public String post(final String uri, final Map<String, String> params)
			throws HttpNetworkException {
		// With a null image only string parts are added, so this still sends multipart/form-data,
		// not a url-encoded form.
		return post(uri, params, null, null);
	}

	/**
	 * POSTリクエスト (画像を含むMultipartEntity)
	 * @param uri URI
	 * @param params POSTパラメータ
	 * @param img POST イメージ
	 * @param imgType imgTypeタイプ
	 * @return 取得文字列
	 * @throws HttpNetworkException
	 */
	public String post(final String uri, final Map<String, String> params, final byte[] img,
			final ImageType imgType) throws HttpNetworkException {
		MultipartEntity entity = new MultipartEntity();
		Log.d(TAG, "HTTP POST : " + uri);
		try {
			// normal parameter
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Entries with null values are skipped. The map itself must be non-null, because
				// entrySet() is called on it, whereas the GET path accepts null.
				String v = entry.getValue();
				if (v != null) {
					entity.addPart(entry.getKey(),
								   new StringBody(v, Charset.forName(ENCODING)) );

					// output log
					Log.d(TAG, String.format("[%s] %s", entry.getKey(), entry.getValue()));
				}
			}

			// image parameter
			if (img != null) {
				// imgType must be set whenever img is. The part is named "img", its MIME type is
				// "image/jpeg" or "image/png", and its file name is a random UUID with the enum
				// name as the extension.
				ByteArrayBody bytesBody = new ByteArrayBody(img, 
						"image/" + imgType.name(),
						UUID.randomUUID() + "." + imgType.name());

				if (bytesBody != null) {
					entity.addPart("img", bytesBody);
					
					// output log
					Log.d(TAG, String.format("[%s] %s", "img", bytesBody.toString()));
				}
			}

			return EntityUtils.toString(postInternal(uri, entity), ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new HttpNetworkException("");
		} catch (IOException e) {
			throw new HttpNetworkException("");
		}
	}
	/**
	 * Sends a single key/value pair url-encoded as UTF-8, then replaces the entity's Content-Type
	 * with the caller's contentType.
	 */
	public String post(final String uri, final String key, final String value, final String contentType) throws HttpNetworkException {
		Log.d(TAG, "HTTP POST : " + uri);
		
		try {
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair(key, value));
    		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, ENCODING);
    		// Only the header changes here; the body stays url-encoded whatever contentType says.
    		Header header = new BasicHeader("Content-Type", contentType);
    		entity.setContentType(header);

    		// output log
    		Log.d(TAG, String.format("[%s] %s", key, value));
				
    		return EntityUtils.toString(postInternal(uri, entity), ENCODING);
    	} catch (UnsupportedEncodingException e) {
    		throw new HttpNetworkException("");
    	} catch (IOException e) {
    		throw new HttpNetworkException("");
		}
	}
	
	/*
	 * [---------------]
	 * 以下内部メソッド
	 * [---------------]
	 */
	/**
	 * GETを送信する。
	 * @param uri APIのURL
	 * @param params パラメタ情報
	 * @return HttpEntity インスタンス
	 * @throws HttpNetworkException コールに失敗した際に発行される。
	 */
	private HttpEntity getInternal(String uri, Map<String, String> params) throws HttpNetworkException {
		StringBuilder newUri = new StringBuilder(uri);

		// build query parameter
		if ((params != null) && (params.size() > 0)) {
			newUri.append("?");
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Values are encoded with the single-argument URLEncoder, which uses the platform
				// default charset, and keys are appended unencoded. For example, {q: "a b"}
				// becomes "?q=a+b&". Parameter order follows the map's iteration order.
				newUri.append(String.format("%s=%s&", entry.getKey(), URLEncoder.encode(entry.getValue())));
			}
			// This drops the trailing '&', so "?a=1&b=2&" becomes "?a=1&b=2".
			newUri.setLength(newUri.length() - 1);
		}

		HttpGet get = new HttpGet(newUri.toString());

		// output log
		Log.d(TAG, "HTTP GET : " + newUri.toString());

		return send(get);
	}
	
	/**
	 * POSTを送信する。
	 * @param uri APIのURL
	 * @param entity 送信するエンティティ
	 * @return HttpEntity インスタンス
	 * @throws HttpNetworkException コールに失敗した際に発行される。
	 */
	private HttpEntity postInternal(String uri, HttpEntity entity) throws HttpNetworkException {
		HttpPost post = new HttpPost(uri);
		post.setEntity(entity);
		return send(post);
	}
	
	/**
	 * HTTP Requestを送信する。
	 * @param request リクエスト情報
	 * @return HttpEntity インスタンス
	 * @throws HttpNetworkException コールに失敗した際に発行される。
	 */
	private synchronized HttpEntity send(HttpUriRequest request)
			throws HttpNetworkException {
		// Because the method is synchronized, requests on one client instance run one at a time.
		try {
			request.setHeaders(_headers);
			
			HttpResponse res = execute(request);
			switch (res.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:
				// On 200 the entity is returned unread, and the caller consumes it with
				// EntityUtils.
				return res.getEntity();
			default:
				// Frees the connection, so the client's next request (a fallback) can have it.
				EntityUtils.consume(res.getEntity());
				HttpNetworkException nwe = new HttpNetworkException(
						"");
				// The real status is stored here, so callers can tell an HTTP error from other
				// failures, which keep 0.
				nwe.setStatusCode(res.getStatusLine().getStatusCode());
				throw nwe;
			}
		} catch (ClientProtocolException e) {
			throw new HttpNetworkException("");
		} catch (IOException e) {
			throw new HttpNetworkException("");
		}
	}
}
