package jp.co.garvebex.sdk.push.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One notice (push message) as push/list and push/detail give it, stored in LocalDb and passed
 * between screens in the "push_data" extra.
 */
public class NoticeResponseDto implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;

	public String title;

	public String link_url;

	public String download_url;

	public Date send_datetime;
}
