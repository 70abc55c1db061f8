/*
 * A checked exception for HttpClient failures that holds the HTTP status when there was a non-200
 * response, and 0 otherwise.
 */
package com.ixvabex.android.lib.http;

public class HttpNetworkException extends Exception {

	private static final long serialVersionUID = 980803973984729815L;

	private int statusCode = 0; // 0: other error

	// コンストラクタ
	HttpNetworkException(String msg) {
		super(msg);
	}

	// statusCodeセット
	public void setStatusCode(final int statusCode) {
		this.statusCode = statusCode;
	}

	// statusCode取得
	public int getStatusCode() {
		return this.statusCode;
	}
}
