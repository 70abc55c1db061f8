package jp.co.garvebex.sdk.push.utils;

/**
 * BadgeCallback.
 */
public interface BadgeCallback  {
	
	/**
	 * onBadgeReturn.
	 *
	 * @param number
	 */
	public void onBadgeReturn(int number);
}
