/*
 * Stand-in for android.net.http.AndroidHttpClient, which Android (and so android-all 15) no longer
 * carries. An org.apache.http.client.HttpClient that hands every call on to httpclient 4.5's
 * DefaultHttpClient, with a pooled connection manager (Volley calls it from several threads) and
 * the given User-Agent.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient implements HttpClient {
	private final HttpClient mDelegate;

	private AndroidHttpClient(HttpClient delegate) {
		mDelegate = delegate;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		// Unlike the platform AndroidHttpClient, which sets its own connection and socket timeouts
		// and turns off redirect following, this stub keeps DefaultHttpClient's default parameters
		// and sets only the User-Agent.
		DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager());
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return new AndroidHttpClient(client);
	}

	@Override
	public HttpParams getParams() {
		return mDelegate.getParams();
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return mDelegate.getConnectionManager();
	}

	@Override
	public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
		return mDelegate.execute(request);
	}

	@Override
	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException, ClientProtocolException {
		return mDelegate.execute(request, context);
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
		return mDelegate.execute(target, request);
	}

	@Override
	public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
			throws IOException, ClientProtocolException {
		return mDelegate.execute(target, request, context);
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler)
			throws IOException, ClientProtocolException {
		return mDelegate.execute(request, responseHandler);
	}

	@Override
	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		return mDelegate.execute(request, responseHandler, context);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler)
			throws IOException, ClientProtocolException {
		return mDelegate.execute(target, request, responseHandler);
	}

	@Override
	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler,
			HttpContext context) throws IOException, ClientProtocolException {
		return mDelegate.execute(target, request, responseHandler, context);
	}

	public void close() {
		getConnectionManager().shutdown();
	}
}
