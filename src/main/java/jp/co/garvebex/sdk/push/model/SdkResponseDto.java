package jp.co.garvebex.sdk.push.model;

/**
 * Answer of the push server's user and status endpoints (read by Gson): success, the user's uuid
 * (user/init), and the code and message of a failure.
 */
public class SdkResponseDto {

	public boolean success;

	public String user_uuid;

	public int code;

	public String message;
}
