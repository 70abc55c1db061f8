package jp.co.garvebex.sdk.push;

/**
 * Result of a push SDK call that talks to the push server: either the parsed answer, or an error
 * code (the HTTP status, the server's code, or PushSDKConstant.SERVER_ERROR.ERROR_NO_NETWORK) and
 * its message (may be null).
 */
public interface PushSdkResponseHandler<T> {

	void onResponseSuccess(T response);

	void onResponseError(int code, String message);
}
