package jp.co.garvebex.sdk.push.model;

/**
 * Answer of push/badge: the number of the user's unread notices (kept in the preference of the
 * same name).
 */
public class BadgeDto {

	public int badge_number;
}
